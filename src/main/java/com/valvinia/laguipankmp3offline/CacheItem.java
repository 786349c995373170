package com.valvinia.laguipankmp3offline;

import java.io.Serializable;

/**
 * One audio cache entry: the file downloaded from its URI, how far the download got and whether
 * the file can be used.
 */
public class CacheItem implements Serializable {

    public enum Status {
        QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    public String filePath = "";

    public Status status;

    public boolean available;

    public int codeRate;

    /**
     * @return an item that stands for a URI that is not in the cache
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
