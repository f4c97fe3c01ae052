/*
 * Tests YouYunPackageHelper, which checks for the payment service package and offers to install a
 * service APK bundled with the app. Robolectric's package manager stands in for installed
 * packages, and ShadowDialog records the dialogs shown. detect waits for the progress dialog to
 * close, and assertInstallerStarted checks the intent and file that a confirmation hands to the
 * package installer.
 */
package com.quararex.gsk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class YouYunPackageHelperTest {

    /**
     * The package name whose presence and version the helper checks.
     */
    private static final String SERVICE = "com.alipay.android.app";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void installService(String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = SERVICE;
        info.versionName = versionName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Runs detectAlipayPackage and returns the dialog that it shows once the APK is read, or null. */
    private Dialog detect(String apkFileName, boolean installed) throws InterruptedException {
        assertEquals(installed, new YouYunPackageHelper(activity).detectAlipayPackage(apkFileName));
        // The progress dialog is the latest one right after the call. The loop waits up to about
        // five seconds for the APK reading to dismiss it.
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(progress.isShowing());
        Dialog shown = ShadowDialog.getLatestDialog();
        // If no dialog opened after the progress dialog, nothing was offered.
        return shown == progress ? null : shown;
    }

    /** Checks that the package installer was started for a copy, readable by all, of the bundled APK. */
    private void assertInstallerStarted() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        File apk = new File(intent.getData().getPath());
        // The copy must be readable by all, since the installer runs in another process and cannot
        // read the app's private files.
        assertEquals(PosixFilePermissions.fromString("rwxrwxrwx"), Files.getPosixFilePermissions(apk.toPath()));
        assertEquals("2.0", activity.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0).versionName);
    }

    @Test
    public void checksThePackageAndTheManifestsPermissions() {
        assertFalse(YouYunPackageHelper.isAliayPackageExist(activity));
        installService("1.0");
        // Any installed version of the package counts as present.
        assertTrue(YouYunPackageHelper.isAliayPackageExist(activity));

        // REQUEST_INSTALL_PACKAGES is granted and CAMERA is refused.
        assertTrue(YouYunPackageHelper.checkPermission(activity, "android.permission.REQUEST_INSTALL_PACKAGES"));
        assertFalse(YouYunPackageHelper.checkPermission(activity, "android.permission.CAMERA"));
    }

    @Test
    public void offersTheBundledApkWhenTheServiceIsMissing() throws Exception {
        // With the service missing, detect returns false and offers the APK in a plain
        // AlertDialog, whose positive button starts the installer.
        AlertDialog dialog = (AlertDialog) detect("alipay-service.apk", false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertInstallerStarted();

        // Registers the theme and the view ids that later offers build their dialog from; every id
        // is looked up by name through ResourceHelper.
        YouYunPackageHelper.customDialog(android.R.style.Theme_Dialog,
                ResourceHelper.getId(activity, "R.layout.install_dialog"), ResourceHelper.getId(activity, "R.id.title"),
                ResourceHelper.getId(activity, "R.id.message"), ResourceHelper.getId(activity, "R.id.install"),
                ResourceHelper.getId(activity, "R.id.cancel"));
        Dialog custom = detect("alipay-service.apk", false);
        // The custom layout's title and message views receive the helper's texts.
        assertEquals("\u6e29\u99a8\u63d0\u793a",
                ((TextView) custom.findViewById(ResourceHelper.getId(activity, "R.id.title"))).getText().toString());
        assertEquals("\u652f\u4ed8\u5b9d\u5feb\u6377\u652f\u4ed8\u670d\u52a1",
                ((TextView) custom.findViewById(ResourceHelper.getId(activity, "R.id.message"))).getText().toString());
        custom.findViewById(ResourceHelper.getId(activity, "R.id.install")).performClick();
        assertInstallerStarted();
    }

    @Test
    public void offersNothingWhenTheInstalledServiceIsNotOlderOrNoApkIsBundled() throws Exception {
        // No offer is made when the named APK is not bundled.
        assertNull(detect("missing.apk", false));
        installService("10.0");
        // An installed 10.0, against the bundled 2.0, counts as current, so detect returns true
        // and offers nothing.
        assertNull(detect("alipay-service.apk", true));
    }
}
