/*
 * Checks whether the package named by ALIPAY_PACKAGE_NAME is installed. When given an APK bundled
 * in the app's assets, it offers to install that APK if the installed copy is missing or has an
 * older versionName. detectAlipayPackage reads the installed version on the caller's thread, shows
 * a progress dialog and starts a worker thread. The worker copies the asset to a temp file in the
 * cache dir, reads its versionName and posts a result code with the file path to mHandler.
 * mHandler runs on the main looper, dismisses the progress dialog and, for INSTALL_RETRIEVED_APK,
 * shows either the custom dialog set through customDialog or a stock AlertDialog, whose positive
 * button starts the package installer.
 */
package com.quararex.gsk.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@SuppressLint("HandlerLeak")
public class YouYunPackageHelper {
    private static final String TAG = YouYunPackageHelper.class.getSimpleName();

    /**
     * Result codes carried in Message.what from the worker thread to mHandler; only
     * INSTALL_RETRIEVED_APK leads to a prompt, and every other code just closes the progress
     * dialog.
     */
    private static final int DETECT_SUCCESS = 0;
    private static final int DOWNLOAD_CONFIRM = 1;
    private static final int DOWNLOAD_ABORT = 2;
    private static final int DOWNLOAD_SUCCESS = 3;
    private static final int DOWNLOAD_FAILURE = 4;
    private static final int INSTALL_RETRIEVED_APK = 5;
    private static final int DETECT_FAILURE = 6;
    private static final int NETWORK_ERROR = 7;
    
    private Context mContext = null;
    /**
     * Shown by detectAlipayPackage and dismissed by mHandler; each call with an APK name replaces
     * it, so only the latest dialog is held.
     */
    private ProgressDialog mProgress = null;

    /**
     * Static, so one customDialog call switches every instance, current and later, to the custom
     * layout; nothing here sets it back to false.
     */
    private static boolean mCustomDialog = false;
    private static int mStyleId;
    private static int mLayoutId;
    private static int mTitleId;
    private static int mMessageId;
    private static int mPositiveButtonId;
    private static int mNegativeButtonId;

    private static final String TITLE = "\u6e29\u99a8\u63d0\u793a";
    private static final String ALIPAY_PACKAGE_NAME = "com.alipay.android.app";
    private static final String ALIPAY_APP_NAME = "\u652f\u4ed8\u5b9d\u5feb\u6377\u652f\u4ed8\u670d\u52a1";

    public YouYunPackageHelper(Context context){
        mContext = context;
    }

    /**
     * Same as the one-argument constructor plus a customDialog call, which changes the static
     * dialog settings shared by all instances.
     */
    public YouYunPackageHelper(Context context, int styleId, int layoutId, int titleId,
                            int messageId, int positiveButtonId, int negativeButtonId){    
        mContext = context;
        customDialog(styleId, layoutId, titleId, messageId, 
                     positiveButtonId, negativeButtonId);
    }

    public static void customDialog(int styleId, int layoutId, int titleId, int messageId,
                            int positiveButtonId, int negativeButtonId){
        mCustomDialog = true;
        mStyleId = styleId;
        mLayoutId = layoutId;
        mTitleId = titleId;
        mMessageId = messageId;
        mPositiveButtonId = positiveButtonId;
        mNegativeButtonId = negativeButtonId;
    }

    /**
     * Returns whether the Alipay service is installed now. apkFileName, when not null, names an APK
     * of that service in the app's assets: when the service is missing or older than it, the user
     * is asked to install it.
     */
    public boolean detectAlipayPackage(final String apkFileName) {
        // Read before the worker starts; an installed package whose versionName is null counts as
        // missing, both for the prompt and for the return value.
        final String installedVersion = getPackageVersion(mContext, ALIPAY_PACKAGE_NAME);
        if (apkFileName != null) {
            // Not cancelable, so it stays up until mHandler receives the worker's message.
            mProgress = ProgressDialog.show(mContext, TITLE, ALIPAY_APP_NAME, false, false);
            new Thread(new Runnable() {
                public void run() {
                    String apkPath = retrieveApkFromAssets(mContext, apkFileName);
                    String apkVersion = getApkVersion(mContext, apkPath);
                    // Stays DETECT_FAILURE when the copy failed or the copied file could not be
                    // parsed as a package; apkPath may then be null.
                    int what = DETECT_FAILURE;
                    if (apkVersion != null) {
                        what = DETECT_SUCCESS;
                        // Installed 9.1 against bundled 10.0 gives INSTALL_RETRIEVED_APK; equal
                        // versions give DETECT_SUCCESS and no prompt.
                        if (installedVersion == null || isOlder(installedVersion, apkVersion)) {
                            // Widens the permissions of the cache-dir copy so that processes
                            // outside the app, such as the installer opened by install, can read
                            // it.
                            chmod("777", apkPath);
                            what = INSTALL_RETRIEVED_APK;
                        }
                    }
                    // Posting through mHandler moves the result to the main thread, where the
                    // dialogs are created.
                    mHandler.obtainMessage(what, apkPath).sendToTarget();
                }
            }).start();
        }
        // Returns at once, before the worker finishes, so true only means a version was installed
        // at call time.
        return installedVersion != null;
    }

    public static boolean isAliayPackageExist(Context context){
        return isPackageExist(context,ALIPAY_PACKAGE_NAME);
    }
    
    /**
     * Whether a package with the given name (case-insensitive) is installed.
     */
    private static boolean isPackageExist(Context context, String packagename) {
        // Linear scan over every installed package, matching the name without regard to case.
        final PackageManager packageManager = context.getPackageManager();
        // All installed packages
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : packageInfos) {
            if (packageInfo.packageName.equalsIgnoreCase(packagename))
                return true;
        }
        return false;
    }
    
    /**
     * Returns the installed package's versionName, or null when the package is absent or has no
     * versionName.
     */
    private static String getPackageVersion(Context context,String packagename){
        final PackageManager packageManager = context.getPackageManager();
        // All installed packages
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : packageInfos) {
            if (packageInfo.packageName.equalsIgnoreCase(packagename))
                return packageInfo.versionName;
        }
        return null;
    }
    
    public static boolean checkPermission(Context context, String permission)
    {
        try 
        {
            // Resolves the app's own package name, then reads the permissions its manifest
            // requests; true means requested, not granted at runtime.
            final String pkgName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;

            final PackageInfo pi = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);

            String perms[] = pi.requestedPermissions;

            // null when the package requests no permissions
            if (perms == null)
            {
                return false;
            }

            for (String perm : perms)
            {
                if (perm.equalsIgnoreCase(permission))
                {
                    return true;
                }
            }
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            Log.e(TAG, e.toString(), e);
        }
        return false;
    }
    
    private static File createTempFile(Context context)
    {
        File tmpFile = null;

        try
        {
            final File cacheDir = context.getCacheDir();

            // The random middle part of the name keeps repeated calls from overwriting earlier
            // copies; returns null when the cache dir cannot be written.
            tmpFile = File.createTempFile("youyun-service-", ".apk", cacheDir);
        }
        catch (IOException e)
        {
            Log.e(TAG, e.toString(), e);
        }

        return tmpFile;
    }
    
    private String retrieveApkFromAssets(Context context, String fileName)
    {
        String apkPath = null;

        if (fileName != null) {
            InputStream is = null;
            FileOutputStream fos = null;

            try
            {
                is = context.getAssets().open(fileName);

                // When no temp file can be created, apkPath stays null and nothing is copied.
                final File apkFile = createTempFile(context);

                if (apkFile != null)
                {
                    fos = new FileOutputStream(apkFile);

                    byte[] temp = new byte[1024];

                    int len = 0;

                    // Copies in 1 KB chunks until read signals end of stream.
                    while ((len = is.read(temp)) > 0)
                    {
                        fos.write(temp, 0, len);
                    }

                    // Set only after the full copy, so an IOException partway through yields null
                    // rather than a path to a partial file.
                    apkPath = apkFile.getAbsolutePath();
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, e.toString(), e);
            }
            finally
            {
                // Each stream is closed in its own try, so a failure while closing one still lets
                // the other close.
                if (fos != null)
                {
                    try
                    {
                        fos.close();
                        fos = null;
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, e.toString(), e);
                    }
                }

                if (is != null)
                {
                    try
                    {
                        is.close();
                        is = null;
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, e.toString(), e);
                    }
                }
            }
        }

        return apkPath;
    }    
    
    private static PackageInfo getApkInfo(Context context, String apkPath)
    {
        final PackageManager pm = context.getPackageManager();

        // Parses the APK on disk; the result is null when the file is not a readable package.
        return pm.getPackageArchiveInfo(apkPath, PackageManager.GET_META_DATA);
    }
    
    private static String getApkVersion(Context context, String apkPath)
    {
        String apkVersion = null;

        if (apkPath != null)
        {
            final PackageInfo apkInfo = getApkInfo(context, apkPath);

            if (apkInfo != null)
            {
                apkVersion = apkInfo.versionName;
            }
        }

        return apkVersion;
    }


    private static void chmod(String mode, String path)
    {
        try
        {
            String command = "chmod " + mode + " " + path;

            Runtime runtime = Runtime.getRuntime();

            // waitFor blocks the worker thread until chmod exits; the exit status is only logged,
            // and any exception is logged and swallowed.
            Process proc = runtime.exec(command);

            int status = proc.waitFor();

            Log.d(TAG, "chmod: [" + mode + "][" + path + "][" + status + "]");
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString(), e);
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs for every result code, since the worker sends exactly one message per detect
            // call that has an APK name.
            mProgress.dismiss();
            if (msg.what == INSTALL_RETRIEVED_APK)
                askToInstall((String) msg.obj);
        }
    };

    /**
     * Runs on the main thread via mHandler; each of the four view ids must name a view inside
     * mLayoutId, and the title and message ids must be TextViews.
     */
    private void askToInstall(final String apkPath) {
        if (mCustomDialog) {
            final Dialog dialog = new Dialog(mContext, mStyleId);
            dialog.setContentView(mLayoutId);
            ((TextView) dialog.findViewById(mTitleId)).setText(TITLE);
            ((TextView) dialog.findViewById(mMessageId)).setText(ALIPAY_APP_NAME);
            dialog.findViewById(mPositiveButtonId).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    install(apkPath);
                }
            });
            dialog.findViewById(mNegativeButtonId).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            // Stock dialog: OK starts the installer, while Cancel has a null listener and just
            // closes the dialog.
            new AlertDialog.Builder(mContext).setTitle(TITLE).setMessage(ALIPAY_APP_NAME)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            install(apkPath);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    private void install(String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file Uri on the temp copy, typed as an APK archive so the system package installer
        // handles it.
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        // Needed because mContext may not be an Activity, and starting an activity from another
        // kind of context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Compares two versionNames part by part as numbers, so 9.0 is older than 10.0.
     */
    private static boolean isOlder(String version, String than) {
        // split takes a regex, hence the escaped dot. Missing parts count as 0, so 2 against 2.0
        // compares 2=2, then 0=0, and returns false. 1.9 against 1.10 compares 9<10 and returns
        // true.
        String[] a = version.split("\\.");
        String[] b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? versionPart(a[i]) : 0;
            long y = i < b.length ? versionPart(b[i]) : 0;
            if (x != y)
                return x < y;
        }
        return false;
    }

    private static long versionPart(String part) {
        // Strips every non-digit, so 3b1 becomes 31 and beta becomes 0; a digit run too long for a
        // long makes parseLong throw NumberFormatException.
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
