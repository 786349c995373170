package com.valvinia.laguipankmp3offline;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: its items by source URI, at most {@code size} of them. When a new item would
 * pass that size, the least recently used one goes and its file is deleted.
 */
public class AudioCacheMap implements Serializable {

    /**
     * Listens to the deletion of the files of the items that leave the cache
     */
    public interface DeleteListener {
        void onDeleted(String fromURI, String path, boolean result);
    }

    /**
     * Stands for no audio cache
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public transient AudioCacheController.StatusListener statusListener;

    public transient DeleteListener deleteListener;

    private final int size;

    /**
     * The items in the order of their use, the least recently used first
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads the audio cache that {@link #save} wrote to an app file.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    synchronized void save(Context context, String fileName) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        }
    }

    /**
     * Adds the items of the other cache to this one. Where both hold a URI, the other's item wins.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;

        synchronized (other) {
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    private void put(String fromURI, CacheItem item) {
        items.put(fromURI, item);

        if (items.size() > size) {
            String eldest = items.keySet().iterator().next();
            String path = items.remove(eldest).filePath;
            File file = new File(path);

            if (path.length() > 0 && file.exists()) {
                boolean result = file.delete();

                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest, path, result);
                }
            }
        }
    }

    /**
     * @return the item of the URI, added to the cache if it isn't there
     */
    private CacheItem item(String fromURI) {
        CacheItem item = items.get(fromURI);

        if (item == null) {
            item = new CacheItem();
            put(fromURI, item);
        }

        return item;
    }

    public synchronized boolean contains(String fromURI) {
        return items.containsKey(fromURI);
    }

    public synchronized CacheItem getItem(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String fromURI) {
        return getItem(fromURI).status;
    }

    public void setStatus(String fromURI, CacheItem.Status status) {
        synchronized (this) {
            item(fromURI).status = status;
        }

        if (statusListener != null) {
            statusListener.onStatusChanged(fromURI, status);
        }
    }

    public boolean isDownloading(String fromURI) {
        CacheItem.Status status = getStatus(fromURI);
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    public synchronized void setAvailable(String fromURI, boolean available) {
        item(fromURI).available = available;
    }

    public synchronized void setCodeRate(String fromURI, int codeRate) {
        item(fromURI).codeRate = codeRate;
    }

    /**
     * Sets the code rate of the item only while it still has the given status
     */
    public synchronized void setCodeRateForStatus(String fromURI, int codeRate, CacheItem.Status oldCacheItemStatus) {
        if (getStatus(fromURI) == oldCacheItemStatus) {
            setCodeRate(fromURI, codeRate);
        }
    }

    /**
     * @return the folder on the external storage that holds the downloaded files
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "LaguIpankMp3Offline").getPath();
    }

    /**
     * @return a path in the cache folder for the file downloaded from the URI
     */
    public String createFilePath(String fromURI) {
        return getDirectory() + "/" + Integer.toHexString(fromURI.hashCode()) + "_" + fromURI.substring(fromURI.lastIndexOf('/') + 1);
    }

    public synchronized void setFilePath(String fromURI, String path) {
        item(fromURI).filePath = path;
    }

    public String getFilePath(String fromURI) {
        return getItem(fromURI).filePath;
    }

    /**
     * @return the path of the item's file, or the one that its download would use
     */
    public synchronized String getReservedFilePath(String fromURI) {
        return contains(fromURI) ? getFilePath(fromURI) : createFilePath(fromURI);
    }
}
