/*
 * Static state shared across the app: the server URLs that init builds, the game folder path, the
 * installed game version kept in the gameData preferences, screen offsets and a device id. init
 * must run before any method that uses the context or the URLs, because both stay null until then.
 */
package com.briratix.ball8game;

import android.content.Context;
import android.provider.Settings;

import com.briratix.FileUtils;

import java.util.Locale;

/**
 * Settings and state shared by the launcher and the game screen.
 */
public class PublicDef {
    // The update and report server; the system property "ball8game.server" points it elsewhere.
    public static String SERVER_URL;
    /**
     * The three service URLs are built in init from SERVER_URL.
     */
    public static String PUSH_DATA_URL;
    public static String APK_VERSION_URL;
    public static String GAME_UPDATE_URL;
    public static final String PUSH_DATA_APPID = "8ball";
    public static String adChannel = "vivo";

    // Version of the game bundled in assets/www.
    public static final int assetGameVer = 1;
    public static boolean isZipFileSrcAsset = false;
    public static String srcZipFilePath = "www.zip";
    public static String fontPath;

    public static float viewOffsetLeft = 0;
    public static float viewOffsetRight = 0;
    public static int screenRotation = 0;

    private static Context context;
    private static String deviceId = "";

    public static void init(Context ctx) {
        // The application context is kept, so this static field does not hold on to an activity.
        context = ctx.getApplicationContext();
        // The default address is used when the system property is unset.
        SERVER_URL = System.getProperty("ball8game.server", "http://game-res.example");
        PUSH_DATA_URL = SERVER_URL + "/report";
        APK_VERSION_URL = SERVER_URL + "/apk/version.json";
        GAME_UPDATE_URL = SERVER_URL + "/game/list.json";
        // A file: URL to the font inside the unpacked game folder.
        fontPath = "file://" + getLocalPreloadGamePath() + "resource/8ballfont.ttf";
    }

    public static boolean isZh() {
        return Locale.getDefault().getLanguage().equals("zh");
    }

    public static String getLocalPreloadGamePath() {
        return context.getFilesDir().getAbsolutePath() + "/game/";
    }

    public static int getGameVer() {
        String ver = FileUtils.getShareData(context, "gameData", "gameVer");
        // An unset value counts as version 0, so a first start is older than assetGameVer; a
        // stored value that is not a number throws NumberFormatException.
        return ver.isEmpty() ? 0 : Integer.parseInt(ver);
    }

    public static boolean getIsNeedLoadAssetGame() {
        // On a first start 0 < 1 holds, so the bundled game is unpacked; once version 1 is saved,
        // the check is false.
        return getGameVer() < assetGameVer;
    }

    public static void updateGameVer(int ver, Context ctx) {
        FileUtils.saveShareData(ctx, "gameData", "gameVer", String.valueOf(ver));
    }

    public static String getDeviceId() {
        return deviceId;
    }

    /**
     * An empty id takes the device's ANDROID_ID.
     */
    public static void setDeviceId(Context ctx, String id) {
        // An empty id falls back to the ANDROID_ID secure setting.
        deviceId = id.isEmpty() ? Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID) : id;
    }
}
