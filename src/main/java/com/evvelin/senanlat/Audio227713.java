/*
 * Shows a fixed playlist of bundled audio tracks with play, pause, seek, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService. The playlist is either
 * built at once from resource arrays or loaded and expanded through intents to
 * Audio227713_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver.
 * AudioServiceReceiver turns service broadcasts into seek bar, title and button updates, but only
 * while the service plays a list matching this activity's playlist. Shuffle and repeat modes
 * persist in shared preferences, and setting a track as ringtone, notification or alarm sound
 * first obtains write-settings and then storage permission. Binding and receiver registration
 * happen in onStart and are undone in onStop.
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

import com.evvelin.senanlat.AudioService.PlaybackState;
import com.evvelin.senanlat.CacheItem.CacheState;
import com.evvelin.senanlat.Playlist.RepeatMode;
import com.evvelin.senanlat.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio227713 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Starts at -1 and onCreate replaces it with AccentColors.defaultAccent; the share actions
	 * pass it to AccentColors.getColorName for the fallback share text.
	 */
	int appVariant = -1; // The app's variant
	private static boolean isFirstRun = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Request codes
	private static final int WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Holds 1, 2 or 3 (ringtone, notification or alarm, the same numbers as the context-menu group
	 * ids) or -1 when nothing is pending; every outcome of the permission flow resets it to -1.
	 */
	private int pendingPermissionRequest = -1; // Used to indicate the action that we need to take when we get Write Settings permission
	/**
	 * The code stores the playlist index of the chosen track here (the context-menu item id), not
	 * a RingtoneManager type; -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1; // Used in same situation as above to determine which ringtone type we're setting

	// Dialog ids
	static private final int TRACK_INFO_DIALOG = 2;
	static private final int PROGRESS_DIALOG = 3;

	/**
	 * Set only when onToolbarSwatchReady gets a color other than -1, and then painted onto the
	 * music controls bar.
	 */
	private int toolbarColor;

	/**
	 * Kept even when the title view is missing so onSaveInstanceState can store it; the receivers
	 * compare it with R.string.no_track to decide whether a stopped track's title should be
	 * blanked.
	 */
	private String statusText; // The text currently shown as the track title
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM; // The player type from the podcast preferences

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView; // Display the title of the currently playing track.
	/**
	 * True only when onCreate received no saved state; the first auto-play attempt in
	 * onServiceConnected or refreshPlaylistAdapter clears it, so rotation never restarts playback.
	 */
	private boolean initialLoad; // Set to true if we're just starting the activity.
	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
	 */
	private boolean configChanging; // Set while the activity is being kept for a configuration change
	/**
	 * Overwritten by applyThemeColors, which onCreate always calls; tints the transport controls
	 * and the active shuffle or repeat mode.
	 */
	private int primaryColor = -536870913;
	/**
	 * Also set by applyThemeColors; tints the shuffle and repeat buttons when their mode is off.
	 */
	private int secondaryColor = -536870913;
	/**
	 * Together with serviceBinding this keeps onStart and playTrackAt from calling bindService
	 * twice; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false; // True if bindService has been called but onServiceConnected hasn't executed yet
	/**
	 * Flipped on every blinker tick, so successive ticks alternate between showing and hiding the
	 * current time.
	 */
	private boolean timeBlinkOn = false;

	/**
	 * Created lazily by showToast and reused, so consecutive messages replace the text of one
	 * toast.
	 */
	private Toast toast = null;

	/**
	 * The activity's own list; onServiceConnected may swap it for the service's instance when the
	 * two match, so both then share one current index and state, and the adapter is pointed at the
	 * same object.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheLoader cacheClient;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	private boolean ringtoneMenuEnabled = true; // Set to false if you want to prevent the ringtone option from appearing in the context menu
	private boolean notificationMenuEnabled = true; // Same as above but for the notification menu option
	private boolean alarmMenuEnabled = true; // Same as above but for the alarm menu option
	private boolean shareTrackEnabled = true; // Same as above but for the share track option in the context menu
	private boolean shareMenuEnabled = true; // Same as above but for the share option in the options menu
	/**
	 * Saved across recreation; decides in onCreateOptionsMenu whether the refresh item stays in
	 * the menu.
	 */
	private boolean needRefreshAction; // Set to true if the playlist can be refreshed
	/**
	 * True when the resource arrays describe tracks that need expansion; such playlists go through
	 * the manager service rather than being built in onCreate.
	 */
	private boolean playlistExpandable; // Set to true if the playlist has tracks that need expanding
	/**
	 * True while the track info dialog is up; its OK button and cancel clear it, and onCreate uses
	 * the saved value to ask for a fresh playlist instead of a day-old one.
	 */
	boolean showingTrackInfo;
	/**
	 * Created during activity construction, so posted runnables run on the main thread; used to
	 * swap dialogs from track info callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * A URI that is compared by isDifferentFromLastHtml; when a live stream's URI equals it, no
	 * info fetch is started and an empty info dialog is shown instead. It is saved and restored
	 * with the instance state.
	 */
	volatile String lastBadHtml;
	private boolean refreshPending; // Set to true if the progress icon is supposed to animate, but doesn't yet because we haven't inflated the refresh menu item yet
	private MenuItem refreshMenuItem; // We need to keep track of this item, so that we can change its state to animating
	/**
	 * The trackInfo fields are filled by setTrackInfo, read by onPrepareDialog to build the dialog
	 * and stored by onSaveInstanceState.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched; it is set before showDialog(PROGRESS_DIALOG) so
	 * onPrepareDialog can start the task, and cleared once the result is shown or the fetch is
	 * cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask; // Used to asynchronously get Shoutcast info or ID3 tag data
	private View trackInfoView; // The UI elements that this holds need to be set after the dialog is displayed

	/**
	 * Captured from the default display at the end of onCreate.
	 */
	private int displayRotation = -1; // The display rotation at creation time

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Lower-cases the fixed prefix and appends a suffix, giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// Blinks the current time while playback is paused
	private PeriodicTask blinker = new PeriodicTask(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows the view if timeBlinkOn is set and hides it otherwise, then flips
			// the flag; the null check is needed because the view is only looked up lazily by
			// setCurrentTimeText.
			if (currentTimeView != null) {
				if (timeBlinkOn == true) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/* This class receives state change and error notifications from the audio service, as well as track changed and position changed notifications. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Broadcasts are dropped unless isPlayingCurrentPlaylist holds, which needs a bound
			// service whose playlist matches this activity's; with no service bound nothing here
			// is applied.
			final String action = intent.getAction();

			// If we're not playing the current playlist, ignore the intent
			if (isPlayingCurrentPlaylist()) {
			} else {
				return;
			}

			if ("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED".equals(action)) {
				// Update the button images and the time blinking
				final String stateName = intent.getStringExtra("com.example.ringtonesnokia3310.extra.STATE");
				intent.getIntExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);

				// The state travels as an enum name; valueOf throws if the extra is missing or
				// holds a name the enum lacks.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
					case Playing:
						// updateSeekBarState also reposts progressUpdater while playing, so the
						// seek bar starts tracking again on resume.
						updateSeekBarState();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						// While paused, the current time blinks until another state stops it.
						startBlinking();
						break;
					case Preparing:
						// A new track is loading: the title comes from the service and the
						// position is reset to zero before any position broadcast arrives.
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitleText(title);
						}
						updatePlayPauseVisibility(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();

						// If we're stopped, put the play button in the play state (so that clicking it will replay our current list)
						updatePlayPauseVisibility(false);

						stopBlinking();
						// The title is blanked only if it isn't already the no-track text, so that
						// message stays visible after a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					default:
						break;
				}
				// Redrawn after every state change so the row indicators follow the new state;
				// recyclerView comes from onCreate and is assumed present.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Update seek bar information
					final int position = intent.getIntExtra("com.example.ringtonesnokia3310.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.example.ringtonesnokia3310.extra.NOW_PLAYING_TEXT");
				// An empty or missing title becomes the no-track text; otherwise a stopped service
				// blanks it, for example statusText "Song A" while stopped gives "".
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null) { // Clear the track title while stopped
					PlaybackState state = audioService.getState();
					if (state == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}

				setTrackTitleText(title);
			} else if ("com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do on a track change
			} else if ("com.example.ringtonesnokia3310.broadcast.ERROR".equals(action)) {
				// The error text takes the title slot; a missing message leaves the title as it
				// was.
				String message = intent.getStringExtra("com.example.ringtonesnokia3310.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.example.ringtonesnokia3310.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Handles the manager service's replies: a loaded file is applied, a missing or stale
			// file triggers expansion, an expanded list is applied, and an expansion error stops
			// the refresh animation.
			final String action = intent.getAction();

			if ("com.example.ringtonesnokia3310.Audio227713.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Ends false when no service is bound or the service holds a different non-null
				// playlist; a service with no playlist yet keeps it true.
				boolean matches = true; // True if we're already correctly set to play the loaded playlist
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					matches = false;
				}
				// Modes are read from preferences before the list is replaced, so the loaded list
				// takes the user's saved shuffle and repeat rather than what was stored in the
				// file.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the list over through a static slot; when it is null the
				// broadcast changes nothing.
				Playlist loadedPlaylist = Audio227713_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs while the playlist field already holds the new
					// list, which its isEqualTo check relies on.
					syncServicePlaylist(playlist);

					// Rewire the list to use the current playlist
					refreshPlaylistAdapter();
					updateModeButtons();
					// Writes the list back so the applied modes are stored with it.
					savePlaylistFile();

					if (matches) { // Tell the player to play the loaded list
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBarState();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.example.ringtonesnokia3310.Audio227713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, for example one older than the age given to loadPlaylist,
				// so the list is rebuilt from resources; this also starts the refresh animation.
				expandPlaylist(); // Try to expand the playlist
			} else if ("com.example.ringtonesnokia3310.Audio227713.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same logic as the loaded branch; the list isn't saved again here because
				// expandPlaylist already asks the manager to save after expanding.
				boolean matches = true; // True if we're already correctly set to play the expanded playlist
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					matches = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio227713_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Rewire the list to use the current playlist
					refreshPlaylistAdapter();
					updateModeButtons();

					if (matches) { // Tell the player to play the expanded list
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Stopped whether or not an expanded playlist was available.
				stopRefreshAnimation();
			} else if ("com.example.ringtonesnokia3310.Audio227713.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.example.ringtonesnokia3310.Audio227713.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the animation; other statuses leave the UI as it is,
				// and an unknown status name makes valueOf throw.
				String statusName = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/* Synchronizes the cache states of the playlist items with the current playback state. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * doInBackground reads this activity's playlist and both services through this field, off
		 * the main thread.
		 */
		Audio227713 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			// Set whenever a cache entry's flag or status is written; the result tells
			// onPostExecute whether the list must be redrawn.
			boolean modified = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// With autoDelete true a downloaded entry keeps its flag only while its file still
				// exists; with it false the flag is cleared for every downloaded entry.
				final boolean autoDelete = CacheSettings.isStorageAvailable();
				final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					final Playlist audioPlaylist = activity.audioService.getPlaylist();
					final boolean samePlaylist = activity.playlist.matches(audioPlaylist);
					// When the service plays another list, each item is compared with
					// AudioItem.empty() instead of the service's item, and the samePlaylist test
					// further down keeps status writes off as well.
					final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int len = activity.playlist.size();
					// Checks for cancellation on each item so onStop can end a long pass early.
					for (int i = 0; i < len && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean sameItem = item.isSameAs(currentItem);
							if (activity.cacheService.isCached(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// Unlock if it has been deleted
									boolean shouldUnlock = true;
									if (autoDelete) { // Check to see if it has actually been deleted
										boolean fileExists;
										// An empty or missing URI counts as a missing file, so its
										// downloaded flag is cleared.
										if (activity.cacheService == null || uri == null || uri.length() == 0) {
											fileExists = false;
										} else {
											final String path = activity.cacheService.getFilePath(uri);
											File file = new File(path);
											fileExists = file.exists();
										}
										shouldUnlock = !fileExists;
									}
									if (shouldUnlock) {
										// Clear the downloaded flag
										activity.cacheService.setDownloaded(uri, false);
										modified = true;
									}
								}
								CacheState state = cacheItem.state;
								// Queued entries are downloaded again only when auto-download is
								// on, and never for live streams or items that aren't
								// downloadable.
								if (queueEnabled && state == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									// A PLAYING or STREAMING entry that is not the service's
									// current item on this list is set to STOPPED.
									if (!samePlaylist || !sameItem) {
										activity.cacheService.setStatus(uri, CacheState.STOPPED);
										modified = true;
									}
								}
							}

							// The current item gets STREAMING, PLAYING or PAUSED from the service;
							// a stopped service leaves its status alone. The flag is raised even
							// if the status was already the same, so each pass during playback
							// redraws the list.
							if (samePlaylist && sameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheState.STREAMING);
										modified = true;
									} else {
										activity.cacheService.setStatus(uri, CacheState.PLAYING);
										modified = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the downloaded flags are reconciled; playback
					// statuses are left as they are.
					final int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.cacheService.isCached(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// Unlock if it has been deleted
									boolean shouldUnlock = true;
									if (autoDelete) { // Check to see if it has actually been deleted
										boolean fileExists;
										if (activity.cacheService == null || uri == null || uri.length() == 0) {
											fileExists = false;
										} else {
											final String path = activity.cacheService.getFilePath(uri);
											File file = new File(path);
											fileExists = file.exists();
										}
										shouldUnlock = !fileExists;
									}
									if (shouldUnlock) {
										// Clear the downloaded flag
										activity.cacheService.setDownloaded(uri, false);
										modified = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.cacheService;
				}
			}
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean selfModified = (Boolean) result;
			// Results of a cancelled task are discarded, and the list is redrawn only when an
			// entry changed.
			if (!isCancelled()) {
				if (selfModified != false) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Looks the seek bar up on every call because onStop nulls it. The bar is enabled and filled
	 * only when the bound service plays this list; position or duration -1 shows 0:00. While
	 * playing, progressUpdater is posted to tick every second.
	 */
	private void updateSeekBarState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title view is null after onStop, after playTrackAt or before the first
					// lookup, so the title is then taken from the service.
					if (trackTitleView == null) {
						String title = audioService.getNowPlayingText();
						setTrackTitleText(title);
					}
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000); // Update the seek bar every second
					}
				} else {
					seekBar.setProgress(0);
				}
				// Reinstalled on every call; only drags by the user seek, and only when the
				// service plays this list, though the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				// The play and pause buttons are brought in line with the service once the bar is
				// set up.
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				// Disabled when no service is bound or the service plays another list.
				seekBar.setEnabled(false);
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Each run updates the bar and time from the service and reposts itself one second
			// later only while playing, so pausing or stopping ends the chain.
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					final boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/* Connect to the audio service. */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// The binder is a ServiceBinder whose serviceReference yields the service instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Runs now because calls made before the connection found no service and left the bar
			// disabled.
			updateSeekBarState();

			if (audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}

			final Playlist audioPlaylist;
			// A non-empty matching service list is adopted, so activity, adapter and service share
			// one instance; an empty or absent one is replaced by the activity's list with
			// auto-play off; a different non-empty list is left alone.
			if (playlist != null && audioService != null) {
				audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					// If the player and activity playlists are the same, then have the activity playlist point to the player playlist
					if (playlist.matches(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// If we loaded a playlist, then start playing the first track
				if (initialLoad) {
					boolean same = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !same)) {
						playTrackAt(0);
					}
					initialLoad = false;
				}
			}
			updateModeButtons();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/* Connect to the audio cache service. */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// On connection the cache service is asked to queue a save to the activity's own cache
			// file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.queueSave("Audio227713_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheServiceBound = false;
			cacheClient = null;
		}
	};

	/**
	 * Static package-level entry points that reach showTrackInfoDialog and the track info fields
	 * from outside instance code.
	 */
	static void showStreamInfo(Audio227713 audio, AudioItem item, TrackInfo2 info) {
		audio.showTrackInfoDialog(item, info);
	}
	static void resetTrackInfoScroll(Audio227713 a) { a.trackInfoScrollY = 0; }
	static void clearTrackInfoItem(Audio227713 a) { a.pendingTrackInfoItem = null; }
	static void clearTrackInfoTask(Audio227713 a) { a.trackInfoTask = null; }

	/* Fills the track info fields from the item and the stream info. */
	private void setTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// info is compared by identity with TrackInfo2.empty(). A non-empty description is
		// appended to the title after a blank line, for example title "Song" and description
		// "Live" give "Song", an empty line, then "Live".
		if (info != null && info != TrackInfo2.empty()) {
			final String lf = System.getProperty("line.separator");

			if (info.getDescription().length() > 0) {
				trackInfoTitle = item.title + lf + lf + info.getDescription();
			} else {
				trackInfoTitle = item.title;
			}

			// Builds five lines: online or offline (any non-zero status counts as online), current
			// and unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lf)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lf)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lf)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lf)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always emptied, so onPrepareDialog hides those sections and
		// nothing from an earlier item remains.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/* Hands the loaded playlist to the audio service, keeping the service's current track where possible. */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Does nothing when either the service or the new list is null; a service with no playlist
		// simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepareStateCopy();
				// This compares with the playlist field, which both receiver callers set to
				// newPlaylist just before calling; when equal, only the playback state is copied.
				if (!audioPlaylist.isEqualTo(playlist)) {
					// When the service plays a list that doesn't match the new one, the method
					// returns without handing the new list over.
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}
					int currentIndex = audioPlaylist.getCurrentIndex();
					// The service's current item is looked up in the new list when the old index
					// is -1 or points at another item: first by item, then by URI. Example: the
					// service plays an item found at index 5 of the new list, so index 5 becomes
					// current; if neither lookup finds it, -1 fails isValidIndex and the index is
					// left unchanged.
					if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service state into the new list, which savePlaylistPosition later
				// stores as playerState.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/* Stops the time blinking and shows the current time. */
	private void stopBlinking() {
		// The view is made visible after stopping so blinking never ends with the time hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/* Starts the time blinking. */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Looks the bar up again if onStop cleared it, then shows zero progress and 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Both buttons are redrawn from the modes saved in preferences.
	 */
	private void updateModeButtons() {
		updateShuffleButton(getShuffleMode());
		updateRepeatButton(getRepeatMode());
	}

	/* Set the repeat mode and show a toast if a message is passed in. */
	private void setRepeatMode(final RepeatMode mode, final String message) {
		// Applies the mode to the service, the activity's list and the button, then commits it
		// under REPEAT_MODE; commit writes synchronously, so getRepeatMode returns the new mode
		// right away. The menu paths pass a null message and get no toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatButton(mode);

		// The same preference file and keys are read by getRepeatMode and getShuffleMode.
		SharedPreferences preferences = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/* Show a toast with the given message. */
	private void showToast(final String msg) {
		// Null or empty messages are ignored; otherwise the shared toast's text is replaced and
		// shown.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/* Return the saved repeat mode or default if none is found. */
	private RepeatMode getRepeatMode() {
		// The stored name defaults to OFF, so mode stays null only if no preferences object is
		// returned; a stored name that isn't in the enum throws from valueOf. The fallback order
		// is playlist, then service, then OFF.
		RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/* Set the shuffle mode and show a toast if a message is passed in. */
	private void setShuffleMode(final ShuffleMode mode, final String toast) {
		// The activity's list is reshuffled each time SHUFFLE is chosen.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			// The service's list is shuffled only when its order differs from the activity's list
			// or there is no activity list; when both already have the same order it is not
			// reordered again.
			if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
				audioPlaylist.shuffle();
			}
		}

		// Show the current state of the shuffle button
		updateShuffleButton(mode);

		// Save the shuffle mode to the shared preferences in case we need to rebuild the activity, etc.
		SharedPreferences preferences = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, the key getShuffleMode reads.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/* Return the saved shuffle mode or default if none is found. */
	private ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode with SEQUENTIAL as the default and fallback.
		ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			mode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/* Updates the shuffle button to the specified type. */
	private void updateShuffleButton(final ShuffleMode mode) {
		// SHUFFLE only tints with primaryColor and keeps the current drawable; every other mode
		// resets the icon and tints with secondaryColor. A null mode throws from the switch.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/* Updates the repeat button to the specified type. */
	private void updateRepeatButton(RepeatMode mode) {
		// OFF shows the repeat icon in secondaryColor; ONE_TRACK switches to the repeat-one icon;
		// ALL_TRACKS ends up with the repeat icon in primaryColor, since the last setColorFilter
		// call is what remains.
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (mode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorAccent = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					button.setColorFilter(colorAccent);
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/* Expand the playlist of resource files into a list of AudioItems. */
	private void expandPlaylist() {
		// The playlist shape travels in the manager's static pending slot and the resource array
		// ids travel as extras; the manager is told to save to the same JSON file that
		// loadPlaylist reads. The receiver's PLAYLIST_EXPANDED and ERROR branches stop the
		// animation started at the end.
		Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227713.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio227713_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio227713/playlist_709048_417767_227713";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// Records this activity's class name as the list's owner.
		builder.ownerClassName = getClass().getName();
		// Set before startService so the pending list is in place when the service handles the
		// intent.
		Audio227713_PlaylistManager.setPendingPlaylist(builder.build());

		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227713_track_files);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227713_track_titles);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227713_track_descriptions);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227713_track_types);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227713_playlist.json");
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/* Save the current playlist to file. */
	private void savePlaylistFile() {
		// Shares the pending slot with expandPlaylist; the current list is placed there just
		// before the save request goes out.
		Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227713.PlaylistManager.action.SAVE", null, this, Audio227713_PlaylistManager.class);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227713_playlist.json");
		Audio227713_PlaylistManager.setPendingPlaylist(playlist);
		startService(intent);
	}

	/* Load the playlist file if it isn't older than the given age. */
	private void loadPlaylist(long maxAgeMillis) {
		// maxAgeMillis bounds how old the saved file may be: onCreate and onRestart pass 86400000
		// (24 hours), and onCreate passes 0 when track info is being restored.
		Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227713.PlaylistManager.action.LOAD", null, this, Audio227713_PlaylistManager.class);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227713_playlist.json");
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/* Start animating the progress icon. */
	private void startRefreshAnimation() {
		// Without an inflated refresh item the request is remembered in refreshPending, and
		// onCreateOptionsMenu calls this again once the item exists.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/* Stop animating the progress icon. */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
		}
		// Cleared even with no menu item, so a menu inflated later doesn't start animating.
		refreshPending = false;
	}

	/* Set the state of the play and pause buttons. */
	private void updatePlayPauseVisibility(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist(); // Only show UI as playing if the current playlist is playing

		// Set the play pause button state
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Playing hides play and shows pause, otherwise the reverse, so exactly one is visible
		// when both buttons exist.
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/* Stores the position of the currently viewed item in the list. */
	private void savePlaylistPosition() {
		// Stores the first fully visible row (NO_POSITION becomes 0) in the activity's private
		// preferences under listIndex, which refreshPlaylistAdapter scrolls back to; the
		// playlist's state and current index are stored with it.
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}
			// Save the listIndex to the app's preferences
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/* Play the track at the specified location. */
	private void playTrackAt(int position) {
		// The list's index is moved first; nothing is sent if the adapter has no item at that
		// position or no service is bound.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false); // We manually request playback so disable it for the service

			// The play request goes through startService with the track index, so playback keeps
			// running in the started service apart from the binding.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", position);
			startService(intent);

			// Cleared so the next updateSeekBarState reads the new title from the service.
			trackTitleView = null;
			// When not yet bound the same intent is used to bind and onServiceConnected does the
			// refresh; otherwise the seek bar is refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBarState();
			}
		}
	}

	/* Play the clicked track. */
	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/* Adds the track info, ringtone and share options to the context menu. */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// An invalid index leaves the menu empty. Each entry's id is the list position and its
		// group id selects the action in onContextItemSelected: 6 track info, 1 ringtone, 2
		// notification, 3 alarm, 4 share.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title); // The header title is the Audio (track) title
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The group id determines what to do on the selected action
			if (ringtoneMenuEnabled && hasVoiceRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareTrackEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/* Handle the context menu clicks. */
	@Override
	public boolean onContextItemSelected(final MenuItem aItem) {
		// The item id is a playlist position and the group id selects the action; id -1 and
		// unknown groups go to the superclass.
		boolean handled = true;
		final int id = aItem.getItemId();
		final int groupId = aItem.getGroupId();
		if (id != -1) {
			switch (groupId) {
				case 1:
					if (ringtoneMenuEnabled) {
						// When system settings are writable the flow goes straight to the storage
						// permission step; otherwise the write-settings dialog runs first and
						// onActivityResult resumes the flow.
						if (canWriteSystemSettings()) {
							requestStoragePermissionAndSet(1, id);
							break;
						}
						requestWriteSettingsAndSet(1, id);
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSystemSettings()) {
							requestStoragePermissionAndSet(2, id);
							break;
						}
						requestWriteSettingsAndSet(2, id);
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSystemSettings()) {
							requestStoragePermissionAndSet(3, id);
							break;
						}
						requestWriteSettingsAndSet(3, id);
					}
					break;
				case 4:
					if (shareTrackEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(id);
							if (item != null) {

								// The share text comes from the item's title, artist, album, year
								// and, for streams, its URI.
								String status = buildListeningToText(item);
								if (status.length() == 0) {
									status = getString(R.string.listening_to, AccentColors.getColorName(this, appVariant));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, status);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							item.type.isLiveStream();
							// Stored before showDialog so onPrepareDialog of the progress dialog
							// finds the item and starts the fetch.
							pendingTrackInfoItem = item;
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						// Downloads only downloadable items that aren't live streams, through the
						// bound cache service or, when unbound, a DOWNLOAD intent with AUTOPLAY
						// true; group 12 does the same with auto-play off.
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							String uri = item.uri;
							if (cacheService != null) {
								cacheService.download(uri, false, true);
							} else {
								Intent intent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", uri);
								intent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", true);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							String uri = item.uri;
							if (cacheService != null) {
								cacheService.download(uri, false, false);
							} else {
								Intent intent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", uri);
								intent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem item = playlist.getItem(id);
							if (item != null) {
								// Cancelling needs a bound cache service; without one nothing
								// happens.
								cacheService.cancelDownload(item.uri);
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							final String uri = item.uri;
							if (cacheService != null) {
								// Deletes the cached file directly, or through a DELETE intent
								// when the cache service isn't bound.
								cacheService.deleteCachedFile(uri);
							} else {
								final Intent intent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", uri);
								startService(intent);
							}
						}
					}
					break;
				case 14:
					playTrackAt(id);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(id);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop (group 17) act only when the service plays this list and the
					// chosen row is its current track.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean synced;
						// For the current track this seeks to 0 and resets its cached progress;
						// for any other row it only resets the cached progress. Either change
						// redraws the list.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(id), 0);
							}
							synced = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
							synced = true;
						} else {
							synced = false;
						}
						if (synced) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(aItem);
			}
		} else {
			handled = super.onContextItemSelected(aItem);
		}
		return handled;
	}

	/* Set a track as the ringtone. */
	private void setTrackAsRingtoneType(final int id, final int ringtoneType) {
		// Needs mounted external storage. Live streams are refused, and a ringtone is refused
		// without a voice radio; otherwise SetRingtoneService gets the item, the playlist folder
		// and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(id)) {
					item = playlist.getItem(id);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// getRingtoneTypeLabel throws for any value other than the three
						// RingtoneManager types that every caller passes.
						String typeName = getRingtoneTypeLabel(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					} else if (!hasVoiceRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final String folder = playlist.folder;
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_FOLDER", folder);
						intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeLabel(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	/* Return the display name of the ringtone type. */
	private String getRingtoneTypeLabel(final int ringtoneType) {
		final String typeName;
		// Maps each RingtoneManager type to its label string; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/* Build a text description of the track and URL (if allowed). */
	private String buildListeningToText(final AudioItem item) {
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; album
		// and year only give "Song (Album, 1999)". Streams add " " and the URI, a missing title
		// falls back to the URI, and the result is always wrapped in the listening_to string, even
		// when empty.
		String msg = "";
		if (item != null) {
			String listeningTo = item.title;
			if (listeningTo != null && listeningTo.length() > 0) {
				// Add artist, album, and year info, if available
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					listeningTo += " (";
					if (hasArtist) { // ARTIST (Album Name, 2011)
						listeningTo += artist;
						if (hasAlbum) {
							listeningTo += ", " + album;
						}
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else /* !hasArtist */ {
						if (hasAlbum) { // Album Name, 2011
							listeningTo += album;
							if (hasYear) {
								listeningTo += ", " + year;
							}
						} else /* !hasAlbum */ { // 2011
							listeningTo += year;
						}
					}
					listeningTo += ")";
				}
				if (item.isStream()) {
					// Add the item's URL if there is one
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += item.uri;
				}
				msg = listeningTo;
			} else { /* title is null or empty */
				String fromUri = item.uri;
				if (fromUri != null && fromUri.length() > 0) {
					msg = item.uri;
				}
			}
		}
		msg = getString(R.string.listening_to, msg);
		return msg;
	}

	/* Sets the text of the track duration view. */
	private void setTotalTimeText(final String text) {
		// Looked up lazily because onCreate never assigns this view.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/* Sets the text of the current time view. */
	private void setCurrentTimeText(final String text) {
		// Looked up lazily; blinker and stopBlinking depend on this field once it is set.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/* Replaces the progress dialog with the track info dialog for the given item. */
	private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
		// Cleared at once so a state save made before the dialog appears doesn't request the info
		// again.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			// Posted so the dialog swap runs on the main thread even when the call comes from a
			// task callback; the progress dialog is removed first, then the fields are filled and
			// the dialog is shown scrolled to the top.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(PROGRESS_DIALOG);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the last title can still be saved
	 * and restored.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The first call creates the adapter with this activity as click and context-menu listener;
	 * later calls only swap its list. It then scrolls to the saved listIndex and, on a fresh
	 * start, repeats the auto-play check from onServiceConnected, so whichever of the playlist or
	 * the service is ready second triggers playback once.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio227713));
			} else {
				PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scroll the playlist to the last saved index location
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// If we loaded a playlist, then start playing the first track
			if (initialLoad && playlist != null && audioService != null) {
				boolean same = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrackAt(0);
				}
				initialLoad = false;
			}
		}
	}

	/**
	 * Gate for almost all UI that reflects the service: true only when a service is bound, a list
	 * exists and the two lists match.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button argument; back
	 * or an outside tap goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the pending action and index. Without storage permission it either shows a rationale
	 * dialog or requests at once, using the action number 1 to 3 as request code so
	 * onRequestPermissionsResult can map it back; with permission it sets the sound now and clears
	 * the pending values.
	 */
	private void requestStoragePermissionAndSet(final int permission, final int id) {
		pendingPermissionRequest = permission;
		pendingRingtoneType = id;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Ask the user to grant access to external storage
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from the field when the button is
								// pressed.
								ActivityCompat.requestPermissions(Audio227713.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission);
			}
		} else {
			switch (permission) {
				case 1:
					setTrackAsRingtoneType(id, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsRingtoneType(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsRingtoneType(id, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Always true before Android M, when writing system settings needs no runtime grant.
	 */
	private boolean canWriteSystemSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Keeps the pending action and index, then offers the system write-settings screen for this
	 * package; the answer comes back through onActivityResult with WRITE_SETTINGS_PERMISSION, and
	 * declining or cancelling clears both values.
	 */
	private void requestWriteSettingsAndSet(final int permission, final int id) {
		// Request permission to write to system settings
		pendingPermissionRequest = permission;
		pendingRingtoneType = id;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.example.ringtonesnokia3310"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION); // The result is checked in onActivityResult
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * A missing telephony manager counts as having a voice radio; only PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean hasVoiceRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved so onCreate knows a fetch was under way and asks for a fresh
		// playlist.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is shown;
		// otherwise the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Saved so a refresh animation that waited for the menu resumes once the new instance
		// inflates it.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio227713_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ("Audio");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
		// -1 means no toolbar color was found, so the controls keep their background; the title
		// color is applied either way.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	/**
	 * With -1 the primary color comes from the toolbar theme's text color, and it stays as it was
	 * if no theme resolves. The secondary color starts equal to primary and is derived from the
	 * theme when one exists. Transport controls and times use primary, the mode buttons secondary,
	 * until updateModeButtons redraws them.
	 */
	private void applyThemeColors(int foregroundColor) {
		// Without a foreground color, take it from the toolbar theme
		if (foregroundColor == -1) {
			int theme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, theme));
			}
		} else {
			primaryColor = foregroundColor;
		}

		// Get the secondary color from the toolbar theme
		secondaryColor = primaryColor;
		int theme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, theme), primaryColor);
		}

		ImageView buttonView = (ImageView) findViewById(R.id.play);
		if (buttonView != null) {
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.pause);
		if (buttonView != null) {
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		titleView = (TextView) findViewById(R.id.time_current);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		buttonView = (ImageView) findViewById(R.id.prev);
		if (buttonView != null) {
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.next);
		if (buttonView != null) {
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (buttonView != null) {
			buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.indicator_repeat);
		if (buttonView != null) {
			buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		titleView = (TextView) findViewById(R.id.time_total);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Delegates to the shared checker with the fixed theme name.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The controls stub must be inflated before the button lookups below, or they would find
		// nothing to wire.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio227713_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler view is assumed present in the layout; it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appVariant == -1) {
			appVariant = AccentColors.defaultAccent(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Track info is being restored when a fetch was pending or the dialog was open.
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored title is shown at once instead of waiting for the service.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		initialLoad = savedInstanceState == null;

		// When the manager isn't running, an expandable list is loaded from file (a day old at
		// most unless track info is involved) and otherwise built here from the resource arrays
		// and shown at once. When it is running, the list arrives by broadcast, and only a fresh
		// start recomputes the refresh flags.
		if (!Audio227713_PlaylistManager.isRunning(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio227713_track_types,
					R.array.Audio227713_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a day-old playlist unless track info is being shown
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio227713/playlist_709048_417767_227713";
				Playlist.PlaylistExpander expandedBuilder = builder.addTracks(this, R.array.Audio227713_track_files,
						R.array.Audio227713_track_titles, R.array.Audio227713_track_descriptions,
						R.array.Audio227713_track_types);
				expandedBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				expandedBuilder.shuffleMode = getShuffleMode();
				expandedBuilder.repeatMode = getRepeatMode();
				expandedBuilder.ownerClassName = getClass().getName();
				playlist = expandedBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio227713_track_types, R.array.Audio227713_track_files);
			}
			// Restarts the refresh animation if an expansion is still in progress.
			if (Audio227713_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(3);
		AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// Theme-derived colors are applied until onToolbarSwatchReady supplies a title color.
		applyThemeColors(-1);
	}

	@Override
	public void onClick(View view) {
		// Play hands the activity's list to the service and asks it to play the current index, or
		// 0 with no playlist; it needs a bound service. Pause and stop just send the service's
		// actions.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this list it moves to the previous or next track;
				// otherwise only the activity list's index moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS, then OFF, each with a toast.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Both flags guard the bind so a bind already in flight, from here or from playTrackAt, is
		// not repeated.
		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.example.ringtonesnokia3310.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters and
		// nulls it, so registrations stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.example.ringtonesnokia3310.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.ringtonesnokia3310.Audio227713.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.example.ringtonesnokia3310.Audio227713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.example.ringtonesnokia3310.Audio227713.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.example.ringtonesnokia3310.Audio227713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.example.ringtonesnokia3310.Audio227713.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Usually runs before the service connects, leaving the bar disabled until
		// onServiceConnected calls it again.
		updateSeekBarState();
	}

	@Override
	protected void onActivityResult(int requestCode, int result, Intent data) {
		// The result code is not consulted; whether settings can be written is checked again
		// directly. If so, the flow continues to the storage permission step with the remembered
		// action and index.
		if (requestCode == WRITE_SETTINGS_PERMISSION) {
			// After returning from system settings screen, check if we can write now
			if (canWriteSystemSettings()) {
				if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
					// If we were previously trying to set a ringtone/etc. try again
					requestStoragePermissionAndSet(pendingPermissionRequest, pendingRingtoneType);
				}
			} else {
				// Clear flag that we were trying to write system settings
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, result, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the action numbers from requestStoragePermissionAndSet, and
		// pendingRingtoneType holds the track index. A denial just clears the pending values,
		// which are cleared after every request code.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtoneType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtoneType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtoneType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling stops a pending fetch from reaching this activity's dialogs after it is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on return: an EXPANDED status expands again and
		// SAVED reloads the file if it is under a day old.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio227713_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll position is saved on every pause so the next build of the list returns to it.
		savePlaylistPosition();

		configChanging = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The list is saved unless the manager is busy.
		if (playlistExpandable && !Audio227713_PlaylistManager.isBusy(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the player service
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister the receivers
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (blinker != null) {
			blinker.stop();
		}

		// Views are dropped so later lookups find the views of whatever layout is current.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * This will be called when the host interface's context is being replaced from a configuration change request.
	 * 
	 * @return Object The object that needs to be passed to the next instance of the class.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept so animations can be applied to it, and a request that arrived
		// before the menu existed starts now; without the action the reference is nulled, so start
		// and stop only change refreshPending.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {

			// Uses the service's now-playing text when it has a track, adding the URI for streams;
			// otherwise the list's current item goes through buildListeningToText; an empty result
			// falls back to the accent color name.
			case R.id.share: {
				String playing = "";
				if (audioService != null && audioService.hasTrack()) {
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
						playing = getString(R.string.listening_to, track);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream()) {
						if (playing.length() > 0) {
							playing += " ";
						}
						playing += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					playing = buildListeningToText(currentItem);
				}

				if (playing.length() == 0) {
					playing = getString(R.string.listening_to, AccentColors.getColorName(this, appVariant));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, playing);
				startActivity(intent);

				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case R.id.refresh: {
				// Saves the scroll position before the list is rebuilt, so refreshPlaylistAdapter
				// can scroll back to it.
				savePlaylistPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				// The shuffle options report unhandled, so the superclass also sees the selection.
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_off: {
				// The repeat options need a playlist; without one they fall through to the
				// superclass.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			default:
				handled = false;
		}
		// The superclass is asked only when this switch didn't handle the item.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved modes each time the menu is about to be
		// shown.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int checkedId;
				switch (mode) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/* Initialize dialog widgets and event listeners. */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG: {
				// The inflated view is kept for onPrepareDialog and for reading the scroll offset
				// in onSaveInstanceState; OK or cancel marks the dialog as no longer shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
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
				break;
			}
			case PROGRESS_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Cancelling while a fetch runs stops it and removes the dialog instead of
						// just hiding it, so the next showDialog creates and prepares it again and
						// starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/* The prepare dialog event is called every time before the dialog is displayed. We'll use this opportunity to update the UI elements the dialog holds. */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG: {
				// Each section appears only when its text is non-empty; the title falls back to a
				// no-title string.
				if (showingTrackInfo && trackInfoView != null) {
					TextView title;

					// Show the title text
					title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title.setText(trackInfoTitle);
						} else {
							title.setText(getString(R.string.track_has_no_title));
						}
					}

					// Show the artist heading, line, and text (or hide if empty)
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					// Show the album heading, line, and text (or hide if empty)
					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					// Show the year heading, line, and text (or hide if empty)
					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					// Show the shoutcast heading, line, and text (or hide if empty)
					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					// Show the description heading, line, and text (or hide if empty)
					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Scroll to the saved position (if applicable)
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it happens after the dialog is laid out
								// with the new text.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case PROGRESS_DIALOG: {
				// Preparing the progress dialog starts the fetch. A live stream uses HtmlInfoTask
				// unless its URI equals lastBadHtml, in which case empty info is shown at once;
				// other items use an asset or file task.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Only try to fetch info if the url hasn't already been tested and failed
						if (isDifferentFromLastHtml(item.uri)) {
							pendingTrackInfoItem = item;
							Audio227713Closure16 callback = new Audio227713Closure16(this, item);
							HtmlInfoTask htmlTask = new HtmlInfoTask(callback);
							trackInfoTask = htmlTask;
							htmlTask.execute(new String[]{item.uri});
						} else {
							showTrackInfoDialog(item, TrackInfo2.empty());
						}
					} else /* !liveStream */ {
						pendingTrackInfoItem = item;
						Audio227713Closure17 callback = new Audio227713Closure17(this, item);
						if (item.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String from = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path joins the playlist folder and the URI, for
								// example folder "f" and "a.mp3" give "f/a.mp3"; with no folder or
								// an empty folder the URI is used as it is.
								String path = (folder == null || "".equals(folder)) ? from : folder + "/" + from;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								// When the asset can't be opened, the task and pending item are
								// cleared and a callback is posted.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio227713Closure18(this, item));
								}
							}
						} else {
							FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// No pending item, for example after a restore without one, posts a callback
					// instead of starting a task.
					if (handler != null) {
						handler.post(new Audio227713Closure19(this));
					}
				}

				break;
			}

			default:
				break;
		}
	}

	/**
	 * A null URI gives false; otherwise true unless it equals lastBadHtml, so with lastBadHtml
	 * null any non-null URI gives true.
	 */
	private boolean isDifferentFromLastHtml(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}
}
