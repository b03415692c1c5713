/*
 * Checks the runtime permissions needed at this SDK level and either reports completion at once or
 * requests the missing ones with REQUEST_CODE. The activity must forward
 * onRequestPermissionsResult here. Any refusal shows a dialog that cannot be dismissed; its button
 * opens this app's system settings page and sets isJumpPermissionSetView. callback.onComplete runs
 * only once every required permission is granted.
 */
package com.briratix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;

/**
 * Asks, with request code 99, for the permissions the privacy text calls required. A refusal
 * sends the user to the app's settings screen; the activity checks again on its return.
 */
public class PermissionsCheck {
    /**
     * Results carrying any other request code are ignored.
     */
    public static final int REQUEST_CODE = 99;

    public interface OnPermissionOkCallback {
        void onComplete();
    }

    private final Activity activity;
    private final OnPermissionOkCallback callback;
    /**
     * Set to true when the settings page is opened; nothing in this class resets it.
     */
    public boolean isJumpPermissionSetView = false;

    public PermissionsCheck(Activity activity, OnPermissionOkCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    private static String[] requiredPermissions() {
        // Storage is only granted to this app up to Android 9 (maxSdkVersion in the manifest).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        return new String[]{Manifest.permission.READ_PHONE_STATE};
    }

    /**
     * May be called from any thread; the check runs on the activity's UI thread.
     */
    public void CheckPermissions() {
        // runOnUiThread runs the body at once when the caller is already on the UI thread, and
        // otherwise posts it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> missing = new ArrayList<>();
                for (String permission : requiredPermissions()) {
                    if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
                if (missing.isEmpty()) {
                    callback.onComplete();
                } else {
                    // Only the permissions not yet granted are requested.
                    activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
                }
            }
        });
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) return;
        // A single denial is enough to show the settings dialog. An empty grantResults skips the
        // loop and reports completion.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                showSettingsDialog();
                return;
            }
        }
        callback.onComplete();
    }

    private void showSettingsDialog() {
        // With setCancelable(false), the settings button is the only way to close the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("权限")
                .setMessage("游戏需要获取设备信息权限才能运行，请在设置中允许。")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before the settings page starts, so the activity can
                        // tell, when it returns, that a new check is due.
                        isJumpPermissionSetView = true;
                        // Uri.fromParts builds a URI of the form package:<name>, which names this
                        // app's details page.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setCancelable(false)
                .show();
    }
}
