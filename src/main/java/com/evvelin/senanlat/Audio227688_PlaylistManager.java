/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a broadcast. The current playlist lives in a static field that
 * callers read with getLoadedPlaylist, and a successful load or expand replaces it. Each phase is
 * written by setStatus to a volatile field and to private SharedPreferences, so other components
 * can poll it through readStatus and the isX helpers without binding to the service. A CANCEL
 * request is caught in onStartCommand on the main thread, which flags cancellation and cancels the
 * live loader or expander, and the worker then checks those flags once its step has finished. An
 * expand builds its track lists from string-array resources and can go straight on to a save
 * within the same request.
 */
package com.evvelin.senanlat;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227688_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with whatever code calls
     * getLoadedPlaylist or setLoadedPlaylist in the same process.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these on the worker thread; each load or save puts a new file object here, and each
     * expand puts a new expander.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand, then read after a load and before an expand.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status, read when building the status extra of error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;

    public Audio227688_PlaylistManager() {
        super("Audio227688_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns null unless the file opens and is fresh enough. Example with the one-day default of
     * 86,400,000 ms: a file stamped 25 hours before start gives an age of 90,000,000, which is
     * over the limit, so the status becomes STALE and nothing is read. If the loader reports
     * cancelled or failed, no status is set here and the caller's LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
		loader = new Playlist.PlaylistFile();

		if (loader != null ) {
            try {
                // The start time is taken before open, so the time spent opening the file is not
                // counted in its age.
                long start = System.currentTimeMillis();
                loader.open(this,filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    
                } else {
                    // The age is negative when the stored timestamp is later than start, and the
                    // check below rejects that case whenever a maximum age is given.
                    long age = start - loader.timestamp;
                    // a non-positive max age accepts a playlist of any age
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)){
                    	setStatus(PlaylistStatus.STALE);
                        
                    } else {
                        playlist = loader.read(this);                        
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch(FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);            	
            }
            catch(IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
 
    /**
     * Reads the same preferences file and key that setStatus commits to, giving UNKNOWN when no
     * status has ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.example.ringtonesnokia3310.Audio227688.PlaylistManager", MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
            		preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * On success, sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns. A null
     * playlist, a null or empty filename, or an IOException from write each fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)){            
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if(loader != null) {
                try {
                    loader.write(this,filename);
                    setStatus( PlaylistStatus.SAVED);
                    
                    Intent intent = new Intent();
                    intent.setAction("com.example.ringtonesnokia3310.Audio227688.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    // Returning here keeps a successful save off the error path below.
                    return;
                }
                catch(IOException e) {
                    e.printStackTrace();
                }    
            }            
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        
        broadcastError(filename, null);
    }
  
    /**
     * The field is updated first, then the value is committed synchronously, so a readStatus call
     * made straight after this returns already sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.example.ringtonesnokia3310.Audio227688.PlaylistManager", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());                
                editor.commit();                
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the failure status before calling
     * this. The filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction( "com.example.ringtonesnokia3310.Audio227688.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS", status.name());
        if (filename!=null) {
        	intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId!=null) {
        	intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID", playlistId);        	
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks go through one readStatus call, so they are made against a single read value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();              
    }

    /**
     * A loader that is still pending or running is marked cancelled, except while saving, so a
     * write in progress is left alone; a live expander is cancelled as well.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null && ( this.loader.isPending() || this.loader.isRunning() )) {
            this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.expander != null && ( this.expander.isPending() || this.expander.isRunning() ))
        {
            this.expander.cancel();            
        }
        super.onDestroy();
    }

    /**
     * IntentService delivers requests here one at a time, so the load, expand and save branches
     * never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.ringtonesnokia3310.Audio227688.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before any work, so isLoadingOrExpanding is true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");
                // The default is 24 × 60 × 60000 = 86,400,000 ms, which is one day.
                long maxAgeMillis = intent.getLongExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) (24 * 60 * 60000));
                if(filename != null && !"".equals(filename)){
                    Playlist loaded = loadPlaylist(filename,maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped and loadedPlaylist keeps its old value.
                    if(cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled())
                    {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);                     
                        broadcastError(filename, null);
                    }
                    else if(loaded != null) {
                        if (loaded!=null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.ringtonesnokia3310.Audio227688.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver that calls
                            // getLoadedPlaylist gets the new playlist.
                            loadedPlaylist = loaded;                            
                            broadcastIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {                       
                           Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.ringtonesnokia3310.Audio227688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
                        // the loader reported a failure.
                        broadcastIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);

                    }
                }
                else
                    {
                    setStatus(PlaylistStatus.ERROR_LOADING);                    
                    broadcastError(filename, null);
                }

            }
            else if("com.example.ringtonesnokia3310.Audio227688.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);                                        
                boolean save = false;
                // A local copy, so a setLoadedPlaylist call during the expansion does not change
                // which playlist is expanded.
                final Playlist playlist = loadedPlaylist;
                if (playlist!=null) {
                    String playlistId = playlist.id;

                    // Each resource id is 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID",0);
                    final int titlesResId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID",0);
                    final int descriptionsResId = intent.getIntExtra( "com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    final int trackTypesResId = intent.getIntExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                    final String filename = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag to be true and the filename to be non-empty. A null
                    // filename passes this test, and savePlaylist then turns it into ERROR_SAVING.
                    save = !"".equals(filename) && intent.getBooleanExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    String[] files,titles,descriptions,trackTypes;
                    Resources resources;
                    Playlist expanded = null;

                    if(cancelled || playlist == null) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);                     
                    }
                    else if(playlist != null && (resources = getResources()) != null)
                    {                                                
                    	// Kept in the field so that a CANCEL or onDestroy arriving during the
                    	// expansion can reach it.
                    	expander=new Playlist.PlaylistExpander(playlist.id,playlist.title);
                        if(expander != null)
                        {                            
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                                                                                    
                            // The source playlist's metadata is copied onto the expander before
                            // build, so the expanded playlist keeps it.
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.version = playlist.version;                                
                            expander.author = playlist.author;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // As with loading, a cancellation wins over any result that was built.
                    if(expander != null && expander.isCancelled()) {                              
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);                        
                        broadcastError(null, playlistId);
                    }
                    else if(expanded != null){                    	
                    	setStatus(PlaylistStatus.EXPANDED);                        
                       if (expanded!=null){                         
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.ringtonesnokia3310.Audio227688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers read the expanded playlist.
                        loadedPlaylist = expanded;
                        broadcastIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        sendBroadcast(broadcastIntent);
                        }

                        // Runs within the same request after the EXPANDED broadcast, so the status
                        // then moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (save){
                            savePlaylist(expanded,filename);
                        }
                    }
                    else
                    {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);                        
                        broadcastError(null, playlistId);
                    }                
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);                    
                    broadcastError(null, null);
                }
            }
            else if ("com.example.ringtonesnokia3310.Audio227688.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);                
                // Saves whatever loadedPlaylist holds when this request runs, which may be the
                // result of an earlier load or expand.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME"));
            }
            else if("com.example.ringtonesnokia3310.Audio227688.PlaylistManager.action.CANCEL".equals(action))
            {                                              
            }
        }
    }
    
    /**
     * Runs on the main thread as each request arrives, before IntentService queues it for
     * onHandleIntent.
     */
    @Override   
    public int onStartCommand(Intent intent, int flags, int startId) {     
      
      // cancellation is handled here so it is not queued behind the running work
      if (intent != null) {
	    	String action = intent.getAction();
	    	
	        if ("com.example.ringtonesnokia3310.Audio227688.PlaylistManager.action.CANCEL".equals(action))
	        {
	        	cancelled =true;
	            if (this.loader != null) {
	                // The loader is cancelled by setting its state directly, while the expander is
	                // told through cancel().
	                this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
	            }
	            if (this.expander != null)
	            {
	                this.expander.cancel();
	            }
	            stopSelf();
	            // The CANCEL intent is still handed to super, so it is queued and later reaches
	            // the CANCEL branch of onHandleIntent, where nothing is done.
	            return super.onStartCommand(intent, flags, startId); 
	        }	    	
		}
      
      return super.onStartCommand(intent,flags,startId);
   }


}
