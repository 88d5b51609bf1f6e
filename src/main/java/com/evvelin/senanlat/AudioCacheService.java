/*
 * Runs an Android service that holds a per-URI audio cache map and passes each CacheLoader call to
 * it. Every call checks the map for null, so calls made after onDestroy get empty defaults.
 * Downloads, deletes and saving or loading the whole map are handed to other services through
 * intents. Their result broadcasts come back through three inner receivers registered in onCreate,
 * which update item states and rebroadcast AudioCache events. Switching cache files is ordered:
 * queueSave saves the loaded file first, and the saver receiver starts the queued load when that
 * save ends.
 */
package com.evvelin.senanlat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.evvelin.senanlat.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Backing map. It is replaced wholesale when a load completes and set to null in onDestroy,
     * which is why every delegating method checks it for null first.
     */
    private CacheLoader cache;
    private StatusListener statusListener;
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is in flight, or empty when there is none. Saver broadcasts
     * whose FILENAME differs are ignored, and saveCache will not restart a save for this same
     * name.
     */
    private String saveFileName;
    private boolean saving;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * loadFileName is the load in flight. loadedFileName is the file the current map came from,
     * empty until the first load completes. queuedFileName is the file to load once the pending
     * save finishes.
     */
    private String loadFileName, loadedFileName = "", queuedFileName = "";
    private boolean loading;

    /**
     * Creating the map here lets delegating calls work before onCreate; onCreate keeps this map
     * unless it is null or the EMPTY instance.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap();
    }

    /**
     * Null or empty names and a name already being saved are ignored, so repeated requests for one
     * file while its save runs send a single intent. The whole map travels inside the intent.
     */
    private void saveCache(String saveFileName) {
        if (saveFileName != null && saveFileName.length() > 0) {
            if (cache != null && !saveFileName.equals(this.saveFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.example.ringtonesnokia3310.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
                intent.putExtra("com.example.ringtonesnokia3310.extra.FILENAME", saveFileName);
                // The in-flight name is recorded before the service starts so the SAVED, CANCELLED
                // or ERROR broadcast can be matched against it in AudioCacheSaverReceiver.
                saving = true;
                this.saveFileName = saveFileName;
                startService(intent);
            }
        }
    }

    /**
     * Each getter below falls back to an empty or neutral value when the map has been dropped in
     * onDestroy.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.createEmpty();
        }
    }

    @Override
    public final String getCacheDirPath() {
        if (cache != null) {
            return cache.getCacheDirPath();
        } else {
            return "";
        }
    }

    @Override
    public final void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) cache.setProgress(fromUri, progress);
    }

    @Override
    public final void setProgressStatus(String fromUri, int progress, CacheState status) {
        if (cache != null) cache.setProgressStatus(fromUri, progress, status);
    }

    @Override
    public final void setStatus(String fromUri, CacheState status) {
        if (cache != null) cache.setStatus(fromUri, status);
    }

    @Override
    public final void setFilePath(String fromUri, String toPath) {
        if (cache != null) cache.setFilePath(fromUri, toPath);
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) cache.setDownloaded(fromUri, downloaded);
    }

    /**
     * Returns true when the file is already on disk or a download was started, and false when the
     * map is gone, the URI is empty or storage is unavailable. reDownload skips the on-disk
     * shortcut. If an item is marked downloaded but its file was removed from disk, the shortcut
     * fails and a fresh download starts.
     */
    public final boolean download(final String fromUri, boolean reDownload, boolean autoPlay) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (!reDownload && cache.isDownloaded(fromUri)) {
                    String toPath = cache.getFilePath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        // READY is set before the broadcast, so listeners reacting to
                        // ALREADY_IN_CACHE see the updated state. AUTOPLAY is passed along so the
                        // receiver can start playback itself.
                        cache.setStatus(fromUri, CacheState.READY);
                        // File exists
                        Intent exists = new Intent();
                        exists.setAction("com.example.ringtonesnokia3310.AudioCache.broadcast.ALREADY_IN_CACHE");
                        exists.addCategory(Intent.CATEGORY_DEFAULT);
                        exists.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", fromUri);
                        exists.putExtra("com.example.ringtonesnokia3310.extra.TO_PATH", toPath);
                        exists.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(exists);
                        return true;
                    }
                }
                if (CacheSettings.isStorageAvailable()) {
                    // QUEUED is the starting state; FileDownloaderReceiver later moves the item to
                    // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR as the downloader reports.
                    cache.setStatus(fromUri, CacheState.QUEUED);
                    File directory = new File(cache.getCacheDirPath());
                    // The cache directory is created before the downloader writes into it; the
                    // boolean result of mkdirs is not checked.
                    directory.mkdirs();

                    // Download to temp path
                    String toPath = cache.getTempPath(fromUri);
                    // The temp path is stored as the item's file path, so getFilePath returns it
                    // after the download and the on-disk check in the shortcut above uses it.
                    cache.setFilePath(fromUri, toPath);
                    // Start download task
                    Intent download = new Intent(this, FileDownloader.class);
                    download.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", fromUri);
                    download.putExtra("com.example.ringtonesnokia3310.extra.TO_PATH", cache.getFilePath(fromUri));
                    download.putExtra("com.example.ringtonesnokia3310.extra.ACCEPT_HEADER", "audio/*");
                    download.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", autoPlay);
                    download.putExtra("com.example.ringtonesnokia3310.extra.OVERWRITE", false);
                    // Responses typed text/html are listed as unacceptable, so an HTML error page
                    // served in place of audio is treated as a failure by the downloader.
                    ArrayList<String> errorMimes = new ArrayList<>();
                    errorMimes.add("text/html");
                    download.putStringArrayListExtra("com.example.ringtonesnokia3310.extra.UNACCEPTABLE_MIME_TYPES", errorMimes);

                    startService(download);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Generic error broadcast with no message. The receivers use it when a save, load or download
     * fails without a specific message.
     */
    final void broadcastError() {
        // Broadcast the state
        Intent error = new Intent();
        error.setAction("com.example.ringtonesnokia3310.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.example.ringtonesnokia3310.extra.FILE", "");
        sendBroadcast(error);
    }

    /**
     * The status travels as its enum name string under STATUS, with the URI under FILE; every map
     * status change goes through here.
     */
    final void broadcastStatus(String fromUri, CacheState status) {
        // Broadcast the state
        Intent change = new Intent();
        change.setAction("com.example.ringtonesnokia3310.AudioCache.broadcast.STATUS_CHANGE");
        change.addCategory(Intent.CATEGORY_DEFAULT);
        change.putExtra("com.example.ringtonesnokia3310.extra.STATUS", status.name());
        change.putExtra("com.example.ringtonesnokia3310.extra.FILE", fromUri);
        sendBroadcast(change);
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        if (cache != null) {
            return cache.isDownloaded(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final CacheState getStatus(String fromUri) {
        if (cache != null) {
            return cache.getStatus(fromUri);
        } else {
            return CacheState.NONE;
        }
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    @Override
    public final String getFileName(String fromUri) {
        if (cache != null) {
            return cache.getFileName(fromUri);
        } else {
            return "";
        }
    }

    @Override
    public final String getTempPath(String fromUri) {
        if (cache != null) {
            return cache.getTempPath(fromUri);
        } else {
            return "";
        }
    }

    // Load cache
    final void loadCache(String loadFileName) {
        if (loadFileName != null && loadFileName.length() > 0) {
            if (cache != null && !loadFileName.equals(this.loadFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.ringtonesnokia3310.extra.FILENAME", loadFileName);
                loading = true;
                this.loadFileName = loadFileName;
                startService(intent);
                if (loadFileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }


    // Switch to another cache file; the current one is saved first and the new one loaded afterwards
    public final void queueSave(String fileName) {
        // fileName must not be null. Before any load has completed, the file is loaded at once.
        // Otherwise a different name is queued and the current file is saved, and the load starts
        // from AudioCacheSaverReceiver. For example, with loadedFileName "a.dat",
        // queueSave("b.dat") saves a.dat, and its SAVED broadcast triggers loadCache("b.dat"). If
        // a save of a.dat is already running, saveCache does nothing, and that save's result still
        // starts the queued load.
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else {
                if (!fileName.equals(loadedFileName)) {
                    queuedFileName = fileName;
                    saveCache(loadedFileName);
                } else {
                    // Asking for the file already loaded drops any earlier queued switch.
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * A CANCEL intent is sent only when the item is DOWNLOADING, so queued or finished items are
     * left alone. The outcome returns as a CANCELLED broadcast, which sets the item to CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Check status
                CacheState status = cache.getStatus(fromUri);
                if (status != CacheState.QUEUED &&
                        status == CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.example.ringtonesnokia3310.FileDownloader.action.CANCEL",
                            null /* Uri */, getApplicationContext(),
                            FileDownloader.class);
                    intent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", fromUri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever storage is available and the item is marked downloaded, even if its
     * path is empty. The real outcome arrives later as a DELETED or ERROR broadcast. When the file
     * is already missing from disk, the item is reset at once and no broadcast is sent.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (CacheSettings.isStorageAvailable()) {
                    if (cache.isDownloaded(fromUri)) {
                        final String filePath = cache.getFilePath(fromUri);
                        if (filePath != null && filePath.length() > 0) {
                            File file = new File(filePath);
                            if (file.exists()) {
                                DeleteTask task = new DeleteTask(
                                        new DeleteTask.DeleteListener() {
                                            @Override
                                            public void onResult(boolean deleted) {
                                                // This runs when the delete task finishes. The item
                                                // is kept in the map, now flagged as not downloaded.
                                                if (deleted) {
                                                    // Success
                                                    cache.setDownloaded(fromUri, false);
                                                    cache.setStatus(fromUri, CacheState.READY);
                                                    broadcastDeleted(fromUri, filePath);
                                                } else {
                                                    // Error
                                                    String error = getString(R.string.unable_to_delete_file, filePath);
                                                    broadcastError(fromUri, error);
                                                }
                                            }
                                        });
                                task.execute(filePath);
                            } else {
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as the ALREADY_IN_CACHE and DOWNLOADED broadcasts.
     */
    void broadcastDeleted(final String fromUri, String filePath) {
        // Broadcast the resulting message
        Intent deleted = new Intent();
        deleted.setAction("com.example.ringtonesnokia3310.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", fromUri);
        deleted.putExtra("com.example.ringtonesnokia3310.extra.TO_PATH", filePath);
        sendBroadcast(deleted);
    }

    /**
     * Same ERROR action as the no-argument version, but it carries a message under ERROR_MESSAGE
     * and the URI under FILE.
     */
    void broadcastError(String fromUri, String error) {
        // Broadcast the resulting message
        Intent deleted = new Intent();
        deleted.setAction("com.example.ringtonesnokia3310.AudioCache.broadcast.ERROR");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.example.ringtonesnokia3310.extra.ERROR_MESSAGE", error);
        deleted.putExtra("com.example.ringtonesnokia3310.extra.FILE", fromUri);
        sendBroadcast(deleted);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients reach this service through the binder and call its public methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The EMPTY instance is replaced so status listeners and updates go to a map owned by this
        // service.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Each map status change is both broadcast and passed to the optional listener set through
        // setStatusListener. A loaded map gets the same wrapper in AudioCacheLoaderReceiver.
        cache.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheState status) {
                broadcastStatus(fromUri, status);
                if (statusListener != null)
                    statusListener.onStatusChanged(fromUri, status);
            }
        });
        // Each receiver is registered only when its field is null. onDestroy unregisters it and
        // clears the field, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter broadcasts = new IntentFilter("com.example.ringtonesnokia3310.FileDownloader.broadcast.DOWNLOADED");
            broadcasts.addAction("com.example.ringtonesnokia3310.FileDownloader.broadcast.DOWNLOADING");
            broadcasts.addAction("com.example.ringtonesnokia3310.FileDownloader.broadcast.CANCELLED");
            broadcasts.addAction("com.example.ringtonesnokia3310.FileDownloader.broadcast.ERROR");
            broadcasts.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, broadcasts);
            }
        }
        if (saverReceiver == null) {
            IntentFilter broadcasts = new IntentFilter("com.example.ringtonesnokia3310.AudioCacheSaver.broadcast.SAVED");
            broadcasts.addAction("com.example.ringtonesnokia3310.AudioCacheSaver.broadcast.CANCELLED");
            broadcasts.addAction("com.example.ringtonesnokia3310.AudioCacheSaver.broadcast.ERROR");
            broadcasts.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, broadcasts);
                // The save and load flags are reset only when the receiver is first registered, so
                // leftover in-flight names cannot block the first request.
                saving = false;
                saveFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter broadcasts = new IntentFilter("com.example.ringtonesnokia3310.AudioCacheLoader.broadcast.LOADED");
            broadcasts.addAction("com.example.ringtonesnokia3310.AudioCacheLoader.broadcast.CANCELLED");
            broadcasts.addAction("com.example.ringtonesnokia3310.AudioCacheLoader.broadcast.ERROR");
            broadcasts.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, broadcasts);
                loading = false;
                loadFileName = "";
            }
        }
    }

    /**
     * On API 33 and above the receiver is registered as not exported, so broadcasts from other
     * apps are not delivered to it. Earlier versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results of the final save below are not handled by
        // this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadFileName = "";
        }
        // saveFileName was just cleared, so this save proceeds even if one for the same file was
        // running. It must run before the map is dropped, because saveCache skips when the map is
        // null. Nothing is saved if no file was ever loaded.
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setStatusListener(null);
        }
        // Dropping the map makes every delegating method return its fallback from now on.
        cache = null;
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY means the system will not recreate the
     * service after killing it unless intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals("com.example.ringtonesnokia3310.AudioCache.action.START")) {
            // Nothing to do, the service is started
        } else if (action.equals("com.example.ringtonesnokia3310.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.ringtonesnokia3310.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // Without a FILENAME extra, save and load both use this fixed default name.
                fileName = "com.example.ringtonesnokia3310_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.example.ringtonesnokia3310.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.ringtonesnokia3310.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.example.ringtonesnokia3310_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.example.ringtonesnokia3310.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.ringtonesnokia3310.extra.FROM_URI");
            // The OVERWRITE extra becomes download's reDownload flag, forcing a fresh download
            // even when the file is on disk.
            boolean overwrite = intent.getBooleanExtra("com.example.ringtonesnokia3310.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", false);
            download(fromUri, overwrite, play);
        } else if (action.equals("com.example.ringtonesnokia3310.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.ringtonesnokia3310.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader broadcasts into item states and AudioCache broadcasts. URIs not present
     * in the map are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.ringtonesnokia3310.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.ringtonesnokia3310.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.isCached(fromUri)) {
                        String filePath = intent.getStringExtra("com.example.ringtonesnokia3310.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheState.DOWNLOADING);
                        // Broadcast the message
                        Intent downloading = new Intent();
                        downloading.setAction("com.example.ringtonesnokia3310.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.example.ringtonesnokia3310.extra.TO_PATH", filePath);
                        sendBroadcast(downloading);
                    }
                }
            }
            if ("com.example.ringtonesnokia3310.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.ringtonesnokia3310.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.isCached(fromUri)) {
                        String filePath = intent.getStringExtra("com.example.ringtonesnokia3310.extra.TO_PATH");

                        // Update cache data
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheState.DOWNLOADED);


                        // AUTOPLAY makes a round trip, from download through the downloader and
                        // back to listeners, so playback can start when the file arrives.
                        boolean autoPlay = intent.getBooleanExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", false);
                        // Broadcast the message
                        Intent downloaded = new Intent();
                        downloaded.setAction("com.example.ringtonesnokia3310.AudioCache.broadcast.DOWNLOADED");
                        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        downloaded.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", fromUri);
                        downloaded.putExtra("com.example.ringtonesnokia3310.extra.TO_PATH", filePath);
                        downloaded.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(downloaded);
                    }
                }

            } else if ("com.example.ringtonesnokia3310.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.ringtonesnokia3310.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.isCached(fromUri)) {
                        cache.setStatus(fromUri, CacheState.CANCELLED);
                    }
                }
            } else if ("com.example.ringtonesnokia3310.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.ringtonesnokia3310.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.isCached(fromUri)) {
                        cache.setStatus(fromUri, CacheState.ERROR);
                        String error = intent.getStringExtra("com.example.ringtonesnokia3310.extra.ERROR_MESSAGE");
                        // A message from the downloader is rebroadcast; otherwise the generic
                        // error with an empty FILE is sent.
                        if (error != null && error.length() > 0) {
                            // Broadcast the resulting message
                            Intent deleted = new Intent();
                            deleted.setAction("com.example.ringtonesnokia3310.AudioCache.broadcast.ERROR");
                            deleted.addCategory(Intent.CATEGORY_DEFAULT);
                            deleted.putExtra("com.example.ringtonesnokia3310.extra.FILE", error);
                            sendBroadcast(deleted);
                        } else {
                            broadcastError();
                        }
                    }
                }

            }
        }
    }

    /**
     * Results are matched against saveFileName, so broadcasts for other or stale saves are
     * ignored. Saved, cancelled and failed saves all clear the in-flight state and then start any
     * queued load, so a failed save does not block switching files.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.ringtonesnokia3310.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.ringtonesnokia3310.extra.FILENAME");
                if (filename != null && filename.equals(saveFileName)) {
                    // Broadcast the message
                    Intent downloaded = new Intent();
                    downloaded.setAction("com.example.ringtonesnokia3310.AudioCache.broadcast.SAVED");
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra("com.example.ringtonesnokia3310.extra.FILENAME", filename);
                    sendBroadcast(downloaded);
                    saving = false;
                    saveFileName = "";
                    // The queued load is started only after saveFileName is cleared.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.ringtonesnokia3310.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.ringtonesnokia3310.extra.FILENAME");
                if (filename != null && filename.equals(saveFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    saveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.ringtonesnokia3310.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.ringtonesnokia3310.extra.FILENAME");
                if (filename != null && filename.equals(saveFileName)) {
                    broadcastError();
                    saving = false;
                    saveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Used by both the saver and the loader for cancellations; it carries only the file name.
     */
    final void broadcastCancelled(String filename) {
        // Broadcast the message
        Intent cancelled = new Intent();
        cancelled.setAction("com.example.ringtonesnokia3310.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.example.ringtonesnokia3310.extra.FILENAME", filename);
        sendBroadcast(cancelled);
    }

    /**
     * Results are matched against loadFileName. Only LOADED replaces the map; a cancelled or
     * failed load keeps the previous map and loadedFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.ringtonesnokia3310.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.ringtonesnokia3310.extra.FILENAME");
                if (filename != null && filename.equals(loadFileName)) {
                    // Load and assign the cache object
                    loadedFileName = filename;
                    // The new map replaces the old one outright; items held only in the previous
                    // map are not carried over.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.example.ringtonesnokia3310.extra.AUDIO_CACHE");
                    if (filename.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    // The new map gets the same forwarding listener as in onCreate, so its status
                    // changes are broadcast and passed to the client listener.
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheState status) {
                            broadcastStatus(fromUri, status);
                            if (statusListener != null)
                                statusListener.onStatusChanged(fromUri, status);
                        }
                    });
                    // Broadcast the message
                    Intent loaded = new Intent();
                    loaded.setAction("com.example.ringtonesnokia3310.AudioCache.broadcast.LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra("com.example.ringtonesnokia3310.extra.FILENAME", filename);
                    sendBroadcast(loaded);
                    loading = false;
                    loadFileName = "";
                }
            } else if ("com.example.ringtonesnokia3310.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.ringtonesnokia3310.extra.FILENAME");
                if (filename != null && filename.equals(loadFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadFileName = "";
                }
            } else if ("com.example.ringtonesnokia3310.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.ringtonesnokia3310.extra.FILENAME");
                if (filename != null && filename.equals(loadFileName)) {
                    broadcastError();
                    loading = false;
                    loadFileName = "";
                }
            }
        }
    }
}
