/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a list, and binds to
 * AudioService for playback and to AudioCacheService for downloads. The seek bar, time labels,
 * play/pause buttons and shuffle/repeat icons mirror the service's state. Commands go out as
 * intents started on the service, and state comes back through broadcast receivers that are
 * registered in onStart and unregistered in onStop. The activity's playlist and the service's
 * playlist are compared with matches() whenever either one changes. Row context menus set tracks
 * as system sounds, share text, manage cached downloads or open a track info dialog.
 */
package com.evvelin.senanlat;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

/**
 * Serves as the click listener for the transport and mode buttons, and as the adapter's row-click
 * and row-context-menu listener, so every list and button event comes back into this activity.
 */
public class Audio227687 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether a parent is reachable for the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means no accent chosen yet; onCreate replaces it with the default accent, whose name
	 * feeds the fallback share text.
	 */
	int accentColor = -1;
	/**
	 * Request code of an in-flight sound-setting flow: 1 ringtone, 2 notification sound, 3 alarm
	 * sound, or -1 when none is pending. Every exit path of the flow resets it and
	 * pendingTrackIndex to -1.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position that the pending flow applies to; it survives the dialogs, the system
	 * settings screen and the permission callback, and is -1 when nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refresh menu item, known only after onCreateOptionsMenu has run; null when the menu lacks
	 * the item or has not been built yet.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can replay it
	 * once refreshItem is found; saved across recreation.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * True when the playlist is expandable; without it onCreateOptionsMenu removes the refresh
	 * item entirely.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment showTrackInfo fills the info dialog until the user dismisses it. It is
	 * saved in the bundle so a recreated activity knows the dialog was open.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheObserver cacheObserver;
	private PlayerType playerType;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast;
	private int controlColor;
	private int indicatorColor;
	private int toolbarColor;
	/**
	 * Last text given to the title view, kept even when the view is missing; receivers compare it
	 * with the "no track" string, and it is restored after recreation.
	 */
	private String statusText;
	/**
	 * True between onServiceConnected and onStop or a disconnect; onStop only unbinds when this is
	 * set.
	 */
	private boolean serviceBound;
	/**
	 * Set as soon as a bind is requested, so onStart does not bind a second time while the
	 * connection is still pending.
	 */
	private boolean bindingService;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean ringtoneEnabled;
	private boolean notificationSoundEnabled;
	private boolean alarmSoundEnabled;
	private boolean shareEnabled;
	private boolean shareActionEnabled;
	private boolean timeVisible;
	/**
	 * Created in the constructor on the thread that builds the activity; track-info results are
	 * posted through it.
	 */
	private final Handler handler;
	private CacheUpdateTask cacheUpdateTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState and
	 * reapplied in onPrepareDialog, and each newly shown info resets it to 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. onContextItemSelected sets it before showDialog(3) so that
	 * onPrepareDialog knows what to fetch, and it is saved in the bundle under "GettingTrackInfo".
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewBadHtml compares a live-stream uri with this value; when they are equal,
	 * onPrepareDialog skips the network fetch and shows empty info instead.
	 */
	volatile String lastBadHtml;
	private boolean playlistIsExpandable;
	/**
	 * True only when onCreate had no saved bundle. The first place that sees both the playlist and
	 * the service (onServiceConnected or refreshPlaylistView) may auto-start track 0, then clears
	 * it so this happens once.
	 */
	private boolean isFreshStart;
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int rotation;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Connection to AudioService. On connect it reconciles the activity's playlist with the
	 * service's playlist, refreshes the controls, and may auto-start playback on a fresh start.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service object, so the activity calls the
			// service directly instead of through intents.
			Audio227687.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio227687.this.serviceBound = true;
			Audio227687.this.updateSeekBar();
			// A paused service at bind time starts the blinking time label at once, because no
			// STATE_CHANGED broadcast will arrive for a state that already holds.
			if (Audio227687.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio227687.this.startBlinking();
			}
			if (Audio227687.this.playlist != null && Audio227687.this.audioService != null) {
				Playlist servicePlaylist = Audio227687.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already plays an equivalent playlist, the activity adopts
					// the service's instance so that its current index and state show in the list.
					// Auto-play is turned off so that this hand-over starts nothing.
					if (Audio227687.this.playlist.matches(servicePlaylist)) {
						Audio227687.this.playlist = servicePlaylist;
						Audio227687.this.audioService.startIndex = 0;
						Audio227687.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio227687.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// If the service has no playlist, or an empty one, it receives the activity's
					// playlist with auto-play off, so binding alone does not start playback.
					Audio227687.this.audioService.setPlaylist(Audio227687.this.playlist);
					Audio227687.this.audioService.startIndex = 0;
					Audio227687.this.audioService.setAutoPlay(false);
				}
				if (Audio227687.this.isFreshStart) {
					final boolean samePlaylist = Audio227687.this.playlist.matches(Audio227687.this.audioService.getPlaylist());
					// Example: on a fresh start, a stopped service starts track 0; a service
					// paused on another playlist also starts track 0; a service paused on the same
					// playlist stays paused; a playing service is left alone.
					if (Audio227687.this.audioService.isStopped() || (Audio227687.this.audioService.isPaused() && !samePlaylist)) {
						Audio227687.this.playTrackAt(0);
					}
					Audio227687.this.isFreshStart = false;
				}
			}
			Audio227687.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy nulls
			// it.
			Audio227687.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Binds the cache service through the same binder reference scheme, then queues a save
			// to the activity's own cache file name.
			Audio227687.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio227687.this.cacheServiceBound = true;
			Audio227687.this.audioCacheService.queueSave("Audio227687_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio227687.this.cacheServiceBound = false;
			// The cache observer is dropped along with the connection, since it belongs to the
			// service that just went away.
			Audio227687.this.cacheObserver = null;
		}
	};

	// Toggles the current time text on and off while playback is paused.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (Audio227687.this.currentTimeView != null) {
				if (Audio227687.this.timeVisible) {
					Audio227687.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio227687.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio227687.this.timeVisible = !Audio227687.this.timeVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and the current-time label once per second. It reposts itself only while
	 * the service reports playing, so it stops by itself on pause or stop; updateSeekBar starts
	 * it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio227687.this.audioService != null) {
				if (Audio227687.this.seekBar != null) {
					int position = Audio227687.this.audioService.getPosition();
					// A position of -1 means no position is known; the label then reads "0:00".
					if (position != -1) {
						Audio227687.this.seekBar.setProgress(position);
						Audio227687.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio227687.this.seekBar.setProgress(position);
						Audio227687.this.setCurrentTimeText("0:00");
					}
					if (Audio227687.this.audioService.isPlaying()) {
						// The task is posted on the seek bar view, so it runs on that view's
						// thread.
						Audio227687.this.seekBar.postDelayed(Audio227687.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The defaults enable all three sound targets and both share entries, and select the STREAM
	 * player type; onStart replaces the player type from preferences.
	 */
	public Audio227687() {
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.controlColor = -536870913;
		this.indicatorColor = -536870913;
		this.ringtoneEnabled = true;
		this.notificationSoundEnabled = true;
		this.alarmSoundEnabled = true;
		this.shareEnabled = true;
		this.shareActionEnabled = true;
		this.handler = new Handler();
		this.rotation = -1;
	}

	/**
	 * Static entry points that let callback objects holding an instance show track info or clear
	 * track-info state without reaching into the fields directly.
	 */
	static void showStreamInfo(Audio227687 audio, AudioItem item, TrackInfo2 info) {
		audio.showTrackInfo(item, info);
	}
	static void resetTrackInfoScroll(Audio227687 a) { a.trackInfoScrollY = 0; }
	static void clearTrackInfoItem(Audio227687 a) { a.pendingTrackInfoItem = null; }
	static void clearTrackInfoTask(Audio227687 a) { a.trackInfoTask = null; }

	/**
	 * Second stage of setting a track as a sound; it needs the external-storage write permission.
	 * The stored pending values let onRequestPermissionsResult finish the job. If the permission
	 * is missing, either an explanation dialog or the system request is shown. If it is granted,
	 * the request code maps to a sound type: 1 to 1, 2 to 2, 3 to 4.
	 */
	private void applyRingtoneWithPermission(final int requestCode, final int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		// checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held; any
		// other value starts the request path.
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
						this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialogInterface,
									final int which) {
								// -2 is the negative button and -1 the positive button of the
								// shared confirm dialog; only the positive button goes on to
								// request the permission.
								switch (which) {
								case -2: {
									Audio227687.this.pendingRequestCode = -1;
									Audio227687.this.pendingTrackIndex = -1;
									break;
								}
								case -1: {
									// Uses the stored pendingRequestCode as the permission request
									// code, so onRequestPermissionsResult can tell which sound
									// type was asked for.
									ActivityCompat
											.requestPermissions(
													Audio227687.this,
													new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
													Audio227687.this.pendingRequestCode);
									break;
								}
								default: {
									Audio227687.this.pendingRequestCode = -1;
									Audio227687.this.pendingTrackIndex = -1;
									break;
								}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(
									final DialogInterface dialogInterface) {
								Audio227687.this.pendingRequestCode = -1;
								Audio227687.this.pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
						requestCode);
			}
		} else {
			// The request codes are not sound types: an alarm request (code 3) calls setAsSound
			// with type 4, which matches the cases in getSoundTypeName.
			switch (requestCode) {
			case 1: {
				this.setAsSound(trackIndex, 1);
				break;
			}
			case 2: {
				this.setAsSound(trackIndex, 2);
				break;
			}
			case 3: {
				this.setAsSound(trackIndex, 4);
				break;
			}
			}
			// Cleared only on the direct path; the dialog and permission paths clear the pending
			// values in their own callbacks.
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Below API 23 no special grant is needed to change system settings, so the check passes
	 * there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	/**
	 * Tints the player controls. A color of -1 means "derive it": the control color then comes
	 * from the text color of the toolbar theme, if that theme resolves. Indicators use the theme's
	 * secondary text color, based on the control color, so shuffle and repeat icons look dimmer
	 * when inactive.
	 */
	private void applyColorTheme(final int color) {
		if (color == -1) {
			final int resolveAttrResource = ThemeUtils.resolveThemeRef(this,
					R.attr.toolbar_theme);
			if (resolveAttrResource != 0) {
				this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this,
						resolveAttrResource));
			}
		} else {
			this.controlColor = color;
		}
		// Starts equal to the control color so that indicators still get a tint when no toolbar
		// theme resolves.
		this.indicatorColor = this.controlColor;
		final int toolbarTheme = ThemeUtils.resolveThemeRef(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this,
					toolbarTheme), this.controlColor);
		}
		final ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.controlColor);
		}
		final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.controlColor);
		}
		final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = (ImageView) this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicatorView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			shuffleIndicatorView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicatorView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			repeatIndicatorView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(this.controlColor);
		}
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Takes sound types 1, 2 or 4 (not request codes) and returns their display name; any other
	 * value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type) {
		switch (type) {
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		case 1: {
			return this.getString(R.string.ringtone);
		}
		case 2: {
			return this.getString(R.string.notification_sound);
		}
		case 4: {
			return this.getString(R.string.alarm_sound);
		}
		}
	}

	/**
	 * Treats the device as having phone service unless a TelephonyManager reports PHONE_TYPE_NONE
	 * (0). A missing manager counts as having service, so the ringtone option is still offered.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private void hideRefreshAction() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.a(this.refreshItem);
		}
		this.startProgressWhenActionReady = false;
	}

	/**
	 * Returns false for null and for the uri stored in lastBadHtml; any other uri returns true and
	 * gets a network metadata fetch.
	 */
	private boolean isNewBadHtml(final String s) {
		return s != null && !s.equals(this.lastBadHtml);
	}

	/**
	 * The central gate for controls: seeking, prev/next routing, button state and broadcast
	 * handling act on the service only while it plays a playlist that matches the activity's own.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Needs a bound cache service and a non-empty uri; it then checks that the cache file really
	 * exists on disk.
	 */
	private boolean isCachedFilePresent(final String uri) {
		return this.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(this.audioCacheService.getFilePath(uri)).exists();
	}

	private void updateModeIndicators() {
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	/**
	 * Forces the label visible after stopping, so blinking never leaves it hidden on an "off"
	 * phase.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again when onStop has nulled it, then zeroes both the bar and the time
	 * label.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	/**
	 * Moves the service's play position into a newly loaded playlist, so the list marks the track
	 * that is really playing, then hands that playlist to the service. If the service holds a
	 * non-equal playlist that does not match the new one, the method returns early and the service
	 * keeps its own.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareStateCopy();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Reuses the service's current index when the item there is the service's
					// current item. Otherwise it searches the new list for that item, first by
					// identity and then by uri. Example: if the item turns up at index 4 in the
					// new list, 4 becomes the current index; if it is missing everywhere, the
					// index stays -1 and nothing is set.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so that the row indicators of the new list
				// match it.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, no older than
	 * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.action.LOAD",
				null, this, Audio227687_PlaylistManager.class);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227687_playlist.json");
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Rebinds the controls to the service's state. The seek bar is looked up again on every call
	 * because onStop nulls it. The bar is enabled only while the service plays this playlist, and
	 * its maximum becomes the track duration in the same units as getPosition.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title comes from the service only when the title view is not cached,
					// which is the case after onStop or playTrackAt cleared it.
					if (this.trackTitleView == null) {
						this.setTrackTitleText(this.audioService.getNowPlayingText());
					}
					final int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					final int duration = this.audioService.getDuration();
					// -1 from getDuration means the length is unknown, so the total label reads
					// "0:00".
					if (duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					} else {
						this.setTotalTimeText("0:00");
					}
					if (this.audioService.isPlaying()) {
						// Starts the once-per-second updater. It is posted only while playing, so
						// a paused track does not schedule it.
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// The listener is installed again on each call. User drags seek the service only
				// while it still plays this playlist; the label follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar bar,
							final int progress, final boolean fromUser) {
						if (fromUser && Audio227687.this.audioService != null) {
							if (Audio227687.this.isPlayingPlaylist()) {
								Audio227687.this.audioService.seekTo(progress);
							}
							Audio227687.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar bar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Installs the adapter the first time and afterwards only swaps its playlist, so the list
	 * keeps its adapter. It then scrolls to the "listIndex" row saved by savePlaybackState and
	 * runs the one-time fresh-start auto-play check.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
						this, this.playlist, R.layout.audio_list_row_audio227687));
			} else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(this.playlist);
				}
			}
			final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			if (this.isFreshStart && this.playlist != null && this.audioService != null) {
				final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				// Same rule as in onServiceConnected: a stopped service, or one paused on a
				// different playlist, starts track 0. Whichever of the two paths first has both
				// the playlist and the service consumes isFreshStart.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					this.playTrackAt(0);
				}
				this.isFreshStart = false;
			}
		}
	}

	/**
	 * Persists the first fully visible row, the playback state name and the current track index in
	 * the activity's private preferences. commit() writes them synchronously before the pause
	 * returns.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example on an empty list; 0 is stored instead.
			if (position == -1) {
				position = 0;
			}
			final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", position);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playbackState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Hands the playlist to the manager through its static setter before starting the SAVE intent,
	 * so the service finds the playlist already in place when the intent runs.
	 */
	private void savePlaylistState() {
		final Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.action.SAVE",
				null, this, Audio227687_PlaylistManager.class);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227687_playlist.json");
		Audio227687_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Checks the conditions in order (mounted storage, a playlist, a valid index, an item that is
	 * not a live stream, telephony for ringtones) and shows a toast at the first one that fails.
	 * If all pass, SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void setAsSound(final int trackIndex, final int soundType) {
		if ("mounted".equals(Environment
				.getExternalStorageState())) {
			if (this.playlist != null) {
				final AudioItem item;
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								this.getString(
										R.string.unable_to_set_live_stream,
										new Object[] { this.getSoundTypeName(soundType) }),
								Toast.LENGTH_LONG).show();
					} else if (!this.hasPhoneService() && soundType == 1) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					this.getString(
							R.string.unable_to_set_no_external_storage,
							new Object[] { this.getSoundTypeName(soundType) }),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Applies the repeat mode to the service, the activity's playlist and the icon, then persists
	 * it under "REPEAT_MODE" in the shared "AudioActivity" preferences that getRepeatMode reads
	 * back. A null or empty message skips the toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (s != null && s.length() > 0) {
			this.showToast(s);
		}
	}

	/**
	 * Applies the shuffle mode to both playlists and persists it under "PLAYLIST_MODE". When
	 * turning shuffle on, the service's list is reshuffled only if its order differs from the
	 * activity's list, so a shared instance that was just shuffled is not shuffled twice.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				final boolean reshuffle = this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist);
				if (reshuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIcon(shuffleMode);
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (s != null && s.length() > 0) {
			this.showToast(s);
		}
	}

	private void setTotalTimeText(final String s) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(s);
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, so it can be saved and
	 * restored.
	 */
	private void setTrackTitleText(final String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * The same click listener serves both buttons; callers tell them apart by the which value (-1
	 * positive, -2 negative).
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener onClickListener,
			final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * If the menu item does not exist yet, it sets startProgressWhenActionReady so
	 * onCreateOptionsMenu can repeat the call later.
	 */
	private void showRefreshAction() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.b(this.refreshItem);
			this.startProgressWhenActionReady = false;
		} else {
			this.startProgressWhenActionReady = true;
		}
	}

	/**
	 * Reuses a single Toast, so quick successive messages replace the visible text instead of
	 * queueing up.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * Fills the fields read by onPrepareDialog. For stream info the title becomes the item title,
	 * a blank line and the stream description. Listener statistics go on separate lines: status
	 * (nonzero is online), current and unique listeners, peak, maximum and bitrate. Artist, album
	 * and year are always blanked, so those sections stay hidden.
	 */
	private void fillTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			final String separator = System.getProperty("line.separator");
			if (trackInfo.getDescription().length() > 0) {
				this.trackInfoTitle = item.title + separator + separator + trackInfo.getDescription();
			} else {
				this.trackInfoTitle = item.title;
			}
			this.trackInfoShoutcast = new StringBuilder()
					.append(trackInfo.status != 0 ? this.getString(R.string.metadata_status_online)
							: this.getString(R.string.metadata_status_offline))
					.append(separator)
					.append(this.getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
					.append(separator)
					.append(this.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(trackInfo.peakListeners)))
					.append(separator)
					.append(this.getString(R.string.metadata_max_listeners,
							Integer.valueOf(trackInfo.maxListeners)))
					.append(separator)
					.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
					.toString();
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Clears the task state at once, then posts the dialog work through the handler: it removes
	 * progress dialog 3, fills the fields, resets the scroll and opens info dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio227687.this.removeDialog(3);
					Audio227687.this.fillTrackInfo(item, trackInfo);
					Audio227687.this.trackInfoScrollY = 0;
					Audio227687.this.showingTrackInfo = true;
					Audio227687.this.showDialog(2);
					Audio227687.this.isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while playing and while the
	 * service plays this playlist.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean showPause = playing && this.isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * OFF shows the repeat icon in the dim indicator color. ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain repeat icon, both in the full control color, so an active mode
	 * stands out.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			default:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(
						this.indicatorColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(
						this.controlColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * SEQUENTIAL uses the dim indicator color; SHUFFLE keeps the current drawable and switches
	 * only the tint to the control color.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
			default:
				imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(
						this.indicatorColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(
						this.indicatorColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageButton.setColorFilter(
						this.controlColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Background pass that brings each cache record into line with reality and the service's
	 * state. It returns true when any record changed, and onPostExecute then redraws the list.
	 * onStop cancels it.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio227687 activity;

		@Override
		protected final Object doInBackground(final Object... params) {
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				final boolean cachingEnabled = CacheSettings.isStorageAvailable();
				final boolean autoDownload = PreferenceFlags.isAutoDownloadEnabled();
				boolean updated;
				if (this.activity.audioService != null) {
					final boolean samePlaylist = this.activity.playlist
							.matches(this.activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (samePlaylist) {
						currentItem = this.activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					final int count = this.activity.playlist.size();
					updated = false;
					for (int index = 0; index < count; ++index) {
						// Cancellation is checked before each item, so a cancel stops the loop
						// between records.
						if (this.isCancelled()) {
							break;
						}
						final AudioItem item = this.activity.playlist.getItem(index);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrent = item.isSameAs(currentItem);
							if (this.activity.audioCacheService.isCached(uri)) {
								final CacheItem cacheItem = this.activity.audioCacheService
										.getItem(uri);
								// A record marked downloaded loses that flag when caching storage
								// is unavailable or the file is gone. Example: storage unmounted
								// makes cachingEnabled false, so every downloaded record is
								// cleared.
								if (cacheItem.downloaded && !(cachingEnabled && this.activity.isCachedFilePresent(uri))) {
									this.activity.audioCacheService.setDownloaded(uri, false);
									updated = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued records are downloaded only if auto-download is on and
								// the item is a downloadable non-live track.
								if (autoDownload
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										this.activity.audioCacheService.download(item.uri,
												false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									this.activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the live service state, overriding any status set above.
							if (samePlaylist && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										this.activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					final int count = this.activity.playlist.size();
					updated = false;
					for (int index = 0; index < count; ++index) {
						if (this.isCancelled()) {
							break;
						}
						final AudioItem item = this.activity.playlist.getItem(index);
						if (item != null) {
							final String uri = item.uri;
							if (this.activity.audioCacheService.isCached(uri)
									&& this.activity.audioCacheService.getItem(uri).downloaded
									&& !(cachingEnabled && this.activity.isCachedFilePresent(uri))) {
								this.activity.audioCacheService.setDownloaded(uri, false);
								updated = true;
							}
						}
					}
				}
				changed = updated;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object o) {
			final Boolean result = (Boolean) o;
			// A cancelled pass never touches the list, even when it changed records before the
			// cancel.
			if (!this.isCancelled() && result && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Reacts to broadcasts from AudioService only while the service plays this activity's
	 * playlist; broadcasts about other playlists are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (Audio227687.this.isPlayingPlaylist()) {
				if ("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED".equals(action)) {
					final String name = intent.getStringExtra("com.example.ringtonesnokia3310.extra.STATE");
					intent.getIntExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState
							.valueOf(name)) {
					// Preparing shows the new title and the pause button and resets the time to
					// 0:00 before the real position arrives.
					case Preparing:
						if (Audio227687.this.audioService != null) {
							Audio227687.this.setTrackTitleText(Audio227687.this.audioService.getNowPlayingText());
						}
						Audio227687.this.updatePlayPauseButtons(true);
						Audio227687.this.stopBlinking();
						if (Audio227687.this.seekBar != null) {
							Audio227687.this.seekBar.setProgress(0);
						}
						Audio227687.this.setCurrentTimeText("0:00");
						break;
					// On stop the title is blanked unless it already shows the "no track" text,
					// which is left in place.
					case Stopped:
						Audio227687.this.resetSeekBar();
						Audio227687.this.updatePlayPauseButtons(false);
						Audio227687.this.stopBlinking();
						if (Audio227687.this.statusText != null
								&& !Audio227687.this.statusText
										.equals(Audio227687.this
												.getString(R.string.no_track))) {
							Audio227687.this.setTrackTitleText("");
						}
						break;
					case Playing:
						Audio227687.this.updateSeekBar();
						Audio227687.this.updatePlayPauseButtons(true);
						Audio227687.this.stopBlinking();
						break;
					case Paused:
						Audio227687.this.updatePlayPauseButtons(false);
						Audio227687.this.startBlinking();
						break;
					default:
						break;
					}
					// Every state change redraws all rows, so the per-row playing indicators
					// follow the service.
					final RecyclerView.Adapter adapter = Audio227687.this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (Audio227687.this.seekBar != null) {
						final int intExtra = intent.getIntExtra(
								"com.example.ringtonesnokia3310.extra.SEEK_POSITION", 0);
						Audio227687.this.seekBar.setProgress(intExtra);
						Audio227687.this
								.setCurrentTimeText(TimeFormatter.format(intExtra));
					}
				} else if ("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String stringExtra = intent.getStringExtra("com.example.ringtonesnokia3310.extra.NOW_PLAYING_TEXT");
					// Empty text becomes "no track". Non-empty text is blanked while the service
					// is stopped and the title is not already "no track", matching the Stopped
					// handling above.
					if (stringExtra == null || stringExtra.length() == 0) {
						stringExtra = Audio227687.this
								.getString(R.string.no_track);
					} else if (Audio227687.this.audioService != null
							&& Audio227687.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Audio227687.this.statusText != null
							&& !Audio227687.this.statusText
									.equals(Audio227687.this
											.getString(R.string.no_track))) {
						stringExtra = "";
					}
					Audio227687.this.setTrackTitleText(stringExtra);
				} else if (!"com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED"
						.equals(action)) {
					// TRACK_CHANGED is ignored here; an ERROR broadcast with a message shows that
					// message in the title area.
					if ("com.example.ringtonesnokia3310.broadcast.ERROR".equals(action)) {
						final String errorMessage = intent.getStringExtra("com.example.ringtonesnokia3310.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							Audio227687.this.setTrackTitleText(errorMessage);
						}
					}
				}
			}
		}
	}

	/**
	 * Receives results from the playlist manager service: loaded, not loaded, expanded, saved or
	 * error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the field is replaced: the service takes the new playlist only
				// when it has none or when its playlist matches the old one. Example: a service
				// playing an unrelated playlist keeps playing it.
				final boolean updateService = Audio227687.this.audioService != null
						&& (Audio227687.this.audioService.getPlaylist() == null || Audio227687.this.audioService
								.getPlaylist().matches(Audio227687.this.playlist));
				final Playlist.RepeatMode repeatMode = Audio227687.this
						.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio227687.this
						.getShuffleMode();
				final Playlist currentPlaylist = Audio227687_PlaylistManager
						.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio227687.this.playlist = currentPlaylist;
					// Stored shuffle and repeat modes override whatever the loaded file carried,
					// so user choices survive a reload.
					Audio227687.this.playlist.repeatMode = repeatMode;
					Audio227687.this.playlist.shuffleMode = shuffleMode;
					Audio227687.this.syncServicePlaylist(Audio227687.this.playlist);
					Audio227687.this.refreshPlaylistView();
					Audio227687.this.updateModeIndicators();
					// Saves the playlist straight after loading.
					Audio227687.this.savePlaylistState();
					if (updateService) {
						Audio227687.this.audioService
								.setPlaylist(Audio227687.this.playlist);
						Audio227687.this.audioService.startIndex = 0;
					}
					Audio227687.this.updateSeekBar();
					if (Audio227687.this.audioService != null
							&& Audio227687.this.isPlayingPlaylist()
							&& Audio227687.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						// A paused service restarts the blinking label, because the seek bar
						// refresh above does not.
						Audio227687.this.startBlinking();
					}
				}
			} else if ("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A missing or expired saved playlist falls back to expanding one from the
				// resource arrays.
				Audio227687.this.expandPlaylist();
			} else if ("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				final boolean updateService = Audio227687.this.audioService != null
						&& (Audio227687.this.audioService.getPlaylist() == null || Audio227687.this.audioService
								.getPlaylist().matches(Audio227687.this.playlist));
				final Playlist.RepeatMode repeatMode = Audio227687.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio227687.this.getShuffleMode();
				final Playlist currentPlaylist = Audio227687_PlaylistManager
						.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio227687.this.playlist = currentPlaylist;
					Audio227687.this.playlist.repeatMode = repeatMode;
					Audio227687.this.playlist.shuffleMode = shuffleMode;
					Audio227687.this.syncServicePlaylist(Audio227687.this.playlist);
					Audio227687.this.refreshPlaylistView();
					Audio227687.this.updateModeIndicators();
					if (updateService) {
						Audio227687.this.audioService
								.setPlaylist(Audio227687.this.playlist);
						Audio227687.this.audioService.startIndex = 0;
					}
				}
				// The refresh action is hidden once expanding ends, even when no playlist came
				// back.
				Audio227687.this.hideRefreshAction();
			} else {
				if ("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.broadcast.PLAYLIST_SAVED"
						.equals(action)) {
					return;
				}
				if ("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.broadcast.ERROR".equals(action)) {
					final String stringExtra = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS");
					if (stringExtra != null) {
						// Of the error statuses, only ERROR_EXPANDING has an effect here: it hides
						// the refresh action.
						switch (PlaylistStatus.valueOf(stringExtra)) {
						case ERROR_EXPANDING:
							Audio227687.this.hideRefreshAction();
							return;
						default:
							return;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.example.ringtonesnokia3310.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Builds the "listening to" text for a track. Example: title "Song", artist "Ann", no album,
	 * year "Y" gives "Song (Ann, Y)"; for a stream, a space and the uri follow. Without a title,
	 * the uri alone is used.
	 */
	private String describeTrack(final AudioItem audioItem) {
		String string = "";
		if (audioItem != null) {
			string = audioItem.title;
			if (string == null || string.length() <= 0) {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					string = audioItem.uri;
				} else {
					string = "";
				}
			} else {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String s = string + " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s = s + ", " + album;
						}
						if (hasYear) {
							s = s + ", " + year;
						}
					} else if (hasAlbum) {
						s += album;
						if (hasYear) {
							s = s + ", " + year;
						}
					} else if (hasYear) {
						s += year;
					}
					string = s + ")";
				}
				if (audioItem.isStream()) {
					if (string.length() > 0) {
						string += " ";
					}
					string += audioItem.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, new Object[] { string });
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as a row without a position, are ignored.
		if (position >= 0) {
			this.playTrackAt(position);
			getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio227687_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Audio227687.themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent intent) {
		// 50 is the request code passed by requestWriteSettingsPermission. If the settings grant
		// now holds, the pending flow continues with the storage-permission stage; otherwise it is
		// dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.applyRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons. Prev and next go to the service only while it plays this
	 * playlist; otherwise they just move the list cursor and redraw. Repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					// Play always replaces the service's playlist with this one, then starts at
					// the list's current index, or 0 when there is no playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					this.startService(new Intent(this.audioService.getPlayAction(),
							null, this, this.audioService
									.getClass()).putExtra(
							"com.example.ringtonesnokia3310.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0).putExtra(
							"com.example.ringtonesnokia3310.extra.PLAYER_TYPE",
							0));
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(),
							null, this, this.audioService
									.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(),
							null, this, this.audioService
									.getClass()));
				}
			} else if (id == R.id.prev) {
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(),
							null, this, this.audioService
									.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(),
							null, this, this.audioService
									.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (this.getRepeatMode()) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF,
							this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The menu item id is the track position and the group id selects the action, as set up by
	 * onCreateItemContextMenu. Unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		boolean onContextItemSelected;
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
			case 1: {
				if (this.ringtoneEnabled) {
					// Sound flows need two grants. Example: group 2 on API 23 or later without the
					// settings grant shows the settings prompt; onActivityResult with code 50 then
					// calls applyRingtoneWithPermission(2, position), which checks storage and
					// ends in setAsSound(position, 2).
					if (this.canWriteSettings()) {
						this.applyRingtoneWithPermission(1, itemId);
						break;
					}
					this.requestWriteSettingsPermission(1, itemId);
				}
				break;
			}
			case 2: {
				if (this.notificationSoundEnabled) {
					if (this.canWriteSettings()) {
						this.applyRingtoneWithPermission(2, itemId);
						break;
					}
					this.requestWriteSettingsPermission(2, itemId);
				}
				break;
			}
			case 3: {
				if (this.alarmSoundEnabled) {
					if (this.canWriteSettings()) {
						this.applyRingtoneWithPermission(3, itemId);
						break;
					}
					this.requestWriteSettingsPermission(3, itemId);
				}
				break;
			}
			case 4: {
				if (this.shareEnabled) {
					Intent intent;
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							final String description = this.describeTrack(item);
							// An empty description falls back to the listening-to text built from
							// the accent color's name.
							final String text = description.length() == 0
									? this.getString(R.string.listening_to,
											new Object[] { AccentColors.getColorName(this, this.accentColor) })
									: description;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			}
			case 6: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						item.type.isLiveStream();
						// Set before showDialog(3) because onPrepareDialog for that dialog reads
						// it to choose and start a metadata task.
						this.pendingTrackInfoItem = item;
						this.showDialog(3);
					}
				}
				break;
			}
			case 11: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Uses the bound cache service when there is one; otherwise a DOWNLOAD
						// intent with AUTOPLAY true starts the service.
						if (this.audioCacheService != null) {
							this.audioCacheService.download(item.uri, false, true);
						} else {
							final Intent intent = new Intent(
									"com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI",
									item.uri);
							intent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY",
									true);
							this.startService(intent);
						}
						getEventName();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 12: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					// Download-only variant: the direct call and the intent both ask for no
					// auto-play.
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(item.uri, false, false);
							break;
						}
						final Intent intent = new Intent(
								"com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI",
								item.uri);
						intent.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY",
								false);
						this.startService(intent);
					}
				}
				break;
			}
			case 13: {
				if (this.playlist != null && this.audioCacheService != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						this.audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case 14: {
				this.playTrackAt(itemId);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case 15: {
				this.playTrackAt(itemId);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// Pause and stop act only on the row that is the service's current track of this
				// playlist; other rows do nothing.
				if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService
							.getPauseAction(), null,
							this, this.audioService
									.getClass()));
				}
				break;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService
							.getStopAction(), null,
							this, this.audioService
									.getClass()));
				}
				break;
			}
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean changed;
					// For the current track this seeks to 0 and resets saved progress; for other
					// rows only the cached progress is reset, which needs the cache service.
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = this.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(item.uri);
							break;
						}
						final Intent intent = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DELETE", null,
								this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI",
								item.uri);
						this.startService(intent);
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
			}
			onContextItemSelected = true;
		} else {
			onContextItemSelected = super.onContextItemSelected(menuItem);
		}
		return onContextItemSelected;
	}

	/**
	 * Builds the controls and the list, restores saved dialog and title state, then obtains a
	 * playlist. An expandable playlist is loaded through the manager service, any other is built
	 * directly from resources. When the manager is already busy, its broadcasts deliver the result
	 * instead.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.setToolbarTitle(R.string.Audio227687_activity_title);
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1) {
			this.accentColor = AccentColors.defaultAccent(this);
		}
		final boolean restored = bundle != null;
		boolean trackInfoPending = false;
		if (restored) {
			this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// Remembers whether a track-info dialog or fetch was in progress before recreation;
			// this affects the load age below.
			trackInfoPending = (this.pendingTrackInfoItem != null || this.showingTrackInfo);
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitleText(this.statusText);
			}
			this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		this.isFreshStart = (bundle == null);
		if (!Audio227687_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio227687_track_types, R.array.Audio227687_track_files);
			if (this.playlistIsExpandable) {
				this.needRefreshAction = true;
				long maxAge;
				// One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; while track info is showing or
				// pending, the maximum age passed is 0 instead.
				if (this.showingTrackInfo || trackInfoPending) {
					maxAge = 0L;
				} else {
					maxAge = 86400000L;
				}
				this.loadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built on the spot from the resource arrays, with
				// the stored shuffle and repeat modes, and shown at once.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio227687/playlist_709048_417767_227687";
				final Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio227687_track_files,
						R.array.Audio227687_track_titles, R.array.Audio227687_track_descriptions,
						R.array.Audio227687_track_types);
				tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = this.getShuffleMode();
				tracksBuilder.repeatMode = this.getRepeatMode();
				tracksBuilder.ownerClassName = this.getClass().getName();
				this.playlist = tracksBuilder.build();
				this.refreshPlaylistView();
			}
		} else {
			// On recreation the saved expandability flag is kept; only a fresh start recomputes it
			// while the manager is busy.
			if (bundle == null) {
				this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio227687_track_types, R.array.Audio227687_track_files);
				this.needRefreshAction = this.playlistIsExpandable;
			}
			if (Audio227687_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
		this.setVolumeControlStream(3);
		AdManager.showAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.rotation = defaultDisplay.getRotation();
		}
		// -1 makes applyColorTheme take colors from the toolbar theme until onToolbarSwatchReady
		// supplies real ones.
		this.applyColorTheme(-1);
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 is the "getting track info" progress; other ids
	 * go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog onCreateDialog;
		switch (id) {
		default: {
			onCreateDialog = super.onCreateDialog(id);
			break;
		}
		case 2: {
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			onCreateDialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int which) {
					Audio227687.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialogInterface) {
					Audio227687.this.showingTrackInfo = false;
				}
			}).create();
			break;
		}
		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			onCreateDialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialogInterface) {
					// Cancelling the progress dialog cancels the running fetch and clears its
					// state; without a running task, cancelling changes nothing here.
					if (Audio227687.this.trackInfoTask != null) {
						Audio227687.this.trackInfoTask.cancel(true);
						Audio227687.this.trackInfoTask = null;
						Audio227687.this.pendingTrackInfoItem = null;
						Audio227687.this.removeDialog(3);
					}
				}
			});
			break;
		}
		}
		return onCreateDialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar rather
				// than in the overflow.
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// A refresh action requested before the menu existed is applied now that refreshItem is
		// known.
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenActionReady) {
				this.showRefreshAction();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any metadata fetch, so a late result does not try to show a dialog on a
		// destroyed activity.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
	}

	/**
	 * Shuffle choices return false, so the superclass also sees them. Repeat choices count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
		default: {
			handled = false;
			break;
		}
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case R.id.repeat_mode_single: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case R.id.repeat_mode_all: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case R.id.refresh: {
			// Saves the scroll position first so that the list can return to the same row after
			// expanding.
			this.savePlaybackState();
			this.expandPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.share: {
			String string = "";
			// Prefers the service's now-playing text (unless it is "no track") and appends a
			// stream's uri; with no service track, it describes the list's current item.
			if (this.audioService != null && this.audioService.hasTrack()) {
				final String nowPlaying = this.audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
					string = this.getString(R.string.listening_to, nowPlaying);
				}
				final AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isStream()) {
					if (string.length() > 0) {
						string += " ";
					}
					string += currentItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				string = this.describeTrack(this.playlist.getCurrentItem());
			}
			final String text = string.length() == 0
					? this.getString(R.string.listening_to, AccentColors.getColorName(this, this.accentColor))
					: string;
			final Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			this.startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop: {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	/**
	 * Dialog 2 shows each info section (heading, rule and text) only when its text is non-empty.
	 * Dialog 3 chooses the metadata source: a network fetch for live streams, a file descriptor
	 * for asset tracks, and a file task for other tracks.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						textView.setText(this.trackInfoTitle);
					} else {
						textView.setText(this.getString(R.string.track_has_no_title));
					}
				}
				final View view = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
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
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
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
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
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
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so that the scroll runs after the dialog has laid out its
							// text; an earlier scroll would be clamped to an empty view.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio227687.this.trackInfoScrollY);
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
		} else if (id == 3) {
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A uri equal to lastBadHtml skips the network fetch and shows empty info
					// right away.
					if (this.isNewBadHtml(item.uri)) {
						this.pendingTrackInfoItem = item;
						final Audio227687Closure16 callback = new Audio227687Closure16(this, item);
						final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
						this.trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[] { item.uri });
					} else {
						this.showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					this.pendingTrackInfoItem = item;
					final Audio227687Closure17 callback = new Audio227687Closure17(this, item);
					if (item.isAsset()) {
						final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
						this.trackInfoTask = assetMetadataTask;
						try {
							final String uri = item.uri;
							final String folder = this.playlist != null ? this.playlist.folder : null;
							// Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null
							// or empty folder leaves the uri as is.
							final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetMetadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						} catch (IOException ex) {
							// If the asset cannot be opened, the fetch state is cleared before
							// posting the follow-up, so no stale task remains.
							ex.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio227687Closure18(this, item));
							}
						}
					} else {
						final FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(callback);
						this.trackInfoTask = fileTrackInfoTask;
						fileTrackInfoTask.execute(new String[] { item.uri });
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Audio227687Closure19(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				int checkedId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					checkedId = R.id.shuffle_mode_off;
				} else {
					checkedId = R.id.shuffle_mode_on;
				}
				final MenuItem shuffleItem = subMenu.findItem(checkedId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatMenuGroupItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuGroupItem != null) {
			final SubMenu subMenu = repeatMenuGroupItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int checkedId;
				switch (repeatMode) {
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				}
				final MenuItem repeatItem = subMenu.findItem(checkedId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		// Grant results use 0 for PERMISSION_GRANTED. Codes 1, 2 and 3 map to sound types 1, 2 and
		// 4; a denial just drops the flow.
		switch (requestCode) {
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setAsSound(this.pendingTrackIndex, 1);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setAsSound(this.pendingTrackIndex, 2);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setAsSound(this.pendingTrackIndex, 4);
			}
			break;
		}
		}
		// Pending values are cleared for every request code, including codes handed to the
		// superclass.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists resync on restart: an expanded status expands again, and a
		// saved status reloads with a one-day maximum age.
		if (this.playlistIsExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio227687_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated; onPause clears the flag again.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, fetch and title state that onCreate reads back. The scroll offset is saved
	 * only while the info dialog shows, so otherwise it restores as 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
			if (viewById != null) {
				this.trackInfoScrollY = viewById.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when neither bound nor already binding, since onStart also runs after each
		// onStop.
		if (!this.serviceBound && !this.bindingService) {
			this.bindingService = true;
			final Intent intent = new Intent("com.example.ringtonesnokia3310.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field again, so registrations stay paired.
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.ringtonesnokia3310.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.example.ringtonesnokia3310.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}
		// Refreshes the controls in case the service is already bound; otherwise
		// onServiceConnected does it.
		this.updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (blinker != null) {
			blinker.stop();
		}
		// Saves an expandable playlist on stop unless the manager is already saving or expanding
		// it.
		if (this.playlistIsExpandable && !Audio227687_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylistState();
		}
		if (this.cacheUpdateTask != null) {
			this.cacheUpdateTask.cancel(true);
			this.cacheUpdateTask = null;
		}
		if (this.serviceBound) {
			// Both flags are cleared after unbinding so the next onStart binds again.
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindingService = false;
		}
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// The cached views are dropped so the next lookup finds them again; a null trackTitleView
		// also makes updateSeekBar refresh the title.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
		// A background of -1 leaves the controls bar color unchanged; the foreground is passed on,
		// where -1 again means "take it from the theme".
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyColorTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Puts the row position into each item's id, which onContextItemSelected reads back. Group 6
	 * is track info, 1 ringtone (only with phone service), 2 notification, 3 alarm and 4 share,
	 * each added only when its option is enabled.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && this.hasPhoneService()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationSoundEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmSoundEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Seeds the manager with an empty playlist that carries the path and modes, then asks it to
	 * expand from the resource arrays and save the result. The answer arrives as
	 * PLAYLIST_EXPANDED; the refresh action stays visible meanwhile.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.example.ringtonesnokia3310.Audio227687.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Audio227687_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio227687/playlist_709048_417767_227687";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio227687_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227687_track_files);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227687_track_titles);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227687_track_descriptions);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227687_track_types);
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227687_playlist.json");
		intent.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshAction();
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF when none is saved. The playlist, service
	 * and OFF fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = null;
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none is saved; the later
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", MODE_PRIVATE);
		Playlist.ShuffleMode shuffleMode = null;
		if (sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Always moves the list's current index, but starts playback only when the adapter has an item
	 * at that position and a service reference exists. The play intent also binds the service if
	 * it is not bound yet; otherwise the controls refresh at once.
	 */
	private void playTrackAt(final int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(),
					null, this, this.audioService.getClass());
			intent.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", position);
			this.startService(intent);
			// Nulling the cached title view makes the next updateSeekBar take the new track's
			// title from the service.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.bindingService = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateSeekBar();
			}
		}
	}

	/**
	 * First stage of setting a sound on API 23 or later: the positive button opens the system
	 * write-settings screen for this app with request code 50, and onActivityResult continues the
	 * flow from there.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
				default: {
					Audio227687.this.pendingRequestCode = -1;
					Audio227687.this.pendingTrackIndex = -1;
					break;
				}
				case -1: {
					final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.example.ringtonesnokia3310"));
					Audio227687.this.startActivityForResult(intent, 50);
					break;
				}
				case -2: {
					Audio227687.this.pendingRequestCode = -1;
					Audio227687.this.pendingTrackIndex = -1;
					break;
				}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialogInterface) {
				Audio227687.this.pendingRequestCode = -1;
				Audio227687.this.pendingTrackIndex = -1;
			}
		});
	}
}
