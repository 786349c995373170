package com.valvinia.laguipankmp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio cache, downloads files into it and broadcasts its state changes.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * @return the size used for new audio cache objects
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Manages currently registered AudioCaches
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * This is set in onCreate, and every broadcast method uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Forwards any audio cache status events inside this service
     */
    private AudioCacheController.StatusListener externalListener;

    /**
     * The audio cache item file name that is currently being saved
     */
    private String saveFileName;

    /**
     * The broadcast receiver for receiving audio cache save operation status changes
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * The audio cache item file name that is currently being loaded
     */
    private String loadFileName;

    /**
     * The broadcast receiver for receiving audio cache load operation status changes
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The broadcast receiver for receiving audio cache updater events
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The broadcast receiver for receiving file downloader status changes
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * For posting new Audio Download Notifications
     */
    private NotificationManager notificationManager;

    /**
     * The notification builder for creating the Audio Download Notifications
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The amount of current downloads
     */
    private int activeDownloads;

    /**
     * Track the time when changes are made to the current audio cache
     */
    private long lastChangeTime;

    /**
     * Track the time when the current audio cache has been saved
     */
    private long lastSaveTime;

    /**
     * The key of the audio cache that is currently in use
     */
    private String currentKey = "";

    /**
     * Which audio cache file is waiting to be loaded after an ongoing save operation finishes
     */
    private String queuedLoadFileName = "";

    /**
     * List of download URIs that are waiting to finish downloading
     */
    private Set<String> pendingDownloads;

    /**
     * Listens to audio cache deletion events
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        /**
         * Listens to audio cache deletion events and broadcasts the result
         *
         * @param fromURI the URI from which the file associated with the cache item was downloaded
         * @param path the path to the deleted file
         * @param result true if the deletion was successful, false otherwise
         */
        @Override
        public void onDeleted(String fromURI, String path, boolean result) {
            if (result) {
                broadcastDeleted(fromURI, path);
            }
            else {
                // A failed delete sends an ERROR broadcast that carries the URI and a message with
                // the path.
                broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The audio cache that has been loaded
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

    /**
     * Forwards any new audio cache status to be broadcast out to listeners
     */
    private AudioCacheController.StatusListener cacheStatusListener = new AudioCacheController.StatusListener() {

        /**
         * Sends a broadcast message about the change in cache item status
         *
         * @param fromURI the URI from which the file associated with the cache item was downloaded
         * @param status the new cache item status
         */
        @Override
        public void onStatusChanged(String fromURI, CacheItem.Status status) {

            // Keep track of the time to know if the cache needs to be saved

            lastChangeTime = System.currentTimeMillis();

            // Use a local broadcast to more efficiently send messages within this app

            Intent intent = new Intent();
            // Filters must include CATEGORY_DEFAULT, because every category on the intent has to
            // be present in the filter to match.
            intent.setAction("com.valvinia.laguipankmp3offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent by enum name, so receivers turn it back with
            // CacheItem.Status.valueOf.
            intent.putExtra("com.valvinia.laguipankmp3offline.extra.STATUS", status.name());
            intent.putExtra("com.valvinia.laguipankmp3offline.extra.FILE", fromURI);

            localBroadcastManager.sendBroadcast(intent);

            // Inform the external listener as well

            if (externalListener != null) {
                // The external listener is called after the broadcast has been sent, on the same
                // thread.
                externalListener.onStatusChanged(fromURI, status);
            }
        }
    };

    /**
     * Change external state accordingly before starting a foreground service
     *
     * @param initialNotification used for foreground service
     */
    private void startDownloadForeground(Notification initialNotification) {

        // Start the service in the foreground

        activeDownloads++;
        // This runs once per started download, always with the same notification id, so repeated
        // calls only replace the notification. activeDownloads counts the calls and
        // onDownloadFinished counts them back down.
        startForeground(R.id.audio_download_notification, initialNotification);
    }

    /**
     * For saving a downloaded file to the audio cache it belongs to
     *
     * @param cacheKey the key of the audio cache in which the file should reside
     * @param fromURI the original source URI of which the file came from
     * @param toPath  the path where the file has been saved
     * @param intent the intent received from the file downloader
     */
    private void updateDownloadedCache(String cacheKey, String fromURI, String toPath, Intent intent) {
        // If the key, the URI or the path is null or empty, nothing is started.
        if (cacheKey != null && !cacheKey.isEmpty() && fromURI != null && !fromURI.isEmpty() && toPath != null && !toPath.isEmpty()) {

            // Start a service that is able to save the new cache item to the right audio cache.

            Intent updaterIntent = new Intent("com.valvinia.laguipankmp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

            // Copy extras if they exist

            if (intent != null) {
                // The downloader's extras are copied first so the three puts below override any
                // extra with the same name, such as AUDIO_CACHE_FILENAME. Other extras, AUTOPLAY
                // and AUTOPLAY_INTENT included, travel on to AudioCacheUpdater unchanged.
                updaterIntent.putExtras(intent.getExtras());
            }

            updaterIntent.putExtra("com.valvinia.laguipankmp3offline.extra.AUDIO_CACHE_FILENAME", cacheKey);
            updaterIntent.putExtra("com.valvinia.laguipankmp3offline.extra.KEY", fromURI);
            updaterIntent.putExtra("com.valvinia.laguipankmp3offline.extra.PATH", toPath);

            // On Android O and newer, AudioCacheUpdater has to call startForeground shortly after
            // being started this way.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Registers the {@code cacheObject} for the {@code cacheKey}, or removes the
     * registration if {@code cacheObject} is null.
     *
     * @param cacheKey the key that identifies the audio cache object
     * @param cacheObject the current audio cache object, can be null
     */
    public static void registerCache(String cacheKey, AudioCacheMap cacheObject) {

        // Null or empty keys are ignored. The registry is static, so it is shared by all instances
        // and outlives the service.
        if ( cacheKey == null || cacheKey.length() <= 0 ) {
            // Cannot register without a key!
            return;
        }

        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (cacheRegistry != null) {
            if (cacheObject != null) {
                // An existing entry for the key is replaced.
                cacheRegistry.put(cacheKey, cacheObject);
            }
            else {
                cacheRegistry.remove(cacheKey);
            }
        }
    }

    /**
     * Returns the cache object that's mapped to a key.
     *
     * @param cacheKey the key that identifies the audio cache object
     * @return the audio cache object or null if not registered
     */
    public static AudioCacheMap getCache(String cacheKey) {
        AudioCacheMap cache = null;

        // The result is null when the key is null or empty, when nothing was ever registered, or
        // when the key has no entry.
        if ( cacheKey != null && cacheKey.length() > 0 && cacheRegistry != null ) {
            cache = cacheRegistry.get(cacheKey);
        }

        return cache;
    }

    /**
     * For remembering if an audio cache file has already not been found.
     * By caching a negative find result we can avoid some possibly costly
     * file searches.
     *
     * @param context the context needed for working with the shared preferences object
     * @param cacheKey the key that identifies the audio cache object
     */
    private static void markNotFound(Context context, String cacheKey) {
        // The flag is stored under "notfound_" + key in the preferences file named after this
        // class, the same place loadAndMerge reads. Nothing in this class clears it.
        if (cacheKey != null && cacheKey.length() > 0) {
            SharedPreferences properties = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);

            if (properties != null) {
                SharedPreferences.Editor editor = properties.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheKey, true);

                    // Apply will do a save operation in the background thread

                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts saving the audio cache object to a permanent storage using {@link AudioCacheSaver}.
     *
     * @param cacheKey the key that identifies the audio cache object
     * @param cacheObject the actual audio cache object that can be used for accessing the cache data
     */
    private void startCacheSave(String cacheKey, AudioCacheMap cacheObject) {

        if (cacheKey == null || cacheKey.length() <= 0 ) {
            // Cannot save without a key!
            return;
        }

        if (cacheObject == null) {
            // No actual cache object!
            return;
        }

        // Only a second save of the same key is skipped. saveFileName is cleared by the saver
        // receiver on SAVED, CANCELLED or ERROR.
        if (cacheKey.equals(saveFileName)) {
            // Already saving that cache
            return;
        }

        // The cache is registered before the saver starts, because the saver looks the object up
        // by key.
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);

        // Register the cache so that the saver can find it

        registerCache(cacheKey, cacheObject);

        // Add saving info to the intent

        saverIntent.putExtra("com.valvinia.laguipankmp3offline.extra.FILENAME", cacheKey);

        // This is set before the saver starts so its result broadcasts can be matched against it.
        saveFileName = cacheKey;

        // On Android O and newer, AudioCacheSaver has to call startForeground shortly after being
        // started this way.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Makes the map for cacheKey the current one. If none is registered, a new map is created,
     * registered and filled from storage through loadCache; otherwise the registered map is
     * adopted. With loadCache true, the previous current map's items are merged into the target;
     * with false, they stay only in the previous map. currentKey is set last.
     */
    private void switchCache(String cacheKey, boolean loadCache) {
        AudioCacheMap cacheObject = getCache(cacheKey);

        if (cacheObject == null) {
            // Create a new cache object

            AudioCacheMap previousCache = currentCache;
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;

            if (loadCache && previousCache != null) {
                // Make sure the other cache gets added to this cache
                currentCache.merge(previousCache);
            }

            // Remember the new audio cache object

            registerCache(cacheKey, currentCache);

            // Load the stored audio cache for this key

            loadCache(cacheKey);
        }
        else {
            // The listeners are set on every adoption so status and delete events of this map
            // reach this service.
            cacheObject.deleteListener = deleteListener;
            cacheObject.statusListener = cacheStatusListener;

            // The identity check keeps a map from being merged into itself.
            if (loadCache && currentCache != null && cacheObject != currentCache) {
                // Make sure the other cache gets added to this cache
                cacheObject.merge(currentCache);
            }

            currentCache = cacheObject;
        }

        // Keep track which audio cache is currently being used

        currentKey = cacheKey;
    }

    /**
     * Merges a loaded audio cache into the current one, then deletes the stored
     * file of the other cache and unregisters it.
     *
     * @param cacheKey the key that identifies the other audio cache object
     * @return true if the merge was done
     */
    private boolean mergeCache(String cacheKey) {

        // The current key is refused, since merging it and then deleting its stored file would
        // remove the cache in use.
        if (cacheKey == null || cacheKey.length() <= 0 || cacheKey.equals(currentKey)) {
            // Not performing the merge
            return false;
        }

        boolean merged = false;

        AudioCacheMap cacheObject = getCache(cacheKey);

        if (cacheObject != null) {

            // Add the other audio cache items to the current cache

            if (cacheObject != null) {
                cacheObject.deleteListener = deleteListener;
                cacheObject.statusListener = cacheStatusListener;

                if (cacheObject != currentCache && currentCache != null) {
                    // The current items are merged into the loaded map, and then the loaded map
                    // becomes the current one, not the other way round.
                    cacheObject.merge(currentCache);
                }

                currentCache = cacheObject;

                // The loaded object now stands under currentKey, so the current key maps to the
                // map holding both item sets. The other key is dropped further down.
                registerCache(currentKey, currentCache);
            }

            // Delete the stored file of the other cache

            File destFile = getFileStreamPath(cacheKey);
            // getFileStreamPath resolves the key as a file name in the app's private files
            // directory, so the key is the stored file's name.
            final String path = destFile.getAbsolutePath();

            if (destFile.exists()) {
                DeleteFileTask deleteAsyncTask = new DeleteFileTask(new DeleteFileTask.Callback() {

                    @Override
                    public void onResult(boolean result) {

                        if (result) {
                            // A cache file has no source URI, so the path is sent as both FROM_URI
                            // and TO_PATH.
                            AudioCacheService.this.broadcastDeleted(path, path);
                        }
                        else {
                            AudioCacheService.this.broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, path));
                        }

                    }
                });

                deleteAsyncTask.execute(new String[]{path});
            }

            // The key is flagged as not found so later loadAndMerge calls skip the key whose file
            // is being deleted.
            markNotFound(this, cacheKey);

            // Remove the other cache

            if (cacheKey != null && cacheKey.length() > 0 && cacheRegistry != null) {
                // Only the other key is removed. The merged object stays registered under
                // currentKey.
                cacheRegistry.remove(cacheKey);
            }

            merged = true;
        }

        return merged;
    }

    /**
     * Save the audio cache map associated with the cache key if it has changed
     */
    private void saveIfChanged() {

        // Test if the cache has changed and needs to be saved

        if (hasUnsavedChanges()) {

            // Save the audio cache map

            startCacheSave(currentKey, currentCache);
        }
    }

    /**
     * Broadcasts a message that the media file referenced by fromURI is already
     * in the audio cache.
     *
     * @param fromURI the URI that is already in the cache and no download should be done
     * @param toPath the path in which the file can be found
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath) {

        // Use a local broadcast to more efficiently send messages within this app

        Intent intent = new Intent();
        intent.setAction("com.valvinia.laguipankmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvinia.laguipankmp3offline.extra.FROM_URI", fromURI);
        intent.putExtra("com.valvinia.laguipankmp3offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Check if the cache needs to be saved
     *
     * @return true if the cache has changed since it was last saved
     */
    private boolean hasUnsavedChanges() {
        // Both times start at 0, so this is false until a status change or a load sets
        // lastChangeTime. Example: a change at 5000 ms with the last save at 4000 ms gives true; a
        // save reported at 6000 ms makes it false again. lastSaveTime is set when the SAVED
        // broadcast arrives.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Retrieves the notification builder for creating the Audio Download Notifications
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        // Every caller changes this one builder, so content text and progress set earlier carry
        // over into later notifications unless they are set again. The channel id must match the
        // channel created in onCreate.
        if (notificationBuilder == null) {

            // Initialize the notification builder with some defaults for later use

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Stops tracking and removes the URI from the pending downloads
     *
     * @param fromURI the URI that no longer is pending
     */
    private void removePendingDownload(String fromURI) {

        // The set is dropped once it is empty, so every reader has to handle null.
        if (pendingDownloads != null) {

            // Remove the URI from the pending list

            pendingDownloads.remove(fromURI);

            // Stop tracking if none remain

            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Changes the used counter as well as the external state if
     * needed when a download has finished
     */
    private void onDownloadFinished() {

        // Count down the amount of downloads

        activeDownloads--;

        // This is clamped at zero because a DOWNLOADING broadcast can track a URI without a
        // matching startDownloadForeground call, so finish events may outnumber starts. Example:
        // one started download (count 1) and two finish events give -1, which is reset to 0. The
        // cache is saved before leaving the foreground, and stopForeground(true) also removes the
        // download notification.
        if (activeDownloads <= 0) {

            // Reset to a safe value

            activeDownloads = 0;

            saveIfChanged();

            // Leave the foreground state

            stopForeground(true);
        }
    }

    /**
     * Extracts the filename from a file path
     *
     * @param filePath to extract the filename from
     * @return a filename
     */
    private static String fileNameOf(String filePath) {
        // Example: "/a/b/song.mp3" gives "song.mp3". A backslash is only used when no '/' is
        // present, so "a\\b\\c.mp3" gives "c.mp3", but "a/b\\c" gives "b\\c". A trailing separator
        // gives "", and null gives "".
        String fileName = "";

        if ( filePath != null ) {
            fileName = filePath;

            int separatorPosition = fileName.lastIndexOf('/');

            if ( separatorPosition < 0 ) {
                separatorPosition = fileName.lastIndexOf('\\');
            }

            if ( separatorPosition >= 0 ) {
                fileName = fileName.substring(separatorPosition + 1);
            }
        }

        return fileName;
    }

    /**
     * Saves the current audio cache object map to be remembered.
     *
     * @param cacheKey the key that identifies the audio cache object
     */
    private void saveCache(String cacheKey) {
        // The key only names the target file. The content is always currentCache, so saving under
        // another key writes the current map's items into that file.
        startCacheSave(cacheKey, currentCache);
    }

    /**
     * Starts to track the pending download
     *
     * @param fromURI the URI that is pending
     */
    private void addPendingDownload(String fromURI) {

        // ArraySet ignores duplicates, so a URI tracked twice still needs only one removal.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }

        // Start tracking this URI

        pendingDownloads.add(fromURI);
    }

    /**
     * Loads the file from permanent storage as an audio cache.
     *
     * @param cacheKey the key that identifies the audio cache object
     */
    void loadCache(String cacheKey) {

        // A load of the key named in loadFileName is skipped until the loader receiver clears it.
        if (cacheKey == null || cacheKey.length() <= 0 || cacheKey.equals(loadFileName)) {
            // Not performing the load
            return;
        }

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

        // Add loading info to the intent

        loaderIntent.putExtra("com.valvinia.laguipankmp3offline.extra.FILENAME", cacheKey);

        // This is set before the loader starts so its result broadcasts can be matched.
        loadFileName = cacheKey;

        // Start loading the audio cache for use

        startService(loaderIntent);

        // If the cache that is about to be loaded is also the one that is queued for loading, unqueue it

        if (cacheKey.equals(queuedLoadFileName)) {
            queuedLoadFileName = "";
        }
    }

    public void setCodeRate(String fromURI, int codeRate) {

        if (currentCache != null) {

            // Delegate call

            currentCache.setCodeRate(fromURI, codeRate);
        }
    }

    public void setCodeRateForStatus(String fromURI, int codeRate, CacheItem.Status oldCacheItemStatus) {

        if (currentCache != null) {

            // Delegate call

            currentCache.setCodeRateForStatus(fromURI, codeRate, oldCacheItemStatus);
        }
    }

    public void setStatus(String fromURI, CacheItem.Status status) {

        if (currentCache != null) {

            // Delegate call

            currentCache.setStatus(fromURI, status);
        }
    }

    /**
     * Should inform the other apps about a newly downloaded file
     *
     * @param fromURI the original source URI of which the file came from
     * @param toPath  the path where the file has been saved
     */
    void broadcastDownloaded(String fromURI, String toPath) {

        // Use a local broadcast to more efficiently send messages within this app

        Intent intent = new Intent();
        intent.setAction("com.valvinia.laguipankmp3offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvinia.laguipankmp3offline.extra.FROM_URI", fromURI);
        intent.putExtra("com.valvinia.laguipankmp3offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the audio cache item binary availability
     *
     * @param fromURI   the key that identifies the cache item
     * @param available set to true if the binary is available
     */
    public void setAvailable(String fromURI, boolean available) {

        if (currentCache != null) {

            // Delegate call

            currentCache.setAvailable(fromURI, available);
        }
    }

    /**
     * Downloads a file from the given URI into the audio cache.
     * The downloading itself is performed by {@link FileDownloader}.
     *
     * @param fromURI the URI to download
     * @param force set to true if need to overwrite existing cache
     * @param autoplay set to true if should initiate playback when download is finished, autoplayIntent must be set
     * @param autoplayIntent set to a valid pending intent to launch if should autoplay when download finishes
     * @return true if the download is valid
     */
    public boolean download(String fromURI, boolean force, boolean autoplay, PendingIntent autoplayIntent) {

        // Check if the download has already been started

        if (isPendingDownload(fromURI)) {
            // A URI that is already pending returns true without a second download, even with
            // force set.
            return true;
        }

        if (currentCache != null && fromURI != null && fromURI.length() > 0) {

            // Skip the download if the file is already in the cache

            if (!force && currentCache.contains(fromURI)) {
                // An item whose file is missing on disk falls through and is downloaded again.
                String toPath = currentCache.getFilePath(fromURI);
                File cacheFile = new File(toPath);

                if (cacheFile.exists()) {
                    currentCache.setStatus(fromURI, CacheItem.Status.READY);

                    broadcastAlreadyInCache(fromURI, toPath);

                    return true;
                }
            }

            // Without available storage nothing changes and false is returned.
            if (StorageState.isAvailable()) {

                // Start the service in the foreground

                startDownloadForeground(getNotificationBuilder().setContentText("").build());

                // The foreground state is entered first. Each start is counted down by
                // onDownloadFinished once the URI leaves the pending set.
                currentCache.setStatus(fromURI, CacheItem.Status.QUEUED);

                // Make sure that cache directory exists

                new File(currentCache.getDirectory()).mkdirs();

                // Prepare the expected file path

                final String toPath = currentCache.createFilePath(fromURI);

                // Use the file path as the download target

                currentCache.setFilePath(fromURI, toPath);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);

                // Add download info to the intent

                downloaderIntent.putExtra("com.valvinia.laguipankmp3offline.extra.FROM_URI", fromURI);
                // The path just stored is read back, so the map and the downloader agree on the
                // target.
                downloaderIntent.putExtra("com.valvinia.laguipankmp3offline.extra.TO_PATH", currentCache.getFilePath(fromURI));
                downloaderIntent.putExtra("com.valvinia.laguipankmp3offline.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.valvinia.laguipankmp3offline.extra.AUTOPLAY", autoplay);

                // Add required extras used internally for the download result handling and autoplay

                downloaderIntent.putExtra("com.valvinia.laguipankmp3offline.extra.AUDIO_CACHE_FILENAME", currentKey);
                // The cache key sent above comes back in the downloader's broadcasts, and
                // FileDownloaderReceiver compares it with currentKey to tell which cache a result
                // belongs to.
                downloaderIntent.putExtra("com.valvinia.laguipankmp3offline.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.valvinia.laguipankmp3offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // Disable default overwrite behavior
                downloaderIntent.putExtra("com.valvinia.laguipankmp3offline.extra.OVERWRITE", false);

                // Data in these formats is rejected and not saved to the target file
                ArrayList<String> blockedMimeTypes = new ArrayList<String>();

                // A text/html response, such as an error page, is rejected instead of being stored
                // as audio.
                blockedMimeTypes.add("text/html");

                downloaderIntent.putStringArrayListExtra("com.valvinia.laguipankmp3offline.extra.UNACCEPTABLE_MIME_TYPES", blockedMimeTypes);

                // Tracking the URI makes repeated calls return early, and lets finish events count
                // activeDownloads down.
                startService(downloaderIntent);

                // Add the download URI to a list of pending downloads

                addPendingDownload(fromURI);

                return true;
            }
        }

        // false is also returned for a null or empty URI or when currentCache is null.
        return false;
    }

    /**
     * @return the path to the local audio cache storage folder, or an empty String if the cache is unavailable
     */
    public String getDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }

        return "";
    }

    /**
     * Should inform the other apps about a deleted file
     *
     * @param fromURI the original source URI of which the file came from
     * @param toPath  the path where the file has been saved
     */
    void broadcastDeleted(String fromURI, String toPath) {

        // Use a local broadcast to more efficiently send messages within this app

        Intent intent = new Intent();
        intent.setAction("com.valvinia.laguipankmp3offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvinia.laguipankmp3offline.extra.FROM_URI", fromURI);
        intent.putExtra("com.valvinia.laguipankmp3offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a general error that is not related to a specific file.
     */
    void broadcastError() {

        // Use a local broadcast to more efficiently send messages within this app

        Intent intent = new Intent();
        intent.setAction("com.valvinia.laguipankmp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // No file name is specified for a general error

        intent.putExtra("com.valvinia.laguipankmp3offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads another audio cache in the background and merges it into the current one,
     * unless it is already known not to exist or it is the current cache.
     *
     * @param cacheKey the key that identifies the audio cache object
     */
    public void loadAndMerge(String cacheKey) {
        // cacheKey must not be null, because it is used without a null check. Keys flagged by
        // markNotFound and the current key are skipped.
        if (cacheKey.length() > 0) {

            boolean notFound = false;

            // Check if the cache has already been found missing

            if (cacheKey.length() > 0) {
                SharedPreferences properties = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);

                if (properties != null) {
                    notFound = properties.getBoolean("notfound_" + cacheKey, false);
                }
            }

            if (!notFound && !cacheKey.equals(currentKey)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

                // Add loading info to the intent

                loaderIntent.putExtra("com.valvinia.laguipankmp3offline.extra.FILENAME", cacheKey);
                // This tells the loader receiver to merge the result into the current cache and
                // delete its file instead of switching to it. loadFileName is not set for this
                // load.
                loaderIntent.putExtra("com.valvinia.laguipankmp3offline.extra.MERGE_AND_DELETE", true);

                startService(loaderIntent);
            }
        }
    }

    /**
     * Broadcasts an error related to a specific audio cache item URI.
     *
     * @param uri that has some issues
     * @param errorMessage an error message to display to user
     */
    void broadcastErrorMessage(String uri, String errorMessage) {

        // Use a local broadcast to more efficiently send messages within this app

        Intent intent = new Intent();
        intent.setAction("com.valvinia.laguipankmp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvinia.laguipankmp3offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.valvinia.laguipankmp3offline.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Switches to the audio cache with the given key, saving the current one first.
     *
     * @param cacheKey the key that identifies the audio cache object
     */
    public void useCache(String cacheKey) {

        // cacheKey must not be null, because it is used without a null check.
        if (cacheKey.length() > 0) {

            if (currentCache != null) {

                // Don't do anything if the current cache is used

                if (cacheKey.equals(currentKey)) {
                    return;
                }

                // No cache in use yet, merge the current items into the new cache

                if (currentKey == null || currentKey.length() <= 0) {
                    // Items collected before any key was chosen are merged into the new cache so
                    // they are kept.
                    switchCache(cacheKey, true);
                    return;
                }

                // The current map is registered under its key before saving, so switching back
                // finds it instead of building a new one.
                registerCache(currentKey, currentCache);
                saveCache(currentKey);
            }

            // This is also reached when currentCache is null, and the switch then happens without
            // saving.
            switchCache(cacheKey, false);
        }
    }

    /**
     * Tests if the given uri is a pending download
     *
     * @param fromURI the URI to test
     */
    boolean isPendingDownload(String fromURI) {
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    /**
     * Queues the download from the given URI without overwriting or autoplay.
     *
     * @param uri the URI to download
     * @return true if the download is valid
     */
    public boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Cancels the download from the given URI if it is queued or downloading.
     *
     * @param fromURI the URI of the download
     */
    public void cancelDownload(String fromURI) {

        if (currentCache != null && fromURI != null && fromURI.length() > 0) {

            CacheItem.Status status = currentCache.getStatus(fromURI);

            // Only QUEUED or DOWNLOADING items get a cancel request. Status and pending state
            // change when the downloader's CANCELLED broadcast arrives.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {

                // Delegate call

                Intent downloaderIntent = new Intent("com.valvinia.laguipankmp3offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloaderIntent.putExtra("com.valvinia.laguipankmp3offline.extra.FROM_URI", fromURI);
                downloaderIntent.putExtra("com.valvinia.laguipankmp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderIntent.putExtra("com.valvinia.laguipankmp3offline.extra.AUDIO_CACHE_FILENAME", currentKey);

                startService(downloaderIntent);
            }
        }
    }

    /**
     * Deletes cache item's binary file while keeping the item in the cache.
     *
     * @param fromURI the key that identifies the cache item
     * @return true if the cache item exists and deletion was handled. Broadcasting is entirely handled by this method.
     */
    public boolean deleteFile(final String fromURI) {

        // false is returned when storage is unavailable, and the item is left untouched.
        if (currentCache != null && fromURI != null && fromURI.length() > 0 && StorageState.isAvailable()) {

            if (currentCache.contains(fromURI)) {

                final String path = currentCache.getFilePath(fromURI);

                // An item without a path is left unchanged, yet the call still returns true.
                if (path != null && path.length() > 0) {
                    File destFile = new File(path);

                    if (destFile.exists()) {

                        DeleteFileTask deleteAsyncTask = new DeleteFileTask(new DeleteFileTask.Callback() {

                            @Override
                            public void onResult(boolean result) {

                                // This runs after the task has finished, so the item changes only
                                // on success: it stays in the map with available false and status
                                // READY.
                                if (result) {

                                    // Mark the binary as no longer available

                                    currentCache.setAvailable(fromURI, false);
                                    currentCache.setStatus(fromURI, CacheItem.Status.READY);

                                    broadcastDeleted(fromURI, path);
                                }
                                else {
                                    broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                                }

                            }
                        });

                        deleteAsyncTask.execute(new String[]{path});
                    }
                    else {

                        // Mark the binary as no longer available

                        currentCache.setAvailable(fromURI, false);
                        currentCache.setStatus(fromURI, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    public CacheItem getItem(String fromURI) {

        if (currentCache != null) {

            // Delegate call

            return currentCache.getItem(fromURI);
        }

        // CacheItem.empty() is returned instead of null once the cache is gone.
        return CacheItem.empty();
    }

    /**
     * Checks if the audio cache is currently downloading a cache item with the URI specified
     *
     * @param fromURI the URI of which the cache is "downloading"
     * @return true if downloading is in progress
     */
    public boolean isDownloading(String fromURI) {

        if (currentCache != null) {

            // Delegate call

            return currentCache.isDownloading(fromURI);
        }

        return false;
    }

    /**
     * Tests if the audio cache contains the resource
     *
     * @return true if contains
     */
    public boolean contains(String fromURI) {

        if (currentCache != null) {

            // Delegate call

            return currentCache.contains(fromURI);
        }

        return false;
    }

    /**
     * @param fromURI the URI that has been downloaded into the cache item
     * @return the path to cache item data file, or an empty String if the cache is unavailable.
     */
    public String getFilePath(String fromURI) {

        if (currentCache != null) {

            // Delegate call

            return currentCache.getFilePath(fromURI);
        }

        return "";
    }

    /**
     * @return the reserved storage path to cache item data file, or an empty String if the cache is unavailable.
     */
    public String getReservedFilePath(String fromURI) {

        if (currentCache != null) {

            // Delegate call

            return currentCache.getReservedFilePath(fromURI);
        }

        return "";
    }

    /**
     * Should inform the other apps about a loaded cache
     * @param fileName of the loaded cache
     */
    void broadcastLoaded(String fileName) {

        // Use a local broadcast to more efficiently send messages within this app

        Intent intent = new Intent();
        intent.setAction("com.valvinia.laguipankmp3offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvinia.laguipankmp3offline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Should inform the other apps about a canceled cache operation
     * @param fileName of the canceled cache
     */
    void broadcastCancelled(String fileName) {

        // Use a local broadcast to more efficiently send messages within this app

        Intent intent = new Intent();
        intent.setAction("com.valvinia.laguipankmp3offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvinia.laguipankmp3offline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create a local broadcast manager for sending app-wide messages

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Prepare for posting new notifications

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A notification channel is required on Android O or newer

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The id "audio_cache" must match the one given to the notification builder.
            // IMPORTANCE_LOW shows the notification without sound.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            // No badge, light indication nor any vibration for this channel

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Create the new notification channel

            notificationManager.createNotificationChannel(channel);
        }

        // Field initializers run in declaration order. currentCache gets deleteListener because
        // that field is declared above it, but cacheStatusListener is declared below it, so the
        // status listener is only attached here. A map equal to AudioCacheMap.EMPTY is replaced so
        // the service never works on that instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {

            // If no audio cache was switched to, initialize an empty cache instance with the default size

            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        }

        // Make sure that the status callback object hasn't been forgotten

        currentCache.statusListener = cacheStatusListener;

        // Initialize the download listener if one not available

        if (downloaderReceiver == null) {
            // Only broadcasts sent through LocalBroadcastManager within this app reach these
            // receivers. onDestroy unregisters each one.
            IntentFilter filter = new IntentFilter("com.valvinia.laguipankmp3offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valvinia.laguipankmp3offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valvinia.laguipankmp3offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valvinia.laguipankmp3offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valvinia.laguipankmp3offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Initialize the cache saver listener if one not available

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvinia.laguipankmp3offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.valvinia.laguipankmp3offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valvinia.laguipankmp3offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);

                saveFileName = "";
            }
        }

        // Initialize the cache loader listener if one not available

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvinia.laguipankmp3offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.valvinia.laguipankmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.valvinia.laguipankmp3offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valvinia.laguipankmp3offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);

                loadFileName = "";
            }
        }

        // Initialize the cache updater listener if one not available

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvinia.laguipankmp3offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.valvinia.laguipankmp3offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valvinia.laguipankmp3offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Remove the download progress listener

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        // Remove the cache saver listener

        if (saverReceiver != null) {

            // After this, SAVED, CANCELLED and ERROR from AudioCacheSaver, including those for the
            // save started below, no longer reach this instance.
            localBroadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            saveFileName = "";
        }

        // Remove the cache loader listener

        if (loaderReceiver != null) {

            localBroadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loadFileName = "";
        }

        // Remove the cache updater listener

        if (updaterReceiver != null) {

            localBroadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // In case any updates were made, save the cache

        saveIfChanged();

        // The listeners are detached so the map, which stays in the static registry for the saver,
        // no longer calls back into this destroyed instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent and its action must not be null. With START_NOT_STICKY the system does not
        // restart the service with a null intent.
        final String action = intent.getAction();

        if (action.equals("com.valvinia.laguipankmp3offline.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.valvinia.laguipankmp3offline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.FILENAME");

            // Use the current key if no filename was provided

            if (fileName == null || fileName.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    fileName = currentKey;
                }
            }

            // Without ONLY_IF_CHANGED the save always starts; with it, only when hasUnsavedChanges
            // is true. A name that is still empty makes startCacheSave return early.
            if (!intent.getBooleanExtra("com.valvinia.laguipankmp3offline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                // Save the cache object actually in use regardless of if that's the one requested
                saveCache(fileName);
            }
        }
        else if (action.equals("com.valvinia.laguipankmp3offline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.FILENAME");

            // Use the current key if no filename was provided

            if (fileName == null || fileName.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    fileName = currentKey;
                }
            }

            // An empty name with no current key makes loadCache return without loading.
            loadCache(fileName);
        }
        else if (action.equals("com.valvinia.laguipankmp3offline.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.valvinia.laguipankmp3offline.AudioCache.action.DOWNLOAD")) {
            // A missing OVERWRITE or AUTOPLAY extra defaults to false.
            download(
                    intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.valvinia.laguipankmp3offline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.valvinia.laguipankmp3offline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.valvinia.laguipankmp3offline.extra.AUTOPLAY_INTENT")
            );
        }
        else if (action.equals("com.valvinia.laguipankmp3offline.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.FROM_URI"));
        }

        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Listen to the broadcast messages sent in regards to updating the audio cache
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // KEY holds the URI that AudioCacheUpdater stored into another cache. Autoplay is
            // fired before DOWNLOADED is broadcast.
            if ("com.valvinia.laguipankmp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.KEY");

                if (fromURI != null && fromURI.length() > 0) {
                    String toPath = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.PATH");

                    // Start playback if requested

                    final boolean autoplay = intent.getBooleanExtra("com.valvinia.laguipankmp3offline.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.valvinia.laguipankmp3offline.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException cancelException) {
                                // Ignore
                            }
                        }
                    }

                    // Stop tracking the pending download if there is one

                    if (isPendingDownload(fromURI)) {
                        // Only tracked downloads count activeDownloads down; untracked ones are
                        // only broadcast.
                        removePendingDownload(fromURI);
                        broadcastDownloaded(fromURI, toPath);
                        onDownloadFinished();
                    }
                    else {
                        broadcastDownloaded(fromURI, toPath);
                    }
                }
            }
            else if ("com.valvinia.laguipankmp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update only ends tracking, and nothing is broadcast.
                final String fromURI = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.KEY");

                if (fromURI != null && fromURI.length() > 0) {

                    // Stop tracking the pending download if there is one

                    if (isPendingDownload(fromURI)) {
                        removePendingDownload(fromURI);
                        onDownloadFinished();
                    }
                }
            }
            else if ("com.valvinia.laguipankmp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromURI = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.KEY");

                if (fromURI != null && fromURI.length() > 0) {

                    // Stop tracking the pending download if there is one

                    if (isPendingDownload(fromURI)) {
                        removePendingDownload(fromURI);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Listen to downloader events to keep the caches in sync with the downloaded files.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            boolean isCurrentCache = false;

            final String cacheKey = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.AUDIO_CACHE_FILENAME");

            // A null cache key never counts as the current cache.
            if ( cacheKey != null && cacheKey.equals(currentKey) ) {
                // The download belongs to the cache that is currently in use
                isCurrentCache = true;
            }

            if ("com.valvinia.laguipankmp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromURI = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    // Events for another cache key are handled only if the current map is also
                    // downloading the URI. currentCache is not null here, because onDestroy
                    // unregisters the receivers before clearing it.
                    if (!isCurrentCache && !currentCache.isDownloading(fromURI)) {
                        return;
                    }

                    final String toPath = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.TO_PATH");

                    // Tracking the URI here does not increment activeDownloads, which is why
                    // onDownloadFinished clamps the count at zero.
                    currentCache.setStatus(fromURI, CacheItem.Status.DOWNLOADING);

                    // Track the download as pending

                    addPendingDownload(fromURI);

                    // Use a local broadcast to more efficiently send messages within this app

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.valvinia.laguipankmp3offline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.valvinia.laguipankmp3offline.extra.FROM_URI", fromURI);
                    downloadingIntent.putExtra("com.valvinia.laguipankmp3offline.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.valvinia.laguipankmp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {

                    if (isCurrentCache || currentCache.isDownloading(fromURI)) {
                        final String toPath = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.TO_PATH");

                        currentCache.setAvailable(fromURI, true);

                        // Mark the file as available from the cache item

                        currentCache.setStatus(fromURI, CacheItem.Status.DOWNLOADED);

                        // Start playback if requested

                        final boolean autoplay = intent.getBooleanExtra("com.valvinia.laguipankmp3offline.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valvinia.laguipankmp3offline.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException cancelException) {
                                    // Ignore
                                }
                            }
                        }

                        // Stop tracking the pending download

                        boolean pendingDownload = isCurrentCache || isPendingDownload(fromURI);

                        removePendingDownload(fromURI);

                        broadcastDownloaded(fromURI, toPath);

                        if (pendingDownload) {
                            onDownloadFinished();
                        }
                    }

                    // A download started under another cache key can run both this branch and the
                    // one above. The current map is updated if it is downloading the URI, and the
                    // owning cache is still updated through AudioCacheUpdater.
                    if (!isCurrentCache) {
                        final String toPath = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.TO_PATH");

                        // The whole downloader intent is passed so its extras, autoplay included,
                        // reach AudioCacheUpdater.
                        updateDownloadedCache(cacheKey, fromURI, toPath, intent);
                    }
                }
            }
            else if ("com.valvinia.laguipankmp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromURI = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {

                    if (isCurrentCache || currentCache.isDownloading(fromURI)) {
                        final long bytesDownloaded = intent.getLongExtra("com.valvinia.laguipankmp3offline.extra.PROGRESS_BYTES", 0);
                        final long bytesTotal = intent.getLongExtra("com.valvinia.laguipankmp3offline.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.TO_PATH");

                        String downloadingFileName = "";

                        if (toPath != null) {
                            downloadingFileName = fileNameOf(toPath);
                        }

                        Notification downloadNotification = getNotificationBuilder()
                                .setContentText(downloadingFileName)
                                .setProgress((int) bytesTotal, (int) bytesDownloaded, false)
                                .build();

                        // This uses the same id as startForeground, so progress replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                    }
                }
            }
            else if ("com.valvinia.laguipankmp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {

                    if (!isCurrentCache && !currentCache.isDownloading(fromURI)) {
                        // Not handled by the used audio cache
                        return;
                    }

                    currentCache.setStatus(fromURI, CacheItem.Status.CANCELLED);

                    // Stop tracking pending download

                    if (isCurrentCache || isPendingDownload(fromURI)) {
                        removePendingDownload(fromURI);
                        onDownloadFinished();
                    }
                }
            }
            else if ("com.valvinia.laguipankmp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromURI = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {

                    if (!isCurrentCache && !currentCache.isDownloading(fromURI)) {
                        // Not handled by the used audio cache
                        return;
                    }

                    currentCache.setStatus(fromURI, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.ERROR_MESSAGE");

                    // Without a message, a general error with an empty FILE is sent instead.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromURI, errorMessage);
                    }
                    else {
                        broadcastError();
                    }

                    // Stop tracking pending download

                    if (isCurrentCache || isPendingDownload(fromURI)) {
                        removePendingDownload(fromURI);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Listen to audio cache saving events
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.valvinia.laguipankmp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Results for any key other than saveFileName are ignored.
                final String filename = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.FILENAME");

                // The audio cache has been saved!

                if (filename != null && filename.equals(saveFileName)) {

                    // This records when the result arrived, not when the save began.
                    lastSaveTime = System.currentTimeMillis();

                    // Use a local broadcast to more efficiently send messages within this app

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.valvinia.laguipankmp3offline.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.valvinia.laguipankmp3offline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // The save is no longer in process

                    saveFileName = "";

                    // Start a load that was waiting for the save

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        // A load queued behind the save starts once the save ends, whether it
                        // succeeded, was cancelled or failed.
                        loadCache(queuedLoadFileName);

                        queuedLoadFileName = "";
                    }
                }
            }
            else if ("com.valvinia.laguipankmp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.FILENAME");

                if (fileName != null && fileName.equals(saveFileName)) {

                    broadcastCancelled(fileName);

                    // The save is no longer in process

                    saveFileName = "";

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadCache(queuedLoadFileName);

                        queuedLoadFileName = "";
                    }
                }
            }
            else if ("com.valvinia.laguipankmp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.FILENAME");

                if (fileName != null && fileName.equals(saveFileName)) {

                    // Reflect that there was an error

                    broadcastError();

                    // The save is no longer in process

                    saveFileName = "";

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadCache(queuedLoadFileName);

                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Listen to audio cache loading events
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.valvinia.laguipankmp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.FILENAME");

                // The audio cache has been loaded!

                if (filename != null && filename.length() > 0) {

                    // A cache loaded for merging gets merged into the current one and deleted

                    final boolean mergeAndDelete = intent.getBooleanExtra("com.valvinia.laguipankmp3offline.extra.MERGE_AND_DELETE", false);

                    // Merge loads never set or clear loadFileName, so they neither block nor
                    // release a regular load of the same key.
                    if (mergeAndDelete) {
                        if (mergeCache(filename)) {

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentKey)) {

                        // filename equals currentKey here, so switchCache takes the map registered
                        // for it. If that map differs from the one in use, the items of the one in
                        // use are merged into it before it is adopted.
                        switchCache(filename, true);

                        if (filename.equals(queuedLoadFileName)) {
                            queuedLoadFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // The load is no longer in process

                        loadFileName = "";
                    }
                }
            }
            else if ("com.valvinia.laguipankmp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // This local name hides the field, so the field is reached through
                // AudioCacheService.this.
                final String loadFileName = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.FILENAME");

                if (loadFileName != null && loadFileName.equals(AudioCacheService.this.loadFileName)) {

                    broadcastCancelled(loadFileName);

                    // The load is no longer in process

                    AudioCacheService.this.loadFileName = "";
                }
            }
            else if ("com.valvinia.laguipankmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.FILENAME");

                // A missing file during a merge is only remembered, so loadAndMerge skips that key
                // from then on. No error is broadcast.
                if (intent.getBooleanExtra("com.valvinia.laguipankmp3offline.extra.MERGE_AND_DELETE", false)) {

                    // Remember that this cache doesn't exist

                    markNotFound(AudioCacheService.this, filename);
                }
                else {

                    if (filename != null && filename.equals(AudioCacheService.this.loadFileName)) {

                        // Reflect that there was an error

                        broadcastError();

                        // The load is no longer in process

                        AudioCacheService.this.loadFileName = "";
                    }
                }
            }
            else if ("com.valvinia.laguipankmp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.valvinia.laguipankmp3offline.extra.FILENAME");

                // Errors of merge loads are not reported. Only the regular load named in
                // loadFileName ends with an error broadcast.
                if (!intent.getBooleanExtra("com.valvinia.laguipankmp3offline.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(AudioCacheService.this.loadFileName)) {

                    // Reflect that there was an error

                    broadcastError();

                    // The load is no longer in process

                    AudioCacheService.this.loadFileName = "";
                }
            }
        }

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

}
