/*
 * Drives LaunchActivity under Robolectric through consent, permissions, the APK check and
 * download, asset unpacking and package updates, against an UpdateServer that serves a temporary
 * copy of the files in stubs/data. setUp points PublicDef at that server through the
 * ball8game.server system property, which PublicDef.init reads, so each test can rewrite or move
 * the served files to steer the launcher. The stubhost.Launcher helpers poll conditions with
 * idleUntil and read or click the latest dialog, and server.reports holds the report requests the
 * server has received.
 */
package com.briratix.ball8game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubhost.Launcher.clickOk;
import static stubhost.Launcher.dialogText;
import static stubhost.Launcher.grantRequested;
import static stubhost.Launcher.idleUntil;
import static stubhost.Launcher.startedActivity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.briratix.ApkUpdate;
import com.briratix.FileUtils;
import com.briratix.PermissionsCheck;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import stubhost.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * The launch intent's data, which the game screen must receive unchanged.
     */
    private static final Uri INVITE = Uri.parse("ball8game://invite?room=8");
    private Application app;
    private Path data;
    private UpdateServer server;
    private ActivityController<LaunchActivity> controller;
    private LaunchActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = Files.createTempDirectory("data");
        // Copying into a fresh temporary folder lets each test rewrite or move the served files
        // without touching stubs/data.
        for (String name : new String[]{"apk/version.json", "apk/game.apk", "game/list.json", "game/res_2.zip", "game/res_3.zip"}) {
            Files.createDirectories(data.resolve(name).getParent());
            Files.copy(new File("stubs/data", name).toPath(), data.resolve(name));
        }
        server = new UpdateServer(data.toFile());
        // The server is started before any activity, so the URLs that init builds point at it.
        System.setProperty("ball8game.server", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void write(String name, String text) throws Exception {
        Files.writeString(data.resolve(name), text);
    }

    private void launch() throws Exception {
        controller = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_VIEW, INVITE)).setup();
        activity = controller.get();
        // Launching is complete once the topTip view exists.
        idleUntil(() -> activity.findViewById(R.id.topTip) != null, 5);
    }

    /** Launches as a returning user who agreed and granted before. */
    private void launchConsented() throws Exception {
        // Stores the consent flag and grants READ_PHONE_STATE, the only permission that
        // requiredPermissions asks for on Android 10 and later.
        FileUtils.saveShareData(app, "gameData", "isSureYinSi", "true");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        launch();
    }

    private void waitForDialog(String text) throws Exception {
        // On a timeout, the current dialog text is given as the failure message.
        assertTrue(dialogText(), idleUntil(() -> dialogText().contains(text), 10));
    }

    private Intent waitForGame() throws Exception {
        Intent[] game = {null};
        // A one-element array lets the lambda hand the found intent back out.
        assertTrue(idleUntil(() -> (game[0] = startedActivity(activity, MainActivity.class)) != null, 10));
        return game[0];
    }

    private void onWifi() {
        // Makes the active network a connected Wi-Fi network. Without it, the update path shows
        // the mobile-network dialog first, as offWifiCancelQuits relies on.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private File gameFile(String name) {
        return new File(app.getFilesDir(), "game/" + name);
    }

    private void clickButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void firstStartShowsSplashThenConsentAndAgreeAsksPermissions() throws Exception {
        // The first activity, built without launch data, is checked before topTip appears.
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        activity = controller.get();
        assertNull(activity.findViewById(R.id.topTip));
        launch();
        // The launch screen's progress bar is expected while the consent dialog is pending.
        assertNotNull(activity.findViewById(R.id.progress_bar));
        waitForDialog("《隐私政策》");
        clickOk();
        // Agreeing stores the consent flag that launchConsented sets directly.
        assertEquals("true", app.getSharedPreferences("gameData", 0).getString("isSureYinSi", ""));
        assertTrue(idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null, 5));
        // The request is made through PermissionsCheck with its own request code.
        assertEquals(PermissionsCheck.REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void laterStartSkipsConsent() throws Exception {
        FileUtils.saveShareData(app, "gameData", "isSureYinSi", "true");
        launch();
        assertTrue(idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null, 5));
        // With consent already stored, permissions are requested and no dialog is shown.
        assertEquals("", dialogText());
    }

    @Test
    public void disagreeQuits() throws Exception {
        launch();
        waitForDialog("不同意");
        clickButton(R.id.btn_alert_update_no);
        // Declining finishes the activity before any permission is requested.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void policyLinkOpensWebView() throws Exception {
        launch();
        waitForDialog("《用户协议》");
        TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.update_msg);
        Spanned text = (Spanned) msg.getText();
        // What LinkMovementMethod does on a tap: the first clickable span at the tapped offset.
        int offset = text.toString().indexOf("《用户协议》");
        // Calling the span directly does what a tap would, without going through touch events.
        text.getSpans(offset, offset, ClickableSpan.class)[0].onClick(msg);
        Intent web = startedActivity(activity, WebViewActivity.class);
        // The extra is checked first, then the WebView of a WebViewActivity built from the same
        // intent is shown to load that address.
        assertEquals("http://game-res.example/terms.html", web.getStringExtra("weburl"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        assertEquals("http://game-res.example/terms.html", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void grantReportsEachAnswerAndTheStartWithDeviceId() throws Exception {
        // The ANDROID_ID put here is what the device field of the reports is expected to carry.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        FileUtils.saveShareData(app, "gameData", "isSureYinSi", "true");
        launch();
        assertTrue(idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null, 5));
        grantRequested(activity);
        // Granting leads to two reports: one for the permission answer and one for the start.
        assertTrue(idleUntil(() -> server.reports.size() == 2, 5));
        assertTrue(server.reports.stream().anyMatch(r -> r.contains("&device=dev42&step=1&")));
        assertTrue(server.reports.stream().anyMatch(r -> r.contains("&uid=0&") && r.contains("&step=隐私（设备信息）点击允许同意&")));
    }

    @Test
    public void refusalOpensSettingsAndResumeChecksAgain() throws Exception {
        FileUtils.saveShareData(app, "gameData", "isSureYinSi", "true");
        launch();
        assertTrue(idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null, 5));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // 99 is PermissionsCheck.REQUEST_CODE, so the denial reaches onRequestPermissionsResult
        // and opens the settings dialog.
        activity.onRequestPermissionsResult(99, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(idleUntil(() -> server.reports.stream().anyMatch(r -> r.contains("点击允许拒绝")), 5));
        clickOk();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Started intents are read in order, so the ones before the settings page are skipped.
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Uri.fromParts in PermissionsCheck produces this package: form.
        assertEquals("package:com.briratix.ball8game", settings.getDataString());
        shadowOf(app).grantPermissions(asked);
        // Returning from settings is simulated by pause and resume; the report with step 1 shows
        // that the permissions were checked again and passed.
        controller.pause().resume();
        assertTrue(idleUntil(() -> server.reports.stream().anyMatch(r -> r.contains("&step=1&")), 5));
    }

    @Test
    public void newerApkDownloadsThenInstallerResultStartsUnpacking() throws Exception {
        // "1.1" must parse as a number above the installed version name for the update dialog to
        // appear; the url resolves beside version.json.
        write("apk/version.json", "{\"version\":\"1.1\",\"size\":\"12.3M\",\"url\":\"game.apk\"}");
        launchConsented();
        waitForDialog("12.3M");
        clickOk();
        Intent[] install = {null};
        assertTrue(idleUntil(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null, 10));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // Files.mismatch returns -1 only when the two files are identical, so the APK handed to
        // the installer is byte for byte the served one.
        assertEquals(-1, Files.mismatch(data.resolve("apk/game.apk"), new File(install[0].getData().getPath()).toPath()));
        assertTrue(((TextView) activity.findViewById(R.id.topTip)).getText().toString().contains("100%"));
        // The game is not unpacked before the installer returns.
        assertFalse(gameFile("index.html").exists());
        // Returning with the install request code is what lets the launcher go on to unpack the
        // game.
        activity.onActivityResult(ApkUpdate.INSTALL_REQUEST_CODE, Activity.RESULT_OK, null);
        // The copy runs off the main thread, so the screen is free to show its progress.
        assertEquals("Unzipping resources… Please wait 0%", ((TextView) activity.findViewById(R.id.topTip)).getText().toString());
        waitForDialog("更新包数据大小");
        assertTrue(gameFile("index.html").exists());
    }

    @Test
    public void failedVersionCheckOffersRetry() throws Exception {
        // With version.json moved out of apk/, the version request fails, so checkGameVersion
        // reports isSuccess false.
        Files.move(data.resolve("apk/version.json"), data.resolve("version.json"));
        launchConsented();
        waitForDialog("检测版本失败");
        // The file is put back before retrying, so the second check succeeds.
        Files.move(data.resolve("version.json"), data.resolve("apk/version.json"));
        clickOk();
        waitForDialog("更新包数据大小");
        assertTrue(gameFile("index.html").exists());
    }

    @Test
    public void failedApkDownloadOffersRetry() throws Exception {
        // new.apk does not exist yet, so the download fails and the retry dialog appears.
        write("apk/version.json", "{\"version\":\"1.1\",\"size\":\"1M\",\"url\":\"new.apk\"}");
        launchConsented();
        waitForDialog("1M");
        clickOk();
        waitForDialog("更新APK失败");
        // Once the file exists, retrying reaches the installer intent.
        Files.copy(data.resolve("apk/game.apk"), data.resolve("apk/new.apk"));
        clickOk();
        assertTrue(idleUntil(() -> shadowOf(activity).getNextStartedActivity() != null, 10));
    }

    @Test
    public void firstStartUnpacksAssetsAndLaterStartSkipsIt() throws Exception {
        // An empty package list means no package updates, so only the bundled assets are unpacked.
        write("game/list.json", "[]");
        launchConsented();
        waitForGame();
        String html = new String(Files.readAllBytes(gameFile("index.html").toPath()), "UTF-8");
        // The unpacked index.html must refer to the font by PublicDef.fontPath.
        assertTrue(html.contains("url(\"" + PublicDef.fontPath + "\")"));
        assertTrue(gameFile("resource/8ballfont.ttf").isFile());
        // After the asset copy the stored version equals assetGameVer, so getIsNeedLoadAssetGame
        // is false on the next start.
        assertEquals(PublicDef.assetGameVer, PublicDef.getGameVer());
        gameFile("index.html").delete();
        launch();
        waitForGame();
        // index.html was deleted and not written back, which shows that the second launch skipped
        // unpacking.
        assertFalse(gameFile("index.html").exists());
    }

    @Test
    public void onWifiBothPackagesInstallAndTheGameOpens() throws Exception {
        onWifi();
        launchConsented();
        Intent game = waitForGame();
        // On Wi-Fi the packages install without any dialog.
        assertEquals("", dialogText());
        assertTrue(gameFile("resource/update2.json").isFile());
        assertTrue(gameFile("resource/update3.json").isFile());
        // The served list holds packages 2 and 3; they install in ascending order and the last one
        // saves version 3.
        assertEquals(3, PublicDef.getGameVer());
        assertEquals("Update completed", ((TextView) activity.findViewById(R.id.topTip)).getText().toString());
        assertTrue(activity.isFinishing());
        assertEquals(INVITE, game.getData());
        // Installing packages sets the isHasUpdate extra, which reaches the page as the
        // isHasUpdate query parameter.
        assertTrue(game.getBooleanExtra("isHasUpdate", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, game).setup().get();
        ViewGroup content = main.findViewById(android.R.id.content);
        Uri page = Uri.parse(shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        assertEquals(gameFile("index.html").getPath(), page.getPath());
        assertEquals(INVITE.toString(), page.getQueryParameter("invite"));
        assertEquals("true", page.getQueryParameter("isHasUpdate"));
    }

    @Test
    public void offWifiSizeDialogAsksFirst() throws Exception {
        // Sizes of 1200 and 2345 KB add up to 3545 KB, which the dialog is expected to show as
        // 3.54M.
        write("game/list.json", "[{\"version\":2,\"url\":\"res_2.zip\",\"size\":1200},{\"version\":3,\"url\":\"res_3.zip\",\"size\":2345}]");
        launchConsented();
        waitForDialog("更新包数据大小为3.54M");
        clickOk();
        waitForGame();
        assertEquals(3, PublicDef.getGameVer());
    }

    @Test
    public void offWifiCancelQuits() throws Exception {
        // Without onWifi the network is not Wi-Fi, so the mobile-network dialog appears first.
        launchConsented();
        waitForDialog("正在使用移动网络");
        clickButton(R.id.btn_alert_update_no);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreachableListShowsErrorAndRetryChecksAgain() throws Exception {
        onWifi();
        // Moving list.json away makes the package list fetch fail.
        Files.move(data.resolve("game/list.json"), data.resolve("list.json"));
        launchConsented();
        waitForDialog("重试");
        assertEquals("Version check failed, please check your network.", ShadowToast.getTextOfLatestToast());
        Files.move(data.resolve("list.json"), data.resolve("game/list.json"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForGame();
        assertEquals(3, PublicDef.getGameVer());
    }

    @Test
    public void missingPackageShowsError() throws Exception {
        onWifi();
        // The package's url names a file the server does not have, so its download throws.
        write("game/list.json", "[{\"version\":2,\"url\":\"missing.zip\",\"size\":1}]");
        launchConsented();
        waitForDialog("退出");
        assertEquals("Update failed,Please check your network.", ShadowToast.getTextOfLatestToast());
        // The failing package stops install before updateGameVer, so the version stays at the
        // bundled one.
        assertEquals(PublicDef.assetGameVer, PublicDef.getGameVer());
    }

    @Test
    public void goToGooglePlayOpensStorePage() throws Exception {
        launch();
        activity.goToGooglePlay();
        // The intent must open this app's store page by package id.
        assertEquals("market://details?id=com.briratix.ball8game", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
