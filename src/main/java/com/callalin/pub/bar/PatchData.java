package com.callalin.pub.bar;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A patch. Itself a file of the patch file host, the patch data: a JSON list of the patch's
 * files, {"files": [{"name", "group", "size", "hash"}, ...]}. The version answer gives
 * {"version", "name", "group", "size", "hash", "base_url"} for it.
 */
abstract class PatchData extends FileInfoBase {
    private static final long serialVersionUID = 1L;

    interface DownloadCallback {
        void onComplete(NXPatcher.Error err);
    }

    private final int patchVersion;
    private final String patchFileBaseUrl;
    // group name -> file key -> entry
    private final HashMap<String, Map<String, NXPatcher.FileEntry>> files = new HashMap<>();
    private final HashMap<String, NXPatcher.FileEntry> downloadTargetFiles = new HashMap<>();
    private long totalSize;
    private int totalCount;
    private long downloadedSize;
    private int downloadedCount;

    PatchData(Context context, JSONObject json) {
        super(context, json.optString("name", ""), json);
        patchVersion = json.optInt("version", 0);
        patchFileBaseUrl = json.isNull("base_url") ? null : json.optString("base_url");
    }

    /**
     * Makes sure the patch data file is in Temp with its hash (fetching it when not), reads the
     * file list from it and keeps this patch in Temp as "patchData". Runs on the caller's thread.
     */
    void downloadPatchData(Context context, DownloadCallback callback) {
        NXPatcher.Error err = null;
        try {
            if (PatchFileManager.isPatchAvailable(context, this, true) == false) {
                download(context, patchFileBaseUrl, null);
                if (PatchFileManager.isPatchAvailable(context, this, true) == false) {
                    PatchFileManager.deleteTempFile(context, PatchFileManager.joinPath(getGroupName(), getFileName()));
                    throw new IOException("hash mismatch");
                }
            }

            readFileList(context);
            PatchFileManager.savePatchData(context, this, true);
        } catch (IOException | JSONException ex) {
            Logger.error("Can't get patch data " + getFileName() + " : " + ex);
            err = NXPatcher.Error.build(context, NXPatcher.Error.CodeDownloadsFail, "Can't get patch data");
        }

        callback.onComplete(err);
    }

    private void readFileList(Context context) throws IOException, JSONException {
        InputStream in = new FileInputStream(PatchFileManager.getTempFile(context, PatchFileManager.joinPath(getGroupName(), getFileName())));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                text.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }

        files.clear();
        JSONArray list = new JSONObject(text.toString("UTF-8")).getJSONArray("files");
        for (int index = 0; index < list.length(); ++index) {
            JSONObject item = list.getJSONObject(index);
            NXPatcher.FileEntry entry = new NXPatcher.FileEntry(context, item.getString("name"), item);
            if (files.containsKey(entry.getGroupName()) == false) {
                files.put(entry.getGroupName(), new HashMap<String, NXPatcher.FileEntry>());
            }
            files.get(entry.getGroupName()).put(entry.getFileName(), entry);
        }
    }

    /**
     * Sorts the group's files into present and to download. A file is present when it is in
     * Resource with the hash saved at its last download, or else when its MD5 matches in Resource,
     * in the group's Temp folder or in the APK assets. With force, saved hashes are not trusted
     * and a Resource file that fails its MD5 is deleted.
     */
    void analyze(Context context, String group, boolean force, NXPatcher.IAnalyzeProgressHandler handler) {
        Map<String, NXPatcher.FileEntry> groupFiles = files.containsKey(group) ? files.get(group) : new HashMap<String, NXPatcher.FileEntry>();
        Map<String, String> savedHashes = PatchFileManager.getFileHashes(context);

        downloadTargetFiles.clear();
        totalSize = 0;
        totalCount = 0;
        downloadedSize = 0;
        downloadedCount = 0;

        int index = 0;
        for (NXPatcher.FileEntry entry : groupFiles.values()) {
            boolean present = force == false
                    && entry.getHash().equalsIgnoreCase(savedHashes.get(entry.getFileName()))
                    && PatchFileManager.getResourceFile(context, entry.getFileName()).exists();
            if (present == false) {
                present = PatchFileManager.isPatchAvailable(context, entry, true);
            }

            totalSize += entry.getSize();
            totalCount++;
            if (present) {
                downloadedSize += entry.getSize();
                downloadedCount++;
            } else {
                if (force) {
                    PatchFileManager.deleteResourceFile(context, entry.getFileName());
                }
                downloadTargetFiles.put(entry.getFileName(), entry);
            }

            handler.onProgress(++index, groupFiles.size());
        }

        handler.onComplete(totalSize);
    }

    boolean hasGroup(String group) {
        return files.containsKey(group);
    }

    Map<String, NXPatcher.FileEntry> getDownloadTargetFiles() {
        return downloadTargetFiles;
    }

    Map<String, Map<String, NXPatcher.FileEntry>> getFiles() {
        return files;
    }

    int getPatchVersion() {
        return patchVersion;
    }

    String getPatchFileBaseUrl() {
        return patchFileBaseUrl;
    }

    long getTotalSize() {
        return totalSize;
    }

    int getTotalCount() {
        return totalCount;
    }

    long getDownloadedSize() {
        return downloadedSize;
    }

    int getDownloadedFileCount() {
        return downloadedCount;
    }
}
