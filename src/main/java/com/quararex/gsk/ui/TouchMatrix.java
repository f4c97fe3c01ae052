/*
 * A custom View that draws a 3x3 grid of touch points for entering a pattern password. initial()
 * loads three bitmaps and creates nine points with ids "0" to "8", and every global layout divides
 * the view into equal cells. Move events append each newly hit, unselected point to pointList in
 * order. Up or cancel clears the selection, joins the ids into a password for the listener and
 * moves the path to oldPointList. showPasswordErrorMark() then redraws that old path with error
 * bitmaps until the next down event.
 */
package com.quararex.gsk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.quararex.gsk.utils.ResourceHelper;

import java.util.ArrayList;

/**
 * 
 * 此图形密码控件默认只支持固定的如下布局，大小可以不同。
 * 0	1	2
 * 3 	4	5
 * 6	7	8
 * 
 * 外部只能从touchMatrixEventListener中获取密码。
 * 
 */
public class TouchMatrix extends View {

	final int MATRIX_ROW = 3;
	final int MATRIX_COLUMN = 3;
	
	TouchPoint[] touchPoints;
	
	ArrayList<TouchPoint> oldPointList = new ArrayList<TouchPoint>(); 	//使用密码错误后使用旧状态绘制密码显示错误
	ArrayList<TouchPoint> pointList = new ArrayList<TouchPoint>(); 			//记录所有顺序滑过的touch point
	Bitmap imageTouchPoint;
	Bitmap imageTouchPointSelected;
	Bitmap imageTouchPointErrorMark;
	/**
	 * When true, onDraw paints oldPointList with error bitmaps instead of the live pointList; the
	 * next ACTION_DOWN clears it.
	 */
	boolean showPasswordErrorMark = false;

	Paint paintLine;
	
	TouchMatrixEventListener touchMatrixEventListener;
	
	public interface TouchMatrixEventListener {
		/**
		 * onTouchUp always reports with this code.
		 */
		public int ACTION_TOUCH_FINISH = 0;	//触摸完密码时
		public int ACTION_USER_CANCEL = 1;
		
		public void onTouchFinished(int actionId, String password);	
		public void onLinkClick(String url);
		public void onTouchMatrixWillShown() ;
	}
	
	public TouchMatrixEventListener getTouchMatrixEventListener() {
		return touchMatrixEventListener;
	}

	public void setTouchMatrixEventListener(
			TouchMatrixEventListener touchMatrixEventListener) {
		this.touchMatrixEventListener = touchMatrixEventListener;
	}

	/**
	 * Shows the last finished path, which onTouchUp kept in oldPointList; it stays until the next
	 * touch down.
	 */
	public void showPasswordErrorMark() {
		showPasswordErrorMark = true;
		invalidate();
	}
	
	class TouchPoint {
		String id;
		int x;
		int y;
		int width;
		int height;
		/**
		 * Both margins shrink the hit area; with the defaults the touch rect is inset 20 px on
		 * every side of the cell.
		 */
		int margin = 10;
		int touchMargin = 10;
		boolean isSelected;
		
		public TouchPoint(String id) {
			super();
			this.id = id;
		}
		
		public TouchPoint(String id,int margin,int touchMargin) {
			super();
			this.id = id;
			this.margin = margin;
			this.touchMargin = touchMargin;
		}

		public String getId() {
			return id;
		}
		
		public int getX() {
			return x;
		}

		public void setX(int x) {
			this.x = x;
		}

		public int getY() {
			return y;
		}

		public void setY(int y) {
			this.y = y;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}
		
		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

		public int getTouchMargin() {
			return touchMargin;
		}

		public void setTouchMargin(int touchMargin) {
			this.touchMargin = touchMargin;
		}

		/**
		 * Example: a 300x300 cell at (0,0) with default margins gives Rect(20,20,280,280); a cell
		 * narrower than 40 px gives an inverted rect that contains no point, so it can never be
		 * hit.
		 */
		public Rect getTouchRect(){
			int totalMargin = touchMargin + margin;
			return new Rect(x + totalMargin, y + totalMargin, x + width - totalMargin, y + height - totalMargin);
		}
		
		/**
		 * Centers the image on the cell, ignoring margins: a 100x100 cell at (100,0) with a 60x60
		 * image gives Rect(120,20,180,80).
		 */
		public Rect getDrawRect(int imgWidth,int imgHeight){
			Point centerPos = getCenterPos();
			int drawX = centerPos.x - (imgWidth / 2);
			int drawY = centerPos.y - (imgHeight / 2);
			return new Rect(drawX, drawY, drawX + imgWidth, drawY + imgHeight);
		}
		
		public boolean contains(int x, int y) {
			Rect rect = getTouchRect();
			return rect.contains(x, y);
		}
		
		//获取绘制线时圆点正中间坐标
		public Point getCenterPos(){
			return new Point(x + (width / 2), y + (height / 2));
		}
	}

	public TouchMatrix(Context context) {
		super(context);
		initial();
	}

	public TouchMatrix(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initial();
	}

	public TouchMatrix(Context context, AttributeSet attrs) {
		super(context, attrs);
		initial();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(isInEditMode())
			return;
		
		// Created lazily on the first draw and reused afterwards.
		if(paintLine == null){
			paintLine = new Paint();
			paintLine.setColor(0xFFC9E2F1);
			paintLine.setStrokeWidth(20);
		}
		
		if (showPasswordErrorMark) {
			// Lines join consecutive centers, so a path of fewer than two points draws no line.
			for (int i = 0; i < oldPointList.size() - 1; i++) {
				TouchPoint start = oldPointList.get(i);
				TouchPoint end = oldPointList.get(i + 1);
				Point startCenterPos = start.getCenterPos();
				Point endCenterPos = end.getCenterPos();
				canvas.drawLine(startCenterPos.x, startCenterPos.y, endCenterPos.x, endCenterPos.y,paintLine);
			}

			for (TouchPoint touchPoint : touchPoints) {
				// contains compares by identity, since TouchPoint does not override equals; the
				// grid's own instances are what the list holds.
				Bitmap tempDrawBitmap = oldPointList.contains(touchPoint)?imageTouchPointErrorMark:imageTouchPoint;
				int imgWidth = tempDrawBitmap.getWidth();
				int imgHeight = tempDrawBitmap.getHeight();
				Rect rect = touchPoint.getDrawRect(imgWidth, imgHeight);
				canvas.drawBitmap(tempDrawBitmap, null , rect, null);
			}
		} else {
			for (int i = 0; i < pointList.size() - 1; i++) {
				TouchPoint start = pointList.get(i);
				TouchPoint end = pointList.get(i + 1);
				Point startCenterPosition = start.getCenterPos();
				Point endCenterPosition = end.getCenterPos();
				canvas.drawLine(startCenterPosition.x, startCenterPosition.y, endCenterPosition.x, endCenterPosition.y,paintLine);
			}
			
			for (TouchPoint touchPoint : touchPoints) {
				// During a gesture the selected flags match membership in pointList.
				Bitmap tempDrawBitmap = touchPoint.isSelected()?imageTouchPointSelected:imageTouchPoint;
				int imgWidth = tempDrawBitmap.getWidth();
				int imgHeight = tempDrawBitmap.getHeight();
				Rect rect = touchPoint.getDrawRect(imgWidth, imgHeight);
				canvas.drawBitmap(tempDrawBitmap, null , rect, null);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Cancel is routed to onTouchUp, so the password is still reported and the state reset.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return onTouchDown(event);
		case MotionEvent.ACTION_MOVE:
			return onTouchMove(event);
		case MotionEvent.ACTION_UP:
			return onTouchUp(event);
		case MotionEvent.ACTION_CANCEL:
			//兼容:对于某些情况会直接触发cancel而不触发up
			return onTouchUp(event);
		}

		// Any other action is left unhandled.
		return false;
	}
	
	void initial() {
		// Drawable ids are looked up by name through ResourceHelper at run time.
		imageTouchPoint = BitmapFactory.decodeResource(this.getResources(),ResourceHelper.getId(this.getContext(), "R.drawable.youyun_point"));
		imageTouchPointSelected = BitmapFactory.decodeResource(this.getResources(),ResourceHelper.getId(this.getContext(), "R.drawable.youyun_point_selected"));
		imageTouchPointErrorMark = BitmapFactory.decodeResource(this.getResources(),ResourceHelper.getId(this.getContext(), "R.drawable.youyun_point_error_mark"));
		
		touchPoints = new TouchPoint[MATRIX_ROW * MATRIX_COLUMN];
		
		for (int i = 0; i < touchPoints.length; i++) {
			// Ids are index strings, so the password is the digits in touch order, e.g. "0125".
			touchPoints[i] = new TouchPoint("" + i);
		}

		// The listener is never removed, so the points are laid out again after every layout pass,
		// including size changes.
		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					public void onGlobalLayout() {
						layoutPoints();
					}
				});
	}

	void layoutPoints() {
		int offsetX = 0;
		int offsetY = 0;
		
		int width = getWidth();
		int height = getHeight();
		// Before the first measure the size is 0; returning here avoids zero-sized cells.
		if (width == 0 || height == 0) {
			return;
		}
		
		// Integer division leaves leftover pixels unused: a width of 301 gives cells 100 wide.
		int pointWidth = width / MATRIX_COLUMN;
		int pointHeight = height / MATRIX_ROW;
		
		for (TouchPoint touchPoint : touchPoints) {
			
			touchPoint.setX(offsetX);
			touchPoint.setY(offsetY);

			touchPoint.setWidth(pointWidth);
			touchPoint.setHeight(pointHeight);
			
			offsetX += pointWidth;
			
			// if need new line
			if (offsetX >= pointWidth * MATRIX_COLUMN) {
				offsetX = 0;
				offsetY += pointHeight;
			}
		}
	}

	/**
	 * Returns the first point whose inset rect contains the location, or null in the gaps between
	 * cells.
	 */
	TouchPoint hitTest(int x, int y) {
		for (TouchPoint touchPoint : touchPoints) {
			if (touchPoint.contains(x, y))
				return touchPoint;
		}
		return null;
	}

	boolean onTouchDown(MotionEvent event) {
		
		// Starting a new gesture clears the error display.
		if (showPasswordErrorMark) {
			showPasswordErrorMark = false;
			invalidate();
		}
		
		// Returning true keeps this view receiving the move and up events of the gesture.
		return true;
	}

	/**
	 * A point is first selected on a move event, not on down; each point joins at most once per
	 * gesture, and points skipped over are not filled in.
	 */
	boolean onTouchMove(MotionEvent event) {
		int newX = (int) event.getX();
		int newY = (int) event.getY();
		
		TouchPoint touchPoint = hitTest(newX, newY);
		if ((touchPoint != null) && !touchPoint.isSelected()) {
			touchPoint.setSelected(true);
			pointList.add(touchPoint);
			invalidate();
			return true;
		}
		return false;
	}

	boolean onTouchUp(MotionEvent event) {
		
		for (TouchPoint touchPoint : touchPoints) {
			touchPoint.setSelected(false);
		}
		
		// Also called when no point was hit, with an empty password.
		if (touchMatrixEventListener != null){
			StringBuilder password = new StringBuilder();
			for (TouchPoint touchPoint : pointList) {
				password.append(touchPoint.getId());
			}
			touchMatrixEventListener.onTouchFinished(TouchMatrixEventListener.ACTION_TOUCH_FINISH, password.toString());
		}
		
		// Clearing oldPointList before copying, and copying before clearing pointList, keeps the
		// finished path available for showPasswordErrorMark.
		oldPointList.clear();
		oldPointList.addAll(pointList);
		pointList.clear();
		invalidate();
		
		return true;
	}

}
