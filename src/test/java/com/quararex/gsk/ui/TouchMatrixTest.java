/*
 * Checks the pattern-lock view TouchMatrix with touch events on a laid-out view. Its points form a
 * 3×3 grid numbered 0 to 8 row by row, so in a 300×300 view their centres sit at 50, 150 and 250.
 * The tests check the id string a gesture produces, the colours a point is drawn in, and hit
 * testing when the width does not divide by three.
 */
package com.quararex.gsk.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchMatrixTest {

    private static void touch(TouchMatrix matrix, int action, int x, int y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        matrix.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Pixel (50,50) is the centre of point 0 in a 300×300 view, so its colour shows how that point
     * is drawn.
     */
    private static int centerColor(TouchMatrix matrix) {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        matrix.draw(new Canvas(bitmap));
        return bitmap.getPixel(50, 50);
    }

    private static TouchMatrix laidOut(int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TouchMatrix matrix = new TouchMatrix(activity);
        matrix.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        matrix.layout(0, 0, width, height);
        // Fires the global-layout listeners by hand, because the view is not attached to a window
        // that would fire them.
        matrix.getViewTreeObserver().dispatchOnGlobalLayout();
        return matrix;
    }

    @Test
    public void gestureGivesTheIdsOfThePointsPassedInOrder() {
        TouchMatrix matrix = laidOut(300, 300);
        final List<String> passwords = new ArrayList<String>();
        matrix.setTouchMatrixEventListener(new TouchMatrix.TouchMatrixEventListener() {
            public void onTouchFinished(int actionId, String password) {
                assertEquals(ACTION_TOUCH_FINISH, actionId);
                passwords.add(password);
            }
            public void onLinkClick(String url) {
            }
            public void onTouchMatrixWillShown() {
            }
        });

        touch(matrix, MotionEvent.ACTION_DOWN, 50, 50);
        touch(matrix, MotionEvent.ACTION_MOVE, 50, 50);
        // The gesture passes 0, 4, back over 0 and then 8. The repeated 0 is not added again,
        // which gives "048".
        touch(matrix, MotionEvent.ACTION_MOVE, 150, 150);
        touch(matrix, MotionEvent.ACTION_MOVE, 50, 50);
        touch(matrix, MotionEvent.ACTION_MOVE, 250, 250);
        touch(matrix, MotionEvent.ACTION_UP, 250, 250);
        // After the gesture ends, point 0 is drawn grey, and it turns red once the error mark is
        // shown.
        int grey = centerColor(matrix);
        matrix.showPasswordErrorMark();
        int red = centerColor(matrix);
        // A touch at (150,50) hits only point 1, so a tap alone yields a one-digit password.
        touch(matrix, MotionEvent.ACTION_DOWN, 150, 50);
        touch(matrix, MotionEvent.ACTION_MOVE, 150, 50);
        touch(matrix, MotionEvent.ACTION_UP, 150, 50);

        assertEquals(List.of("048", "1"), passwords);
        assertEquals(0xFF9E9E9E, grey);
        assertEquals(0xFFE53935, red);
    }

    @Test
    public void pointsWrapIntoThreeRowsWhenTheWidthIsNotAMultipleOfThree() {
        // With 301 pixels the columns still come out as three, so (150,150) is the middle point 4
        // and (250,250) is the last point 8.
        TouchMatrix matrix = laidOut(301, 300);

        assertEquals("4", matrix.hitTest(150, 150).getId());
        assertEquals("8", matrix.hitTest(250, 250).getId());
    }
}
