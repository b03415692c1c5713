/*
 * Checks a server version file against the installed version name, then downloads the announced
 * APK into the app's files folder and opens the system installer on it. checkGameVersion must
 * succeed before updateApk is called, because only it sets apkUrl. Both methods do their network
 * work on a new thread and call their listeners from that thread; only the installer intent is
 * started on the UI thread. The activity must forward onActivityResult so that the listener stored
 * by updateApk hears that the install finished.
 */
package com.briratix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.briratix.ball8game.LaunchActivity;
import com.briratix.ball8game.PublicDef;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Checks the server's APK version against the installed one, downloads a newer APK and hands it
 * to the system installer. The version info is JSON: version, size (text such as "12.3M"), url
 * (relative to the info's own URL) and des.
 */
public class ApkUpdate {
    /**
     * Passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int INSTALL_REQUEST_CODE = 1001;

    public interface CheckVerListener {
        /**
         * On any failure the call is (false, null, null, false); apkSizeStr is the size text
         * exactly as the server sent it.
         */
        void callback(Boolean isHasNewVer, String apkVer, String apkSizeStr, Boolean isSuccess);
    }

    public interface OnApkUpdateListener {
        void onDownloadStart(int length, int progress);

        void onDownloadProgress(float progress, int updateCount, int totalCount, long updateLength, long totalLength);

        void onUpdateSuccess();

        /**
         * ApkUpdate only ever passes type 0, for a failed download.
         */
        void onUpdateFailed(String errorMSG, int type);
    }

    private final Activity activity;
    /**
     * The absolute APK address, resolved at the version check; it is written on the checker's
     * thread and read on the updater's thread.
     */
    private String apkUrl;
    /**
     * Kept so that onActivityResult, which arrives later on the UI thread, can finish the update.
     */
    private OnApkUpdateListener updateListener;

    public ApkUpdate(Activity activity) {
        this.activity = activity;
    }

    public void checkGameVersion(final CheckVerListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String version;
                String size;
                boolean isNewer;
                try {
                    JSONObject info = new JSONObject(TxtDownLoadUtil.get().getText(PublicDef.APK_VERSION_URL));
                    version = info.getString("version");
                    size = info.getString("size");
                    // A relative url resolves against the version file's own URL, so "game.apk"
                    // names the file beside version.json in the same server folder.
                    apkUrl = new URL(new URL(PublicDef.APK_VERSION_URL), info.getString("url")).toString();
                    // Both versions are compared as decimal numbers, so "1.1" is newer than "1.0";
                    // a version that is not a number throws and ends in the catch below.
                    isNewer = Double.parseDouble(version) > Double.parseDouble(LaunchActivity.getVersionName(activity));
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.callback(false, null, null, false);
                    return;
                }
                // The callback is made outside the try, so an exception thrown by the listener is
                // not caught and reported a second time as a failed check.
                listener.callback(isNewer, version, size, true);
            }
        }).start();
    }

    public void updateApk(final OnApkUpdateListener listener) {
        updateListener = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The name is fixed, so each download overwrites the previous APK.
                final File apk = new File(activity.getFilesDir(), "update.apk");
                // The length is not known before the request, so the start reports 0 and 0.
                listener.onDownloadStart(0, 0);
                try {
                    TxtDownLoadUtil.get().download(apkUrl, apk, new TxtDownLoadUtil.OnProgressListener() {
                        @Override
                        public void onProgress(long updateLength, long totalLength) {
                            // The percentage is taken from the bytes so far: 512 of 2048 bytes
                            // gives 25.0. A missing length arrives as -1, which gives 0.
                            float progress = totalLength > 0 ? updateLength * 100f / totalLength : 0;
                            listener.onDownloadProgress(progress, 1, 1, updateLength, totalLength);
                        }
                    });
                } catch (IOException e) {
                    listener.onUpdateFailed(e.toString(), 0);
                    return;
                }
                // startActivityForResult is called from the UI thread, not from the download
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                        activity.startActivityForResult(intent, INSTALL_REQUEST_CODE);
                    }
                });
            }
        }).start();
    }

    /**
     * The installer's result, forwarded by the activity, completes the update.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The resultCode is not examined; returning from the installer with this request code is
        // what reports success.
        if (requestCode == INSTALL_REQUEST_CODE && updateListener != null) {
            updateListener.onUpdateSuccess();
        }
    }
}
