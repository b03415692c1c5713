/*
 * Small static helpers: string settings in private SharedPreferences, a recursive copy of an asset
 * tree to disk, a buffer copy used by the asset copy and by ZipUtils, and whole-file UTF-8 reads
 * and writes.
 */
package com.briratix;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stored settings and file helpers.
 */
public class FileUtils {

    /**
     * Keeps a string value in the app's SharedPreferences file named by {@code name}.
     */
    public static void saveShareData(Context context, String name, String key, String value) {
        // apply() writes to disk in the background, but getShareData sees the new value at once.
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * Returns the stored value, or "" when it is unset.
     */
    public static String getShareData(Context context, String name, String key) {
        // PublicDef.getGameVer reads this empty default as game version 0.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Copies an asset file, or an asset folder with everything below it, to targetPath, creating
     * parent folders. onDone, when given, runs once the copy ends.
     */
    public static void copyAssets(Context context, String assetPath, String targetPath, Runnable onDone) throws IOException {
        AssetManager assets = context.getAssets();
        // AssetManager.list gives an empty array for a file and the child names for a folder,
        // which is how the two branches below are chosen.
        String[] children = assets.list(assetPath);
        if (children == null || children.length == 0) {
            File target = new File(targetPath);
            // mkdirs on the parent means that a target several folders deep needs no folders made
            // beforehand.
            target.getParentFile().mkdirs();
            try (InputStream in = assets.open(assetPath); OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            }
        } else {
            for (String child : children) {
                // Children are passed a null onDone, so the caller's onDone runs once, after the
                // top-level call, and not for each file.
                copyAssets(context, assetPath + "/" + child, targetPath + "/" + child, null);
            }
        }
        // onDone runs on the caller's thread after every file is written; an IOException skips it.
        if (onDone != null) onDone.run();
    }

    /**
     * Neither stream is closed here; the callers own them. ZipUtils passes a ZipInputStream, whose
     * read ends at the end of the current entry, so one call copies exactly one entry.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
    }

    public static String readFile(File file) throws IOException {
        // Reads the whole file into memory and decodes it as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void writeFile(String text, String path) throws IOException {
        // Files.write creates the file or truncates an existing one before writing.
        Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
