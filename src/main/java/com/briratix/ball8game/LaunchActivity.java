/*
 * Runs the startup sequence after the splash screen: a one-time privacy consent dialog, a
 * permission check, an APK version check with an optional APK download, unpacking of bundled game
 * resources to local storage, a resource update check and download, and finally the hand-off to
 * MainActivity. Each stage starts the next one from its success callback. Updater callbacks are
 * posted to the UI thread before they touch views or dialogs. Failures of the version check, APK
 * download, unpacking or resource update show a dialog whose retry button re-enters that stage and
 * whose other button finishes the activity. Nullable dialog fields and the isInit and isUnzipGame
 * flags stop a second dialog of the same kind, a second init or a second concurrent unpack from
 * starting.
 */
package com.briratix.ball8game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.briratix.ApkUpdate;
import com.briratix.FileUtils;
import com.briratix.GameUpdate;
import com.briratix.PermissionsCheck;
import com.briratix.TxtDownLoadUtil;
import com.briratix.ZipUtils;
import com.keruimuvivo.GameSplashActivity;
import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class LaunchActivity extends GameSplashActivity {
    /**
     * Set to 0 in init; no other code here reads it, and the onActivityResult and
     * onRequestPermissionsResult parameters shadow it.
     */
    private int requestCode = 10000;
    // 选择隐私协议弹框
    private AlertDialog _yinsiDialog;
    /**
     * Loaded from assets in init. showTopTip and showProgress apply it to the tip and progress
     * text views.
     */
    private Typeface textFont = null;
    /**
     * Created in init. onRequestPermissionsResult and onResume test it for null, because either
     * can run before init has built it.
     */
    PermissionsCheck permissonsCheck = null;

    /**
     * Each dialog field is non-null only while its dialog is shown, and is reset to null when a
     * button closes it. The show methods test for null, so a repeated request while a dialog is up
     * is ignored instead of stacking a second dialog.
     */
    private AlertDialog _updateErrDialog;
    private AlertDialog _updateApkErrDialog;
    private GameUpdate _gameUpdate;
    private AlertDialog _updateDialog;
    private AlertDialog _verUpdateDialog;
    /**
     * Created lazily by checkApkUpdate. downloadApk and onActivityResult use this same instance.
     */
    private ApkUpdate _apkUpdate = null;
    private AlertDialog apkDialog;
    private String apkDes;
    private String apkSize;
    private Double apkVersion;
    private String apkUrl;
    /**
     * Makes init run only once per activity instance, even if onSplashStop fires again.
     */
    private boolean isInit = false;
    private Boolean isUnzipGame=false;
    private PermissionHelper mPermissionHelper;
    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Layout and setup wait until the splash ends; onSplashStop calls init, which does the
        // real work.
        super.onCreate(savedInstanceState);
    }

    private interface CheckVerListener{
        void callback(Boolean isHasNewVer);
    }

    private void checkPackageVer(CheckVerListener callback) {
    }

    /**
     * Asks the APK updater whether a newer APK exists. The callback's work is posted to the UI
     * thread. There are three outcomes: a new version opens the download prompt; no new version
     * with a successful check moves on to unzipGame; a failed check opens a dialog whose retry
     * calls this method again. In every dialog the close button finishes the activity, so the game
     * is never entered on an outdated APK.
     */
    private void checkApkUpdate() {
        if (_apkUpdate == null) {
            _apkUpdate = new ApkUpdate(this);
        }
        _apkUpdate.checkGameVersion(new ApkUpdate.CheckVerListener() {
            @Override
            public void callback(Boolean isHasNewVer, String apkVer, String apkSizeStr, Boolean isSuccess) {
                LaunchActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isHasNewVer) {
                            // The prompt only changes its wording on a non-Wi-Fi connection. It
                            // asks in both cases, and the download never starts without
                            // confirmation.
                            String noWifi = isWifiConnected(LaunchActivity.this) ? "是否立即下载？" : "当前正在使用移动网络，是否立即下载？";
                            // The size text is wrapped in a font tag. updateApkErrorDialog passes
                            // the content through Html.fromHtml, so the size shows in colour.
                            String msg = "发现新的APK版本，更新包大小为<font color='#3F48CC'>"+ apkSizeStr+"</font>,需要更新才能进入游戏。"+noWifi;
                            LaunchActivity.this.updateApkErrorDialog("更新", msg, "关闭", "确定", new UpdateApkErrorCallback() {
                                @Override
                                public void okCallback() {
                                    LaunchActivity.this.downloadApk();
                                }
                            });
                        }
                        else {
                            if(isSuccess)
                                LaunchActivity.this.unzipGame();
                            else{
                                LaunchActivity.this.updateApkErrorDialog("错误", "检测版本失败，请检查您的网络或稍后再试。", "关闭", "重试", new UpdateApkErrorCallback() {
                                    @Override
                                    public void okCallback() {
                                        LaunchActivity.this.checkApkUpdate();
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Must run after checkApkUpdate, because it uses the _apkUpdate that method created. Progress
     * goes to the top tip, the size label and the bar. Success continues to unzipGame, and failure
     * offers a retry that calls this method again.
     */
    private void downloadApk(){
        _apkUpdate.updateApk(new ApkUpdate.OnApkUpdateListener() {
            @Override
            public void onDownloadStart(int length, int progress) {
            }
            @Override
            public void onDownloadProgress(float progress, int updateCount,int totalCount, long updateLength,long totalLength) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (PublicDef.isZh()) {
                            LaunchActivity.this.showTopTip("下载APK..." + formatProgress(progress) + "%");
                        } else {
                            LaunchActivity.this.showTopTip("Downloading resources " + updateCount + "/" + totalCount + "..." + formatProgress(progress) + "%");
                        }

                        // Byte counts become megabytes with two decimals. The long division drops
                        // the last four digits, and the float division by 100 adds the decimals.
                        // For example, 12,345,678 bytes gives 1234, and then 12.34, shown as
                        // "12.34M".
                        Float updateMB = (float)Math.round(updateLength/10000)/100;
                        Float totalMB = (float)Math.round(totalLength/10000)/100;

                        LaunchActivity.this.showProgress(updateMB + "M/" + totalMB + "M");
                        LaunchActivity.this.setBarProcess(progress);
                    }
                });
            }

            @Override
            public void onUpdateSuccess() {
                LaunchActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LaunchActivity.this.unzipGame();
                    }
                });
            }

            @Override
            public void onUpdateFailed(String errorMSG,int type) {
                LaunchActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LaunchActivity.this.updateApkErrorDialog("错误", "更新APK失败，请检查您的网络或稍后再试。", "关闭", "重试", new UpdateApkErrorCallback() {
                            @Override
                            public void okCallback() {
                                LaunchActivity.this.downloadApk();
                            }
                        });
                    }
                });
            }
        });
    }

    private interface UpdateApkErrorCallback{
        void okCallback();
    }

    /**
     * Shared two-button dialog used for the APK prompt, the APK errors and the unpacking errors.
     * It posts itself to the UI thread, so any thread may call it. Nothing is shown if a dialog of
     * this kind is already open or the activity is finishing. The "no" button always finishes the
     * activity. The "ok" button closes the dialog and then runs the callback, if one was given.
     */
    private void updateApkErrorDialog(String title,String content,String noStr,String okStr,UpdateApkErrorCallback callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_updateApkErrDialog == null && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
                    _updateApkErrDialog = builder.create();
                    // The custom layout is set after show(), and the findViewById calls below look
                    // up views inside that layout.
                    _updateApkErrDialog.show();
                    _updateApkErrDialog.setContentView(R.layout.alert_update);

                    TextView titleTip = _updateApkErrDialog.findViewById(R.id.update_title);
                    titleTip.setText(title);

                    TextView msgTip = _updateApkErrDialog.findViewById(R.id.update_msg);
                    // The content may hold HTML such as the coloured size in the APK prompt, so it
                    // is parsed before display.
                    msgTip.setText(new SpannableStringBuilder(Html.fromHtml(content)));

                    Button noButton = _updateApkErrDialog.findViewById(R.id.btn_alert_update_no);
                    noButton.setText(noStr);
                    noButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _updateApkErrDialog.dismiss();
                            _updateApkErrDialog = null;
                            // Closing ends the launch, because every use of this dialog blocks the
                            // path to the game.
                            finish();
                        }
                    });
                    Button okButton = _updateApkErrDialog.findViewById(R.id.btn_alert_update_ok);
                    okButton.setText(okStr);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _updateApkErrDialog.dismiss();
                            _updateApkErrDialog = null;
                            if(callback!=null)
                                callback.okCallback();
                        }
                    });

                    // With cancel disabled, back or an outside tap cannot dismiss it, so one of
                    // the two buttons must be chosen.
                    _updateApkErrDialog.setCancelable(false);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the APK updater only after checkApkUpdate has created it; until then only
        // the base class sees them.
        if (_apkUpdate != null) {
            _apkUpdate.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Swaps one HTML link for a ClickableSpan that opens the URL inside the app's WebViewActivity,
     * passing it as the "weburl" extra. The link stays clickable only if the TextView has
     * LinkMovementMethod set, as showYinSiDialog does.
     */
    private void setLinkClickable(final SpannableStringBuilder clickableHtmlBuilder,
                                  final URLSpan urlSpan) {
        int start = clickableHtmlBuilder.getSpanStart(urlSpan);
        int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
        int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View view) {
                String linkUrl = urlSpan.getURL();
                Intent intent = new Intent(LaunchActivity.this, WebViewActivity.class);
                intent.putExtra("weburl", linkUrl);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Only the underline is turned off. The link colour comes from the separate
                // font-colour span made by Html.fromHtml, which stays in place.
                ds.setUnderlineText(false);
            }
        };
        // The new span reuses the original link's range and flags, so it covers exactly the same
        // text. The URLSpan goes, or a tap would open the browser instead.
        clickableHtmlBuilder.removeSpan(urlSpan);
        clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
    }


    // 用户隐私弹框
    private void showYinSiDialog() {
        // Built only when no consent dialog is open. Declining finishes the activity. Accepting
        // stores "true" under "isSureYinSi" in the "gameData" shared data, so init skips this
        // dialog on later launches, and then starts the permission check.
        if (_yinsiDialog == null) {
            _yinsiDialog = new AlertDialog.Builder(this).create();
            _yinsiDialog.show();
            _yinsiDialog.setContentView(R.layout.alert_hint_yinsi);

            TextView msgTip = _yinsiDialog.findViewById(R.id.update_msg);
            String yinsiText = "亲爱的玩家：<br/>欢迎来到超级台球大师，我们非常重视您的个人信息保护，在您进入游戏前，请您阅读并同意我们的"
                    + "<a href='http://game-res.example/terms.html'><font color='#ff0000'>《用户协议》</font></a>" + "和"
                    + "<a href='http://game-res.example/privacy.html'><font color='#ff0000'>《隐私政策》</font></a>。";

            yinsiText += "<br/>1.保护用户隐私是本游戏的一项基本政策，我们不会泄露您的任何个人信息。";
            yinsiText += "<br/>2.为了向您正常提供产品和服务，根据你所获取的产品和服务平台方的要求不同，我们可能会收集和使用下列与您相关的信息和权限。" +
                    "如果您不同意被收集或访问相关的必要信息，您可能无法使用我们的产品和服务。";
            yinsiText += "<br/>3.根据国家相关部门的要求，您在使用产品和服务前，需要通过实名认证。实名认证时需要您提供姓名和身份证信息。我们不会收集您的身份信息，" +
                    "根据相关法律义务，上述实名信息为核验用户真实身份，识别用户年龄以保障服务安全，如果您不同意提供实名信息，您将无法使用我们的产品。";
            yinsiText += "<br/>4.我们会根据您的游戏具体功能需要，收集必要的用户信息。在您同意以上政策和协议后，我们需要获取您的网络定位权限、IP地址、设备唯一识别码、Android ID、sim卡信息、mac地址、IMEI、应用安装列表、手机机型，并会收集系统类型、系统版本、网络环境、网关取号报错日志等数据以提供统计分析服务能力，以保障我们提供正常的产品服务。";
            String readMe = yinsiText + "<br/>以上政策和协议您还可以在设置-游戏设置中再次查看。";
            readMe = readMe + "<br/><br/>隐私政策用途说明";

            readMe = readMe + "<br/>a.读取您的 SD 卡中的内容:授权应用读取SD卡中的内容。用于缓存游戏信息必须。";
            readMe = readMe + "<br/>b.修改或删除 SD 卡中的内容：授权应用修改或删除SD卡中的内容。用于缓存游戏信息。";
            readMe = readMe + "<br/>c.拨打电话和管理通话:用于获取设备唯一标识。用户标识必须。";
            readMe = readMe + "<br/>d.显示在其他应用上面:在其他应用上覆盖显示，用户按home键或者back键后，该弹框仍显示在其他界面之上。游戏提示弹窗需要。";
            readMe = readMe + "<br/>e.(基于网络的) 大概位置:新手引导--选择地区";
            readMe = readMe + "<br/>f.应用需要精确获得玩家GPS定位，用于展示玩家所在地区:新手引导--选择地区";
            readMe = readMe + "<br/>g.获取Android ID、设备唯一识别码、mac地址、IMEI:vivo支付服务、支付安全及登陆必须。";
            readMe = readMe + "<br/>h.获取应用安装列表:vivo支付服务及登陆必须。";

            // The HTML text becomes spans. Each link span found over the whole text is then
            // replaced, so that a tap opens the in-app web view.
            Spanned spanned = Html.fromHtml(readMe);
            SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spanned);
            URLSpan[] urls = clickableHtmlBuilder.getSpans(0, spanned.length(), URLSpan.class);

            for (URLSpan span : urls) {
                setLinkClickable(clickableHtmlBuilder, span);
            }
            msgTip.setText(clickableHtmlBuilder);
            // Without this movement method, taps on the text would not reach the clickable spans.
            msgTip.setMovementMethod(LinkMovementMethod.getInstance());

            Button noButton = _yinsiDialog.findViewById(R.id.btn_alert_update_no);
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _yinsiDialog.dismiss();
                    _yinsiDialog = null;
                    finish();
                }
            });
            Button okButton = _yinsiDialog.findViewById(R.id.btn_alert_update_ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _yinsiDialog.dismiss();
                    _yinsiDialog = null;
                    FileUtils.saveShareData(LaunchActivity.this, "gameData", "isSureYinSi", "true");
                    reqPermissons();
                }
            });
            _yinsiDialog.setCancelable(false);
        }
    }

    /**
     * CheckPermissions runs on a new background thread. Its completion callback, set up in init,
     * posts the next stage back to the UI thread.
     */
    private void reqPermissons() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                permissonsCheck.CheckPermissions();
            }
        }).start();
    }

    /**
     * Sends a GET request with a startup log event. step, uid and sid go into the query string
     * unchanged, and logtime is the current time in milliseconds since the epoch. The request is
     * sent through TxtDownLoadUtil, and its response is not read here.
     */
    private void pushData(String step,String uid,String sid){
        String url = PublicDef.PUSH_DATA_URL+"?action=advert_log";
        url+="&sid="+sid;
        url+="&appID="+PublicDef.PUSH_DATA_APPID;
        url+="&logtime="+new Date().getTime();
        url+="&uid="+uid;
        url+="&channel=android_quicksdk";
        url+="&source=android";
        url+="&runtimeType=android";
        url+="&device="+PublicDef.getDeviceId();
        url+="&step="+step;
        url+="&model=";
        url+="&pkgname="+this.getPackageName();
        url+="&projectid=";
        url+="&ad_channel="+PublicDef.adChannel;
        TxtDownLoadUtil.get().get(url);
    }

    @Override
    public void onSplashStop() {
        init();
    }

    /**
     * Builds the launch layout, loads the font, initialises PublicDef and creates the permission
     * checker. The permission checker's completion continues with notch display, device id setup,
     * a step "1" log event and checkApkUpdate. The stored consent flag decides whether to show the
     * privacy dialog first. equals is called on the constant, so a missing value counts as "not
     * agreed" instead of throwing.
     */
    private void init(){
        if(isInit) return;
        isInit = true;
        this.textFont = Typeface.createFromAsset(getAssets(), "www/resource/sourcehansanssc_bold.otf");
        setContentView(R.layout.activity_launch);
        // Clears the top tip text as soon as the new layout exists.
        this.showTopTip("");
        Log.e( "LaunchActivity   ","LaunchActivity   onCreate ");
        requestCode = 0;
        Log.e("LaunchActivity", "onCreate");
        PublicDef.init(this);
        permissonsCheck = new PermissionsCheck(this, new PermissionsCheck.OnPermissionOkCallback() {
            @Override
            public void onComplete() {
                LaunchActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Completion can arrive off the UI thread, so the window and network work
                        // that follows is posted to the UI thread first.
                        NotchScreenManager.getInstance().setDisplayInNotch(LaunchActivity.this);
                        PublicDef.setDeviceId(LaunchActivity.this,"");
                        pushData("1","0","0");
                        checkApkUpdate();
                    }
                });
            }
        });
        if ("true".equals(FileUtils.getShareData(this, "gameData", "isSureYinSi"))) reqPermissons();
        else showYinSiDialog();
    }

    /**
     * 全面屏手机适配
     */
    private void fullScreenAdaptation() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissonsCheck != null) {
            permissonsCheck.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        if (
                requestCode == PermissionsCheck.REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                // Any result other than PERMISSION_DENIED is logged with the granted label.
                String ok = grantResults[i] == PackageManager.PERMISSION_DENIED ? "拒绝" : "同意";
                if (permissions[i].equals("android.permission.READ_PHONE_STATE"))
                    pushData2("隐私（设备信息）点击允许" + ok);
                else
                    pushData2("隐私1点击允许" + ok);
            }

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private int getSystemUiFlag() {
        // From KitKat on, the flags hide both the status bar and the navigation bar in sticky
        // immersive mode, so the bars come back briefly on a swipe and then hide again. Older
        // versions have no immersive flag and fall back to low-profile plus the hide flags.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    /**
     * Errors from setting the flags are caught and ignored, so a failure here leaves the bars as
     * they were.
     */
    public void hideNavigationBar() {
        try {
            getWindow().getDecorView().setSystemUiVisibility(getSystemUiFlag());
        } catch (Exception e) {
        }
    }

    private void unzipGame() {
        // The flag is set before any work starts, so unzipping runs once per activity instance,
        // even though both the version check and the APK download success lead here. Only the
        // retry of the unpacking error dialog clears it.
        if(isUnzipGame) return;
        isUnzipGame = true;
        // Without bundled resources to unpack, the method skips straight to the update check; the
        // else branch below does this.
        if (PublicDef.getIsNeedLoadAssetGame()) {
            if (PublicDef.isZh())
                this.showTopTip("资源解压中，请稍等0%");
            else
                this.showTopTip("Unzipping resources… Please wait 0%");

            String unZipPath = PublicDef.getLocalPreloadGamePath();
            // Unpacking reads and writes files, so it runs on a background thread; showTopTip posts
            // its progress to the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Two bundle formats are supported. One is a single zip file in assets,
                    // streamed through ZipUtils. The other is the loose files under the "www"
                    // asset folder, copied one by one.
                    if (PublicDef.isZipFileSrcAsset) {
                        try {
                            // The ZipUtils callbacks may run off the UI thread. That is fine here,
                            // because showTopTip, checkGameUpdate and the error dialog each post
                            // their UI work through runOnUiThread.
                            ZipUtils.uncompress(LaunchActivity.this.getAssets().open(PublicDef.srcZipFilePath), unZipPath, null, new ZipUtils.ZipCallback() {
                                @Override
                                public void onProgress(int progress) {
                                    if (PublicDef.isZh())
                                        LaunchActivity.this.showTopTip("资源解压中，请稍等" + progress + "%");
                                    else
                                        LaunchActivity.this.showTopTip("Unzipping resources… Please wait " + progress + "%");
                                }

                                @Override
                                public void onSuccess() {
                                    // The version of the bundled assets is recorded as installed
                                    // before the update check runs, so that check compares against
                                    // it.
                                    PublicDef.updateGameVer(PublicDef.assetGameVer, LaunchActivity.this);
                                    checkGameUpdate();
                                }

                                @Override
                                public void onFail(String error) {
                                    unzipGameErrorDialog();
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            unzipGameErrorDialog();
                        }
                    } else {
                        try {
                            // list returns only the direct children of "www". Each child is passed
                            // to copyAssets with the matching path under the unpack folder.
                            String[] files = LaunchActivity.this.getAssets().list("www");
                            int fileLen = files.length;
                            for (int i = 0; i < fileLen; i++) {
                                String fileStr = files[i];
                                FileUtils.copyAssets(LaunchActivity.this, "www/" + fileStr, unZipPath + fileStr, null);
                                // Progress counts files, not bytes. With 4 entries, the first
                                // finished file gives 25 and the last gives 100.
                                int progress = (int) (((float) (i + 1) / fileLen) * 100);
                                if (PublicDef.isZh())
                                    LaunchActivity.this.showTopTip("资源解压中，请稍等" + progress + "%");
                                else
                                    LaunchActivity.this.showTopTip("Unzipping resources… Please wait " + progress + "%");

                                // index.html 中的字体路径改为本地字体路径
                                if (fileStr.equals("index.html")) {
                                    // After a short pause, the copied index.html is read back. Its
                                    // asset font URL is replaced with PublicDef.fontPath, and the
                                    // file is written again in place.
                                    Thread.sleep(30);
                                    File path = new File(unZipPath + fileStr);
                                    String html = FileUtils.readFile(path);
                                    html = html.replace("file:///android_asset/www/resource/8ballfont.ttf", PublicDef.fontPath);
                                    FileUtils.writeFile(html, unZipPath + fileStr);
                                }
                            }
                            // The local game version is recorded only after every asset entry
                            // has been copied. Any exception skips it and the update check, and
                            // shows the error dialog.
                            PublicDef.updateGameVer(PublicDef.assetGameVer, LaunchActivity.this);
                            LaunchActivity.this.showTopTip("");

                            checkGameUpdate();
                        } catch (Exception e) {
                            e.printStackTrace();
                            unzipGameErrorDialog();
                        }
                    }
                }
            }).start();
        } else {
            this.showTopTip("");
            checkGameUpdate();
        }
    }

    /**
     * Unpacking failed: "重试" unpacks again, "关闭" ends the activity.
     */
    private void unzipGameErrorDialog() {
        updateApkErrorDialog("错误", "资源解压失败，请检查存储空间后重试。", "关闭", "重试", new UpdateApkErrorCallback() {
            @Override
            public void okCallback() {
                isUnzipGame = false;
                unzipGame();
            }
        });
    }

    /**
     * Truncates instead of rounding, so 99.9 shows as "99".
     */
    private String formatProgress(float progress) {
        return (int) progress + "";
    }

    /**
     * Asks the game updater for pending resource updates. With none, the game starts at once.
     * Otherwise, each list entry is an Object array whose element 3 is an Integer size, and these
     * sizes are summed. For example, sizes 300 and 1200 give 1500. On Wi-Fi the download starts
     * without asking; on other networks the confirmation dialog shows the total first. An update
     * with an empty list goes straight to startUpdateGame.
     */
    private void checkGameUpdate() {
        // startUpdateGame uses this same lazily created instance, so both work on the state of one
        // updater.
        if (_gameUpdate == null) {
            _gameUpdate = new GameUpdate(this);
        }
        _gameUpdate.checkGameUpdate(new GameUpdate.OnUpdateUrlListListener() {
            @Override
            public void callback(ArrayList list, boolean isHasUpdate) {
                if (!isHasUpdate) {
                    LaunchActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LaunchActivity.this.enterMainActivity();
                        }
                    });
                } else {
                    final int count = list.size();
                    int size = 0;
                    for (int i = 0; i < count; i++) {
                        Object[] obs = (Object[]) list.get(i);
                        size += (Integer) obs[3];
                    }
                    final int updateSize = size;
                    LaunchActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (count > 0) {
                                if (isWifiConnected(LaunchActivity.this))
                                    LaunchActivity.this.startUpdateGame();
                                else
                                    LaunchActivity.this.showUpdateDialog(count, updateSize);
                            } else
                                LaunchActivity.this.startUpdateGame();
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns true only when the active network is Wi-Fi. A null context or no active network
     * gives false, so callers treat the device as being on mobile data.
     */
    public boolean isWifiConnected(Context context) {
        boolean isWifiConnected = false;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (mWiFiNetworkInfo != null) {
                if (mWiFiNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    isWifiConnected = true;
                }
            }
        }
        return isWifiConnected;
    }

    /**
     * Asks before a resource download over mobile data. Continue starts startUpdateGame, and the
     * other button finishes the activity.
     */
    private void showUpdateDialog(int updateCount, int updateSize) {
        if (_updateDialog == null) {
            _updateDialog = new AlertDialog.Builder(LaunchActivity.this).create();
            _updateDialog.show();
            _updateDialog.setContentView(R.layout.alert_update);

            TextView msgTip = _updateDialog.findViewById(R.id.update_msg);
            // Worked through: a total of 1500 becomes 150 after the integer division by 10, and
            // then 1.5 after the float division by 100, so the text reads "1.5M".
            Float updateMB = (float)Math.round(updateSize/10)/100;
            String tipStr = "更新包数据大小为"+updateMB+"M,正在使用移动网络，是否继续下载？";
            SpannableString mSpannableString = new SpannableString(tipStr);
            // The prefix before the number is 8 characters long, so the number starts at index 8.
            // The end index adds one for the "M". For "1.5" (length 3) the span covers indexes 8
            // to 11, which is "1.5M".
            mSpannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#3F48CC")), 8, 9+updateMB.toString().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            msgTip.setText(mSpannableString);


            Button noButton = _updateDialog.findViewById(R.id.btn_alert_update_no);
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _updateDialog.dismiss();
                    _updateDialog = null;
                    finish();
                }
            });
            Button okButton = _updateDialog.findViewById(R.id.btn_alert_update_ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _updateDialog.dismiss();
                    _updateDialog = null;
                    LaunchActivity.this.startUpdateGame();
                }
            });
            _updateDialog.setCancelable(false);
        }
    }

    /**
     * A single-button dialog that cannot be cancelled. Its button opens the store page and then
     * finishes the activity, so there is no other way out. It posts itself to the UI thread and is
     * skipped while a dialog of this kind is already shown.
     */
    private void goToGooglePlayUpdateDialog(String title, String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_verUpdateDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
                    _verUpdateDialog = builder.setTitle(title)
                            .setMessage(content)
                            .setPositiveButton("Google Play", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    goToGooglePlay();
                                    _verUpdateDialog.dismiss();
                                    _verUpdateDialog = null;
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .create();
                    _verUpdateDialog.show();
                }
            }
        });
    }

    public void goToGooglePlay() {
        // The market URI scheme with this app's package name opens its store listing in whatever
        // app handles that scheme.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    /**
     * Downloads and unpacks the resource update. Progress is posted to the top tip, the size or
     * count label, and the bar. Success stores whether anything was updated, shows a completion
     * tip if so, and enters the game. Failure shows a long toast and the retry dialog.
     */
    private void startUpdateGame() {
        if (_gameUpdate == null) {
            _gameUpdate = new GameUpdate(this);
        }
        _gameUpdate.updateGame(new GameUpdate.OnGameUpdateListener() {
            @Override
            public void onDownloadStart(int length, int progress) {

            }

            @Override
            public void onDownloadProgress(float progress, int updateCount, int totalCount, long updateLength, long totalLength) {
                LaunchActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (PublicDef.isZh()) {
                            LaunchActivity.this.showTopTip("下载资源" + updateCount + "/" + totalCount + "..." + formatProgress(progress) + "%");
                        } else {
                            LaunchActivity.this.showTopTip("Downloading resources " + updateCount + "/" + totalCount + "..." + formatProgress(progress) + "%");
                        }

                        Float updateMB = (float)Math.round(updateLength/10000)/100;
                        Float totalMB = (float)Math.round(totalLength/10000)/100;

                        LaunchActivity.this.showProgress(updateMB + "M/" + totalMB + "M");
                        LaunchActivity.this.setBarProcess(progress);
                    }
                });
            }

            @Override
            public void onUnZipProgress(float progress, int unZipCount, int totalCount) {
                LaunchActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (PublicDef.isZh()) {
                            LaunchActivity.this.showTopTip("解压资源" + unZipCount + "/" + totalCount + "..." + formatProgress(progress) + "%");
                        } else {
                            LaunchActivity.this.showTopTip("Unzipping resources " + unZipCount + "/" + totalCount + "..." + formatProgress(progress) + "%");
                        }
                        LaunchActivity.this.showProgress(unZipCount + "/" + totalCount);
                        LaunchActivity.this.setBarProcess(progress);
                    }
                });
            }

            @Override
            public void onUnZipStart(int progress, int totalCount) {

            }

            @Override
            public void onUpdateSuccess(final boolean isHasUpdate) {
                LaunchActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stored so enterMainActivity can pass it to MainActivity as the
                        // "isHasUpdate" extra.
                        _isHasUpdate = isHasUpdate;
                        if(isHasUpdate){
                            if (PublicDef.isZh()) {
                                LaunchActivity.this.showTopTip("更新完成");
                            } else {
                                LaunchActivity.this.showTopTip("Update completed");
                            }
                        }
                        LaunchActivity.this.enterMainActivity();
                    }
                });
            }

            @Override
            public void onUpdateFailed(String error, int updateType) {
                LaunchActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String title = "Error";
                        String tip = "";
                        if (PublicDef.isZh()) {
                            // updateType 0 marks a failed version check; any other value marks a
                            // failed download or unpack. Only the message differs, and retry in
                            // updateErrorDialog re-runs checkGameUpdate in both cases.
                            if(updateType==0) tip = "检测版本失败，请检查网络。";
                            else tip = "更新失败，请检查网络。";
                            title = "错误";
                        } else {
                            if(updateType==0) tip = "Version check failed, please check your network.";
                            else tip = "Update failed,Please check your network.";
                        }
                        Toast.makeText(LaunchActivity.this, tip, Toast.LENGTH_LONG).show();
                        LaunchActivity.this.updateErrorDialog(title, tip);
                    }
                });
            }
        });
    }

    /**
     * Posts to the UI thread. Before init has set the launch layout the view is not found, and the
     * update is dropped.
     */
    private void showProgress(final String val) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView progress = findViewById(R.id.progress);
                System.out.println("%%%" + val);
                if (progress != null) {
                    progress.setTypeface(textFont);
                    progress.setText(val);
                }
            }
        });
    }

    private void setBarProcess(final float val) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progress = findViewById(R.id.progress_bar);
                if (progress != null) {
                    // A value of 0 hides the bar, so it appears only once real progress arrives.
                    // The float is truncated for the bar, so 42.9 is set as 42.
                    if(val==0) progress.setVisibility(ProgressBar.INVISIBLE);
                    else progress.setVisibility(ProgressBar.VISIBLE);
                    progress.setProgress((int) val);
                }
            }
        });
    }

    /**
     * Shown for resource update failures. "退出" finishes the activity. "重试" runs checkGameUpdate
     * again, so the update list is fetched again instead of resuming the failed download.
     */
    private void updateErrorDialog(final String title, final String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_updateErrDialog == null && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
                    _updateErrDialog = builder.setTitle(title)
                            .setMessage(content)

                            .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    _updateErrDialog.dismiss();
                                    _updateErrDialog = null;
                                    finish();
                                }
                            })
                            .setNegativeButton("重试", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    _updateErrDialog.dismiss();
                                    _updateErrDialog = null;
                                    checkGameUpdate();
                                }
                            })
                            .setCancelable(false)
                            .create();

                    _updateErrDialog.show();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);
        // Replaces the stored intent, so enterMainActivity forwards the data URI of the latest
        // launch intent instead of the first one.
        setIntent(data);
    }


    /**
     * Stays false unless a resource update finishes and reports that something changed.
     */
    private boolean _isHasUpdate = false;
    /**
     * Measures the full display with getRealMetrics and resets the notch offsets. It then asks for
     * notch information and, in the callback, starts MainActivity with the launch intent's data
     * URI and the update flag. The activity finishes before the new one starts, with no transition
     * animation, so back does not return to the launcher screen.
     */
    private void enterMainActivity(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        final int width = metrics.widthPixels;
        final float density = metrics.density;
        PublicDef.viewOffsetLeft = 0;
        PublicDef.viewOffsetRight = 0;
        PublicDef.screenRotation = getWindowManager().getDefaultDisplay().getRotation();
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Log.i("NotchScreen", "Is this screen notch? " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) {
                    for (Rect rect : notchScreenInfo.notchRects) {
                        Log.i("NotchScreen", "notch screen Rect =  " + rect.toShortString() + " right " + rect.right + " left " + rect.left + " top " + rect.top + " bottom " + rect.bottom);
                        float notchW = rect.right-rect.left;
                        // A notch whose left edge is past half the screen width counts as a
                        // right-side notch. Its width is converted to dp. For example, with width
                        // 1080 and density 3, a rect from 0 to 90 gives a left offset of 30. A
                        // later rect on the same side overwrites the earlier value.
                        if(rect.left > width * 0.5) {
                            PublicDef.viewOffsetRight = notchW/density;
                        }
                        else{
                            PublicDef.viewOffsetLeft = notchW/density;
                        }
                    }
                    Log.i("NotchScreen", " PublicDef.viewOffsetLeft " + PublicDef.viewOffsetLeft + " PublicDef.viewOffsetRight " + PublicDef.viewOffsetRight);
                }
                Log.e("LaunchActivity", "enterMainActivity");
                Intent inviteIntent = LaunchActivity.this.getIntent();
                Intent gameIntent = new Intent(LaunchActivity.this, MainActivity.class);
                Uri inviteUrl = inviteIntent.getData();
                if(inviteUrl!=null){
                    gameIntent.setData(inviteUrl);
                }
                gameIntent.putExtra("isHasUpdate", _isHasUpdate);
                LaunchActivity.this.overridePendingTransition(0, 0);
                LaunchActivity.this.finish();
                LaunchActivity.this.startActivity(gameIntent);
            }
        });

    }

    /**
     * True only when the asset path lists at least one entry. A file, an empty folder, or an
     * IOException all give false.
     */
    private boolean isDir(String dir) {
        try {
            String[] list = getAssets().list(dir);
            if (list.length > 0)
                return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts the text to the top tip view on the UI thread, so worker threads such as the unpacking
     * thread can call it directly. An empty string clears the tip.
     */
    private void showTopTip(final String val) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tip = findViewById(R.id.topTip);
                if (tip != null) {
                    tip.setTypeface(textFont);
                    tip.setText(val);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared before checking again, so a later resume does not repeat the check
        // unless the checker sets the flag once more.
        if (permissonsCheck != null && permissonsCheck.isJumpPermissionSetView) {
            permissonsCheck.isJumpPermissionSetView = false;
            permissonsCheck.CheckPermissions();
        }
    }

    /**
     * Returns this package's versionName, or null if the package lookup throws
     * NameNotFoundException.
     */
    public static String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        String name = null;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        return name;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The step text holds non-ASCII labels, so it is URL-encoded before pushData adds it to the
     * query string. uid and sid are fixed at "0".
     */
    private void pushData2(final String step) {
        pushData(Uri.encode(step), "0", "0");
    }
}
