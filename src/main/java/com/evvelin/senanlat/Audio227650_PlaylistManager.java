/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread: LOAD reads a playlist
 * file with a freshness check, EXPAND builds a new playlist from four string-array resources, and
 * SAVE writes the current playlist to a file. Each step's outcome is stored as a status name in
 * private shared preferences, so the static readStatus, isLoading, isSaving and isExpanding
 * helpers can query it without a service instance. Loaded or expanded results go into the static
 * currentPlaylist before a success broadcast is sent, and failures send an ERROR broadcast
 * carrying that status. CANCEL is handled in onStartCommand on the main thread so it can flag the
 * in-flight storage or expander objects; the worker checks those flags after loading or expanding.
 */
package com.evvelin.senanlat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227650_PlaylistManager extends IntentService 
{
    /**
     * Written on the worker thread and read from onDestroy and onStartCommand on the main thread,
     * which is why these fields are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the in-flight file and expander objects so the cancel paths can reach them while the
     * worker is busy.
     */
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance; LOAD and EXPAND replace it and SAVE
     * and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() 
    {
        return currentPlaylist;
    }
    
    /**
     * Returns UNKNOWN when the key has not been written yet; otherwise valueOf maps the name
     * stored by setStatus back to the enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) 
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name and the "STATUS" key must match the ones setStatus writes, or this
        // method will only ever return UNKNOWN.
        android.content.SharedPreferences prefs = context.getSharedPreferences("com.example.ringtonesnokia3310.Audio227650.PlaylistManager", Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains("STATUS")) 
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) 
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper context) 
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so callers see both as busy
        // during an expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) 
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(Playlist playlist) 
    {
        currentPlaylist = playlist;
    }
    
    public Audio227650_PlaylistManager() 
    {
        super("Audio227650_PlaylistManager");
    }
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() 
    {
        // A read or write in progress is marked cancelled unless the status is SAVING, which
        // leaves a save to run to completion.
        if (status != PlaylistStatus.SAVING && storage != null 
                && (storage.isReading() || storage.isWriting())) 
        {
            storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        
        // Cancels an expander that is still running or pending so that its result is not published
        // after the service has gone.
        if (expander != null && (expander.isRunning() || expander.isPending())) 
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // CANCEL is acted on here, before the intent is queued, because onHandleIntent cannot run
        // while another intent is still being handled.
        if (intent != null && "com.example.ringtonesnokia3310.Audio227650.PlaylistManager.action.CANCEL".equals(intent.getAction())) 
        {
            cancelled = true;
            
            if (storage != null) 
            {
                storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            
            if (expander != null) 
            {
                expander.cancel();
            }
            
            stopSelf();
        }
        
        // The CANCEL intent is still passed to super and queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            if ("com.example.ringtonesnokia3310.Audio227650.PlaylistManager.action.LOAD".equals(action)) 
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");
                // When no max age is given it defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms,
                // which is one day.
                final long maxAge = intent.getLongExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                
                // A missing or empty filename fails at once; a null filename is left out of the
                // error broadcast, while an empty one is included.
                if (filename == null || "".equals(filename)) 
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else 
                {
                    playlist = loadPlaylist(filename, maxAge);
                    
                    // Cancellation is checked only after loadPlaylist returns, so a playlist that
                    // was fully read is still discarded as CANCELLED_LOADING.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) 
                    {
                        if (playlist != null) 
                        {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction("com.example.ringtonesnokia3310.Audio227650.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers can fetch
                            // the new playlist through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            bcIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bcIntent);
                        }
                    }
                    else 
                    {
                        // The STATUS extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING left unchanged when the file was
                        // cancelled or failed to open.
                        Intent bcIntent = new Intent();
                        bcIntent.setAction("com.example.ringtonesnokia3310.Audio227650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS", status.name());
                        bcIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(bcIntent);
                    }
                }
            }
            else if ("com.example.ringtonesnokia3310.Audio227650.PlaylistManager.action.EXPAND".equals(action)) 
            {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                // Expansion starts from whatever playlist the last LOAD or setCurrentPlaylist left
                // in the static field.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                
                if (playlist == null) 
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
                else 
                {
                    final String playlistId = playlist.id;
                    // A missing resource id defaults to 0, which is passed directly to
                    // getStringArray.
                    final int filesResId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");
                    
                    // A null filename passes this test, so the save flag is read; savePlaylist
                    // then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) 
                    {
                        saveAfterExpanding = intent.getBooleanExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    
                    if (cancelled) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                    }
                    else if (playlist != null) 
                    {
                        Resources resources = getResources();
                        
                        if (resources != null) 
                        {
                            // The expander receives the id and title here and the description,
                            // category, folder and version below, then expands the four arrays as
                            // parallel inputs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            
                            if (expander != null) 
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.folder = playlist.folder;
                                expander.version = playlist.version;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancelled expander takes priority over a built result; otherwise a null
                    // result is reported as ERROR_EXPANDING with the original playlist id.
                    if (expander == null || ! expander.isCancelled()) 
                    {
                        if (expandedPlaylist != null) 
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            playlist = expandedPlaylist;
                            
                            if (playlist != null) 
                            {
                                Intent bcIntent = new Intent();
                                bcIntent.setAction("com.example.ringtonesnokia3310.Audio227650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, so a following SAVE or getCurrentPlaylist sees it.
                                currentPlaylist = playlist;
                                bcIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(bcIntent);
                            }
                            
                            if (saveAfterExpanding) 
                            {
                                // The status then moves from EXPANDED to SAVING and on to SAVED or
                                // ERROR_SAVING, each with its own broadcast.
                                savePlaylist(playlist, filename);
                            }
                        }
                        else 
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String) null, playlistId);
                        }
                    }
                    else 
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                }
            }
            else if ("com.example.ringtonesnokia3310.Audio227650.PlaylistManager.action.SAVE".equals(action)) 
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");
                // SAVE always writes the static current playlist; if none is set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.example.ringtonesnokia3310.Audio227650.PlaylistManager.action.CANCEL".equals(action)) 
            {
                // handled in onStartCommand()
            }
        }
    }
    
    private void savePlaylist(Playlist playlist, String filename) 
    {
        // The playlist and a non-empty filename are both required; otherwise ERROR_SAVING is
        // broadcast with only the filename, if there is one.
        if (playlist == null || filename == null || "".equals(filename)) 
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else 
        {
            setStatus(PlaylistStatus.SAVING);
            // storage is assigned before the write starts so that a CANCEL in onStartCommand can
            // mark it cancelled during the write.
            storage = new Playlist.PlaylistFile(playlist);
            
            if (storage != null) 
            {
                try 
                {
                    storage.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent bcIntent = new Intent();
                    bcIntent.setAction("com.example.ringtonesnokia3310.Audio227650.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(bcIntent);
                }
                catch (IOException ex) 
                {
                    // Any IOException from the write, including FileNotFoundException, ends as
                    // ERROR_SAVING.
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Returns null unless the file opens without being cancelled or failing and is fresh enough;
     * the status it sets explains why the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) 
    {
        Playlist playlist = null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        storage = new Playlist.PlaylistFile();
        
        if (storage != null) 
        {
            try 
            {
                // The time is taken before open, so however long open takes is not counted in the
                // age.
                long loadTime = System.currentTimeMillis();
                storage.open(this, filename);
                
                // On a cancelled or failed open no status is set here, so the status stays LOADING
                // from the caller and null is returned.
                if (! storage.isCancelled() && ! storage.isFailed()) 
                {
                    long age = loadTime - storage.timestamp;
                    
                    // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
                    // loadTime, the age is above maxAge, giving STALE and null. A timestamp in the
                    // future makes the age negative and is also STALE. A maxAge of 0 or less turns
                    // the check off.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) 
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else 
                    {
                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException ex) 
            {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            }
            catch (IOException ex) 
            {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        
        return playlist;
    }
    
    private void setStatus(PlaylistStatus status) 
    {
        // The field is updated before the write to preferences, because broadcastError reads it
        // for the STATUS extra.
        this.status = status;
        android.content.SharedPreferences prefs = getSharedPreferences("com.example.ringtonesnokia3310.Audio227650.PlaylistManager", Context.MODE_PRIVATE);
        
        if (prefs != null) 
        {
            android.content.SharedPreferences.Editor ed = prefs.edit();
            
            if (ed != null) 
            {
                ed.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus sees the new value once setStatus has
                // returned, even from another component.
                ed.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) 
    {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.example.ringtonesnokia3310.Audio227650.PlaylistManager.broadcast.ERROR");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra comes from the current field, so each caller calls setStatus with the
        // failure status before calling this method.
        bcIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null) 
        {
            bcIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null) 
        {
            bcIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        sendBroadcast(bcIntent);
    }
}
