/*
 * Holds the total and already-downloaded byte and file counts of a patch download. Code outside
 * the package can only read the four values; the package-private setters let the patcher fill them
 * in.
 */
package com.callalin.pub.bar;

import android.support.annotation.Keep;

/**
 * Byte and file counts of a patch download.
 */
@Keep
public class NXPatcherDownloadSize {
    private long totalByte;
    private int totalFileCount;
    private long downloadedByte;
    private int downloadedFileCount;

    public long getTotalByte() {
        return totalByte;
    }

    void setTotalByte(long totalByte) {
        this.totalByte = totalByte;
    }

    public int getTotalFileCount() {
        return totalFileCount;
    }

    void setTotalFileCount(int totalFileCount) {
        this.totalFileCount = totalFileCount;
    }

    public long getDownloadedByte() {
        return downloadedByte;
    }

    void setDownloadedByte(long downloadedByte) {
        this.downloadedByte = downloadedByte;
    }

    public int getDownloadedFileCount() {
        return downloadedFileCount;
    }

    void setDownloadedFileCount(int downloadedFileCount) {
        this.downloadedFileCount = downloadedFileCount;
    }
}
