/*
 * Fetches a JSON list of resource packages, keeps those newer than the stored game version and
 * installs them oldest first, downloading each zip to the cache folder and unpacking it over the
 * game folder. checkGameUpdate stores the list in a field that updateGame reuses, and updateGame
 * fetches again when that field is null. The stored game version rises after each unpacked
 * package, so a failure partway through still counts the earlier packages as installed. Every
 * listener call comes from a worker thread.
 */
package com.briratix;

import android.app.Activity;

import com.briratix.ball8game.PublicDef;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Lists the server's resource packages newer than the stored game version and installs them into
 * the game folder. The list is a JSON array of {version, url (relative to the list's URL), size
 * in KB}; each package is a zip unpacked over the game folder.
 */
public class GameUpdate {

    public interface OnUpdateUrlListListener {
        /**
         * The elements are the Object[] rows built by fetchList.
         */
        void callback(ArrayList list, boolean isHasUpdate);
    }

    public interface OnGameUpdateListener {
        void onDownloadStart(int length, int progress);

        void onDownloadProgress(float progress, int updateCount, int totalCount, long updateLength, long totalLength);

        void onUnZipProgress(float progress, int unZipCount, int totalCount);

        void onUnZipStart(int progress, int totalCount);

        void onUpdateSuccess(boolean isHasUpdate);

        /**
         * updateType is 0 when the list could not be fetched and 1 when a download or unzip
         * failed.
         */
        void onUpdateFailed(String error, int updateType);
    }

    private final Activity activity;
    // The last check's packages; null when that check failed.
    private ArrayList<Object[]> list;

    public GameUpdate(Activity activity) {
        this.activity = activity;
    }

    /**
     * Packages newer than the stored game version, oldest first, each {version, url, file name,
     * size in KB}.
     */
    private ArrayList<Object[]> fetchList() throws Exception {
        // This blocks on the network; both callers run it on their own threads.
        JSONArray packages = new JSONArray(TxtDownLoadUtil.get().getText(PublicDef.GAME_UPDATE_URL));
        int gameVer = PublicDef.getGameVer();
        ArrayList<Object[]> result = new ArrayList<>();
        for (int i = 0; i < packages.length(); i++) {
            JSONObject item = packages.getJSONObject(i);
            int version = item.getInt("version");
            // With a stored version of 1, entries for 2 and 3 are kept and an entry for 1 is
            // dropped.
            if (version > gameVer) {
                String url = new URL(new URL(PublicDef.GAME_UPDATE_URL), item.getString("url")).toString();
                // The local file name comes from the version, so version 2 is saved as res_2.zip.
                result.add(new Object[]{version, url, "res_" + version + ".zip", item.getInt("size")});
            }
        }
        // Sorting by version means that later packages are unpacked over earlier ones and the
        // stored version only rises, whatever order the server lists them in.
        result.sort(Comparator.comparingInt(item -> (Integer) item[0]));
        return result;
    }

    /**
     * A list that can't be fetched is reported as (empty list, true), so that updateGame runs and
     * reports the failure.
     */
    public void checkGameUpdate(final OnUpdateUrlListListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    list = fetchList();
                } catch (Exception e) {
                    e.printStackTrace();
                    list = null;
                    listener.callback(new ArrayList(), true);
                    return;
                }
                // isHasUpdate is true exactly when at least one newer package was found.
                listener.callback(list, !list.isEmpty());
            }
        }).start();
    }

    public void updateGame(final OnGameUpdateListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null list means that the check failed or never ran, so the list is fetched
                // here instead.
                if (list == null) {
                    try {
                        list = fetchList();
                    } catch (Exception e) {
                        listener.onUpdateFailed(e.toString(), 0);
                        return;
                    }
                }
                if (list.isEmpty()) {
                    // Nothing is newer than the stored version, so the update succeeds with
                    // nothing installed.
                    listener.onUpdateSuccess(false);
                    return;
                }
                try {
                    install(list, listener);
                } catch (IOException e) {
                    listener.onUpdateFailed(e.toString(), 1);
                    return;
                }
                // Reached only after every package has been unpacked and recorded.
                listener.onUpdateSuccess(true);
            }
        }).start();
    }

    /**
     * Downloads, unzips and records each package in turn; the first failure throws and leaves the
     * remaining packages untouched.
     */
    private void install(ArrayList<Object[]> packages, final OnGameUpdateListener listener) throws IOException {
        final int count = packages.size();
        for (int i = 0; i < count; i++) {
            Object[] item = packages.get(i);
            final int number = i + 1;
            File zip = new File(activity.getCacheDir(), (String) item[2]);
            // The size is given in KB, so 1200 is reported as 1228800 bytes.
            listener.onDownloadStart((Integer) item[3] * 1024, 0);
            TxtDownLoadUtil.get().download((String) item[1], zip, new TxtDownLoadUtil.OnProgressListener() {
                @Override
                public void onProgress(long updateLength, long totalLength) {
                    float progress = totalLength > 0 ? updateLength * 100f / totalLength : 0;
                    // number is the package's 1-based position, for example 2 of 2 for the second
                    // of two packages.
                    listener.onDownloadProgress(progress, number, count, updateLength, totalLength);
                }
            });
            listener.onUnZipStart(0, count);
            // uncompress reports failure through onFail instead of throwing, so the message is
            // kept in this one-element array for the code after the call to check.
            final String[] error = {null};
            try (InputStream in = new FileInputStream(zip)) {
                // A null charset makes ZipUtils read the entry names as UTF-8.
                ZipUtils.uncompress(in, PublicDef.getLocalPreloadGamePath(), null, new ZipUtils.ZipCallback() {
                    @Override
                    public void onProgress(int progress) {
                        listener.onUnZipProgress(progress, number, count);
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFail(String message) {
                        error[0] = message;
                    }
                });
            }
            // The zip is deleted before the error check, so a package that failed to unpack is
            // removed as well.
            zip.delete();
            // An unzip failure becomes an IOException, which updateGame reports with type 1.
            if (error[0] != null) throw new IOException(error[0]);
            // The version is saved only after the package has unpacked, so the next fetchList
            // skips this package.
            PublicDef.updateGameVer((Integer) item[0], activity);
        }
    }
}
