/*
 * Runs an Android service that keeps an in-memory map of cached audio items keyed by download URI,
 * and hands persistence and transfers to separate services: AudioCacheSaver writes a map under a
 * file name, AudioCacheLoader reads one back, FileDownloader fetches audio, and AudioCacheUpdater
 * records downloads made for another cache file. Four local broadcast receivers registered in
 * onCreate turn those services' results into map updates and into this service's own BROADCAST_
 * intents. A static registry of maps keyed by file name connects the pieces: startSaver registers
 * the map before starting the saver, and the loader receiver picks loaded maps out of the
 * registry. Every download started here adds to activeDownloads and holds one foreground
 * notification. Each terminal broadcast takes one off, and when the count reaches zero the service
 * saves pending changes and leaves the foreground.
 */
package com.music.BadshahSongs;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Result broadcasts sent only through LocalBroadcastManager with CATEGORY_DEFAULT. Per-file
     * results carry EXTRA_FILENAME, per-download results carry EXTRA_FROM_URI and EXTRA_TO_PATH,
     * and status changes carry EXTRA_FILE and EXTRA_STATUS.
     */
    static final String BROADCAST_STATUS_CHANGE = "com.music.BadshahSongs.AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_DOWNLOADED = "com.music.BadshahSongs.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_DOWNLOADING = "com.music.BadshahSongs.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_DELETED = "com.music.BadshahSongs.AudioCache.broadcast.DELETED";
    static final String BROADCAST_SAVED = "com.music.BadshahSongs.AudioCache.broadcast.SAVED";
    static final String BROADCAST_LOADED = "com.music.BadshahSongs.AudioCache.broadcast.LOADED";
    static final String BROADCAST_ERROR = "com.music.BadshahSongs.AudioCache.broadcast.ERROR";
    static final String BROADCAST_CANCELLED = "com.music.BadshahSongs.AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_ALREADY_IN_CACHE = "com.music.BadshahSongs.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Actions dispatched by onStartCommand; START and SET_ITEM do nothing beyond getting the
     * service running.
     */
    static final String ACTION_SAVE_CACHE = "com.music.BadshahSongs.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "com.music.BadshahSongs.AudioCache.action.LOAD_CACHE";
    static final String ACTION_DOWNLOAD = "com.music.BadshahSongs.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.music.BadshahSongs.AudioCache.action.DELETE";
    static final String ACTION_SET_ITEM = "com.music.BadshahSongs.AudioCache.action.SET_ITEM";
    static final String ACTION_START = "com.music.BadshahSongs.AudioCache.action.START";

    /**
     * Intent extra keys. EXTRA_AUDIO_CACHE_FILENAME tags a download with the cache file that was
     * current when it started, and FileDownloaderReceiver compares that tag with currentFile.
     */
    static final String EXTRA_FILENAME = "com.music.BadshahSongs.extra.FILENAME";
    static final String EXTRA_FILE = "com.music.BadshahSongs.extra.FILE";
    static final String EXTRA_STATUS = "com.music.BadshahSongs.extra.STATUS";
    static final String EXTRA_ERROR_MESSAGE = "com.music.BadshahSongs.extra.ERROR_MESSAGE";
    static final String EXTRA_FROM_URI = "com.music.BadshahSongs.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.music.BadshahSongs.extra.TO_PATH";
    static final String EXTRA_ONLY_IF_CHANGED = "com.music.BadshahSongs.extra.ONLY_IF_CHANGED";
    static final String EXTRA_OVERWRITE = "com.music.BadshahSongs.extra.OVERWRITE";
    static final String EXTRA_AUTOPLAY = "com.music.BadshahSongs.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.music.BadshahSongs.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.music.BadshahSongs.extra.AUDIO_CACHE_FILENAME";

    /**
     * The foreground start and the progress updates both use this single id, so each progress
     * update replaces the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Not-found markers live in this private SharedPreferences file as boolean entries named
     * NOTFOUND_PREFERENCE_PREFIX plus the cache file name.
     */
    private static final String PREFERENCES_FILENAME = "AudioCacheService";
    private static final String NOTFOUND_PREFERENCE_PREFIX = "notfound_";

    /**
     * Static registry shared by every instance of the service. It stays null until the first
     * registerCache call and outlives any one instance, so a map registered for a save is still
     * reachable after onDestroy clears the field.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * The cache file whose map is in use; an empty string means no file is current, and startSaver
     * then ignores saves. switchToFile sets it, closeCache clears it, and download tags each
     * request with it.
     */
    @NonNull String currentFile = "";
    /**
     * A file to load once the running save ends. Each saver outcome loads it and clears it, and
     * loadCache clears it when it starts that same file directly.
     */
    private @NonNull String queuedFile = "";

    /**
     * Both values are wall-clock milliseconds, and changes are pending while lastChangeTime >
     * lastSaveTime. For example, a change at 1000 and a save at 900 leave changes pending; a save
     * at 1200 clears them. On SAVED, lastSaveTime takes the time its save started, so a change
     * made while the saver writes stays pending.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Stamped by startSaver just before the saver starts. Cancelled or failed saves do not copy it
     * into lastSaveTime, so changes stay pending and the next saveIfChanged tries again.
     */
    private long saveStartTime;

    /**
     * Attached as the status listener of whichever map is current. Each status change stamps
     * lastChangeTime so the next saveIfChanged writes the map, then broadcasts the change, then
     * forwards it to statusListener if one is set.
     */
    private AudioCacheApi.StatusListener mapStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(@NonNull String file, @NonNull CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(file, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }
    };

    private AudioCacheApi.StatusListener statusListener;

    /**
     * Declared before the audioCacheMap field because field initializers run in textual order, and
     * that field's initializer passes this listener to the map constructor. A successful delete is
     * broadcast as DELETED; a failed one becomes an error broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(@NonNull String downloadUri, @NonNull String path, boolean isSuccess) {
            if (isSuccess) {
                broadcastDeleted(downloadUri, path);
            } else {
                broadcastErrorMessage(downloadUri,
                    getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map is replaced by switchToFile and by merges, and set to null in onDestroy.
     */
    @SuppressWarnings("WeakerAccess")
    AudioCacheMap audioCacheMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);

    /**
     * Obtained in onCreate; PROGRESS handling uses it to update the foreground notification.
     */
    private @Nullable NotificationManager notificationManager;
    /**
     * Built lazily once and then reused. Because setContentText changes this shared builder, each
     * caller sets its own text before calling build.
     */
    private @Nullable NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads counted as in flight. startForegroundNotification adds one per started
     * download and each terminal broadcast takes one off. Values below zero are clamped back to 0
     * at the same point where the service leaves the foreground.
     */
    private int activeDownloads;

    /**
     * URIs whose downloads are in flight. The field is reset to null whenever it becomes empty,
     * which is why isPending and every removal first check for null.
     */
    private @Nullable Set<String> pendingDownloads;

    /**
     * Assigned in onCreate; every broadcast helper depends on it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is non-null only while registered with localBroadcastManager. onCreate
     * registers only receivers that are still null, and onDestroy unregisters them and sets them
     * back to null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the file whose save or load is in flight, or empty when none is. startSaver and
     * loadCache refuse a second request with the same name, and receivers ignore results for any
     * other name.
     */
    private String saveFileName;
    private String loadFileName;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Starts a save only for a non-empty key and a non-null map, and only when no save of the same
     * key is in flight; saves under different names are not blocked. The intent carries just the
     * name, so the map is first registered under that name in the static registry.
     */
    private void startSaver(@Nullable String key, @Nullable AudioCacheMap map) {
        if (key != null && key.length() > 0 && map != null && !key.equals(saveFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(key, map);
            intent.putExtra(EXTRA_FILENAME, key);
            saveFileName = key;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    public AudioCacheService() {
        super();
    }

    /**
     * Null or empty keys are ignored. A null map removes the key's entry, and any other map
     * replaces the existing entry. The registry is created on the first call.
     */
    public static void registerCache(@Nullable String key, @Nullable AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (map != null) {
                    audioCaches.put(key, map);
                } else {
                    audioCaches.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, for a registry not yet created, or for an unregistered
     * key.
     */
    public static @Nullable AudioCacheMap getCache(@Nullable String key) {
        return (key != null && key.length() > 0 && audioCaches != null) ? audioCaches.get(key) : null;
    }

    /**
     * Returns true only when a marker was stored for this exact key; an empty key returns false
     * without reading preferences.
     */
    static boolean hasNotFoundMarker(@NonNull Context context, @NonNull String key) {
        boolean hasItem = false;
        if (key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
            if (preferences != null) {
                hasItem = preferences.getBoolean(NOTFOUND_PREFERENCE_PREFIX+key, false);
            }
        }
        return hasItem;
    }

    /**
     * apply() commits the marker asynchronously, so a read made straight after this call still
     * sees the in-memory value. Null or empty keys are ignored.
     */
    private static void markNotFound(@NonNull Context context, @Nullable String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFERENCE_PREFIX+key, true);
                    editor.apply();
                }
            }
        }
    }

    // Returns the part of the path after the last '/' (or '\' if there is none)
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // A forward slash takes precedence over a backslash. "a\\b/c" gives "c", "a/b\\c" gives
        // "b\\c", "dir\\track.mp3" gives "track.mp3", and "track.mp3" is returned unchanged.
        int separatorIndex = path.lastIndexOf('/');
        if (separatorIndex < 0) {
            separatorIndex = path.lastIndexOf('\\');
        }
        if (separatorIndex >= 0) {
            path = path.substring(separatorIndex + 1);
        }
        return path;
    }

    /**
     * Handles AudioCacheLoader results in two modes. When MERGE_AND_DELETE is set, the named
     * file's map takes in the current map, becomes current, and the source file is then deleted
     * and unregistered. Otherwise only a load of the current file is adopted, and results for
     * other files just clear the in-flight marker.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            String action = intent.getAction();
            if ("com.music.BadshahSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.length() > 0) {
                    // Merge mode does not consult loadFileName. It acts on any file other than
                    // currentFile that already has a map in the registry.
                    if (intent.getBooleanExtra("com.music.BadshahSongs.extra.MERGE_AND_DELETE", false)) {
                        boolean fileLoaded = false;
                        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                            AudioCacheMap map = getCache(file);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapDeleteListener;
                                    map.statusListener = mapStatusListener;
                                    // The loaded map is the one that receives entries, and the map
                                    // in use is the argument. The merged result then replaces the
                                    // map in use, so the current file keeps the combined contents.
                                    if (map != audioCacheMap && audioCacheMap != null) {
                                        map.mergeFrom(audioCacheMap);
                                    }
                                    audioCacheMap = map;
                                    // The merged map is registered under currentFile rather than
                                    // under the loaded name, so the next save of the current file
                                    // writes the combined contents.
                                    registerCache(currentFile, audioCacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted on a background task and
                                // its outcome is ignored.
                                File mergedCacheFile = getFileStreamPath(file);
                                final String mergedCacheFilePath = mergedCacheFile.getAbsolutePath();
                                if (mergedCacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean isSuccess) {
                                            // Result of deleting the merged cache file is ignored
                                        }
                                    }).execute(mergedCacheFilePath);
                                }
                                // Records a not-found marker for the merged name and drops it from
                                // the registry, so getCache no longer returns the merged map under
                                // that name.
                                markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0 && audioCaches != null) {
                                    audioCaches.remove(file);
                                }
                                fileLoaded = true;
                            }
                        }
                        // Stamping a change after a merge makes the next saveIfChanged write the
                        // combined map.
                        if (fileLoaded) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFile)) {
                        switchToFile(file, true);
                        if (file.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadFileName = "";
                    } else if (file.equals(loadFileName)) {
                        loadFileName = "";
                    }
                }
            } else if ("com.music.BadshahSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(loadFileName)) {
                    broadcastCancelled(file);
                    loadFileName = "";
                }
            } else if ("com.music.BadshahSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.music.BadshahSongs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            } else if ("com.music.BadshahSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // Loader errors in merge mode are ignored completely.
                if (!intent.getBooleanExtra("com.music.BadshahSongs.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save in flight, and ignores results for any other
     * name. Every outcome clears saveFileName and starts the queued load, but only SAVED advances
     * lastSaveTime, so after a cancel or error hasPendingChanges stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            String action = intent.getAction();
            if ("com.music.BadshahSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(saveFileName)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(file);
                    saveFileName = "";
                    // A load queued behind the running save starts only at this point, once the
                    // save has finished.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.music.BadshahSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(saveFileName)) {
                    broadcastCancelled(file);
                    saveFileName = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.music.BadshahSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(saveFileName)) {
                    broadcastError();
                    saveFileName = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Always saves under currentFile; when no file is current, startSaver ignores the request even
     * if changes are pending.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFile, audioCacheMap);
        }
    }

    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Status is sent as the enum constant's name, with the item key in EXTRA_FILE.
     */
    private void broadcastStatusChange(@NonNull String key, @NonNull CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        // CATEGORY_DEFAULT is added so the intent matches receivers whose filters list that
        // category, as the filters in onCreate do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    @SuppressWarnings("WeakerAccess")
    void broadcastSaved(@NonNull String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @SuppressWarnings("WeakerAccess")
    void broadcastLoaded(@NonNull String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @SuppressWarnings("WeakerAccess")
    void broadcastCancelled(@NonNull String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @SuppressWarnings("WeakerAccess")
    void broadcastDownloaded(@NonNull String downloadUri, @NonNull String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, downloadUri);
        intent.putExtra(EXTRA_TO_PATH, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(@NonNull String downloadUri, @NonNull String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, downloadUri);
        intent.putExtra(EXTRA_TO_PATH, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @SuppressWarnings("WeakerAccess")
    void broadcastDeleted(@NonNull String downloadUri, @NonNull String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, downloadUri);
        intent.putExtra(EXTRA_TO_PATH, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty EXTRA_FILE and no message; broadcastErrorMessage is the
     * variant that names the item and gives a text.
     */
    @SuppressWarnings("WeakerAccess")
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    @SuppressWarnings("WeakerAccess")
    void broadcastErrorMessage(@NonNull String fileName, @NonNull String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification is ongoing, alerts only once so repeated progress updates stay silent, and
     * hides its timestamp.
     */
    private @NonNull NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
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
     * Each call counts one more active download. Repeated startForeground calls with the same id
     * only replace the notification shown.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Null-safe: returns false for a null URI or when nothing is pending.
     */
    @SuppressWarnings("WeakerAccess")
    final boolean isPending(String downloadUri) {
        return pendingDownloads != null && downloadUri != null && pendingDownloads.contains(downloadUri);
    }

    /**
     * Backed by a set, so adding a URI that is already pending changes nothing.
     */
    private void addPendingDownload(String downloadUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(downloadUri);
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast counts as single-cast when its tag equals
     * currentFile. Any other broadcast is acted on only if its URI is already loaded in the
     * current map. A DOWNLOADED broadcast that passes neither test is forwarded to
     * AudioCacheUpdater for the tagged file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            String action = intent.getAction();
            String multicastFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isSingleCast = (multicastFile != null && multicastFile.equals(currentFile));
            String fromUri, toPath;
            // DOWNLOADING marks the item, records the URI as pending and re-broadcasts it. It does
            // not change activeDownloads, which is counted only when download starts a transfer.
            if ("com.music.BadshahSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isSingleCast || audioCacheMap.isItemLoaded(fromUri)) {
                        toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        audioCacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.music.BadshahSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isSingleCast || audioCacheMap.isItemLoaded(fromUri)) {
                        toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        audioCacheMap.setMerged(fromUri, true);
                        audioCacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // When autoplay was requested, the PendingIntent supplied with the
                        // download is fired; one that was already cancelled is skipped silently.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Ignore
                                }
                            }
                        }

                        // Computed before the removal below, because isPending reads the set that
                        // the removal clears; computed afterwards it would always be false for
                        // broadcasts that are not single-cast.
                        boolean countDownload = isSingleCast || isPending(fromUri);
                        // Clear from pendingDownloads if already in collection
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        // Two downloads started give a count of 2. The first DOWNLOADED brings it
                        // to 1 and the service stays in the foreground; the second brings it to 0,
                        // saves pending changes, and stopForeground(true) removes the
                        // notification.
                        if (countDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This broadcast is for a download requested under a different cache file.
                    // AudioCacheUpdater records the result in that file's cache instead, unless
                    // the block above took it because the URI is loaded in the current map.
                    if (!isSingleCast && !audioCacheMap.isItemLoaded(fromUri)) {
                        // Forwarding needs a non-empty tag, URI and path. The original extras are
                        // copied first, then the tag, KEY and PATH are set explicitly.
                        toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (multicastFile != null && multicastFile.length() > 0
                            && fromUri != null && fromUri.length() > 0
                            && toPath != null && toPath.length() > 0) {
                            // An explicit intent: the action string, no data URI, and
                            // AudioCacheUpdater as the target class.
                            Intent updaterIntent = new Intent(
                                "com.music.BadshahSongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, multicastFile);
                            updaterIntent.putExtra("com.music.BadshahSongs.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.music.BadshahSongs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.music.BadshahSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isSingleCast || audioCacheMap.isItemLoaded(fromUri)) {
                        long downloaded = intent.getLongExtra("com.music.BadshahSongs.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.music.BadshahSongs.extra.TOTAL_BYTES", 0);
                        toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        final String fileName = (toPath != null) ? getFileName(toPath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) downloaded, false)
                                .build();
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }
            } else if ("com.music.BadshahSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isSingleCast || audioCacheMap.isItemLoaded(fromUri)) {
                        audioCacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        boolean countDownload = isSingleCast || isPending(fromUri);
                        if (isSingleCast || isPending(fromUri)) {
                            // Clear from pendingDownloads if already in collection
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (countDownload) {
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            } else if ("com.music.BadshahSongs.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isSingleCast || audioCacheMap.isItemLoaded(fromUri)) {
                        audioCacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        boolean countDownload = (isSingleCast || isPending(fromUri));
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                            errorIntent.putExtra(EXTRA_FILE, fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isSingleCast || isPending(fromUri)) {
                            // Clear from pendingDownloads if already in collection
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (countDownload) {
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file. SAVED
     * always broadcasts DOWNLOADED, and firing autoplay happens here as well. A terminal result
     * lowers activeDownloads only when its key is still pending, so a key already cleared by
     * FileDownloaderReceiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            String action = intent.getAction();
            String key, path;
            if ("com.music.BadshahSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.music.BadshahSongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.music.BadshahSongs.extra.PATH");
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignore
                            }
                        }
                    }

                    if (isPending(key)) {
                        // Clear from pendingDownloads if already in collection
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.music.BadshahSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.music.BadshahSongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // Clear from pendingDownloads if already in collection
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.music.BadshahSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.music.BadshahSongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // Clear from pendingDownloads if already in collection
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder built around this service instance.
     */
    @Override
    public IBinder onBind(@NonNull Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Must finish before any receiver or broadcast helper runs. It obtains the broadcast manager,
     * points AudioCacheMap's static directory at "audio_cache" under the app cache directory, and
     * creates the notification channel. It then makes sure a usable map is attached and registers
     * the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setDirectory(new File(getCacheDir(), "audio_cache"));
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one uses low importance,
        // is hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the AudioCacheMap.EMPTY instance with a fresh one, so this
        // service never writes into EMPTY.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
            audioCacheMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
        }
        // The field initializer passed only the delete listener, so the status listener is
        // attached here.
        audioCacheMap.statusListener = mapStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.BadshahSongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.music.BadshahSongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.music.BadshahSongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.music.BadshahSongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.music.BadshahSongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.BadshahSongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.music.BadshahSongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.music.BadshahSongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight markers start empty, so the guards in startSaver and loadCache
                // compare against "" rather than null.
                saveFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.BadshahSongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.music.BadshahSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.music.BadshahSongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.music.BadshahSongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.BadshahSongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.music.BadshahSongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.music.BadshahSongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late broadcast can act on a map that is being torn
     * down. saveFileName is reset before saveIfChanged, so an unfinished save of the same file
     * cannot block this final save. The map is detached and dropped only after the save starts;
     * the registry keeps a reference to it for the saver.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (audioCacheMap != null) {
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }
        audioCacheMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent's action. START_NOT_STICKY tells the system not to recreate the
     * service after killing it while no new start command is pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Just start service
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty or missing file name falls back to currentFile; if that is empty too,
            // startSaver ignores the request. Without ONLY_IF_CHANGED the save always starts; with
            // it, only when lastChangeTime is later than lastSaveTime.
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if (file == null || file.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasPendingChanges()) {
                saveCache(file);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Uses the same fallback to currentFile. loadCache ignores an empty name and a name
            // whose load is already running.
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if (file == null || file.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }
            loadCache(file);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The caller's overwrite flag only skips the already-cached check in download.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * A map already registered under the name is adopted with this service's listeners and, when
     * mergeCurrent is set, takes in the map in use. Otherwise a fresh empty map is registered
     * under the name and a load is requested for it. currentFile changes only after the map is in
     * place.
     */
    @SuppressWarnings("WeakerAccess")
    final void switchToFile(@NonNull String fileName, boolean mergeCurrent) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            audioCacheMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
            audioCacheMap.statusListener = mapStatusListener;
            registerCache(fileName, audioCacheMap);
            loadCache(fileName);
        } else {
            cache.deleteListener = mapDeleteListener;
            cache.statusListener = mapStatusListener;
            // The self check stops a map from merging into itself when the name already refers to
            // the map in use.
            if (mergeCurrent && audioCacheMap != null && cache != audioCacheMap) {
                cache.mergeFrom(audioCacheMap);
            }
            audioCacheMap = cache;
        }
        currentFile = fileName;
    }

    /**
     * Returns an empty string once onDestroy has dropped the map.
     */
    public final String getCacheDirectory() {
        return audioCacheMap != null ? audioCacheMap.getDirectory() : "";
    }

    @SuppressWarnings("WeakerAccess")
    final void saveCache(@NonNull String fileName) {
        startSaver(fileName, audioCacheMap);
    }

    /**
     * Detaches the map of a file that was saved, so it no longer reports to this service, and
     * leaves no file current. The map stays registered for the saver.
     */
    final void closeCache(@NonNull String fileName) {
        if (fileName.equals(currentFile) && audioCacheMap != null) {
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
            currentFile = "";
        }
    }

    /**
     * Starts AudioCacheLoader as an ordinary service. Only one load per name can run at a time,
     * and starting the queued file directly removes it from the queue.
     */
    @SuppressWarnings("WeakerAccess")
    final void loadCache(@Nullable String fileName) {
        // If cache loading for same file not already in progress
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Repeat requests for a URI that is still pending return true and start nothing. Only a call
     * that starts the downloader enters the foreground and adds one to activeDownloads, which the
     * download's terminal broadcast takes off again.
     */
    public final boolean download(@Nullable String downloadUri, boolean overwrite, boolean autoplay, @Nullable PendingIntent autoplayIntent) {
        // If download for same media key not already in progress
        if (isPending(downloadUri)) {
            return true;
        }
        if (audioCacheMap != null && downloadUri != null && downloadUri.length() > 0) {
            // Without overwrite, a known item whose file still exists is marked READY and reported
            // as already cached, with no network use. If the file has disappeared, the call falls
            // through to a new download.
            if (!overwrite && audioCacheMap.hasItem(downloadUri)) {
                String path = audioCacheMap.getItemPath(downloadUri);
                File file = new File(path);
                if (file.exists()) {
                    audioCacheMap.setStatus(downloadUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(downloadUri, path);
                    return true;
                }
            }
            // Without a network connection the method returns false and changes nothing, so
            // neither the count nor the foreground state moves.
            if (NetworkChecker.isAvailable()) {
                // The service enters the foreground, and the count rises, before the downloader is
                // started.
                Notification notification = getNotificationBuilder().setContentText("").build();
                startForegroundNotification(notification);
                audioCacheMap.setStatus(downloadUri, CacheItem.CacheStatus.QUEUED);
                // The directory is created on every download; mkdirs returns false when it already
                // exists, and that result is ignored.
                new File(audioCacheMap.getDirectory()).mkdirs();
                // A path is created and stored first, so the intent below can read it back from
                // the map.
                audioCacheMap.setItemPath(downloadUri,
                    audioCacheMap.createItemPath(downloadUri));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, downloadUri);
                intent.putExtra(EXTRA_TO_PATH, audioCacheMap.getItemPath(downloadUri));
                intent.putExtra("com.music.BadshahSongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tagging with currentFile makes the downloader's broadcasts single-cast for as
                // long as this file stays current.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra("com.music.BadshahSongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader always receives false here, whatever the caller passed as
                // overwrite.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.music.BadshahSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The URI is marked pending after the downloader starts; a repeat request for it
                // then returns true at the top.
                addPendingDownload(downloadUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Same as download without overwrite and without autoplay.
     */
    public final boolean queueDownload(@Nullable String downloadUri) {
        return download(downloadUri, false, false, null);
    }

    /**
     * Returns false when the map is null or the key is unknown, and in those cases nothing is
     * deleted. Returns true for a known key even when its path is empty.
     */
    public final boolean deleteCachedFile(@Nullable final String downloadUri) {
        if (audioCacheMap != null && downloadUri != null && downloadUri.length() > 0) {
            if (audioCacheMap.hasItem(downloadUri)) {
                final String path = audioCacheMap.getItemPath(downloadUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Kept for the callback: onDestroy sets audioCacheMap to null.
                        final AudioCacheMap map = audioCacheMap;
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean isSuccess) {
                                // On success the item goes back to READY with merged cleared, and
                                // a DELETED broadcast is sent; a failure sends an error naming the
                                // path.
                                if (isSuccess) {
                                    map.setMerged(downloadUri, false);
                                    map.setStatus(downloadUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(downloadUri, path);
                                } else {
                                    broadcastErrorMessage(downloadUri,
                                        getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(new String[]{ path });
                    } else {
                        // If the file is already gone, the flags are reset the same way, but no
                        // broadcast is sent.
                        audioCacheMap.setMerged(downloadUri, false);
                        audioCacheMap.setStatus(downloadUri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Every AudioCacheApi method delegates to the current map. After onDestroy the map is null:
     * reads return an empty item, false or "", and writes are ignored.
     */
    @NonNull
    @Override
    public final CacheItem getItem(@Nullable String key) {
        return audioCacheMap != null ? audioCacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public final void setItemStatus(@Nullable String key, @NonNull CacheItem.CacheStatus status) {
        if (audioCacheMap != null) {
            audioCacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemSize(@Nullable String key, int size) {
        if (audioCacheMap != null) {
            audioCacheMap.setSize(key, size);
        }
    }

    @Override
    public final void setItemPosition(@Nullable String key, int position) {
        if (audioCacheMap != null) {
            audioCacheMap.setPosition(key, position);
        }
    }

    @Override
    public final void setItemSizeAndStatus(@Nullable String key, int size, @NonNull CacheItem.CacheStatus status) {
        if (audioCacheMap != null) {
            audioCacheMap.setSizeAndStatus(key, size, status);
        }
    }

    @Override
    public final void setItemMerged(@Nullable String key, boolean isMerged) {
        if (audioCacheMap != null) {
            audioCacheMap.setMerged(key, isMerged);
        }
    }

    @Override
    public final boolean isItemLoaded(@Nullable String key) {
        return audioCacheMap != null ? audioCacheMap.isItemLoaded(key) : false;
    }

    @Override
    public final boolean hasItem(@Nullable String key) {
        return audioCacheMap != null ? audioCacheMap.hasItem(key) : false;
    }

    @Override
    public final @NonNull String getItemPath(@Nullable String key) {
        return audioCacheMap != null ? audioCacheMap.getItemPath(key) : "";
    }

    @Override
    public final @NonNull String getItemKey(@NonNull String path) {
        return audioCacheMap != null ? audioCacheMap.getItemKey(path) : "";
    }
}
