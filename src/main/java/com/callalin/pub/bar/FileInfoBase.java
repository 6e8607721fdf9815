package com.callalin.pub.bar;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * A file of a patch as the patch data describes it: {"group", "size", "hash"} (hash is the MD5 in
 * hex). Serialized with the patch state, so no Context is kept.
 */
abstract class FileInfoBase implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String fileName;
    private final String groupName;
    private final long size;
    private final String hash;

    FileInfoBase(Context context, String name, JSONObject json) {
        fileName = name;
        groupName = json.optString("group", "");
        size = json.optLong("size", 0);
        hash = json.optString("hash", "");
    }

    long getSize() {
        return size;
    }

    String getHash() {
        return hash;
    }

    String getFileName() {
        return fileName;
    }

    String getGroupName() {
        return groupName;
    }

    /**
     * Fetches baseUrl/fileName from the patch file host into Temp/group/fileName. While the
     * transfer runs its connection sits in open (if given), so another thread can disconnect it.
     *
     * @return the bytes written.
     */
    long download(Context context, String baseUrl, Collection<HttpURLConnection> open) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "/" + fileName).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        if (open != null) {
            open.add(conn);
        }

        long written = 0;
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fileName + " : HTTP " + conn.getResponseCode());
            }

            File file = PatchFileManager.getTempFile(context, PatchFileManager.joinPath(groupName, fileName));
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    written += read;
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            if (open != null) {
                open.remove(conn);
            }
            conn.disconnect();
        }

        return written;
    }
}
