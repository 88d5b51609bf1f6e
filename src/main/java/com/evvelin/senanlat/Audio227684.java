/*
 * Runs a screen that lists a playlist of audio tracks and plays them through a bound AudioService.
 * From each track's context menu the user can set it as ringtone, notification or alarm sound,
 * share it, view its metadata or manage its cached download. The playlist is built directly from
 * resource arrays when it is not expandable; otherwise Audio227684_PlaylistManager loads or
 * expands it, and its broadcasts arrive in PlaylistManagerReceiver, which replaces the shared
 * playlist field. Playback state comes back from the service through AudioServiceReceiver and the
 * one-second progressUpdater, which drive the seek bar, the time labels, the play/pause buttons
 * and the blinker. Binding and receiver registration happen in onStart and are undone in onStop.
 * Shuffle and repeat modes are persisted in shared preferences and applied to both the local and
 * the service playlists.
 */
package com.evvelin.senanlat;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio227684 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
	PlaylistAdapter.OnItemContextMenuListener
{
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns audio service broadcasts into UI updates: state changes, now-playing text, position
	 * ticks and error messages. It is registered in onStart and unregistered in onStop, so it only
	 * runs while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is dropped unless the service is playing this screen's playlist.
			// Playback started from another list therefore never moves these controls.
			if (!isPlayingPlaylist())
				return;

			if ("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.example.ringtonesnokia3310.extra.STATE");
				intent.getIntExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);

				// valueOf needs a valid PlaybackState name. An unknown name throws
				// IllegalArgumentException, and a missing STATE extra throws NullPointerException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// While a new track prepares, the title is refreshed and the pause button
					// shown. Blinking stops and the display rewinds to 0:00, because the position
					// of the new track is not known yet.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// setupSeekBar reads the duration and position from the service again and,
					// while playing, schedules progressUpdater.
					case Playing:
						setupSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// On pause the blinker starts toggling currentTimeView so the frozen time
					// flashes. Every other state stops it and forces the label back to VISIBLE.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;

					case Stopped:
						// onStop nulls seekBar, so it may need to be found again here.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// When stopped, the title is blanked unless the label already shows the
						// no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
				}
				// The whole list is rebound after any state broadcast so every row reflects the
				// new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.example.ringtonesnokia3310.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to no_track. While the service is stopped, a
				// real title is replaced by an empty string unless the label already shows
				// no_track.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					// Don't show the actual title when stopped...
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The same value sets the bar progress and the formatted time label; it
					// defaults to 0 when the extra is absent. The bar's max is the service
					// duration set in setupSeekBar, so both are in the service's units.
					int position = intent.getIntExtra("com.example.ringtonesnokia3310.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.example.ringtonesnokia3310.broadcast.ERROR".equals(action))
			{
				// An error message replaces the track title in the label. A null message leaves
				// the title unchanged.
				String error = intent.getStringExtra("com.example.ringtonesnokia3310.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	/**
	 * Handles results from Audio227684_PlaylistManager. LOADED and EXPANDED both take the
	 * manager's current playlist, reapply the saved repeat and shuffle modes, sync it with the
	 * service and rebind the list. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status
	 * ends the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// This is computed before playlist is replaced. It is true when the service has no
				// playlist or is playing the old one, so the service is switched to the new list
				// only when it is not busy with a different playlist.
				boolean wasPlayingOldPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The modes come from preferences, not from the loaded data, so the user's last
				// choice survives a reload.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// When the manager holds no playlist, this broadcast changes nothing.
				Playlist newPlaylist = Audio227684_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylistWith carries the service's current track index over to the new
					// list and, when the service is bound, hands the list to it.
					syncPlaylistWith(playlist);
					refreshTrackList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					//
					// Now that the playlist has completely loaded, do a quick save just in case...
					//
					savePlaylist();

					// Update the music service with the new Playlist...
					if (wasPlayingOldPlaylist)
					{
						// The service is pointed at the new list, and startIndex is reset to 0 as
						// everywhere else this screen hands over a playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// The seek bar is refreshed for the new list; it is disabled if the service is
					// playing something else.
					setupSeekBar();

					// If the service is paused on this playlist, the blinking paused-time display
					// resumes.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so one is built from the resource arrays and
				// expanded by the manager. A PLAYLIST_EXPANDED or ERROR broadcast follows.
				expandPlaylist();
			}
			else if ("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// This repeats the LOADED replacement, except that no save is requested here:
				// expandPlaylist already asks the manager to save after expanding.
				boolean wasPlayingOldPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio227684_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWith(playlist);
					refreshTrackList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Update the music service with the new Playlist...
					if (wasPlayingOldPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The expansion has finished, with or without a new playlist, so the refresh
				// progress ends in both cases.
				hideRefreshAction();
			}
			else if ("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS carries a PlaylistStatus name. Only ERROR_EXPANDING changes the UI, by
				// ending the refresh indicator that expandPlaylist started.
				String statusName = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// An unknown status name makes valueOf throw IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's per-track state with the playlist and the current playback in
	 * the background. doInBackground walks every track: it clears the downloaded flag of files
	 * missing from disk, restarts queued downloads, marks the service's current track as
	 * streaming, playing or paused, and resets stale play marks to STOPPED. onPostExecute rebinds
	 * the list only when something changed. The activity field must be set before execute, since
	 * doInBackground dereferences it directly.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio227684 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updateTracks = false;
			// Without a playlist or a bound cache service there is nothing to reconcile, and the
			// result is false.
			if (activity.playlist != null && activity.cacheService != null)
			{
				// When storage is unavailable, checkDeletedFiles is false. Every item marked
				// downloaded then fails the file test below and is reset to not downloaded.
				boolean checkDeletedFiles = CacheSettings.isStorageAvailable();
				boolean restartDownloads = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Match the playlist running the audio service with this one?
					boolean matchPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					// Get the current track if we have a matching playlist...
					AudioItem currentItem = matchPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Update status for each playlist item based on download status and whether it's currently playing...
					int trackCount = activity.playlist.size();
					// isCancelled is checked on each track so that cancel(true) from onStop ends
					// the walk early. Updates already made to the cache service stay in place.
					for (int i = 0; i < trackCount; ++i)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							// When the playlists differ, currentItem is AudioItem.empty(), and
							// each track is compared against that.
							boolean isCurrentItem = item.isSameAs(currentItem);

							// Is the item cached?
							if (activity.cacheService.isCached(fromUri))
							{
								// Is the item marked as downloaded?
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.downloaded)
								{
									// A file counts as present only if storage is available, the
									// URI is non-empty and the cache path exists on disk.
									boolean isFileDownloaded = checkDeletedFiles && (activity.cacheService != null && fromUri != null && fromUri.length() > 0 && new File(activity.cacheService.getFilePath(fromUri)).exists());
									if (!isFileDownloaded)
									{
										activity.cacheService.setDownloaded(fromUri, false);
										updateTracks = true;
									}
								}

								CacheItem.CacheState cacheItemState = cacheItem.state;
								// Queued items are restarted only when auto-download is on and the
								// item is downloadable and not a live stream. With auto-download
								// off, a queued item falls into the else branch, which leaves
								// QUEUED untouched.
								if (restartDownloads && cacheItemState == CacheItem.CacheState.QUEUED)
								{
									// Restart queued downloads...
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.download(item.uri, false, false);
								}
								else
								{
									// If this track is not the current one, mark it as stopped...
									if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
									{
										// A PLAYING or STREAMING mark on a track that is not the
										// service's current item is stale, so it is set to
										// STOPPED.
										if (!matchPlaylist || !isCurrentItem)
										{
											activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
											updateTracks = true;
										}
									}
								}
							}

							// Is the item playing on the audio service in either streaming or local mode?
							if (matchPlaylist && isCurrentItem)
							{
								// The current track's mark follows the live service: STREAMING or
								// PLAYING depending on isStreaming, or PAUSED. A stopped service
								// leaves the current track's mark as it is.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										updateTracks = true;
									}
									else
									{
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										updateTracks = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									updateTracks = true;
								}
							}
						}
					}
				}
				else
				{
					// Update download status for each playlist item...
					int trackCount = activity.playlist.size();
					// Without a bound audio service, only the downloaded flags are checked; play
					// marks are left alone.
					for (int i = 0; i < trackCount; ++i)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							if (activity.cacheService.isCached(fromUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.downloaded)
								{
									boolean isFileDownloaded = checkDeletedFiles && (activity.cacheService != null && fromUri != null && fromUri.length() > 0 && new File(activity.cacheService.getFilePath(fromUri)).exists());
									if (!isFileDownloaded)
									{
										activity.cacheService.setDownloaded(fromUri, false);
										updateTracks = true;
									}
								}
							}
						}
					}
				}
			}
			// The result is boxed because this raw AsyncTask passes its result as an Object.
			return new Boolean(updateTracks);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updateTracks = (Boolean)result;
			// A cancelled task never touches the UI, and the list is rebound only when at least
			// one cache entry was changed.
			if (!isCancelled() && updateTracks)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts. onReceive
	 * takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.example.ringtonesnokia3310.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	private static boolean defaultEnabled = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True only on a fresh launch, meaning no saved state. The first time both a playlist and a
	 * bound service exist, track 0 starts playing if the service is stopped, or paused on another
	 * playlist. The flag is then cleared so this happens once.
	 */
	private boolean refreshOnResume;
	/**
	 * True while the track info dialog (id 2) is open. It is saved across recreation, and on
	 * restore it selects the zero max age when the playlist is loaded.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown and controlled by this screen. It is replaced wholesale by playlist manager
	 * broadcasts, or by the service's copy when that copy matches on bind.
	 */
	private Playlist playlist;
	private CacheSession playlistLoader;

	/**
	 * -1 means no theme color has been chosen yet; onCreate then uses the default accent.
	 */
	int themeColor = -1;
	/**
	 * Together with pendingTrackIndex, this remembers which ringtone type (1 ringtone, 2
	 * notification, 3 alarm) and which track wait for a permission answer. -1 means nothing is
	 * pending, and each outcome resets both fields.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the text on screen rather than queuing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private Audio227684.CacheSyncTask cacheTask;
	/**
	 * The metadata lookup started from onPrepareDialog(3). It is cancelled when the progress
	 * dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask getTrackInfoTask;
	/**
	 * Read by hasNewHtml to decide whether a live stream's info page must be fetched again.
	 * volatile makes writes visible across threads.
	 */
	volatile String lastHtmlUrl;

	/**
	 * These view lookups are cached. titleView and seekBar are nulled in onStop, and titleView
	 * also in playTrackAt, so each is found again on its next use.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;

	/**
	 * Each flag both adds the matching context-menu entry and allows the action when it is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When set, the share item is always shown as a toolbar action; otherwise it is removed from
	 * the menu.
	 */
	private boolean shareAsAction = true;

	private AudioService audioService;
	/**
	 * Connection to AudioService. On connect it either seeds the service with this playlist or
	 * adopts the service's matching copy. It then updates the seek bar and the mode indicators and
	 * may start the first-launch autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// Bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) iBinder;
			// The binder exposes the service through serviceReference, which must still hold the
			// service here; a cleared reference would make the later calls throw.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			setupSeekBar();

			// A service that is already paused resumes the blinking time display.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				// Does the service have the last playlist saved?
				Playlist playlistInService = audioService.getPlaylist();
				// An empty service receives this playlist with autoplay off, so binding alone does
				// not start sound.
				if (playlistInService == null || playlistInService.size() == 0)
				{
					// Set the service to use our playlist and don't autoplay anything...
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(playlistInService))
				{
					// Use the service's copy of the matching playlist...
					playlist = playlistInService;
					// Adopting the service's own copy keeps its current index and playback state,
					// and the adapter is switched to that same object so the rows show them.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlistInService);
				}

				if (refreshOnResume)
				{
					// This is the same first-launch rule as in refreshTrackList: whichever
					// finishes last, the bind or the playlist load, triggers it. && binds tighter
					// than ||, so the test is stopped, or paused on a different playlist. A
					// service paused on this playlist is therefore left paused.
					boolean matchPlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !matchPlaylist)
						playTrackAt(0);
					refreshOnResume = false;
				}
			}

			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};
	private boolean serviceBound = false;	// True if audioService is bound, false otherwise.
	private boolean serviceBindRequested = false;	// True if we have tried to bind to the audio service, false otherwise.

	/**
	 * Records a refresh-progress request made before onCreateOptionsMenu captured refreshMenuItem.
	 * The menu replays it and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only when the playlist is expandable. It decides whether the refresh item stays in the
	 * options menu.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;	// Note that this can be NULL even when needRefreshAction is true as long as onCreateOptionsMenu has not been called yet!

	private AudioCacheService cacheService;
	/**
	 * Connection to AudioCacheService. Each time it connects, queueSave is called with this
	 * screen's cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			cacheService.queueSave("Audio227684_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// Losing the cache service also drops playlistLoader.
			playlistLoader = null;
		}
	};
	private boolean cacheBound;		// True if cacheService is bound, false otherwise.

	private Audio227684.PlaylistManagerReceiver playlistReceiver;
	private Audio227684.SetRingtoneReceiver ringtoneReceiver;
	private Audio227684.AudioServiceReceiver serviceReceiver;
	/**
	 * Whether the track arrays describe an expandable playlist. It decides whether playlists are
	 * loaded or expanded in onCreate and onRestart, and whether onStop saves.
	 */
	private boolean playlistExpandable;

	/**
	 * The current phase of the blink: the next tick applies this visibility and then flips it.
	 */
	private boolean currentTimeVisible = false;
	/**
	 * Created on the thread that builds the activity, which is the main thread. Work posted here
	 * from background callbacks runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Static, so one checker is shared by all instances of this screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Blinks the current time while playback is paused...
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the label between VISIBLE and INVISIBLE, which makes the paused time
			// flash. Callers that stop the blinker set VISIBLE themselves, because stopping may
			// leave it hidden.
			if (currentTimeView != null)
			{
				if (currentTimeVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				currentTimeVisible = !currentTimeVisible;
			}
		}
	});

	// Updates the seek bar once a second while playing...
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// It reposts itself every 1000 ms only while the service reports playing, so the chain
			// ends by itself on pause or stop.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means the position is unknown. setProgress clamps the value into the
					// bar's range, and the label shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Set from onToolbarSwatchReady and used as the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Semi-transparent white until applyThemeColors derives both from the toolbar theme. The
	 * primary color tints the active controls and the secondary color tints the inactive
	 * indicators.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	// Used to pass data between onPrepareDialog calls and through savedInstanceState.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The last text passed to setTrackTitle. It is saved in instance state and compared against
	 * no_track when playback stops.
	 */
	private String statusText;
	/**
	 * The track whose info is being fetched behind the progress dialog. It is parcelled into the
	 * saved state so a recreated activity resumes the lookup.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Inflated in onCreateDialog(2) and filled in onPrepareDialog each time that dialog is shown.
	 */
	private View trackInfoView;
	int trackInfoScrollY;	// Holds the scroll position of the track info scrollview.

	/**
	 * These static entry points take the activity explicitly. showStreamInfo forwards a finished
	 * lookup to showTrackInfo, and the others clear single fields of the track-info state.
	 */
	static void showStreamInfo(Audio227684 activity, AudioItem item, TrackInfo2 info)
	{
		activity.showTrackInfo(item, info);
	}
	static void resetTrackInfoScroll(Audio227684 a) { a.trackInfoScrollY = 0; }
	static void clearTrackInfoItem(Audio227684 a) { a.pendingTrackItem = null; }
	static void clearTrackInfoTask(Audio227684 a) { a.getTrackInfoTask = null; }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio227684_activity_title);

		// The controls layout is inflated into the stub. With NO_ID, the inflated root keeps the
		// id from its own layout instead of taking one from the stub.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflatedView = musicControls.inflate();
			if (inflatedView == null)
				musicControls.setVisibility(View.GONE);
		}

		// The play, pause, previous, next, shuffle and repeat buttons all route to onClick, which
		// dispatches on the view id.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton seekBackView = (ImageButton)findViewById(R.id.prev);
		if (seekBackView != null)
			seekBackView.setOnClickListener(this);

		ImageButton seekForwardView = (ImageButton)findViewById(R.id.next);
		if (seekForwardView != null)
			seekForwardView.setOnClickListener(this);

		// Set click listeners for shuffle and repeat indicators...
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The layout must contain R.id.recycler, because the next call dereferences it without a
		// null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set default theme color based on app properties...
		if (themeColor == -1)
			themeColor = AccentColors.defaultAccent(this);

		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			// Restores the track info state. trackInfoPending becomes true when a lookup was in
			// progress or the dialog was open, and it selects the max age used below.
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtmlUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Same as pendingTrackItem != null || wasShowingTrackInfo.
			trackInfoPending = pendingTrackItem != null ? true : wasShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		// Only a fresh launch arms the first-launch autoplay.
		refreshOnResume = savedInstanceState == null;
		// If the manager is already loading or expanding, as across a rotation, its pending
		// broadcast will deliver the playlist, so nothing new is started.
		if (!Audio227684_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable playlists go through the manager service asynchronously; the others are
			// built here synchronously from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio227684_track_types, R.array.Audio227684_track_files);
			if (playlistExpandable)
			{
				// The default max age of 86400000 ms is 24 × 60 × 60 × 1000, one day. A lookup in
				// progress or an open info dialog selects 0 instead.
				needRefreshAction = true;

				// If showing the track info panel, reuse the old playlist, otherwise reload it if it's older than a day.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// The non-expandable playlist is built in place from the titles, files,
				// descriptions and types arrays, with the saved modes, and bound to the list at
				// once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio227684/playlist_709048_417767_227684";
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio227684_track_files, R.array.Audio227684_track_titles, R.array.Audio227684_track_descriptions, R.array.Audio227684_track_types);
				tracksExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				tracksExpander.shuffleMode = loadShuffleMode();
				tracksExpander.repeatMode = loadRepeatMode();
				tracksExpander.ownerClassName = this.getClass().getName();
				playlist = tracksExpander.build();
				refreshTrackList();
			}
		}
		else
		{
			// A restored bundle already carries both flags, so they are recomputed only on a fresh
			// launch.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio227684_track_types, R.array.Audio227684_track_files);
			// While an expansion is in flight the refresh progress is shown. Because the menu may
			// not exist yet, showRefreshAction can defer through startProgressWhenReady.
			if (Audio227684_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 tells applyThemeColors to take the primary color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Builds the share text "title (artist, album, year)", leaving out empty parts, followed by
	 * the URI for streams; without a title the URI alone is used. For example, title "Song", no
	 * artist, album "A" and year "1999" give "Song (A, 1999)". The result is then wrapped in the
	 * listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String text;
		if (item != null)
		{
			text = item.title;
			if (text != null && text.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					// The detail list opens with whichever of artist, album and year comes first,
					// and each later part is preceded by ", ".
					String details = text + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasYear)
					{
						details = details + year;
					}
					text = details + ")";
				}
				if (item.isStream())
				{
					if (text.length() > 0)
						text = text + " ";
					text = text + item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					text = item.uri;
				else
					text = "";
			}
		}
		else
		{
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the ringtone type and the track. If WRITE_EXTERNAL_STORAGE is not granted, it
	 * requests it, first showing a rationale dialog when the platform asks for one; the answer
	 * comes back in onRequestPermissionsResult with requestId as the code. With the permission
	 * held, it calls setRingtone at once. Only the ids 1, 2 and 3 act, and the pending state is
	 * cleared either way.
	 */
	private void checkStoragePermissionAndSet(int requestId, int pos)
	{
		permissionRequestCode = requestId;
		pendingTrackIndex = pos;

		//
		// Check permission to save audio file to external storage...
		//
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored code equals requestId, so the permission result maps
								// back to the same ringtone type.
								ActivityCompat.requestPermissions(Audio227684.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;

							// Both the negative button and any other button abandon the request,
							// so the menu entry must be chosen again.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Clear the saved values (user has to click on menu item again)
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				// Dismissing the dialog with back or by touching outside abandons the request in
				// the same way.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Clear the saved values (user has to click on menu item again)
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
			}
		} else {
			// Request ids map to ringtone types: 1 ringtone, 2 notification, 3 alarm.
			switch (requestId) {
				case 1:
					setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(pos, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Clear the saved values (user has to click on menu item again)
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, accepting it only up to the given
	 * age in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.action.LOAD", null, this, Audio227684_PlaylistManager.class);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227684_playlist.json");
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Fills the fields read by onPrepareDialog(2). With real stream info, the title gets the
	 * description appended after a blank line, and the stream statistics become one line each:
	 * status, listeners, peak, maximum and bitrate. Otherwise only the title is set and the
	 * statistics are blank. Artist, album and year are emptied in both branches, so their rows are
	 * hidden, and item must be non-null.
	 */
	private void applyTrackInfo(AudioItem item, TrackInfo2 info)
	{
		if (info != null && info != TrackInfo2.empty())
		{
			String nl = System.getProperty("line.separator");

			if (info.getDescription().length() > 0)
				trackInfoTitle = item.title + nl + nl + info.getDescription();
			else
				trackInfoTitle = item.title;
			// status != 0 selects the online label and 0 the offline label. Each later line
			// substitutes the listener counts and the bitrate into its format string.
			StringBuilder sb = new StringBuilder()
				.append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(nl)
				.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(nl)
				.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(nl)
				.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(nl)
				.append(getString(R.string.metadata_bitrate, info.bitrate));
			trackInfoShoutcast = sb.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from a background task. The task state is cleared at once, and the dialog work
	 * is posted to the main thread, where the progress dialog (3) is replaced by the info dialog
	 * (2) scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		getTrackInfoTask = null;
		pendingTrackItem = null;

		// Dialogs have to be shown on the main thread...
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					applyTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showingTrackInfo must be true before showDialog, because onPrepareDialog(2)
					// fills nothing while it is false.
					showDialog(2);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and any unlisted mode show the shuffle icon in the secondary color. SHUFFLE keeps
	 * the current drawable and tints it in the primary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the shuffle mode to the local and service playlists, persists it under
	 * PLAYLIST_MODE, updates the indicator and shows the message if it is non-empty. Choosing
	 * SHUFFLE again reshuffles the local list.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when its order differs from the local list, or
			// when there is no local list.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences sharedPreferences = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so loadShuffleMode sees the new mode immediately.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF shows the repeat icon in the secondary color, ONE_TRACK shows the repeat-one icon in the
	 * primary color, and ALL_TRACKS shows the repeat icon in the primary color. Any other value is
	 * treated like OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeColors.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, persists it under
	 * REPEAT_MODE, updates the indicator and shows the message if it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences sharedPreferences = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * One click listener receives both buttons and must switch on which. A dismissal with back
	 * goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is made visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button appears only while the service plays this screen's playlist, so
		// playback from another list shows play here.
		boolean showPauseButton = isPlaying && isPlayingPlaylist();

		// Show the play button if we're not playing...
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		// Show the pause button if we're playing...
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True for a non-null URL that differs from lastHtmlUrl. While lastHtmlUrl is null, any
	 * non-null URL counts as new.
	 */
	private boolean hasNewHtml(String url)
	{
		return url != null && !url.equals(lastHtmlUrl);
	}

	/**
	 * On API 23 and later, writing system settings needs a grant from the settings screen. After a
	 * confirmation, the user is sent there for this package with request code 50. onActivityResult
	 * then continues with the stored type and track.
	 */
	private void requestWriteSettingsPermission(int requestId, int pos)
	{
		permissionRequestCode = requestId;
		pendingTrackIndex = pos;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent mIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						mIntent.setData(Uri.parse("package:com.example.ringtonesnokia3310"));
						startActivityForResult(mIntent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Clear the saved values (user has to click on menu item again)
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// Clear the saved values (user has to click on menu item again)
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * Synchronizes the given playlist with the one used by the music service and hands it to the service.
	 * <p/>
	 * If the service playlist matches the given one, the current track index is carried over to it.
	 */
	private void syncPlaylistWith(Playlist actualPlaylist)
	{
		if (audioService != null && actualPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null)
			{
				Playlist.prepareStateCopy();

				// The recovery step is skipped when the service list equals the field playlist. If
				// the service list differs and does not match actualPlaylist either, the method
				// returns early without handing over, and the service keeps its own list.
				if (!serviceList.isEqualTo(playlist))
				{
					if (!serviceList.matches(actualPlaylist))
						return;

					// The service's own index is trusted only if it points at the item actually
					// playing. Otherwise the playing item is searched in actualPlaylist, first by
					// identity and then by URI. For example, if the service reports index 4 while
					// playing a track that sits at index 7 in the new list, the search yields 7.
					int trackIndex = serviceList.getCurrentIndex();

					// Find the index of the track currently played by the service in the actual playlist...
					if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = actualPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = actualPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							trackIndex = -1;
						}
					}

					// -1 or an out-of-range index leaves actualPlaylist's current index unchanged.
					if (actualPlaylist.isValidIndex(trackIndex))
						actualPlaylist.setCurrentIndex(trackIndex);
				}

				// Make sure the playback state is up-to-date...
				actualPlaylist.playbackState = audioService.getState();
			}

			// Reached whenever the service is bound and a list is given, including when the
			// service had no playlist before.
			audioService.setPlaylist(actualPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The Toast is created lazily with empty text and reused; setText replaces its message
			// before each show.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * With -1, the primary color is the toolbar theme's text color, and the current value is kept
	 * if the theme cannot be resolved; any other value is used directly. The secondary color
	 * starts equal to the primary color and then takes the theme's secondary text color when
	 * possible. Play, pause, previous, next, the title and both time labels get the primary color;
	 * shuffle and repeat get the secondary color until the update*Indicator methods re-tint them
	 * per mode.
	 */
	private void applyThemeColors(int themeColor)
	{
		if (themeColor == -1)
		{
			// Use the color of the primary text in these views from the theme...
			int toolBarThemeId = ThemeColors.resolveThemeRef(this, R.attr.toolbar_theme);
			if (toolBarThemeId != 0)
				primaryColor = ThemeColors.getTextColor(ThemeColors.getThemeStyle(this, toolBarThemeId));
		}
		else
		{
			primaryColor = themeColor;
		}
		secondaryColor = primaryColor;

		int toolBarThemeId = ThemeColors.resolveThemeRef(this, R.attr.toolbar_theme);
		if (toolBarThemeId != 0)
			secondaryColor = ThemeColors.getSecondaryTextColor(ThemeColors.getThemeStyle(this, toolBarThemeId), primaryColor);

		// Set primary color for all primary buttons and for track title and time indicator.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// Set secondary color for all indicator buttons
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
	}

	/**
	 * Requires mounted external storage, a playlist and a valid index. Live streams are refused,
	 * and so is the ringtone type on devices without telephony; each refusal shows a toast.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int pos, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The work is done in SetRingtoneService; its result comes back as the
						// broadcasts that SetRingtoneReceiver listens for.
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(i);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Moves the playlist cursor to pos, hands the whole playlist to the service and starts playing
	 * pos through a start intent. If the adapter has no item at pos or the service is not bound,
	 * only the cursor moves.
	 */
	private void playTrackAt(int pos)
	{
		if (playlist != null)
			playlist.setCurrentIndex(pos);

		// Play the selected track...
		PlaylistAdapter adaptor = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter rather than from playlist, so the adapter must already
		// be bound to the same list.
		AudioItem item = adaptor != null ? (AudioItem)adaptor.getItem(pos) : null;
		if (item != null && audioService != null)
		{
			// Update the music service with our playlist and no restore point and start playing...
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", pos);
			startService(intent);

			// Dropping titleView lets setupSeekBar refresh the title from the service's
			// now-playing text.
			titleView = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				// The play intent is reused for the bind, and onServiceConnected later sets up the
				// seek bar.
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				setupSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Returns "audio_event", since "Audio" lower-cased is "audio".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException, so
	 * callers pass only these three RingtoneManager constants.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ringtoneTypeName;
	}

	/**
	 * statusText is kept for onSaveInstanceState, even when the label cannot be found.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Seeds the manager's current playlist with one built from the path, the saved modes and this
	 * class name. It then sends the ids of the resource arrays so the manager can expand the
	 * playlist and save it afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and the
	 * refresh progress is shown until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio227684_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio227684/playlist_709048_417767_227684";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager's current playlist is static, shared state, so it must be set before the
		// service starts working on it.
		Audio227684_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227684_track_files);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227684_track_titles);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227684_track_descriptions);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227684_track_types);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227684_playlist.json");
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The first call creates the adapter and later calls only swap its playlist. It also restores
	 * the saved scroll row, and it runs the first-launch autoplay if the service is already bound.
	 */
	private void refreshTrackList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				// The activity acts as context, as item click listener and as context menu
				// listener for the rows.
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio227684));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// listIndex is written by savePlaybackState; 0 scrolls to the top on first use.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// Same autoplay rule as in onServiceConnected: stopped, or paused on another playlist,
			// starts track 0, and the flag then clears.
			if (refreshOnResume && playlist != null && audioService != null)
			{
				boolean matchPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matchPlaylist)
					playTrackAt(0);
				refreshOnResume = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default. The fallback chain of playlist, then service,
	 * then OFF applies only when no mode was read.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
		if (sharedPreferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default, and uses the same fallback chain as
	 * loadRepeatMode. An unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state name and current
	 * index, in the activity's private preferences. refreshTrackList reads listIndex back.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist exists and the service's playlist matches
	 * it. Most controls use this to tell this screen's playback from another's.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime check, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Phone type 0 (PHONE_TYPE_NONE) means the device has no telephony radio; a missing
	 * TelephonyManager counts as having telephony.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Until onCreateOptionsMenu captures refreshMenuItem, the request is kept in
	 * startProgressWhenReady and replayed from there.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * The pending flag is cleared even when no menu item exists, so a deferred start is dropped as
	 * well.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * The bar is enabled only while the service plays this playlist. With a track loaded, max is
	 * the duration and the progress and labels follow the current position; a -1 position or
	 * duration shows 0:00. While playing, progressUpdater is scheduled after one second.
	 */
	private void setupSeekBar()
	{
		// Setup seek bar for audio service...
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// Both the max and the total label take the service's getDuration, so the
					// progress ticks and the total time use the same units.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1)
						setTotalTimeText(TimeFormatter.format(totalTime));
					else
						setTotalTimeText("0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);

				// A fresh listener is attached on each call. A user drag seeks only while the
				// service plays this playlist, but the current-time label follows the thumb either
				// way. Progress set by code is ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int i, boolean isFromUser)
					{
						// If this was a user action...
						if (isFromUser && audioService != null)
						{
							if (isPlayingPlaylist())
								audioService.seekTo(i);

							// Update the seek position display
							setCurrentTimeText(TimeFormatter.format(i));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// The buttons follow the service's real playing state once the bar is set up.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * The playlist is published through the manager's static current playlist before the SAVE
	 * action starts, because the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.action.SAVE", null, this, Audio227684_PlaylistManager.class);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227684_playlist.json");
		Audio227684_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions are ignored; any other position starts that track through playTrackAt.
	 */
	@Override
	public final void onItemClick(int pos)
	{
		if (pos >= 0)
		{
			playTrackAt(pos);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry uses its group id to encode the action and its item id to carry the track
	 * position, and onContextItemSelected decodes both. Groups: 6 track info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos)
	{
		if (playlist != null && playlist.isValidIndex(pos))
		{
			AudioItem item = playlist.getItem(pos);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony, matching the check in
			// setRingtone.
			if (ringtoneMenuEnabled && hasPhoneService())
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio227684_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen. If the grant is now present and a request is
	 * pending, the flow continues with the storage permission check; otherwise the pending request
	 * is dropped. Other codes go straight to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
					checkStoragePermissionAndSet(permissionRequestCode, pendingTrackIndex);
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the music control buttons by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		Intent intent;
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play always hands this screen's playlist to the service and resumes at its
				// current index, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is not playing this list, previous and next only move the local
			// cursor and redraw the rows, without starting sound.
			if (isPlayingPlaylist())
			{
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
			if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
			// mode.
			Playlist.RepeatMode mode = loadRepeatMode();
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The item id is the track position and the group id selects the action. The ringtone actions
	 * first need write-settings access, asked for through the settings screen, and then storage
	 * permission. Ids without a case, and any item with id -1, go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		int pos = item.getItemId();
		if (pos != -1)
		{
			String trackInfo;
			switch (item.getGroupId())
			{
				case 1:		// Set Ringtone
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
							checkStoragePermissionAndSet(1, pos);
						else
							requestWriteSettingsPermission(1, pos);
					}
					break;

				case 2:		// Set Notification Sound
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
							checkStoragePermissionAndSet(2, pos);
						else
							requestWriteSettingsPermission(2, pos);
					}
					break;

				case 3:	// Set Alarm Sound
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
							checkStoragePermissionAndSet(3, pos);
						else
							requestWriteSettingsPermission(3, pos);
					}
					break;

				case 4:		// Share...
					Intent intent = null;
					if (shareMenuEnabled)
					{
						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(pos);
							if (trackItem != null)
							{
								trackInfo = describeTrack(trackItem);
								// The empty-text check uses a listening_to text with the theme
								// color name as a fallback.
								if (trackInfo.length() == 0)
									trackInfo = getString(R.string.listening_to, AccentColors.getColorName(this, themeColor));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
							startActivity(intent);
					}
					break;

				case 6:		// Track info
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(pos);
						if (trackItem != null)
						{
							trackItem.type.isLiveStream();
							// The item is stored before showDialog(3), because onPrepareDialog(3)
							// reads it to start the matching lookup.
							pendingTrackItem = trackItem;
							showDialog(3);
						}
					}
					break;

				// Groups 11 and 12 queue a download of a downloadable, non-live track: 11 with
				// autoplay and 12 without. Without a bound cache service the request goes to
				// AudioCacheService by intent.
				case 11:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(pos);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(trackItem.uri, false, true);
							}
							else
							{
								intent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", true);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(pos);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(trackItem.uri, false, false);
							}
							else
							{
								intent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Group 13 cancels a download, but only through a bound cache service.
				case 13:
					if (playlist != null && cacheService != null)
					{
						AudioItem trackItem = playlist.getItem(pos);
						if (trackItem != null)
							cacheService.cancelDownload(trackItem.uri);
					}
					break;

				// Groups 14 and 15 both play the selected track.
				case 14:
					playTrackAt(pos);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:
					playTrackAt(pos);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				// Groups 16 (pause) and 17 (stop) act only when the selected row is the current
				// track and the service plays this playlist.
				case 16:
					// Make sure the selected item is the current item and is being played/streamed...
					if (audioService != null && playlist != null)
					{
						boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
						if (playingPlaylist && playlist.isCurrentIndex(pos))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;

				case 17:
					// Make sure the selected item is the current item and is being played/streamed...
					if (audioService != null && playlist != null)
					{
						boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
						if (playingPlaylist && playlist.isCurrentIndex(pos))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;

				// Group 18 resets the saved progress of the track to 0. When it is the track
				// playing now, the service also seeks to 0. The rows are redrawn only if something
				// changed.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean makeChanges;
						boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
						if (playingPlaylist && playlist.isCurrentIndex(pos))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(pos), 0);
							makeChanges = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(pos), 0);
							makeChanges = true;
						}
						else
						{
							makeChanges = false;
						}

						if (makeChanges)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				// Group 19 deletes the cached file, directly through a bound cache service or by
				// intent otherwise.
				case 19:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(pos);
						if (trackItem != null)
						{
							if (cacheService != null)
								cacheService.deleteCachedFile(trackItem.uri);
							else
							{
								Intent deleteIntent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", trackItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Dialog 2 shows track info in a view filled later by onPrepareDialog. Dialog 3 is an
	 * indeterminate progress dialog shown during a lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 2)
		{
			LayoutInflater inflateService = LayoutInflater.from(this);
			trackInfoView = inflateService.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Both OK and cancel clear showingTrackInfo, so the dialog is not restored
						// after recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
		}
		else if (id == 3)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog aborts the running lookup and forgets the
					// pending item. removeDialog makes the next showDialog(3) build a fresh
					// dialog.
					if (getTrackInfoTask != null) {
						getTrackInfoTask.cancel(true);
						getTrackInfoTask = null;
						pendingTrackItem = null;

						removeDialog(3);
					}
				}
			});
			return dialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * refreshMenuItem is captured only here, and a deferred progress request is replayed once it
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// This item will be valid now...
			refreshMenuItem = menu.findItem(R.id.refresh);
			// This replays a refresh progress request made before the menu existed.
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			// Remove the refresh menu item if the playlist can't be refreshed...
			refreshMenuItem = null;
			// Non-expandable playlists cannot be refreshed, so the item is dropped and
			// refreshMenuItem stays null.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any metadata lookup and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (getTrackInfoTask != null)
		{
			getTrackInfoTask.cancel(true);
			getTrackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	/**
	 * handled stays true for the actions fully handled here. Shuffle items and unknown ids report
	 * false so that super also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		boolean handled = true;
		switch (id)
		{
			case R.id.share:
				String trackInfo = "";
				// Share prefers the service's now-playing text, skipping the no_track placeholder,
				// and appends the URI for streams. Otherwise it describes the playlist's current
				// item. A theme-based listening_to text is the final fallback.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						trackInfo = getString(R.string.listening_to, trackTitle);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream())
						trackInfo = (trackInfo.length() > 0 ? trackInfo + " " : "") + currentItem.uri;
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					trackInfo = describeTrack(playlist.getCurrentItem());
				}
				if (trackInfo.length() == 0)
					trackInfo = getString(R.string.listening_to, AccentColors.getColorName(this, themeColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(intent);
				break;

			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;

			// The scroll position is saved first so that refreshTrackList restores it after the
			// expanded playlist arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				// The repeat menu items do nothing, and report unhandled, when there is no
				// playlist.
				if (playlist == null)
					handled = false;
				else
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				break;

			case R.id.repeat_mode_single:
				if (playlist == null)
					handled = false;
				else
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;

			case R.id.repeat_mode_all:
				if (playlist == null)
					handled = false;
				else
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;

			// This item only shows a no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving the scroll position and playback state here means they are stored before the activity
	 * may be stopped or killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save the scroll position and playback state...
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields. Each of artist, album, year, stream info and
	 * description shows its heading, divider and value only when its text is non-empty, and hides
	 * all three otherwise. Dialog 3 starts the lookup for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// A dialog restored without the flag set, or before the view exists, is left unfilled.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView textView;
			TextView valueView;

			// An empty title falls back to track_has_no_title.
			textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					textView.setText(trackInfoTitle);
				else
					textView.setText(getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistDivider = trackInfoView.findViewById(R.id.artist_line);
			valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistDivider != null)
					artistDivider.setVisibility(View.VISIBLE);
				if (valueView != null)
				{
					valueView.setText(trackInfoArtist);
					valueView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistDivider != null)
					artistDivider.setVisibility(View.GONE);
				if (valueView != null)
					valueView.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumDivider = trackInfoView.findViewById(R.id.album_line);
			valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumDivider != null)
					albumDivider.setVisibility(View.VISIBLE);
				if (valueView != null)
				{
					valueView.setText(trackInfoAlbum);
					valueView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumDivider != null)
					albumDivider.setVisibility(View.GONE);
				if (valueView != null)
					valueView.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearDivider = trackInfoView.findViewById(R.id.year_line);
			valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearDivider != null)
					yearDivider.setVisibility(View.VISIBLE);
				if (valueView != null)
				{
					valueView.setText(trackInfoYear);
					valueView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearDivider != null)
					yearDivider.setVisibility(View.GONE);
				if (valueView != null)
					valueView.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (valueView != null)
				{
					valueView.setText(trackInfoShoutcast);
					valueView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (valueView != null)
					valueView.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
			valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionDivider != null)
					descriptionDivider.setVisibility(View.VISIBLE);
				if (valueView != null)
				{
					valueView.setText(trackInfoDescription);
					valueView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after layout, when the description's
						// height is known and trackInfoScrollY can be reached.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionDivider != null)
					descriptionDivider.setVisibility(View.GONE);
				if (valueView != null)
					valueView.setVisibility(View.GONE);
			}
		}
		else if (id == 3)
		{
			// Live streams fetch their info page unless it is already the known one. Other tracks
			// read metadata from an asset file descriptor, or from the URI for non-assets.
			AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// Only fetch the stream info page if it's not the one already known...
					if (hasNewHtml(item.uri))
					{
						// The task is recorded in getTrackInfoTask so that cancelling dialog 3 or
						// destroying the activity can cancel it.
						pendingTrackItem = item;
						Audio227684Closure16 listener = new Audio227684Closure16(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						getTrackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
					else
					{
						// A known page skips the fetch, and the dialog opens with
						// TrackInfo2.empty().
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					Audio227684Closure17 listener = new Audio227684Closure17(this, item);
					if (item.isAsset()) {
						AssetMetadataTask assetGetTask = new AssetMetadataTask(listener);
						getTrackInfoTask = assetGetTask;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is folder + "/" + uri, so folder "tracks" and uri
							// "a.mp3" give "tracks/a.mp3". A null or empty folder uses the uri
							// alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							// openFd throws an IOException for a missing asset, and also for one
							// stored compressed in the package.
							assetGetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							// On failure the task and the pending item are cleared before
							// handler.post hands Audio227684Closure18 the item.
							e.printStackTrace();
							getTrackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio227684Closure18(this, item));
							}
						}
					} else {
						TrackMetadataTask trackGetTask = new TrackMetadataTask(listener);
						getTrackInfoTask = trackGetTask;
						trackGetTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no pending item, no lookup starts; handler.post runs Audio227684Closure19
				// with the activity.
				if (handler != null)
				{
					handler.post(new Audio227684Closure19(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem submenuItem;

		// Configure shuffle menu...
		submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null)
		{
			SubMenu subMenu = submenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				int submenuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(submenuId);
				if (item != null)
					item.setChecked(true);
			}
		}

		// Configure repeat mode...
		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null)
		{
			SubMenu subMenu = submenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				int submenuId;
				switch (repeatMode)
				{
					case OFF:
						submenuId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						submenuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						submenuId = R.id.repeat_mode_all;
						break;

					default:
						submenuId = R.id.repeat_mode_off;
				}
				MenuItem item = subMenu.findItem(submenuId);
				if (item != null)
					item.setChecked(true);

			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the ringtone types stored by checkStoragePermissionAndSet. A grant calls
	 * setRingtone with the pending track, and a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear the saved values (user has to click on menu item again)
		permissionRequestCode = -1;
		// The pending request is cleared for every code, including those passed to super.
		pendingTrackIndex = -1;
	}

	/**
	 * Only for expandable playlists: refreshes the ad, re-expands when the manager's status is
	 * EXPANDED, and reloads a saved playlist up to a day old when it is SAVED. Other statuses
	 * leave the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		//
		// Check if this activity should reload the playlist whenever it restarts
		//
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio227684_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * retainingInstance stays true until the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here are the same ones onCreate reads back; the pending item is saved only
	 * while a lookup is in progress.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

		savedInstanceState.putString("LastBad7Html", lastHtmlUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the open dialog, so a rotation keeps the reader's
		// place in the description.
		if (showingTrackInfo && trackInfoView != null)
		{
			// Get the scroll position directly from the dialog...
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once per started period; serviceBindRequested blocks repeated binds
	 * until onStop resets it. Then it registers the three receivers and updates the seek bar.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Update type of player to use...
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBindRequested)
		{
			// The flag is set before bindService, so a start that comes before the connection does
			// not bind again.
			serviceBindRequested = true;
			Intent intent = new Intent("com.example.ringtonesnokia3310.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if onStop has not left one registered, so
		// double registration is avoided.
		if (serviceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED");
			filter.addAction("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.ringtonesnokia3310.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new Audio227684.AudioServiceReceiver();
			if (serviceReceiver != null)
			{
				registerReceiver(serviceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.ringtonesnokia3310.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio227684.SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.ringtonesnokia3310.Audio227684.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio227684.PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// The seek bar is set up again here because onStop dropped the cached view.
		setupSeekBar();
	}

	/**
	 * Reverses onStart. It stops blinking, saves an expandable playlist unless the manager is
	 * already saving or expanding, cancels the cache task, unbinds, unregisters every receiver,
	 * drops the cached views and hides the refresh progress.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (blinker != null) {
			blinker.stop();
		}

		//
		// Save current playlist only if we're not already in the process of saving the playlist...
		//
		if (playlistExpandable && !Audio227684_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The flags are reset only after a completed bind; both are cleared so the next onStart
		// binds again.
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (serviceReceiver != null)
		{
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again lazily after the activity restarts.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A primaryColor of -1 leaves the controls' background unchanged. themeColor is then applied
	 * to all controls, and -1 means the toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int themeColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null)
				controlLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(themeColor);
	}

	/**
	 * The empty override does not call super, so leaving the screen through home does nothing
	 * here.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}
}
