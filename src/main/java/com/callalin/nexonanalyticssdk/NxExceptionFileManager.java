/*
 * Stores exception records in one text file under the app's private files directory and reads them
 * back as a list of maps. writeFile appends each record, preceded by a comma once the file has
 * content. readFile wraps the whole text in square brackets so Gson parses it as a JSON array, and
 * deleteFile removes the file after a read. NxExceptionManager runs these calls under one
 * class-level lock.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;

public class NxExceptionFileManager {
    public static final String EXCEPTION_FILE_NAME = "nexonanalytics_exception.txt";
    private static final String PACKAGE_NAME = "/analytics_subdata";
    private Context mContext;

    private NxExceptionFileManager() {

    }

    public NxExceptionFileManager(Context context) {
        mContext = context;
    }

    public void writeFile(String contents) {

        // Files live in the analytics_subdata subfolder, which is created when it is missing.
        String saveFullPath = mContext.getFilesDir().getAbsolutePath() + PACKAGE_NAME;
        File dir = new File(saveFullPath);
        if (!dir.exists()) {
            NxLogcat.d("Save Dir is not exist!!");
            dir.mkdir();
        }

        String writeFilePath = dir + "/" + EXCEPTION_FILE_NAME;
        boolean appendFlag = false;
        BufferedWriter bw = null;
        File file = new File(writeFilePath);

        // Whether to add a comma is decided from the current size before opening: after two writes
        // the file holds "{a}\n,{b}\n", which readFile turns into "[{a}\n,{b}\n]".
        if (file.exists()) {
            long fileSize = file.length();
            if (fileSize > 0) {
                appendFlag = true;
            }
        }

        try {
            // Opened in append mode, so earlier records are kept until deleteFile runs.
            bw = new BufferedWriter(new FileWriter(file, true));
            if (appendFlag) {
                bw.append(",");
            }
            bw.append(contents);
            bw.newLine();
        } catch (Exception e) {
            NxLogcat.e("Write File, " + e.toString());
        } finally {
            if (bw != null)
                NxUtils.close(bw);
        }

    }

    public List<Map<String, Object>> readFile() {
        File file = new File(mContext.getFilesDir().getAbsolutePath() + PACKAGE_NAME + "/" + EXCEPTION_FILE_NAME);
        if (!file.exists()) {
            NxLogcat.d("file not exists!");
            return null;
        } else {
            // Whole file is read into a buffer sized by its byte length. Any read or parse failure
            // is logged and yields null.
            int fileSize = (int) file.length();
            // The byte length bounds the char buffer; the loop stops at that size or when read
            // returns -1, and only the chars actually read form the string.
            char[] chars = new char[fileSize];
            FileReader fileReader = null;
            String resp = null;
            List<Map<String, Object>> exceptions = null;
            try {
                fileReader = new FileReader(file);
                int total = 0;
                int count;
                while (total < fileSize && (count = fileReader.read(chars, total, fileSize - total)) > 0) {
                    total += count;
                }
                resp = new String(chars, 0, total);
                resp = "[" + resp;
                resp += "]";
                Gson gson = new Gson();
                exceptions = gson.fromJson(resp, new TypeToken<List<Map<String, Object>>>() {
                }.getType());
            } catch (Exception e) {
                NxLogcat.e("Read File, " + e.toString());
            } finally {
                if (fileReader != null)
                    NxUtils.close(fileReader);
            }
            return exceptions;
        }
    }

    /**
     * Returns false when the file is absent or cannot be removed.
     */
    public boolean deleteFile() {
        File file = new File(mContext.getFilesDir().getAbsolutePath() + PACKAGE_NAME + "/" + EXCEPTION_FILE_NAME);
        return file.delete();
    }

}
