/*
 * Runs an audio playlist screen: it gets a playlist, shows it in a RecyclerView, and controls
 * playback by binding to AudioService and sending it action intents. Playback state comes back as
 * broadcasts, which AudioServiceReceiver turns into button, seek bar, title and blinking-time
 * updates, but only while the service holds a playlist matching this screen's. Loading and
 * expansion of the playlist run in Audio227655_PlaylistManager and report back through
 * PlaylistManagerReceiver; a loaded or expanded playlist replaces the playlist field, is synced
 * into the service and is rebound to the adapter. Shuffle and repeat modes are kept in shared
 * preferences and re-read each time they are needed. Long-press menus set a track as ringtone,
 * notification or alarm sound after write-settings and storage permission steps, share a track, or
 * show track metadata through a progress dialog that starts a background fetch. The receivers and
 * the service binding are set up in onStart and released in onStop.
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

public class Audio227655 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	// Checks whether the parent activity can be reached
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	// Color schemes
	private int defaultTint = 0xdfffffff;
	/**
	 * Both tints start with the same ARGB value and are overwritten by applyColors. defaultTint
	 * colors the transport buttons, title and time labels. The indicator methods use activeTint
	 * for the sequential and repeat-off states, and defaultTint for the shuffle, one-track and
	 * all-tracks states.
	 */
	private int activeTint = 0xdfffffff;
	/**
	 * Set only by onToolbarSwatchReady when a custom window color arrives, and then painted onto
	 * the music controls panel.
	 */
	private int controlsBackgroundColor;
	/**
	 * -1 means not chosen yet; onCreate replaces it with AccentColors.defaultAccent, and both
	 * share paths pass it to AccentColors.getColorName to build the fallback text.
	 */
	int sourceId = -1;

	// Audio service
	private boolean serviceBinding = false;
	/**
	 * serviceBinding is raised when onStart or playTrackAt calls bindService, and serviceBound
	 * when the connection arrives. onStart binds only when both are false, so repeated starts
	 * while a bind is pending do not bind again. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private AudioService audioService;
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		// Runs on the main thread when a bind from onStart or playTrackAt completes. The service
		// reference is stored first because updateSeekBar, the paused-blink check and the playlist
		// reconciliation all read audioService. The play mode indicators are refreshed last from
		// the stored modes.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Keep a reference to the service
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Update the buttons enabled state
			updateSeekBar();

			// Blink the time
			if (audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			// Take over the service playlist if it matches ours, otherwise
			// load our playlist into the service
			if (playlist != null && audioService != null)
			{
				// There are three cases. A non-empty service playlist that matches ours replaces
				// the field, so the activity and the service share one instance, with its current
				// index and state. A non-empty one that does not match is left playing untouched.
				// An empty or absent one receives our playlist with auto-play off.
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0)
				{
					if (playlist.matches(p))
					{
						playlist = p;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(p);
					}
				}
				else
				{
					// Load our playlist into the audio service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// pendingRefresh is true only after a fresh onCreate. It is consumed here or by
				// the same block in setupAdapter, whichever first sees both a playlist and a
				// service. Track 0 starts when the service is stopped, or paused on another
				// playlist; a service paused on ours stays paused. The flag is cleared either way,
				// so auto-play happens at most once per fresh start.
				if (pendingRefresh)
				{
					boolean playlistLoaded = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded))
						playTrackAt(0);
					pendingRefresh = false;
				}
			}

			// Update the shuffle and repeat indicators
			updateShuffleIndicator(readShuffleMode());
			updateRepeatIndicator(readRepeatMode());
		}

		// Only the bound flag is cleared here; the audioService field itself is nulled in
		// onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	// Audio cache service
	private boolean cacheServiceBound;
	/**
	 * cacheService is filled by cacheConnection and read by the download, cancel, delete and
	 * progress-reset menu actions and by CacheSyncTask. When it is null, download and delete fall
	 * back to intents sent to AudioCacheService, while cancel and progress reset are skipped.
	 */
	private AudioCacheService cacheService;
	private CacheSession cacheSession;
	private CacheSyncTask cacheTask;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Takes the service from the binder's reference and at once queues a save of this
			// screen's cache data file by name.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.queueSave("Audio227655_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			// The session is dropped together with the connection, so a reconnect starts without
			// one.
			cacheSession = null;
		}
	};

	// UI elements
	private View trackInfoView;

	// Activity state
	boolean showingTrackInfo;
	/**
	 * These fields hold the text last shown in the track info dialog. setTrackInfo writes them,
	 * onSaveInstanceState saves them, onCreate reads them back and onPrepareDialog renders them,
	 * so the dialog content and scroll offset survive a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingTrackItem is the row whose info is being fetched. It is set before
	 * showDialog(TRACK_INFO_PROGRESS) and read by onPrepareDialog. It is cleared when the result
	 * is shown, when the asset open fails, when the dialog is canceled, or in onDestroy. A
	 * non-null saved value makes onCreate treat track info as being restored.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, kept so that the cancel listener and onDestroy can stop it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * hasNewBadHtml compares an item's uri against this value, and an equal uri skips the network
	 * metadata fetch for a live stream. volatile makes a write from any thread visible to reads on
	 * the UI thread.
	 */
	volatile String lastBadHtml;

	// Playlist view
	private boolean pendingRefresh;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist this screen shows. It is replaced, not edited in place, when the manager
	 * reports a loaded or expanded playlist, and onServiceConnected may swap in the service's own
	 * matching instance.
	 */
	private Playlist playlist;

	/**
	 * Receives the text color from onToolbarSwatchReady, or -1 from onCreate. With -1 the toolbar
	 * theme's text color is used when that theme attribute resolves; otherwise the current
	 * defaultTint is kept. Each control is looked up by id and skipped when absent, so calling
	 * this before the controls exist changes nothing.
	 */
	private void applyColors(int customWindowColor)
	{
		// Use the theme color unless a custom color was given
		if (customWindowColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				defaultTint = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
			}
		}
		else
		{
			defaultTint = customWindowColor;
		}
		// activeTint starts as defaultTint and is replaced by the theme's secondary text color,
		// with defaultTint passed as the fallback. Without a toolbar theme, a custom color
		// therefore sets both tints.
		activeTint = defaultTint;

		// Active state for Shuffle and Repeat
		int toolbarTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme), defaultTint);
		}

		// Play
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		// Pause
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		// Track title
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(defaultTint);
		}

		// Time indicator
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
		{
			time.setTextColor(defaultTint);
		}

		// Previous track
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		// Next track
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle indicator
		ImageView si = (ImageView) findViewById(R.id.indicator_shuffle);
		if (si != null)
		{
			si.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		// Repeat indicator
		ImageView ri = (ImageView) findViewById(R.id.indicator_repeat);
		if (ri != null)
		{
			ri.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		// Total time indicator
		TextView ttime = (TextView) findViewById(R.id.time_total);
		if (ttime != null)
		{
			ttime.setTextColor(defaultTint);
		}
	}

	// For ringtones
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * These three codes serve both as pendingRequestCode values and as runtime permission request
	 * codes, which lets onRequestPermissionsResult map them back to RingtoneManager types. They
	 * must stay distinct from 50, the code used for the write settings screen.
	 */
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	/**
	 * Feature switches checked when the long-press menu is built and again when one of its entries
	 * is chosen; shareActionEnabled decides whether the toolbar share item is kept.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	// Saving pending permissions requests during activity result handling
	private static boolean firstRun = true;
	/**
	 * -1 in both fields means no ringtone request is waiting. A request is parked here while the
	 * user visits the write settings screen or answers the permission dialog. pendingRingtoneType
	 * holds the track index, not a sound type, and the result handlers reset both fields to -1
	 * when they finish.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	// Play/pause controls
	private boolean blinkVisible = false;
	/**
	 * Created with the constructing thread's Looper, which is the main thread for an activity, so
	 * runnables posted to it run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Each run flips currentTimeView between visible and invisible, which makes the elapsed time
	 * blink while playback is paused; Blinker decides when runs happen. stopBlinking forces the
	 * label visible again.
	 */
	private Blinker blinkRunner = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Status and progress indicators
	private int displayRotation = -1;
	private String statusText;
	/**
	 * startProgressWhenReady remembers a request to show refresh progress that arrived before the
	 * options menu existed; onCreateOptionsMenu replays it. needRefreshAction decides whether the
	 * refresh item stays in the menu. playlistExpandable says the playlist comes through the
	 * manager rather than being built inline. All three are saved in onSaveInstanceState.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	// Play button
	private ImageButton playButton;

	// Pause button
	private ImageButton pauseButton;

	// Refresh menu item
	private MenuItem refreshMenuItem;

	// Seek Bar
	private SeekBar seekBar;

	// Progress updater for the seek bar
	private Runnable progressUpdater = new Runnable()
	{
		// Reads the service position once, then reschedules itself one second later while the
		// service reports playing, so the loop ends by itself when playback pauses or stops.
		// updateSeekBar posts the first run. A position of -1 means none is known, and the label
		// shows 0:00.
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(formatTime(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					// Update while playing
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Time indicators
	private TextView currentTimeView;
	/**
	 * Views looked up on first use. playTrackAt and onStop null titleView, which makes
	 * setTitleText find it again and makes updateSeekBar write the now-playing text once more.
	 */
	private TextView titleView;
	private TextView totalTimeView;

	// Play modes
	private Playlist.RepeatMode readRepeatMode()
	{
		// Read the preference from storage, or if not found, then look at the
		// current playlist, or if not found then look at the audio service,
		// or if still not found then use a default.
		Playlist.RepeatMode mode = null;
		// The mode is stored by enum name under REPEAT_MODE and written by setRepeatMode; a
		// missing key gives OFF. A stored string that is not a constant name makes valueOf throw
		// IllegalArgumentException.
		SharedPreferences preferences = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Applies the mode in a fixed order: service, local playlist, indicator icon, then the stored
	 * preference, so the next readRepeatMode sees it at once. commit writes synchronously on the
	 * calling thread.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String s)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu selections pass null and change the mode without a message; the repeat button
		// passes a text to toast.
		if (s != null && s.length() > 0)
		{
			showToast(s);
		}
	}

	// Player type
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Builds the share text for one item. With a title, any non-empty album, artist and year are
	 * joined inside parentheses in that order; title Song, no album, artist Band and year 1999
	 * give Song (Band, 1999). For a stream the uri is appended after a space. Without a title the
	 * uri alone is used, and a null item gives an empty string. The result is always wrapped in
	 * the listening_to string.
	 */
	private String buildListeningText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				nowPlaying = title;
				if (hasAlbum || hasArtist || hasYear)
				{
					String p = " (";
					if (hasAlbum)
					{
						p += album;
						if (hasArtist)
						{
							p += ", " + artist;
						}
						if (hasYear)
						{
							p += ", " + year;
						}
					}
					else if (hasArtist)
					{
						p += artist;
						if (hasYear)
						{
							p += ", " + year;
						}
					}
					else if (hasYear)
					{
						p += year;
					}
					p += ")";
					nowPlaying += p;
				}
				if (item.isStream())
				{
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	// Audio service
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Receives the playback service's broadcasts; it is registered in onStart and unregistered in
	 * onStop. Every broadcast is ignored unless the service holds a playlist matching this
	 * screen's, so playback started from another playlist does not touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingOurPlaylist())
			{
				if ("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED".equals(action))
				{
					String extra = intent.getStringExtra("com.example.ringtonesnokia3310.extra.STATE");
					intent.getIntExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(extra))
					{
						// Preparing shows the new track's text, switches to the pause button, and
						// resets the seek bar and the elapsed time to zero.
						case Preparing:
							if (audioService != null)
								setTitleText(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						// Stopped resets the progress and brings back the play button. The title
						// is blanked unless it already shows the no_track text, which stays
						// visible.
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTitleText("");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						// Paused brings back the play button, and the elapsed time blinks until
						// the next Preparing, Playing or Stopped state.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Every state change repaints the rows so that they reflect the new service
					// state.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The broadcast carries the new position; a missing extra moves the bar to
						// 0.
						int pos = intent.getIntExtra("com.example.ringtonesnokia3310.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(formatTime(pos));
					}
				}
				else if ("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Update the now playing text
					String msg = intent.getStringExtra("com.example.ringtonesnokia3310.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. While the service is stopped, a real text is
					// replaced by a blank, unless the title currently shows no_track.
					if (msg == null || msg.length() == 0)
						msg = getString(R.string.no_track);
					else
					{
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							// Clear the title while stopped
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								msg = "";
						}
					}
					setTitleText(msg);
				}
				else if ("com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.example.ringtonesnokia3310.broadcast.ERROR".equals(action))
				{
					// Only a non-null error message replaces the title; the other controls are
					// left as they are.
					String msg = intent.getStringExtra("com.example.ringtonesnokia3310.extra.ERROR_MESSAGE");
					if (msg != null)
						setTitleText(msg);
				}
			}
		}
	}
	/**
	 * Registered in onStart for the success and error actions of the ringtone service that
	 * setAsSound starts, and unregistered in onStop.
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

	// Playlist manager service
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the manager's results for the load and expand requests that startPlaylistLoad
		 * and launchPlaylistExpand send.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.ringtonesnokia3310.Audio227655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This must be computed before playlist is replaced below. It is true when the
				// service has no playlist, or holds one matching the old field value, and it
				// decides whether the service is handed the new playlist again.
				boolean playlistLoaded = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				// Read the saved play modes
				Playlist.RepeatMode repeatMode = readRepeatMode();
				Playlist.ShuffleMode shuffleMode = readShuffleMode();

				// Keep the existing playlist instance unless a new one was loaded
				Playlist p = Audio227655_PlaylistManager.getPlaylist();
				// A null playlist from the manager leaves the field, the adapter and the service
				// untouched.
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist keeps the service on the track it is already playing.
					// setupAdapter then swaps the rows and may trigger the pending first-start
					// auto-play.
					syncServicePlaylist(playlist);

					// Update UI and refresh the adapter
					setupAdapter();

					// Update play mode indicators
					updateShuffleIndicator(readShuffleMode());
					updateRepeatIndicator(readRepeatMode());

					// Save this newly loaded playlist
					savePlaylist();

					// Update the audio service and refresh the UI
					if (playlistLoaded)
					{
						// Hands the playlist over again with startIndex reset, when the service
						// was empty or already on this screen's playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					// Blink the time while paused
					if (audioService != null && isPlayingOurPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.example.ringtonesnokia3310.Audio227655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Re-launch loading of the track metadata
				launchPlaylistExpand();
			}
			else if ("com.example.ringtonesnokia3310.Audio227655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The same steps as for a load, with two differences: the expanded playlist is not
				// saved from here, because launchPlaylistExpand asks the manager to save after
				// expanding, and the refresh progress is hidden whether or not a playlist arrived.
				boolean playlistLoaded = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				// Read the saved play modes
				Playlist.RepeatMode repeatMode = readRepeatMode();
				Playlist.ShuffleMode shuffleMode = readShuffleMode();

				// Keep the existing playlist instance unless a new one was expanded
				Playlist p = Audio227655_PlaylistManager.getPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Update UI and refresh the adapter
					setupAdapter();

					// Update play mode indicators
					updateShuffleIndicator(readShuffleMode());
					updateRepeatIndicator(readRepeatMode());

					// Update the audio service
					if (playlistLoaded)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshItem();
			}
			else if ("com.example.ringtonesnokia3310.Audio227655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.example.ringtonesnokia3310.Audio227655.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is parsed with PlaylistStatus.valueOf, so it must be a constant
				// name. Only ERROR_EXPANDING changes the UI, by hiding the refresh progress.
				String status = intent.getStringExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the current track in sync
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service without losing the track being played. Without a
		// service or a new playlist nothing happens; with a service but no old playlist, the new
		// one is simply installed.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepareStateCopy();
				// Both callers set playlist = newPlaylist just before calling, so this test
				// compares the service's playlist with the incoming one. An equal playlist skips
				// the index search but still gets the playback state and the hand-over.
				if (!oldPlaylist.isEqualTo(playlist))
				{
					// A different playlist that does not match the incoming one is kept: the
					// method returns without touching the service.
					if (!oldPlaylist.matches(newPlaylist))
						return;

					// Point the new playlist at the track the service is playing
					int index = oldPlaylist.getCurrentIndex();
					// The old current index is reused only when it points at the item the service
					// reports as current. Otherwise the new playlist is searched for that item,
					// first with indexOf and then by uri. Example: the old index is -1 and the
					// service plays b.mp3, which sits at index 3 of the new playlist, so indexOf
					// returns 3 and that becomes the current index. A final -1 leaves the new
					// playlist's index unchanged.
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}

					// If the item was found in the playlist then set the index
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes over the service's playback state, which savePreferences
				// later stores by name.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// Shuffle icon
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		// Only the tint changes between modes: activeTint for sequential and defaultTint for
		// shuffle. The shuffle case keeps whatever drawable is already set.
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					ib.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Shuffles this screen's playlist first. The service's playlist is shuffled as well only when
	 * ours is null or hasSameOrder reports a different order. The mode is stored by name under
	 * PLAYLIST_MODE, the key that readShuffleMode reads, and a non-empty s is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String s)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		if (p != null)
		{
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if ((playlist == null) || !p.hasSameOrder(playlist))
				{
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0)
		{
			showToast(s);
		}
	}

	// Repeat icon
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		// Each mode picks its icon and tint: OFF gets the plain repeat icon with activeTint,
		// ONE_TRACK the repeat-one icon with defaultTint, and ALL_TRACKS the plain icon with
		// defaultTint.
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			switch (mode)
			{
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Playlist view
	private void setupAdapter()
	{
		// Attaches or refreshes the list for the current playlist. The first call creates the
		// adapter with this activity as context, click listener and context menu listener; later
		// calls swap the playlist into the existing adapter. The scroll position comes from the
		// listIndex that savePreferences stored in the activity's private preferences.
		if (playlistView != null)
		{
			if (playlistView.getAdapter() == null)
			{
				PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio227655);
				playlistView.setAdapter(playlistAdapter);
			}
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
				if (playlistAdapter != null)
					playlistAdapter.setPlaylist(playlist);
			}

			// Restore the list position
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// Start the first track if requested
			if (pendingRefresh && playlist != null && audioService != null)
			{
				// The same first-start auto-play rule as in onServiceConnected; whichever runs
				// first with both a playlist and a service consumes pendingRefresh.
				boolean playlistLoaded = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded))
					playTrackAt(0);
				pendingRefresh = false;
			}
		}
	}

	private Playlist.ShuffleMode readShuffleMode()
	{
		// Read the preference from storage, or if not found, then look at the
		// current playlist, or if not found then look at the audio service,
		// or if still not found then use a default.
		Playlist.ShuffleMode mode = null;
		// The mode is stored by name under PLAYLIST_MODE and written by setShuffleMode. A missing
		// key gives SEQUENTIAL, and an unknown name makes valueOf throw.
		SharedPreferences preferences = getSharedPreferences("com.example.ringtonesnokia3310.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	/**
	 * Called from onPause and before a refresh. Records the first completely visible row, or 0
	 * when no row is fully visible, plus the playlist's playback state name and current index, in
	 * the activity-private preferences that setupAdapter reads listIndex from. Nothing is saved
	 * before the layout manager exists.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			// Remember the first completely visible item
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
				firstVisiblePosition = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);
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
	 * All saved state is read in onCreate instead, before the playlist is obtained.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the track info and refresh state under keys that must match the ones onCreate
		// reads. The scroll offset is taken from the live dialog only while it is showing;
		// otherwise the key is not written and onCreate falls back to 0.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			// Save the scroll position so that it doesn't go back to the top
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// Keeps track of whether retaining is in progress
	private boolean retainingInstance;

	/**
	 * The pause button shows only when playing is true and the service holds this screen's
	 * playlist; in every other case the play button shows. Both buttons are looked up on first use
	 * and cached.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Only show pause if our service is actually running the playlist
		boolean enable = (playing && isPlayingOurPlaylist());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (enable)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (enable)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Buffering / progress
	private void updateSeekBar()
	{
		// Looks the seek bar up again on every call, because onStop nulls it. With the service on
		// our playlist the bar is enabled: a track sets max to its duration, fills the current and
		// total times, and starts progressUpdater while playing; without a track the bar goes to
		// zero. Without a service on our playlist the bar is disabled.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingOurPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// titleView is null only after playTrackAt or onStop, so the now-playing text
					// is rewritten only in those cases.
					if (titleView == null)
						setTitleText(audioService.getNowPlayingText());

					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					// A duration of -1 is unknown, and the total label then shows 0:00.
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Update while playing
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call. Only changes made by touch do anything:
				// they seek the service when it plays our playlist, and always move the elapsed
				// time label, so the label follows the thumb even when no seek is sent.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingOurPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(formatTime(progress));
						}
					}
				});

				// Keeps the play and pause buttons in step with the service each time the bar is
				// refreshed.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Gives the receiver, the progress loop and the seek listener one formatter, the same
	 * TimeFormatter that updateSeekBar calls directly.
	 */
	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * The label is forced visible because the blinker may have stopped during its invisible phase.
	 */
	private void stopBlinking()
	{
		if (blinkRunner != null && currentTimeView != null)
		{
			blinkRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkRunner != null)
			blinkRunner.start();
	}

	/**
	 * Used on the Stopped state; looks the seek bar up when it is not cached yet.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the screen in a fixed order: inflate the controls stub, wire the buttons, create
		// the list, restore saved state, obtain a playlist, then set up the volume keys, the ad,
		// the rotation and the colors.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio227655_activity_title);

		// Inflate the music controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id it has in its own layout.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}

		// Play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		// Pause button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		// Previous button
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);

		// Next button
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		// Shuffle indicator
		ImageButton setshuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (setshuffle != null)
			setshuffle.setOnClickListener(this);

		// Repeat indicator
		ImageButton setrepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (setrepeat != null)
			setrepeat.setOnClickListener(this);

		// The recycler view provides the playlist view
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
		// can skip full layout passes when rows update.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (sourceId == -1)
		{
			sourceId = AccentColors.defaultAccent(this);
		}

		// Restore the screen's state
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch item or an open info dialog both count as restoring track info, and
			// this choice later sets the age passed to the saved-playlist load.
			restoringTrackInfo = (pendingTrackItem != null || showingTrackInfo);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved status text goes straight back into the title view.
			if (statusText != null)
				setTitleText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		// Auto-play the first track on a fresh start
		pendingRefresh = (savedInstanceState == null);

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so only the refresh flags are set here. Otherwise an expandable playlist is
		// loaded from the saved file, and a fixed one is built now from the resource arrays.
		if (!Audio227655_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio227655_track_types, R.array.Audio227655_track_files);

			// Example: a fresh start passes 86400000 ms, one day, as the maximum age; a start that
			// restores track info passes 0.
			if (playlistExpandable)
			{
				// Refresh action controls visibility of the refresh item
				needRefreshAction = true;

				// Load the saved playlist; accept any age while track info is being restored
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Build the playlist directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The path, load mode, play modes and owner class set here mirror the ones
				// launchPlaylistExpand sets.
				expander.path = "Audio227655/playlist_709048_417767_227655";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio227655_track_files, R.array.Audio227655_track_titles, R.array.Audio227655_track_descriptions, R.array.Audio227655_track_types);
				loaded.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				loaded.shuffleMode = readShuffleMode();
				loaded.repeatMode = readRepeatMode();
				loaded.ownerClassName = getClass().getName();
				// setupAdapter runs at once on this route; the expandable route reaches it from
				// PlaylistManagerReceiver.
				playlist = loaded.build();

				setupAdapter();
			}
		}
		else
		{
			// The flags are computed again only on a fresh start; after a restore the saved values
			// read above stand.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio227655_track_types, R.array.Audio227655_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Show the refresh item while the expansion is running
			if (Audio227655_PlaylistManager.isExpanding(this))
				showRefreshItem();
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the content ad
		AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the current default display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Set up colors
		applyColors(-1);
	}

	@Override
	protected void onPause()
	{
		// Saves the list position and playback index on every pause, so that setupAdapter can
		// restore them.
		super.onPause();

		// Save the current playlist position so we can restore it when we start
		savePreferences();

		// This instance is not being retained anymore
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any metadata task and drops the pending item and the service reference, so a
		// late result finds no pending item.
		super.onDestroy();
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// retainingInstance is true from a configuration-change retain until the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write settings screen
		if (requestCode == 50)
		{
			// 50 is the request code that requestWriteSettingsPermission passes when it opens the
			// system write settings screen. If the permission is now granted the parked request is
			// replayed, which may still ask for storage permission; if not, it is dropped.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart()
	{
		// Only a manager-backed playlist is refreshed when returning to a stopped screen. An
		// EXPANDED status runs the expansion again, SAVED reloads the file with a one-day
		// (86400000 ms) maximum age, and any other status leaves the playlist as it is.
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			// Check whether to re-expand or re-load the playlist
			PlaylistStatus status = Audio227655_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				launchPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read from preferences again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio playback service
		if (!serviceBound && !serviceBinding)
		{
			// The START intent is also the bind intent and carries the player type extra;
			// BIND_AUTO_CREATE creates the service if it is not running.
			serviceBinding = true;
			Intent play = new Intent("com.example.ringtonesnokia3310.audio.action.START", null, this, AudioService.class);
			play.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
			bindService(play, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Create and register the audio service receiver
		if (audioServiceReceiver == null)
		{
			// Each receiver is registered only when its field is null, and onStop nulls the field
			// after unregistering, so start and stop pairs do not register a receiver twice.
			IntentFilter filter = new IntentFilter("com.example.ringtonesnokia3310.broadcast.STATE_CHANGED");
			filter.addAction("com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.ringtonesnokia3310.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		// Create and register the ringtone set receiver
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.ringtonesnokia3310.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		// Create and register the playlist manager receiver
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.ringtonesnokia3310.Audio227655.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.ringtonesnokia3310.Audio227655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.ringtonesnokia3310.Audio227655.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.ringtonesnokia3310.Audio227655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.ringtonesnokia3310.Audio227655.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		// Buttons and progress
		updateSeekBar();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Builds the two managed dialogs used with showDialog; onPrepareDialog fills them in each
		// time they are shown.
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				{
					// The inflated view is kept in trackInfoView so that onPrepareDialog and
					// onSaveInstanceState can reach its fields and its scroll view. OK or cancel
					// clears showingTrackInfo, so the dialog is no longer saved as showing.
					trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
					dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				}
				break;
			case TRACK_INFO_PROGRESS:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Canceling stops the fetch and removes the dialog, so the next
							// showDialog builds a fresh one; with no task running the dialog just
							// closes.
							if (trackInfoLoader != null)
							{
								trackInfoLoader.cancel(true);
								trackInfoLoader = null;
								pendingTrackItem = null;
								removeDialog(TRACK_INFO_PROGRESS);
							}
						}
					});
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Fills in the dialogs each time they are shown.
		super.onPrepareDialog(id, dialog);

		// Update the views in the dialog
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				{
					// Each section (title, artist, album, year, stream statistics, description) is
					// shown only when its text is non-empty. setTrackInfo always blanks artist,
					// album and year, so those sections stay hidden for anything it produced.
					if (showingTrackInfo && trackInfoView != null)
					{
						// Set title text
						TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (trackInfoTitleView != null)
						{
							// A missing title still shows placeholder text instead of hiding the
							// line.
							if (trackInfoTitle != null && trackInfoTitle.length() > 0)
								trackInfoTitleView.setText(trackInfoTitle);
							else
								trackInfoTitleView.setText(getString(R.string.track_has_no_title));
						}

						// Set artist text
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (artistHeading != null)
								artistHeading.setVisibility(View.VISIBLE);
							if (artistLine != null)
								artistLine.setVisibility(View.VISIBLE);
							if (trackInfoArtistView != null)
							{
								trackInfoArtistView.setText(trackInfoArtist);
								trackInfoArtistView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeading != null)
								artistHeading.setVisibility(View.GONE);
							if (artistLine != null)
								artistLine.setVisibility(View.GONE);
							if (trackInfoArtistView != null)
								trackInfoArtistView.setVisibility(View.GONE);
						}

						// Set album text
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (albumHeading != null)
								albumHeading.setVisibility(View.VISIBLE);
							if (albumLine != null)
								albumLine.setVisibility(View.VISIBLE);
							if (trackInfoAlbumView != null)
							{
								trackInfoAlbumView.setText(trackInfoAlbum);
								trackInfoAlbumView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeading != null)
								albumHeading.setVisibility(View.GONE);
							if (albumLine != null)
								albumLine.setVisibility(View.GONE);
							if (trackInfoAlbumView != null)
								trackInfoAlbumView.setVisibility(View.GONE);
						}

						// Set year text
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (yearHeading != null)
								yearHeading.setVisibility(View.VISIBLE);
							if (yearLine != null)
								yearLine.setVisibility(View.VISIBLE);
							if (trackInfoYearView != null)
							{
								trackInfoYearView.setText(trackInfoYear);
								trackInfoYearView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeading != null)
								yearHeading.setVisibility(View.GONE);
							if (yearLine != null)
								yearLine.setVisibility(View.GONE);
							if (trackInfoYearView != null)
								trackInfoYearView.setVisibility(View.GONE);
						}

						// Shoutcast
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (shoutcastHeading != null)
								shoutcastHeading.setVisibility(View.VISIBLE);
							if (shoutcastLine != null)
								shoutcastLine.setVisibility(View.VISIBLE);
							if (trackInfoShoutcastView != null)
							{
								trackInfoShoutcastView.setText(trackInfoShoutcast);
								trackInfoShoutcastView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeading != null)
								shoutcastHeading.setVisibility(View.GONE);
							if (shoutcastLine != null)
								shoutcastLine.setVisibility(View.GONE);
							if (trackInfoShoutcastView != null)
								trackInfoShoutcastView.setVisibility(View.GONE);
						}

						// Set description text
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (descriptionHeading != null)
								descriptionHeading.setVisibility(View.VISIBLE);
							if (descriptionLine != null)
								descriptionLine.setVisibility(View.VISIBLE);
							if (trackInfoDescriptionView != null)
							{
								trackInfoDescriptionView.setText(trackInfoDescription);
								trackInfoDescriptionView.setVisibility(View.VISIBLE);

								// Restore previous scroll position
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								// The scroll is posted so that it runs after the new text is laid
								// out; a scroll before layout could not reach the saved offset.
								if (scrollView != null)
								{
									scrollView.post(new Runnable()
									{
										@Override
										public final void run()
										{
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
							if (descriptionLine != null)
								descriptionLine.setVisibility(View.GONE);
							if (trackInfoDescriptionView != null)
								trackInfoDescriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case TRACK_INFO_PROGRESS:
				{
					// Showing the progress dialog is what starts the fetch. A live stream gets
					// network metadata unless its uri is the last one recorded as bad, in which
					// case empty info is shown at once. Other items go to an asset or uri metadata
					// task, whose callback is built with this activity and the item. A null item
					// posts a closure to the UI thread instead.
					AudioItem item = pendingTrackItem;
					if (item != null)
					{
						if (item.type.isLiveStream())
						{
							// Get Shoutcast metadata unless the page already failed
							if (hasNewBadHtml(item.uri))
							{
								pendingTrackItem = item;

								Audio227655Closure16 callback = new Audio227655Closure16(this, item);
								MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
								trackInfoLoader = metadataFetchTask;
								metadataFetchTask.execute(new String[] {item.uri});
							}
							else
							{
								showTrackInfo(item, TrackInfo2.empty());
							}
						}
						else
						{
							pendingTrackItem = item;

							Audio227655Closure17 callback = new Audio227655Closure17(this, item);

							// Assets are read through an asset file descriptor
							if (item.isAsset())
							{
								AssetMetadataTask fetchTask = new AssetMetadataTask(callback);
								trackInfoLoader = fetchTask;
								try
								{
									String fileName = item.uri;
									String folder = playlist != null ? playlist.folder : null;
									// An asset lives under the playlist folder when that folder is
									// non-empty: folder sounds with uri a.mp3 gives sounds/a.mp3.
									// A null or empty folder uses the uri alone.
									String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
									fetchTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
								}
								catch (IOException e)
								{
									// When the asset cannot be opened, the task and the item are
									// cleared and a closure built with the item is posted to the
									// UI thread.
									e.printStackTrace();
									trackInfoLoader = null;
									pendingTrackItem = null;
									if (uiHandler != null)
										uiHandler.post(new Audio227655Closure18(this, item));
								}
							}
							else
							{
								TrackMetadataTask fetchTask = new TrackMetadataTask(callback);
								trackInfoLoader = fetchTask;
								fetchTask.execute(new String[] {item.uri});
							}
						}
					}
					else if (uiHandler != null)
					{
						uiHandler.post(new Audio227655Closure19(this));
					}
				}
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onStop()
	{
		// Releases what onStart acquired. The blinker stops first. An expandable playlist is saved
		// unless the manager is already saving or expanding. Then the cache task is canceled, the
		// service unbound and the receivers removed, and the cached views are dropped so the next
		// start looks them up again.
		super.onStop();

		if (blinkRunner != null) {
			blinkRunner.stop();
		}

		// Save the playlist unless the manager is already saving or expanding
		if (playlistExpandable && !Audio227655_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Stop the cache sync task
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from playback service
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Remove audio service receiver
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Remove ringtone set receiver
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Remove playlist manager receiver
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Share takes its text from the service when it has a track, otherwise from this screen's
		// current item, otherwise from a fallback naming the accent color.
		boolean handled = false;
		switch (item.getItemId())
		{
			// Share
			case R.id.share:
				{
					// Build the string to share
					String listening = "";
					// The service's now-playing text is used unless it is the no_track
					// placeholder; for a stream the uri is appended after a space, as
					// buildListeningText does.
					if ((audioService != null) && (audioService.hasTrack()))
					{
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
							listening = getString(R.string.listening_to, title);
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isStream())
						{
							if (listening.length() > 0)
								listening += " ";
							listening += currentItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						listening = buildListeningText(playlist.getCurrentItem());
					}
					if (listening.length() == 0)
					{
						listening = getString(R.string.listening_to, AccentColors.getColorName(this, sourceId));
					}

					// Construct the share intent and launch
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, listening);
					startActivity(intent);
				}
				handled = true;
				break;
			// Current track
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Stop
			case R.id.stop:
				// Stop is sent as an intent to the service, not as a direct call.
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			// Refresh playlist
			case R.id.refresh:
				// The list position is saved first, so the reloaded list can scroll back to it.
				savePreferences();
				launchPlaylistExpand();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Shuffle mode
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat mode
			case R.id.repeat_mode_off:
				// The repeat choices apply only when a playlist exists; otherwise handled stays
				// false and the superclass gets the item.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the options menu, keeps or removes the share and refresh items according to the
		// flags, then lets the superclass finish through its three-argument overload.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Hide the share action if it is disabled
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				// share should always be iconized
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Keep the refresh item only when the playlist can be refreshed
		if (needRefreshAction)
		{
			// refreshMenuItem is kept for showRefreshItem and hideRefreshItem, and a refresh
			// requested before the menu existed is replayed now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Sync shuffle state
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = readShuffleMode();
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem menuItem = shuffleMenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		// Sync repeat state
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = readRepeatMode();
				// OFF is the starting id and stays in place if no case matches.
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem menuItem = repeatMenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void onItemClick(int index)
	{
		// A tap plays the tapped row at once, replacing whatever the service was playing.
		if (index >= 0)
		{
			playTrackAt(index);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Builds the long-press menu for one row. The group id picks the action and the item id
		// carries the row index, which onContextItemSelected reads back. The ringtone entry needs
		// telephony, and the info entry appears only when the item exists.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		// Example: long-pressing row 5 and choosing the notification entry arrives with group 2
		// and id 5. requestRingtonePermission(REQUEST_NOTIFICATION_SOUND, 5) then runs if settings
		// are writable; otherwise the write settings prompt comes first.
		int idx = item.getItemId();
		if (idx != -1)
		{
			int type = item.getGroupId();
			switch (type)
			{
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(REQUEST_RINGTONE, idx);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_RINGTONE, idx);
						}
					}
					handled = true;
					break;
				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(REQUEST_NOTIFICATION_SOUND, idx);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, idx);
						}
					}
					handled = true;
					break;
				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(REQUEST_ALARM_SOUND, idx);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_ALARM_SOUND, idx);
						}
					}
					handled = true;
					break;
				case 4:
					if (shareEnabled)
					{
						// Construct the sharing message
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(idx);
							if (audioItem != null)
							{
								String listening = buildListeningText(audioItem);
								if (listening.length() == 0)
								{
									listening = getString(R.string.listening_to, AccentColors.getColorName(this, sourceId));
								}

								// Construct the share intent and launch
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listening);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
					}
					handled = true;
					break;
				case 6:
					// The info action only parks the item and opens the progress dialog;
					// onPrepareDialog starts the fetch.
					if (playlist != null)
					{
						// Show the progress dialog, which starts fetching the track info
						AudioItem audioItem = playlist.getItem(idx);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;
							showDialog(TRACK_INFO_PROGRESS);
						}
					}
					handled = true;
					break;
				case 11:
					if (playlist != null)
					{
						// Download the track and play it
						AudioItem audioItem = playlist.getItem(idx);
						// Groups 11 and 12 both download a downloadable, non-live item, through
						// the bound cache service or by intent when it is not bound; 11 asks for
						// auto-play and 12 only caches.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true);
							}
							else
							{
								// Create an intent for the caching service
								Intent cache = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cache.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", audioItem.uri);
								cache.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", true);
								startService(cache);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case 12:
					if (playlist != null)
					{
						// Don't play this file - just cache it
						AudioItem audioItem = playlist.getItem(idx);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, false);
							}
							else
							{
								// Create an intent for the caching service
								Intent cache = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cache.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", audioItem.uri);
								cache.putExtra("com.example.ringtonesnokia3310.extra.AUTOPLAY", false);
								startService(cache);
							}
						}
					}
					handled = true;
					break;
				case 13:
					if (playlist != null)
					{
						// Only do this if the cache service is set up
						if (cacheService != null)
						{
							// Canceling needs the bound cache service; without it nothing happens.
							AudioItem audioItem = playlist.getItem(idx);
							if (audioItem != null)
							{
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					handled = true;
					break;
				case 14:
					{
						playTrackAt(idx);
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
					handled = true;
					break;
				case 15:
					{
						playTrackAt(idx);
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
					handled = true;
					break;
				case 16:
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when the service holds this screen's playlist
						// and this row is its current track.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(idx))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				case 17:
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(idx))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean cacheStateChanged = false;
						// Restart rewinds the service to 0 and resets the cached progress when
						// this row is the one playing. For any other row only the cache progress
						// is reset, and only if the cache service is bound. The list repaints if
						// either happened.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(idx))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(idx), 0);
							cacheStateChanged = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(idx), 0);
							cacheStateChanged = true;
						}
						if (cacheStateChanged)
						{
							// Refresh the playlist to update the cache status icons
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					handled = true;
					break;
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(idx);
						if (audioItem != null)
						{
							// Deletes the cached copy through the bound service, or asks
							// AudioCacheService by intent when it is not bound.
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								// Service not started, use intent to delete the track
								Intent cache = new Intent("com.example.ringtonesnokia3310.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cache.putExtra("com.example.ringtonesnokia3310.extra.FROM_URI", audioItem.uri);
								startService(cache);
							}
						}
					}
					handled = true;
					break;
			}
		}
		if (!handled)
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	private void requestRingtonePermission(int requestType, int trackIndex)
	{
		// Save what we need to do when permission is granted
		pendingRequestCode = requestType;
		pendingRingtoneType = trackIndex;
		// The request is parked first, so later paths such as the rationale dialog and the
		// permission result can find the track index. Without storage permission a rationale
		// dialog may come first, and its OK requests the permission with the parked code. With the
		// permission already granted, the sound is set now and the parked request cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain first, then request the permission
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio227655.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestType)
			{
				case REQUEST_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}
	private void requestWriteSettingsPermission(int requestType, int idx)
	{
		pendingRequestCode = requestType;
		pendingRingtoneType = idx;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				Intent intent;
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the settings screen for this app's package; its result comes back
						// through onActivityResult with code 50.
						intent.setData(Uri.parse("package:com.example.ringtonesnokia3310"));
						startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons, and callers tell them apart by the which value.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Each request code maps to a RingtoneManager type. A canceled request arrives with empty
		// results and sets nothing. Unknown codes go to the superclass, and the parked request is
		// cleared in every case.
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	// Asks the ringtone service to set the track as the given sound type
	private void setAsSound(int trackIndex, int ringtoneType)
	{
		// Needs mounted external storage, a playlist and a valid row. Live streams are refused
		// with a toast, and so are ringtones on devices without telephony. Otherwise
		// SetRingtoneService gets the item, the playlist folder and the type; SetRingtoneReceiver
		// listens for that service's actions.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				else
					item = null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int ringtoneType)
	{
		String name;
		// Cases 1, 2 and 4 are the values of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
		// TYPE_ALARM that setAsSound receives; any other value throws IllegalArgumentException.
		switch (ringtoneType)
		{
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			case 4:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	private void playTrackAt(int index)
	{
		// Plays the row at index. The playlist's current index is set, the item is fetched through
		// the adapter, and the service gets the playlist plus a PLAY intent carrying the index.
		// Nothing is sent when the adapter or service is missing or the item is null.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			// Ask the service to play from the current playlist
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", index);
			startService(play);
			// Nulling titleView makes the next updateSeekBar write the now-playing text for the
			// new track.
			titleView = null;

			// Bind to the service if not bound yet, otherwise refresh the progress display
			if (!serviceBound)
			{
				// When the service is not bound, the same intent is used to bind and
				// onServiceConnected refreshes the display; when it is bound, updateSeekBar
				// refreshes it now.
				serviceBinding = true;
				bindService(play, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void setTitleText(String s)
	{
		// statusText keeps the last title for the Stopped and text-change checks and for saved
		// state.
		statusText = s;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setText(s);
		}
	}

	private void setCurrentTimeText(String s)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	private void setTotalTimeText(String s)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(s);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			// Next and previous go to the service when it holds our playlist. Otherwise only the
			// local index moves and the rows repaint, and the next play starts from that index.
			switch (view.getId())
			{
				case R.id.next:
					if (isPlayingOurPlaylist())
					{
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else if (playlist != null)
					{
						// Update the playlist in the adapter
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.prev:
					if (isPlayingOurPlaylist())
					{
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					}
					else if (playlist != null)
					{
						// Move the index back to the previous track
						playlist.previous();

						// Update the playlist in the adapter
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// Toggle shuffle
					if (readShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				case R.id.indicator_repeat:
					// Cycle off -> one track -> all tracks -> off
					Playlist.RepeatMode mode = readRepeatMode();
					// Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
					// each step with its own toast.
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
					break;
				case R.id.play:
					if (audioService != null)
					{
						// Play from the current track
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Play first installs this screen's playlist in the service, then starts
						// at the playlist's current index, or at 0 when there is no playlist.
						play.putExtra("com.example.ringtonesnokia3310.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						play.putExtra("com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0);
						startService(play);

						// Analytics
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				default:
					break;
			}
		}
	}

	private boolean isPlayingOurPlaylist()
	{
		// The shared check behind every UI update driven by the service: true only when a service
		// is known and its playlist matches this screen's.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23; on older platforms true is returned.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	// Ringtones can only be set on devices with a phone
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a phone type of NONE hides
		// and refuses ringtones.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Launch background activity to re-load track metadata
	private void launchPlaylistExpand()
	{
		// Create an intent for the playlist manager
		Intent expand = new Intent("com.example.ringtonesnokia3310.Audio227655.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio227655_PlaylistManager.class);

		// Hand a fresh playlist with the current play modes to the playlist manager
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The manager gets a new expander-built playlist carrying the current modes and owner
		// class. The resource ids in the intent tell it what to expand, and its results come back
		// through PlaylistManagerReceiver.
		expander.path = "Audio227655/playlist_709048_417767_227655";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = readShuffleMode();
		expander.repeatMode = readRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio227655_PlaylistManager.setPlaylist(expander.build());

		// Resources to expand, the save filename, and save after expanding
		expand.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227655_track_files);
		expand.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227655_track_titles);
		expand.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227655_track_descriptions);
		expand.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227655_track_types);
		// startPlaylistLoad and savePlaylist pass the same file name.
		expand.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227655_playlist.json");
		expand.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Launch expander service
		startService(expand);

		// The refresh progress stays on until an EXPANDED or ERROR_EXPANDING broadcast, or onStop,
		// hides it.
		showRefreshItem();
	}

	// Launch background activity to load saved playlist
	private void startPlaylistLoad(long maxAgeMillis)
	{
		// Create an intent for the playlist manager with a load command
		Intent load = new Intent("com.example.ringtonesnokia3310.Audio227655.PlaylistManager.action.LOAD", null, this, Audio227655_PlaylistManager.class);

		// Pass the filename and the expiry to the load command
		load.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227655_playlist.json");
		// maxAgeMillis travels as the max age extra. onCreate and onRestart pass 86400000 ms, one
		// day, and onCreate passes 0 when it is restoring track info.
		load.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(load);
	}

	private void savePlaylist()
	{
		// Create an intent for the playlist manager with a save command
		Intent save = new Intent("com.example.ringtonesnokia3310.Audio227655.PlaylistManager.action.SAVE", null, this, Audio227655_PlaylistManager.class);

		save.putExtra("com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227655_playlist.json");

		// Update the playlist in the manager before it saves
		Audio227655_PlaylistManager.setPlaylist(playlist);

		// The manager's static playlist is set before the service starts, so the save works on
		// this screen's current playlist.
		startService(save);
	}

	// Analytics
	private static String analyticsEventName()
	{
		// Returns audio_event: the literal is lower-cased to audio, then _event is appended.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio227655_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int customWindowColor, int textColor)
	{
		// Set the background for the bottom music controls panel
		if (customWindowColor != -1)
		{
			// -1 means no custom color. Only a real color repaints the controls panel, while the
			// text color always goes to applyColors, where -1 falls back to the theme.
			controlsBackgroundColor = customWindowColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyColors(textColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS = 3;

	// Called from the track info callbacks
	static void showStreamInfo(Audio227655 activity, AudioItem item, TrackInfo2 info)
	{
		// These static helpers give the track info callback classes access to private state; they
		// only forward to showTrackInfo or reset single fields.
		activity.showTrackInfo(item, info);
	}
	static void resetTrackInfoScroll(Audio227655 a) { a.trackInfoScrollY = 0; }
	static void clearTrackInfoItem(Audio227655 a) { a.pendingTrackItem = null; }
	static void clearTrackInfoTask(Audio227655 a) { a.trackInfoLoader = null; }

	// Closes the progress dialog and shows the track info dialog
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// Clears the task and item at once and posts the dialog switch to uiHandler, so it runs on
		// the UI thread whatever thread calls this. The progress dialog is removed before the info
		// dialog opens, with the scroll reset to the top.
		trackInfoLoader = null;
		pendingTrackItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(TRACK_INFO_PROGRESS);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, TrackInfo2 info)
	{
		// Real info, meaning non-null and not the empty sentinel, puts the description under the
		// title after two line separators and builds five lines of stream statistics: online or
		// offline status, current and unique listeners, peak, maximum and bitrate. Empty info
		// keeps the plain title and no statistics. Artist, album and year are always blanked.
		if (info != null && info != TrackInfo2.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			if (info.getDescription().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getDescription();
			else
				trackInfoTitle = item.title;
			trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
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

	private boolean hasNewBadHtml(String uri)
	{
		// True for a non-null uri that differs from lastBadHtml; a null uri gives false.
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	private boolean isCachedFileAvailable(String uri)
	{
		// True only when the cache service is bound, the uri is non-empty and a file exists at the
		// service's path for that uri.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is created on first use and reused, so a new message replaces the text of
			// the current toast instead of queueing another.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	private Toast toast = null;

	private void showRefreshItem()
	{
		// With the menu item present, the item is passed to MenuItemCompat and the remembered
		// request is cleared. Before the menu exists, the request is kept in
		// startProgressWhenReady for onCreateOptionsMenu to replay.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}
	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
		// Clears the remembered request even when no menu item exists.
		startProgressWhenReady = false;
	}

	// Brings the cache state of the playlist items in line with the player and storage
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, because doInBackground reads the activity's playlist and
		 * services through it off the UI thread.
		 */
		Audio227655 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed;
			// Returns false at once without a playlist or a bound cache service. The isCancelled
			// check in each loop step lets the cancel in onStop end the walk early.
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean storageAvailable = DeviceState.isStorageAvailable();
				boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playingOurs = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, the current item is the empty sentinel, so
					// no row counts as current.
					AudioItem currentItem = playingOurs ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isCached(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A downloaded flag is cleared when storage is unavailable or the
								// cached file is gone.
								if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri)))
								{
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// A queued item starts downloading only when
								// CacheSettings.isAutoDownloadEnabled is true and the item is
								// downloadable and not live. A PLAYING or STREAMING state on a row
								// that is not the service's current track becomes STOPPED.
								if (networkAvailable && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingOurs || !isCurrent))
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row of our playlist gets STREAMING or PLAYING while
							// playing and PAUSED while paused; other states leave it alone. Each
							// of these writes counts as a change, so the list repaints whenever
							// our current track is playing or paused.
							if (playingOurs && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service only the downloaded flags are checked.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.isCached(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(storageAvailable && activity.isCachedFileAvailable(uri)))
							{
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// A canceled task or an unchanged cache leaves the list as it is; otherwise all rows
			// repaint.
			if (!isCancelled() && changed && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
