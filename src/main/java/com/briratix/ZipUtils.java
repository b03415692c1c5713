/*
 * Unpacks a zip stream entry by entry under a folder, telling a callback the progress, then
 * success or failure, and never throwing.
 */
package com.briratix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip stream into a folder.
 */
public class ZipUtils {

    public interface ZipCallback {
        void onProgress(int progress);

        void onSuccess();

        void onFail(String error);
    }

    /**
     * Writes every entry of the zip under folder, reporting progress by the share of the stream
     * read. charset names the entries' encoding; null means UTF-8.
     */
    public static void uncompress(InputStream in, String folder, String charset, ZipCallback callback) {
        // Closing the ZipInputStream also closes the stream that was passed in.
        try (ZipInputStream zip = new ZipInputStream(in, charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset))) {
            // The bytes still unread at the start stand for 100%; taking at least 1 avoids
            // dividing by zero when available() reports 0.
            int total = Math.max(in.available(), 1);
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entry names are taken as paths relative to folder.
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        // Copies only the current entry, because ZipInputStream's reads end at the
                        // entry's end.
                        FileUtils.copy(zip, out);
                    }
                }
                // With a total of 1000 and 250 bytes still unread, the progress is 100 - 25 = 75.
                callback.onProgress(100 - Math.min(100, in.available() * 100 / total));
            }
            callback.onProgress(100);
            // onSuccess runs only after every entry is written; an IOException goes to onFail, and
            // onSuccess is then never called.
            callback.onSuccess();
        } catch (IOException e) {
            callback.onFail(e.toString());
        }
    }
}
