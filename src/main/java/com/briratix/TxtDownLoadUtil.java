/*
 * Performs HTTP GETs with HttpURLConnection. Every request goes through the private download,
 * which streams a 200 response into an OutputStream: getText collects the body in memory and
 * decodes it as UTF-8, and the public download writes it to a file. The class holds no per-request
 * state, so its single shared instance can be used by the worker threads of the update classes.
 * get(String) sends its request on a new thread and throws the body away.
 */
package com.briratix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP GETs: fire-and-forget reports, text fetches and file downloads.
 */
public class TxtDownLoadUtil {
    private static final TxtDownLoadUtil instance = new TxtDownLoadUtil();

    public interface OnProgressListener {
        void onProgress(long updateLength, long totalLength);
    }

    /**
     * The no-argument get returns the shared instance; get(String) is the fire-and-forget request.
     */
    public static TxtDownLoadUtil get() {
        return instance;
    }

    /**
     * Sends the GET off the main thread and ignores the answer.
     */
    public void get(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getText(url);
                } catch (IOException e) {
                    // A failed report is only logged; the caller is never told.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public String getText(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null listener skips progress reporting.
        download(url, out, null);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Downloads url into file; a file shorter than the announced length fails.
     */
    public void download(String url, File file, OnProgressListener listener) throws IOException {
        // Parent folders are created, and FileOutputStream truncates any existing file of the same
        // name.
        file.getParentFile().mkdirs();
        // The stream is closed even when the download throws, which leaves whatever part was
        // written in the file.
        try (OutputStream out = new FileOutputStream(file)) {
            download(url, out, listener);
        }
    }

    private void download(String url, OutputStream out, OnProgressListener listener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Each timeout is 10 seconds, in milliseconds, so a stalled server ends in an IOException
        // and not a hang.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            // Any status other than 200, a redirect included, becomes an IOException that names
            // the code and the URL.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
            }
            // The length is -1 when the server sends no Content-Length.
            long total = conn.getContentLengthLong();
            long done = 0;
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                    done += len;
                    // The listener gets the running total after each chunk, together with the
                    // announced length.
                    if (listener != null) listener.onProgress(done, total);
                }
            }
            // A length of -1 skips the check; when 1000 bytes are announced and only 700 arrive,
            // the download throws.
            if (total >= 0 && done != total) {
                throw new IOException("short file " + done + "/" + total + " " + url);
            }
        } finally {
            // The connection is released whether the request succeeded or failed.
            conn.disconnect();
        }
    }
}
