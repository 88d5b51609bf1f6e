/*
 * Shows a fixed list of audio tracks in a RecyclerView with a play, pause, previous, next, seek
 * and time bar, and drives a separately running AudioService by sending it action intents while
 * also binding to it for direct queries. The playlist is either built in place from four resource
 * arrays or, when those arrays make it expandable, requested from Audio227702_PlaylistManager,
 * whose LOADED or EXPANDED broadcast installs it through PlaylistManagerReceiver. onStart binds
 * the player service and registers three receivers, and onStop unbinds, unregisters, saves the
 * playlist and drops cached views. Shuffle and repeat modes live in shared preferences and are
 * copied into both the activity's playlist and the service's. Long-press menus open track info
 * dialogs or set a track as a system sound after a chain of write-settings and storage permission
 * steps, with the pending step kept in two fields.
 */
package com.evvelin.senanlat;

import android.Manifest;
import android.annotation.SuppressLint;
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

/**
 * The activity is its own click listener for the control bar and the item-click and context-menu
 * listener for PlaylistAdapter, so row taps arrive in onItemClick and long-presses in
 * onCreateItemContextMenu.
 */
public class Audio227702 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Cancelled and cleared in onStop so a background cache pass does not keep posting list
	 * redraws after the activity stops.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Item whose info is being fetched. It is set before the progress dialog is shown, saved as a
	 * parcelable so a recreated activity can resume the fetch, and cleared by showTrackInfo, a
	 * cancelled progress dialog or onDestroy.
	 */
	AudioItem trackInfoItem;
	/**
	 * Compared against a live stream's uri in isNewHtml; when they are equal, no HTML fetch is
	 * started and empty info is shown instead. Saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * The running fetch, one of HtmlInfoTask, AssetTrackInfoTask or FileTrackInfoTask. Only one is
	 * tracked at a time, and it is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * Vertical scroll offset of the info dialog's scroll view. It is captured in
	 * onSaveInstanceState, reapplied by onPrepareDialog and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * True from the moment the info dialog is shown until its OK button or a cancel clears it. A
	 * restored true value makes onCreate ask for the saved playlist with a zero age limit.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Texts shown by the info dialog. Each null or empty value hides the matching heading, divider
	 * and text view in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string before the title is cleared.
	 */
	private String statusText;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * True only on a launch without saved state. The first of refreshList or onServiceConnected
	 * that finds both the playlist and the service may start track 0, then clears this flag so a
	 * rotation does not restart playback.
	 */
	private boolean autoStartPending;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Default colour used until applyThemeColors runs. accentColor tints the play and pause
	 * buttons, the texts and active mode icons, while iconTint tints inactive shuffle and repeat
	 * icons.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconTint = 0xDFFFFFFF;
	
	/**
	 * View references that are looked up lazily and may stay null if the layout lacks them. onStop
	 * nulls seekBar and trackTitleView so they are found again against the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private boolean blinkOn = false;
	
	/**
	 * Non-null only when onCreateOptionsMenu kept the refresh item; while it is null, start
	 * requests for the refresh animation are deferred through progressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when an animation start was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it later. It is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it is set whenever the playlist is
	 * expandable.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	
	/**
	 * Each receiver field is non-null only while registered, from onStart to onStop, and the null
	 * checks in onStart prevent a second registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Context menu group ids; the item id of every entry carries the playlist position. The
	 * ringtone, notification and alarm values also act as permission request codes, so
	 * onRequestPermissionsResult knows which sound to set.
	 */
	private final static int CONTEXT_MENU_RINGTONE = 1;
	private final static int CONTEXT_MENU_NOTIFICATION = 2;
	private final static int CONTEXT_MENU_ALARM = 3;
	private final static int CONTEXT_MENU_SHARE = 4;
	private final static int CONTEXT_MENU_TRACK_INFO = 6;
	private final static int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private final static int CONTEXT_MENU_DOWNLOAD_NO_PLAY = 12;
	private final static int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private final static int CONTEXT_MENU_PLAY_SELECTED = 14;
	private final static int CONTEXT_MENU_PLAY_FROM_CACHE = 15;
	private final static int CONTEXT_MENU_PAUSE = 16;
	private final static int CONTEXT_MENU_STOP = 17;
	private final static int CONTEXT_MENU_RESTART = 18;
	private final static int CONTEXT_MENU_DELETE_FROM_CACHE = 19;
	
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	
	private View trackInfoView;
	private Playlist playlist;
	/**
	 * Name of the file Audio227702_PlaylistManager saves to and loads from; it is passed in the
	 * FILENAME extra of LOAD, SAVE and EXPAND intents.
	 */
	static final String PLAYLIST_FILENAME = "Audio227702_playlist.json";
	
	private static final String ACTIVITY_NAME = "Audio";
	private static final String CACHE_FILENAME = "Audio227702_cache.dat";
	private final static String PLAYLIST_DB_HASH =
			"709048_417767_227702";
	/**
	 * Built by concatenation: PLAYLIST_NAME is "playlist_709048_417767_227702" and PLAYLIST_FOLDER
	 * is "Audio227702/playlist_709048_417767_227702", which becomes the path of every
	 * PlaylistExpander built here.
	 */
	private final static String PLAYLIST_NAME = "playlist_" + PLAYLIST_DB_HASH;
	private final static String PLAYLIST_FOLDER = "Audio227702/" + PLAYLIST_NAME;
	
	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Pending system-sound request, -1 when none. pendingPermissionRequest holds a CONTEXT_MENU_*
	 * sound constant and pendingRingtoneType holds the playlist position of the chosen track, not
	 * a RingtoneManager type. Both survive the trip to the settings screen or permission prompt
	 * and are reset once the request finishes or is declined.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneType = -1;
	
	private int toolbarColor;
	/**
	 * -1 means not yet chosen; onCreate replaces it with the default accent, whose colour name
	 * fills the fallback share text.
	 */
	int themeColor = -1;
	
	private CacheLoader cacheLoader;
	private Toast toast = null;
	/**
	 * Binding guards: onStart binds only when neither flag is set, playTrackAt binds when
	 * serviceBound is false, and onStop clears both after unbinding. serviceBinding stops a second
	 * bind while the first connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	private boolean retainingConfig;
	private static boolean isFirstLaunch = true;
	
	/**
	 * Rotation of the default display read in onCreate; it stays -1 if no display is returned.
	 */
	private int displayRotation = -1;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio227702_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_NAME;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Class names of possible parent activities come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Negative positions, such as -1 for a row that is no longer bound, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Static accessors that take the activity as an argument, so code holding a reference can
	 * reach its package-private track-info state. showStreamInfo ends in showTrackInfo, which does
	 * its UI work through the handler.
	 */
	static void showStreamInfo(Audio227702 activity, AudioItem item, TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}
	static void resetTrackInfoScroll(Audio227702 a) { a.trackInfoScrollY = 0; }
	static void clearTrackInfoItem(Audio227702 a) { a.trackInfoItem = null; }
	static void clearTrackInfoTask(Audio227702 a) { a.trackInfoTask = null; }
	
	/**
	 * Moves the playlist selection, then, if the adapter has an item there and the service is
	 * known, hands the playlist to the service and sends it a play command for that position. If
	 * audioService is still null, only the selection changes and nothing plays.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			// Building the intent from the service's own play action and class sends the command
			// to the same service the activity binds to; startService lets playback continue after
			// onStop unbinds.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", position);
			startService(intent);
			
			// Dropping the cached title view makes updateSeekBar look it up again and rewrite the
			// title from the service's now-playing text.
			trackTitleView = null;
			
			// The play intent doubles as the bind intent when no binding exists yet; otherwise the
			// seek bar is synced with the service right away.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
				updateSeekBar();
		}
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				if (ringtoneMenuEnabled && hasTelephony())
					menu.add(CONTEXT_MENU_RINGTONE, position, 0,
							R.string.audio_context_menu_ringtone);
				if (notificationMenuEnabled)
					menu.add(CONTEXT_MENU_NOTIFICATION, position, 0,
							R.string.audio_context_menu_notification_sound);
				if (alarmMenuEnabled)
					menu.add(CONTEXT_MENU_ALARM, position, 0,
							R.string.audio_context_menu_alarm_sound);
				if (shareMenuEnabled) {
					menu.add(CONTEXT_MENU_SHARE, position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingRingtoneType != -1)
					requestStoragePermissionAndSet(pendingPermissionRequest, pendingRingtoneType);
			} else {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the service this playlist and asks it to play the current index,
					// or 0 without a playlist, with player type 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			} else if (id == R.id.prev) {
				// When the service is on this playlist it moves to the previous track itself;
				// otherwise only the local selection moves and the rows are redrawn, so nothing
				// starts playing.
				if (isPlaylistPlaying())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes, and repeat cycles OFF to ONE_TRACK to
				// ALL_TRACKS and back to OFF, each step stored and confirmed with a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		
		int position = item.getItemId();
		
		if (position != -1) {
			switch (item.getGroupId()) {
				case CONTEXT_MENU_RINGTONE:
					if (ringtoneMenuEnabled) {
						// Setting a system sound needs two permissions in turn: write-settings
						// first, through the system settings screen, then storage, through the
						// runtime prompt. Each path records the type and position as pending.
						if (canWriteSettings())
							requestStoragePermissionAndSet(CONTEXT_MENU_RINGTONE, position);
						else
							requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
					}
					break;
				
				case CONTEXT_MENU_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings())
							requestStoragePermissionAndSet(CONTEXT_MENU_NOTIFICATION, position);
						else
							requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, position);
					}
					break;
				
				case CONTEXT_MENU_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings())
							requestStoragePermissionAndSet(CONTEXT_MENU_ALARM, position);
						else
							requestWriteSettingsPermission(CONTEXT_MENU_ALARM, position);
					}
					break;
				
				case CONTEXT_MENU_SHARE:
					if (shareMenuEnabled) {
						Intent intent = null;
						
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// Share text comes from the item's title, artist, album and year.
								// The colour-name message is used only when that text comes back
								// empty.
								String nowPlaying = buildNowPlayingText(audioItem);
								
								String shareText;
								if (nowPlaying.length() != 0)
									shareText = nowPlaying;
								else
									shareText = getString(R.string.listening_to,
											AccentColors.getColorName(this, themeColor));
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this,
									R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						
						if (intent != null)
							startActivity(intent);
					}
					break;
				
				case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Only downloadable tracks that are not live streams are fetched. A bound
						// cache service downloads directly; otherwise a DOWNLOAD intent starts
						// AudioCacheService with AUTOPLAY true, matching the last download
						// argument.
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream()) {
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true);
							else {
								Intent intent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", true);
								startService(intent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				
				case CONTEXT_MENU_DOWNLOAD_NO_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Same as download-and-play, except that the track is not played when the
						// download finishes.
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream())
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, false);
							else {
								Intent intent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", false);
								startService(intent);
							}
					}
					break;
				
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
					break;
				
				case CONTEXT_MENU_PLAY_SELECTED:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				
				case CONTEXT_MENU_PLAY_FROM_CACHE:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				
				case CONTEXT_MENU_PAUSE:
					// Pause and stop act only when the service is on this playlist and the
					// long-pressed row is its current track, so a long-press on another row leaves
					// the playing track untouched.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				
				case CONTEXT_MENU_STOP:
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				
				case CONTEXT_MENU_RESTART:
					// For the current track this seeks to 0 and resets its stored cache progress;
					// for any other track only the stored progress goes to 0, so its next play
					// starts from the beginning. Rows are redrawn only if one of these changes
					// happened.
					if (audioService != null && playlist != null) {
						boolean update = false;
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							
							audioService.seekTo(0);
							update = true;
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(position), 0);
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							update = true;
						}
						
						if (update) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				
				case CONTEXT_MENU_DELETE_FROM_CACHE:
					// Deletes the cached copy through the bound service, or through a DELETE
					// intent that starts AudioCacheService when it is not bound.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
							if (audioCacheService != null)
								audioCacheService.deleteCachedFile(audioItem.uri);
							else {
								Intent intent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
					}
					break;
				
				case CONTEXT_MENU_TRACK_INFO:
					// Only records the item and shows the progress dialog; onPrepareDialog then
					// starts the fetch that matches the item's type.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else
			handled = super.onContextItemSelected(item);
		
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio227702_activity_title);
		
		// Inflates the music controls into the stub; an inflated id of View.NO_ID leaves the
		// inflated root with its own layout id, which onToolbarSwatchReady looks up as
		// R.id.music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedStub = stub.inflate();
			if (inflatedStub == null)
				stub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		final ImageButton shuffleButton =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		final ImageButton repeatButton =
				(ImageButton) findViewById(R.id.indicator_repeat);
		
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// The audio_main layout must contain R.id.recycler, because the calls that follow use the
		// view without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1)
			themeColor = AccentColors.defaultAccent(this);
		
		final boolean trackInfoPending;
		// trackInfoPending is true when a fetch was under way or the info dialog was open, and it
		// shortens the playlist load age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = trackInfoItem != null || showingTrackInfo;
			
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
			
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			trackInfoPending = false;
		
		// Only a fresh launch may auto-start playback; a recreated activity leaves the service as
		// it is.
		autoStartPending = savedInstanceState == null;
		
		// When the manager is neither loading nor expanding, a new request is made: expandable
		// lists are loaded from the saved file, and others are built here. The age limit passed is
		// 86,400,000 ms, or 0 while track info is being restored.
		if (!Audio227702_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio227702_track_types,
					R.array.Audio227702_track_files);
			
			if (playlistExpandable) {
				needRefresh = true;
				// load the saved playlist unless it is more than a day old
				loadPlaylistIfStale(showingTrackInfo || trackInfoPending ? 0 :
						60 * 60 * 24 * 1000);
			} else {
				// A playlist that is not expandable is built here from the files, titles,
				// descriptions and types arrays, with the stored shuffle and repeat modes, then
				// installed through refreshList.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = PLAYLIST_FOLDER;
				Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(
						this,
						R.array.Audio227702_track_files,
						R.array.Audio227702_track_titles,
						R.array.Audio227702_track_descriptions,
						R.array.Audio227702_track_types);
				trackExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				
				refreshList();
			}
		} else {
			// The manager is already busy, so no new request is made. A fresh launch only
			// recomputes the expandable flags, and the refresh spinner is started if an expansion
			// is running; the result arrives through PlaylistManagerReceiver.
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio227702_track_types,
						R.array.Audio227702_track_files);
			
			if (Audio227702_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		
		// Lets the hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// Passing -1 makes applyThemeColors resolve its colours from the toolbar theme, since no
		// swatch colour is known yet.
		applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
							                    int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and clears its item.
				// removeDialog makes the next showDialog build a fresh dialog, which also triggers
				// a new fetch in onPrepareDialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (progressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		boolean handled = true;
		switch (id) {
			case R.id.share:
				String shareText = "";
				// Share text comes from the service when it has a track, unless its title is empty
				// or equals no_track; a stream's uri is appended after a space. For title T and
				// stream uri U the result is the listening_to text for T, a space, then U.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, trackTitle);
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream())
						shareText += (shareText.length() > 0 ? " " : "") + currentItem.uri;
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to,
							AccentColors.getColorName(this, themeColor));
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			
			case R.id.refresh:
				// Saves the list scroll position before a fresh expansion replaces the rows.
				savePosition();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
			
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			
			case R.id.repeat_mode_off:
				if (playlist != null)
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null)
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null)
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				
				break;
			
			case R.id.goto_current_track:
				// This entry only shows the no_current_track toast and never scrolls the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			
			default:
				handled = false;
				break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		savePosition();
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id,
	                               final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView infoText = (TextView)
						trackInfoView.findViewById(R.id.title_text);
				if (infoText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						infoText.setText(trackInfoTitle);
					else
						infoText.setText(getString(R.string.track_has_no_title));
				}
				
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)
						trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)
						trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)
						trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)
						trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)
						trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// The restore is posted so it runs after layout, when the scroll view has
						// a scroll range and the saved offset can take effect.
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams are fetched with HtmlInfoTask unless their uri equals lastBadHtml, in
			// which case empty info is shown at once. Bundled assets are opened with openFd; other
			// tracks are read by uri. Without an item, the progress step is ended through a posted
			// runnable.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						
						Audio227702Closure16 callback = new Audio227702Closure16(this, item);
						
						trackInfoTask = new HtmlInfoTask(callback);
						((HtmlInfoTask) trackInfoTask).execute(new String[] {item.uri});
					} else
						showTrackInfo(item, TrackInfo2.empty());
				} else {
					trackInfoItem = item;
					
					Audio227702Closure17 callback = new Audio227702Closure17(this, item);
					
					if (item.isAsset()) {
						trackInfoTask = new AssetTrackInfoTask(callback);
						AssetFileDescriptor fd;
						try {
							String trackFile = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// A null or empty folder leaves the asset name unchanged; folder
							// "audio" and uri "a.mp3" open "audio/a.mp3".
							if (audioFolder != null && !"".equals(audioFolder))
								trackFile = audioFolder + "/" + trackFile;
							
							fd = getAssets().openFd(trackFile);
							
							((AssetTrackInfoTask) trackInfoTask).execute(
									new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared so no
							// stale task stays recorded, and the dialog work is posted to the
							// handler.
							e.printStackTrace();
							
							trackInfoTask = null;
							trackInfoItem = null;
							
							if (handler != null)
								handler.post(new Audio227702Closure18(this, item));
						}
					} else {
						trackInfoTask = new FileTrackInfoTask(callback);
						((FileTrackInfoTask) trackInfoTask).execute(
								new String[] {item.uri});
					}
				}
			} else {
				if (handler != null)
					handler.post(new Audio227702Closure19(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleByItem = shuffleSubmenu.findItem(itemId);
				if (shuffleByItem != null)
					shuffleByItem.setChecked(true);
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				int itemId;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				
				MenuItem repeatTypeItem = repeatSubmenu.findItem(itemId);
				if (repeatTypeItem != null)
					repeatTypeItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			
			case CONTEXT_MENU_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			
			case CONTEXT_MENU_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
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
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus playlistStatus = Audio227702_PlaylistManager.readStatus(this);
			
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylistIfStale(60 * 60 * 24 * 1000);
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			
			Intent intent = new Intent("com.example.ringtonesnokia3310.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
			
			// BIND_AUTO_CREATE creates the service if it is not running, so the connection
			// callback can hand it the playlist even before anything plays.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.example.ringtonesnokia3310.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.example.ringtonesnokia3310.Audio227702.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.example.ringtonesnokia3310.Audio227702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.example.ringtonesnokia3310.Audio227702.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.example.ringtonesnokia3310.Audio227702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.example.ringtonesnokia3310.Audio227702.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}
		
		// audioService survives onStop, so after a restart the bar syncs from the earlier
		// reference before the new connection arrives.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		if (blinker != null) {
			blinker.stop();
		}
		
		if (playlistExpandable && !Audio227702_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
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
		
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColors(primaryTextColor);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service is on this activity's playlist. STATE_CHANGED
		 * maps the state name with valueOf, which throws if the name is missing or unknown.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (isPlaylistPlaying())
				if ("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.example.ringtonesnokia3310.extra.STATE");
					intent.getIntExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
					
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					
					switch (state) {
						// Preparing shows the new title, switches to the pause button, stops the
						// blinking time and resets the position to 0:00.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							
							updatePlayPauseButtons(true);
							
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							if (seekBar != null)
								seekBar.setProgress(0);
							
							setCurrentTimeText("0:00");
							break;
						
						case Stopped:
							// Stopped resets the bar and clears the title, unless the title
							// already reads no_track.
							resetSeekBar();
							
							updatePlayPauseButtons(false);
							
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						
						case Playing:
							// updateSeekBar also restarts the one-second progress polling while
							// the service plays.
							updateSeekBar();
							
							updatePlayPauseButtons(true);
							
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						
						case Paused:
							// Paused starts the blinker, so the current time flashes until another
							// state stops it.
							updatePlayPauseButtons(false);
							
							if (blinker != null)
								blinker.start();
							break;
						
						default:
							break;
					}
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position is in the same unit as the seek bar maximum, which
						// updateSeekBar sets from getDuration.
						int position = intent.getIntExtra("com.example.ringtonesnokia3310.extra.SEEK_POSITION", 0);
						
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED".equals(action)) {
					// a track change needs no update here
				} else if ("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String statusMessage = intent.getStringExtra("com.example.ringtonesnokia3310.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. A stopped service with a title other than
					// no_track clears the title instead of showing the new text.
					if (statusMessage == null || statusMessage.length() == 0)
						statusMessage = getString(R.string.no_track);
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							statusMessage = "";
					
					setTrackTitle(statusMessage);
				} else if ("com.example.ringtonesnokia3310.broadcast.ERROR".equals(action)) {
					String errorMessage;
					
					errorMessage = intent.getStringExtra("com.example.ringtonesnokia3310.extra.ERROR_MESSAGE");
					
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET".equals(action))
				return;
			else if ("com.example.ringtonesnokia3310.SetRingtoneService.ERROR".equals(action))
				return;
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.example.ringtonesnokia3310.Audio227702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: the service gets the new playlist
				// only if it has none or still holds the one being replaced.
				boolean needsInit = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio227702_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					applyPlaylistSelection(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved again; after an expansion the manager was already
					// told to save it.
					savePlaylist();
					
					if (needsInit) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateSeekBar();
					
					// A loaded playlist may belong to a paused player, so the time display starts
					// blinking as it would after a Paused broadcast.
					if (audioService != null && isPlaylistPlaying()) {
						AudioService.PlaybackState playerState = audioService.getState();
						if (playerState == AudioService.PlaybackState.Paused)
							if (blinker != null)
								blinker.start();
					}
				}
			} else if ("com.example.ringtonesnokia3310.Audio227702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.example.ringtonesnokia3310.Audio227702.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// nothing to do
			} else if ("com.example.ringtonesnokia3310.Audio227702.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean needsInit = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio227702_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					applyPlaylistSelection(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (needsInit) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.example.ringtonesnokia3310.Audio227702.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra(
						"com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS");
				
				if (statusString != null) {
					// Only ERROR_EXPANDING stops the spinner; valueOf throws if the status name is
					// unknown.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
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
	
	/**
	 * Background pass that reconciles cache records with the playlist and the player. The activity
	 * field must be set before execute, and the result tells onPostExecute whether any record
	 * changed and the rows need redrawing.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio227702 activity;
		
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean runOnUiThread = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepInCache = CacheSettings.isStorageAvailable();
				boolean queueingEnabled = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem nowPlayingItem = isPlaylistPlaying ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled())
							break;
						
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null) {
							String itemUri = item.uri;
							boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);
							
							if (activity.audioCacheService.isCached(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.
										getItem(itemUri);
								
								if (cacheItem.downloaded) {
									// A downloaded flag is cleared when storage is unavailable or
									// the file is gone, so rows stop showing the track as cached.
									boolean isCached = keepInCache &&
											activity.isCacheFileExisting(itemUri);
									
									if (!isCached) {
										activity.audioCacheService.setDownloaded(itemUri, false);
										runOnUiThread = true;
									}
								}
								
								CacheItem.CacheState state = cacheItem.state;
								
								// With auto-download enabled, queued downloadable non-live tracks
								// start downloading; PLAYING or STREAMING records for tracks that
								// are not the current one here are set to STOPPED.
								if (queueingEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.
												download(item.uri, false, false);
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
									if (!isPlaylistPlaying || !isNowPlayingItem) {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
										runOnUiThread = true;
									}
							}
							
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and no change otherwise.
							if (isPlaylistPlaying && isNowPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
										runOnUiThread = true;
									} else {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
										runOnUiThread = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
									runOnUiThread = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are checked, since no track can
					// be current.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled())
							break;
						
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null) {
							String itemUri = item.uri;
							
							if (activity.audioCacheService.isCached(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.
										getItem(itemUri);
								
								if (cacheItem.downloaded) {
									boolean isCached = keepInCache &&
											activity.isCacheFileExisting(itemUri);
									
									if (!isCached) {
										activity.audioCacheService.setDownloaded(itemUri, false);
										runOnUiThread = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}
			
			return new Boolean(runOnUiThread);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean runOnUiThread = (Boolean) result;
			// A cancelled pass triggers no redraw even if it changed records.
			if (!isCancelled()) {
				if (runOnUiThread) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	private boolean isCacheFileExisting(String fileUri) {
		// True only with a bound cache service, a non-empty uri and an existing file at the path
		// the service gives for it.
		return audioCacheService != null && fileUri != null &&
				fileUri.length() > 0 && (new File(
				audioCacheService.getFilePath(fileUri))).exists();
	}
	
	private boolean isPlaylistPlaying() {
		// Counts as playing whenever the service holds a playlist matching this one, whether it is
		// playing, paused or stopped.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	private void expandPlaylist() {
		// Stores an empty expander with the folder and current modes in the manager's shared slot,
		// then sends EXPAND with the four resource array ids. SAVE_AFTER_EXPANDING makes the
		// manager write the result, and the spinner runs until PLAYLIST_EXPANDED or an expansion
		// error arrives.
		Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227702.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio227702_PlaylistManager.class);
		
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = PLAYLIST_FOLDER;
		playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio227702_PlaylistManager.setPlaylist(playlistExpander.build());
		
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio227702_track_files);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio227702_track_titles);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio227702_track_descriptions);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio227702_track_types);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
	}
	
	private void updateSeekBar() {
		// Looks the seek bar up again on each call. It is enabled only while the service is on
		// this playlist; the maximum is the duration, and a position or duration of -1 shows 0:00.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");
					
					// Starts the one-second polling loop only while playing; progressUpdater
					// reschedules itself from there.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
					seekBar.setProgress(0);
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
					                              int progress, boolean fromUser) {
						// Only user drags seek, and only while the service still holds this
						// playlist; the time text follows the thumb either way.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistPlaying())
									audioService.seekTo(progress);
								
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	private void stopRefreshAnimation() {
		// Also clears a deferred start so onCreateOptionsMenu will not start the animation later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
		}
		progressWhenReady = false;
	}
	
	private void startRefreshAnimation() {
		// With no refresh item yet, because the menu is not created or the item was removed, the
		// request is remembered in progressWhenReady.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
			progressWhenReady = false;
		} else
			progressWhenReady = true;
	}
	
	private void refreshList() {
		// Creates the adapter the first time and afterwards only swaps its playlist, then scrolls
		// to the saved listIndex, defaulting to row 0.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this,
						this, playlist, R.layout.audio_list_row_audio227702));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
			
			// Auto-start plays track 0 when the service is stopped, or when it is paused on a
			// different playlist; a service already playing is left alone.
			if (autoStartPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				
				if (audioService.isStopped()) {
					playTrackAt(0);
				} else if (audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				autoStartPending = false;
			}
		}
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		// Reads PLAYLIST_MODE from the shared AudioActivity preferences with SEQUENTIAL as
		// default; valueOf throws on an unknown stored name. The playlist and service fallbacks
		// run only if no preferences object is returned.
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.example.ringtonesnokia3310.AudioActivity",
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString(
							"PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		// Same lookup as getShuffleMode for the REPEAT_MODE key, with OFF as default.
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.example.ringtonesnokia3310.AudioActivity", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString(
							"REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		// Clears the fetch state at once, then does the UI work through the handler: it drops the
		// progress dialog before filling the fields and showing the info dialog, so the two are
		// not on screen together.
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfoFields(item, trackInfo);
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewHtml(item.uri);
				}
			});
	}
	
	private void setTrackInfoFields(AudioItem item, TrackInfo2 trackInfo) {
		// Stream info is recognised by comparing against the shared empty instance by reference.
		// The title gets the description after a blank line, and the status block lists online
		// state (non-zero status means online), listeners, peak, maximum and bitrate on separate
		// lines; album, artist and year stay empty so their sections are hidden.
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String newLine = System.getProperty("line.separator");
			
			if (trackInfo.getDescription().length() > 0)
				trackInfoTitle = item.title + newLine + newLine + trackInfo.getDescription();
			else
				trackInfoTitle = item.title;
			trackInfoAlbum = "";
			trackInfoArtist = "";
			trackInfoYear = "";
			
			trackInfoShoutcast = (trackInfo.status != 0 ? getString(
					R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline)) + newLine +
					getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
							trackInfo.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
					getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoAlbum = "";
			trackInfoArtist = "";
			trackInfoYear = "";
			trackInfoShoutcast = "";
		}
		
		trackInfoDescription = item.description;
	}
	
	private String buildNowPlayingText(AudioItem item) {
		// Without a title the uri, or an empty string, is used. Otherwise the title is followed by
		// whichever of artist, album and year are present in brackets, comma-separated: title
		// "Song", artist "A", year "1999" gives "Song (A, 1999)". A stream's uri is appended, and
		// the whole text is wrapped in listening_to.
		String text;
		
		if(item == null || item.title == null || item.title.length() <= 0) {
			if (item != null && item.uri != null && item.uri.length() > 0)
				text = item.uri;
			else
				text = "";
		} else {
			text = item.title;
			
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			
			boolean hasArtistSongTitle = artist != null && artist.length() > 0;
			boolean hasAlbumTitle = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			
			if (hasArtistSongTitle || hasAlbumTitle || hasYear) {
				text += " (";
				
				if (hasArtistSongTitle) {
					text += artist;
					
					if (hasAlbumTitle)
						text += ", " + album;
					
					if (hasYear)
						text += ", " + year;
				} else if (hasAlbumTitle) {
					text += album;
					
					if (hasYear)
						text += ", " + year;
				} else if (hasYear)
					text += year;
				
				text += ")";
			}
			
			if (item.isStream())
				text += (text.length() > 0 ? " " : "") + item.uri;
		}
		
		return getString(R.string.listening_to, text);
	}
	
	private void loadPlaylistIfStale(long maxAgeMillis) {
		// The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
		// receiver expand the playlist instead.
		Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227702.PlaylistManager.action.LOAD", null,
				this, Audio227702_PlaylistManager.class);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", Audio227702.PLAYLIST_FILENAME);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	@SuppressLint("InlinedApi")
	private boolean canWriteSettings() {
		boolean permitted = true;
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			permitted = Settings.System.canWrite(this);
		
		return permitted;
	}
	
	/**
	 * One click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener onButtonClick,
	                                  DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onButtonClick)
				.setNegativeButton(android.R.string.cancel, onButtonClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}
	
	@SuppressLint("InlinedApi")
	private void requestWriteSettingsPermission(final int type, final int audioItem) {
		pendingPermissionRequest = type;
		pendingRingtoneType = audioItem;
		
		String message = getString(R.string.write_settings_permission_request);
		
		showPermissionDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(
										"package:com.example.ringtonesnokia3310"));
								startActivityForResult(intent, 50);
								break;
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
	}
	
	private void requestStoragePermissionAndSet(final int type, final int audioItem) {
		// With storage permission already granted the sound is set at once and the pending request
		// is cleared. Otherwise a rationale dialog or a direct prompt follows, using the sound
		// type as request code, so onRequestPermissionsResult finishes the job.
		pendingPermissionRequest = type;
		pendingRingtoneType = audioItem;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			
			switch(type) {
				case CONTEXT_MENU_RINGTONE:
					setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case CONTEXT_MENU_NOTIFICATION:
					setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case CONTEXT_MENU_ALARM:
					setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					break;
				
				default:
					break;
			}
			
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				
				showPermissionDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio227702.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
	}
	
	private void setSystemSound(int audioItem, int ringtoneType) {
		// Needs mounted external storage, a playlist, a valid position and a non-live track, and a
		// ringtone also needs telephony. Each failure shows its own toast; otherwise
		// SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(audioItem) ? playlist.getItem(audioItem) : null;
				
				if (item != null) {
					if (item.type.isLiveStream())
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
	}
	
	private String getSoundTypeName(int systemSoundType) {
		// Throws for any type other than ringtone, notification or alarm; the callers here pass
		// only those three.
		String typeName;
		
		switch (systemSoundType) {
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
				throw new IllegalArgumentException("Invalid type: " + systemSoundType);
		}
		
		return typeName;
	}
	
	/**
	 * Aligns a newly installed playlist with the service. A service holding an unrelated playlist
	 * is left untouched. When the service's playlist matches the new one, its current track is
	 * carried over, the service's playback state is copied in and the service gets the new
	 * playlist.
	 */
	private void applyPlaylistSelection(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				Playlist.prepareStateCopy();
				
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist))
						return;
					
					// keep the track the service is on selected
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					
					boolean useServiceTrack = serviceTrackIndex != -1 &&
							AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex),
									audioService.getCurrentItem());
					
					if (!useServiceTrack) {
						AudioItem playlistTrack = audioService.getCurrentItem();
						
						if (playlistTrack != null) {
							int linkTrackIndex = newPlaylist.indexOf(playlistTrack);
							if (linkTrackIndex == -1)
								linkTrackIndex = newPlaylist.indexOfUri(playlistTrack.uri);
							
							serviceTrackIndex = linkTrackIndex;
						} else
							serviceTrackIndex = -1;
					}
					
					if (newPlaylist.isValidIndex(serviceTrackIndex))
						newPlaylist.setCurrentIndex(serviceTrackIndex);
				}
				
				newPlaylist.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Takes the service from the binder and syncs the bar. It adopts the service's playlist
		// instance when it matches ours, so selection and state are shared, or gives the service
		// ours when it holds none or an empty one; a different non-empty playlist is left in
		// place.
		@Override
		public final void onServiceConnected(ComponentName className,
		                               IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			
			updateSeekBar();
			
			if (audioService.getState() == AudioService.PlaybackState.Paused)
				if (blinker != null)
					blinker.start();
	
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)
								recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
	
				// The same auto-start rule as refreshList, for when the connection arrives after
				// the playlist.
				if (autoStartPending) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.matches(servicePlaylist)))
						playTrackAt(0);
					autoStartPending = false;
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
		                               IBinder service) {
			// Once connected, the cache service is asked to queue a save of its records to
			// CACHE_FILENAME.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			
			audioCacheService.queueSave(CACHE_FILENAME);
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};
	
	/**
	 * Each run flips the current time view between visible and invisible; blinkOn holds the state
	 * for the next run. It is started on pause and stopped on every other playback state.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				
				blinkOn = !blinkOn ? true : false;
			}
		}
	});
	
	private void setTotalTimeText(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	private void savePosition() {
		// Stores the first fully visible row, or 0 when none is fully visible, plus the playback
		// state name and current index. commit writes synchronously, so the values are on disk
		// before onPause returns.
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (position == -1)
				position = 0;
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	private void setTrackTitle(String text) {
		// statusText is recorded even when the view cannot be found, so the text still survives
		// recreation.
		statusText = text;
		
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	
	private void applyShuffleMode(Playlist.ShuffleMode mode,
	                              String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean differentPlaylist =
						true;
				if (playlist != null)
					differentPlaylist =
							!servicePlaylist.hasSameOrder(playlist);
				
				if (differentPlaylist)
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = getSharedPreferences(
				"com.example.ringtonesnokia3310.AudioActivity",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if (editor != null) {
			editor.putString("PLAYLIST_MODE", mode.name());
			editor.commit();
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
		// Updates the service, the local playlist and the icon, then stores the mode under
		// REPEAT_MODE.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getSharedPreferences(
				"com.example.ringtonesnokia3310.AudioActivity",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if (editor != null) {
			editor.putString("REPEAT_MODE", mode.name());
			editor.commit();
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	private void applyThemeColors(int primaryTextColor) {
		// A swatch text colour wins; with -1 the toolbar theme's text colour is used, and if that
		// theme cannot be resolved the previous accent stays. iconTint is the theme's secondary
		// text colour, with accentColor as fallback.
		if (primaryTextColor == -1) {
			final int themeRes = ThemeUtils.resolveThemeRef(this,
					R.attr.toolbar_theme);
			if (themeRes != 0)
				this.accentColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemeStyle(this, themeRes));
		} else
			this.accentColor = primaryTextColor;
		
		iconTint = this.accentColor;
		
		final int toolbarTheme = ThemeUtils.resolveThemeRef(this,
				R.attr.toolbar_theme);
		
		if (toolbarTheme != 0)
			iconTint = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemeStyle(
							this,
							toolbarTheme),
					accentColor);
		
		final ImageView playIcon =
				(ImageView) findViewById(R.id.play);
		
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView pauseIcon =
				(ImageView) findViewById(R.id.pause);
		
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		final TextView title =
				(TextView) findViewById(R.id.track_title);
		
		if (title != null)
			title.setTextColor(accentColor);
		
		final TextView time =
				(TextView) findViewById(R.id.time_current);
		
		if (time != null) {
			time.setTextColor(accentColor);
		}
		
		final ImageView prevIcon =
				(ImageView) findViewById(R.id.prev);
		
		if (prevIcon != null)
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		final ImageView nextIcon =
				(ImageView) findViewById(R.id.next);
		
		if (nextIcon != null)
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		final ImageView shuffleIcon =
				(ImageView) findViewById(R.id.indicator_shuffle);
		
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView repeatIcon =
				(ImageView) findViewById(R.id.indicator_repeat);
		
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		
		final TextView totalTime =
				(TextView) findViewById(R.id.time_total);
		
		if (totalTime != null)
			totalTime.setTextColor(accentColor);
	}

	private boolean hasTelephony() {
		// Treated as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager
		// counts as a phone.
		boolean hasTelephony = true;
		
		TelephonyManager telephonyManager =
				(TelephonyManager) Audio227702.this.getSystemService(
						Context.TELEPHONY_SERVICE);
		
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				hasTelephony = false;
		}
		
		return hasTelephony;
	}
	
	private void savePlaylist() {
		// The playlist is placed in the manager's shared slot before the SAVE intent starts the
		// service, so the manager has it when it handles the action.
		Intent playlistIntent = new Intent("com.example.ringtonesnokia3310.Audio227702.PlaylistManager.action.SAVE",
				null, Audio227702.this, Audio227702_PlaylistManager.class);
		playlistIntent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio227702_PlaylistManager.setPlaylist(playlist);
		
		startService(playlistIntent);
	}
	
	/**
	 * Created during field initialisation, so it posts to the looper of the thread that builds the
	 * activity; UI work from task callbacks goes through it.
	 */
	private final Handler handler = new Handler();
	
	private Runnable progressUpdater = new Runnable() {
		// Refreshes the bar once a second while the service plays, and stops rescheduling when
		// playback stops or onStop has cleared seekBar.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater,
								1000);
				}
			}
		}
	};
	
	private boolean isNewHtml(String html) {
		// A null uri counts as not new, so a live stream without a uri is never fetched.
		return html != null && !html.equals(lastBadHtml);
	}
	
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTimeText("0:00");
	}
	
	private static String getEventName() {
		// Lower-cases the activity name and adds "_event": "Audio" gives "audio_event".
		return ACTIVITY_NAME.toLowerCase() + "_event";
	}
	
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	private void updatePlayPauseButtons(boolean playing) {
    	// The pause button shows only while playing and the service is on this playlist; otherwise
    	// the play button shows.
    	boolean mediaButtonVisible = playing && isPlaylistPlaying();
    	
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null) {
			if (mediaButtonVisible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null) {
			if (mediaButtonVisible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// OFF uses the plain icon with the inactive tint, ONE_TRACK the repeat-one icon in accent
		// colour, ALL_TRACKS the plain icon in accent colour.
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(iconTint,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					int primaryColor = ThemeUtils.resolveColor(
							this,
							R.attr.colorPrimary);
					repeatIcon.setColorFilter(primaryColor);
					repeatIcon.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(iconTint,
							PorterDuff.Mode.SRC_IN);
					break;
			}
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		// SEQUENTIAL and unknown modes show the shuffle icon with the inactive tint; SHUFFLE keeps
		// the current drawable and only switches to the accent tint.
		ImageButton shuffleIcon =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(iconTint,
							PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(iconTint,
							PorterDuff.Mode.SRC_IN);
					break;
			}
			
		}
	}
	
	private void showToast(String message) {
		// One Toast is reused, so quick taps replace its text instead of queueing several toasts.
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
}
