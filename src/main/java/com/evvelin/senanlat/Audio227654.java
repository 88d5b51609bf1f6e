/*
 * Runs one playlist screen: a track list, playback controls, a seek bar and track-info dialogs,
 * with playback itself handled by a bound AudioService. The playlist comes from a playlist-manager
 * service. That service loads a saved JSON copy or expands the playlist from resource arrays, then
 * replies with broadcasts. PlaylistManagerReceiver adopts the result, syncs it into the audio
 * service and redraws the list. onStart binds the service and registers the receivers, and onStop
 * undoes both and saves the playlist. Shuffle and repeat choices persist in shared preferences and
 * are applied to both the activity's and the service's playlist.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener. That is why refreshList passes this three times to the adapter.
 */
public class Audio227654 extends AndromoActivity
implements   View.OnClickListener
,   PlaylistAdapter.ItemClickListener
,   PlaylistAdapter.ContextMenuListener
{

	/**
	 * On a worker thread, reconciles the cache service's per-track records with storage and with
	 * the player. It returns Boolean true when any record changed, so onPostExecute redraws the
	 * list. The activity field must be assigned before execute, because doInBackground
	 * dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask
	{

		Audio227654 activity;

		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean changed = (Boolean) result;
			if ( ! isCancelled() )
			{
				if ( changed )
				{
					if ( activity.playlistView != null )
					{
						RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground( Object[] params )
		{
			boolean changed = false;
			if ( activity.playlist != null )
			{
				if ( activity.audioCacheService != null )
				{
					// Both settings are read once per pass, so a change made during the loop takes
					// effect on the next run.
					boolean keepCached = CacheSettings.isStorageAvailable();
					boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
					if ( activity.audioService != null )
					{
						// When the service plays another playlist, haveCurrentItem is false. In
						// that case every PLAYING or STREAMING record is reset below and no row is
						// marked as the current one.
						boolean haveCurrentItem = activity.playlist.matches( activity.audioService.getPlaylist() );
						AudioItem currentItem = haveCurrentItem ? activity.audioService.getCurrentItem() : AudioItem.empty();
						int size = activity.playlist.size();
						// isCancelled is checked on every iteration, so onStop's cancel(true) ends
						// a long walk early. Records already updated stay updated.
						for ( int i = 0; i < size && ! isCancelled(); i++ )
						{
							AudioItem item = activity.playlist.getItem( i );
							if ( item != null )
							{
								String key = item.uri;
								boolean isCurrent = item.isSameAs( currentItem );
								if ( activity.audioCacheService.isCached( key ) )
								{
									CacheItem cacheItem = activity.audioCacheService.getItem( key );
									if ( cacheItem.downloaded )
									{
										// Mark the item as not downloaded if caching is off or its file is gone
										if ( ! keepCached || ! isFileCached( activity, key ) )
										{
											activity.audioCacheService.setDownloaded( key, false );
											changed = true;
										}
									}
									CacheItem.CacheState cacheState = cacheItem.state;
									// Auto download acts only on QUEUED records. Live streams and
									// items that are not downloadable stay queued.
									if ( autoDownload && cacheState == CacheItem.CacheState.QUEUED )
									{
										if ( item.isDownloadable() && ! item.type.isLiveStream() )
											activity.audioCacheService.download( item.uri, false, false );
									}
									else if ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
									{
										// Reset the state of items whose status is playing or streaming.
										if ( ! haveCurrentItem || ! isCurrent )
										{
											activity.audioCacheService.setStatus( key, CacheItem.CacheState.STOPPED );
											changed = true;
										}
									}
								}
								// The current row's record is rewritten from the live player state
								// on every pass. As a result, changed is true whenever the service
								// is playing or paused, even if the stored state was already the
								// same. A stopped player leaves the record untouched.
								if ( haveCurrentItem && isCurrent )
								{
									if ( activity.audioService.isPlaying() )
									{
										if ( activity.audioService.isStreaming() )
										{
											activity.audioCacheService.setStatus( key, CacheItem.CacheState.STREAMING );
											changed = true;
										}
										else
										{
											activity.audioCacheService.setStatus( key, CacheItem.CacheState.PLAYING );
											changed = true;
										}
									}
									else if ( activity.audioService.isPaused() )
									{
										activity.audioCacheService.setStatus( key, CacheItem.CacheState.PAUSED );
										changed = true;
									}
								}

							}
						}

					}
					else
					{
						// No audio service to resync with
						int size = activity.playlist.size();
						// Without a player, only the downloaded flags are checked. Play states are
						// left alone because there is no live state to compare them with.
						for ( int i = 0; i < size && ! isCancelled(); i++ )
						{
							AudioItem item = activity.playlist.getItem( i );
							if ( item != null )
							{
								String key = item.uri;
								if ( activity.audioCacheService.isCached( key ) && activity.audioCacheService.getItem( key ).downloaded )
								{
									// Mark the item as not downloaded if caching is off or its file is gone
									if ( ! keepCached || ! isFileCached( activity, key ) )
									{
										activity.audioCacheService.setDownloaded( key, false );
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// Boxed as Object because the raw AsyncTask signature returns Object; onPostExecute
			// casts it back to Boolean.
			return new Boolean( changed );
		}

		@Override
		protected final void onCancelled()
		{
		}

	}

	/**
	 * Mirrors the player's broadcasts into the controls. Every action is ignored unless the
	 * service is playing this screen's playlist, so playback started from another screen never
	 * moves this seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( isPlayingPlaylist() )
			{

				if ( "com.example.ringtonesnokia3310.broadcast.STATE_CHANGED".equals( action ) )
				{
					String str = intent.getStringExtra( "com.example.ringtonesnokia3310.extra.STATE" );
					intent.getIntExtra( "com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0 );

					// valueOf throws for a missing or unknown state name, so the extra must carry
					// the exact name of a PlaybackState constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( str );
					switch ( state )
					{
						case Preparing:
							if ( audioService != null )
								setTrackTitle( audioService.getNowPlayingText() );
							updatePlayPauseButtons( true );
							// Stopping the blinker and forcing the time visible is needed because
							// the blinker may have left the time view INVISIBLE mid-blink.
							if ( blinker != null && currentTimeView != null )
							{
								blinker.stop();
								currentTimeView.setVisibility( View.VISIBLE );
							}
							if ( seekBar != null )
								seekBar.setProgress( 0 );
							setCurrentTime( "0:00" );
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons( true );
							if ( blinker != null && currentTimeView != null )
							{
								blinker.stop();
								currentTimeView.setVisibility( View.VISIBLE );
							}
							break;

						case Paused:
							updatePlayPauseButtons( false );
							// In the paused state the elapsed time blinks. The blinker toggles
							// currentTimeView's visibility on each tick until a later state stops
							// it.
							if ( blinker != null )
								blinker.start();
							break;

						case Stopped:
							// seekBar may be null after onStop cleared it, so it is looked up
							// again before being reset to zero.
							if ( seekBar == null )
								seekBar = (SeekBar) findViewById( R.id.seekbar );
							if ( seekBar != null )
								seekBar.setProgress( 0 );
							setCurrentTime( "0:00" );
							updatePlayPauseButtons( false );
							if ( blinker != null && currentTimeView != null )
							{
								blinker.stop();
								currentTimeView.setVisibility( View.VISIBLE );
							}
							// Don't blank the text if a no-track message is showing

							/*
							 * This test indicates that there is a status message
							 * showing that isn't "no track". So, clear it.
							 */
							if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
								setTrackTitle( "" );
							break;

						default:
							break;
					}

					// Every handled state change redraws the list rows. playlistView is
					// dereferenced without a check; onStart registers this receiver only after
					// onCreate has set that field.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}

				else if ( "com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED".equals( action ) )
				{
					if ( seekBar != null )
					{
						// The position extra is used both as the seek bar progress and as the
						// elapsed-time text. It must therefore use the same unit as the max that
						// updateSeekBar takes from getDuration.
						int seekTo = intent.getIntExtra( "com.example.ringtonesnokia3310.extra.SEEK_POSITION", 0 );
						seekBar.setProgress( seekTo );
						setCurrentTime( TimeFormatter.format( seekTo ) );
					}
				}

				else if ( "com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
				{
					String newText = intent.getStringExtra( "com.example.ringtonesnokia3310.extra.NOW_PLAYING_TEXT" );
					// Missing or empty text becomes the no_track message. Non-empty text that
					// arrives while the player is Stopped is blanked when the title shows
					// something other than no_track. When no_track is already showing, the new
					// text replaces it.
					if ( newText == null || newText.length() == 0 )
						newText = getString( R.string.no_track );
					else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped )
					{
						/*
						 * This test indicates that there is a message showing that
						 * isn't "no track". So, blank it.
						 */
						if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
							newText = "";
					}
					setTrackTitle( newText );
				}

				else if ( "com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED".equals( action ) )
				{
				}

				else if ( "com.example.ringtonesnokia3310.broadcast.ERROR".equals( action ) )
				{
					String errorMessage = intent.getStringExtra( "com.example.ringtonesnokia3310.extra.ERROR_MESSAGE" );
					// A null error message leaves the current title in place.
					if ( errorMessage != null )
						setTrackTitle( errorMessage );
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.example.ringtonesnokia3310.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}

	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED adopt the playlist the manager
	 * holds in its static slot. NOT_LOADED falls back to expanding from resources. An ERROR
	 * carrying ERROR_EXPANDING only stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Computed before the playlist field is replaced, so it tests the service against
				// the playlist shown until now; a service with no playlist counts as playing ours.
				// The local variable below shadows the field, hence the Audio227654.this
				// qualifiers.
				boolean isPlaying = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ) );
				// Modes are read before the swap because getRepeatMode and getShuffleMode can fall
				// back to the playlist field. The user's saved choice then overrides whatever
				// modes the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio227654_PlaylistManager.getLoadedPlaylist();
				if ( playlist != null )
				{
					Audio227654.this.playlist = playlist;
					Audio227654.this.playlist.repeatMode = repeatMode;
					Audio227654.this.playlist.shuffleMode = shuffleMode;

					syncPlaylist( Audio227654.this.playlist );

					refreshList();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					// A freshly loaded playlist is handed straight back to the manager's SAVE
					// action, with the modes just applied.
					savePlaylist();

					// Only update the player if it's for this playlist
					if ( isPlaying )
					{
						audioService.setPlaylist( Audio227654.this.playlist );
						audioService.startIndex = 0;
					}

					updateSeekBar();
					// After a reload, a paused player gets its blinking time back by restarting
					// the blinker here, since nothing else restarts it before the next state
					// broadcast.
					if ( audioService != null && isPlayingPlaylist() )
					{
						if ( audioService.getState() == AudioService.PlaybackState.Paused )
						{
							if ( blinker != null )
								blinker.start();
						}
					}
				}
			}
			else if ( "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// it wasn't in the cache or the cache was too old, so go load it from resources
				expandPlaylist();
			}
			else if ( "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean isPlaying = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ) );
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio227654_PlaylistManager.getLoadedPlaylist();
				if ( playlist != null )
				{
					// Same adoption steps as for LOADED, except the playlist is not saved here.
					// expandPlaylist already asked the manager to save after expanding.
					Audio227654.this.playlist = playlist;
					Audio227654.this.playlist.repeatMode = repeatMode;
					Audio227654.this.playlist.shuffleMode = shuffleMode;

					syncPlaylist( Audio227654.this.playlist );

					refreshList();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					// Only update the player if it's the playlist being played
					if ( isPlaying )
					{
						audioService.setPlaylist( Audio227654.this.playlist );
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ( "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String status = intent.getStringExtra( "com.example.ringtonesnokia3310.PlaylistManager.extra.STATUS" );
				if ( status != null )
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
					switch ( playlistStatus )
					{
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
	 * Builds share text for one item. If the item has a title, any non-empty artist, album and
	 * year follow in parentheses, separated by commas, and a stream's URI is appended. Without a
	 * title, only the URI is used. Example: title Song, artist A, no album and year 1999 give Song
	 * (A, 1999), which is then wrapped by the listening_to format. A null item formats an empty
	 * string.
	 */
	private String describeItem( AudioItem item )
	{
		String description = "";
		if ( item != null )
		{
			description = item.title;
			if ( description == null || description.length() <= 0 )
			{
				// The title-less branch skips the artist and stream suffixes, so the URI is never
				// added twice.
				if ( item.uri != null && item.uri.length() > 0 )
					description = item.uri;
				else
					description = "";
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if ( hasArtist || hasAlbum || hasYear )
				{
					description += " (";
					if ( hasArtist )
					{
						description += artist;
						if ( hasAlbum )
							description += ", " + album;
						if ( hasYear )
							description += ", " + year;
					}
					else if ( hasAlbum )
					{
						description += album;
						if ( hasYear )
							description += ", " + year;
					}
					else if ( hasYear )
						description += year;
					description += ")";
				}

				if ( item.isStream() )
				{
					if ( description.length() > 0 )
						description += " ";
					description += item.uri;
				}
			}
		}
		description = getString( R.string.listening_to, description );
		return description;
	}

	/**
	 * Obtains storage write permission before setting a track as a system sound. ringtoneType is a
	 * REQUEST_ constant and is reused as the permission request code, so
	 * onRequestPermissionsResult knows which sound to set. The pending fields keep the type and
	 * row across the system prompt and are reset to -1 whenever the flow ends.
	 */
	private void requestRingtonePermission( int ringtoneType, int posn )
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = posn;

		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			// Permission is not granted.
			// Check if Android wants us to show an explanation first.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				String message = getString( R.string.file_save_permission_request );
				String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRingtoneType still holds this call's ringtoneType here,
								// so it serves as the request code.
								ActivityCompat.requestPermissions( Audio227654.this, permissions, pendingRingtoneType );
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialogInterface )
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog( message, clickListener, cancelListener );
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType );
			}
		}
		// Explicit permission is already granted.
		else
		{
			int setRingtoneType;
			// Maps the request constant to the RingtoneManager type that setAsRingtone and
			// getTypeLabel expect. For example, REQUEST_ALARM_SOUND (3) becomes TYPE_ALARM. Any
			// other value sets nothing but still clears the pending fields.
			switch ( ringtoneType )
			{
				case REQUEST_RINGTONE:
					setRingtoneType = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone( posn, setRingtoneType );
					break;
				case REQUEST_NOTIFICATION_SOUND:
					setRingtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone( posn, setRingtoneType );
					break;
				case REQUEST_ALARM_SOUND:
					setRingtoneType = RingtoneManager.TYPE_ALARM;
					setAsRingtone( posn, setRingtoneType );
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Starts the manager's LOAD action for this screen's JSON file. maxAgeMillis bounds how old
	 * the saved copy may be, and PlaylistManagerReceiver handles the reply.
	 */
	private void loadPlaylist( long maxAgeMillis )
	{
		Intent intent = new Intent( "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.action.LOAD", null, this, Audio227654_PlaylistManager.class );
		intent.putExtra( "com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227654_playlist.json" );
		intent.putExtra( "com.example.ringtonesnokia3310.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}

	/**
	 * These package-visible static helpers let other classes act on a given activity's track-info
	 * state, including the private showTrackInfo.
	 */
	static void showStreamInfo( Audio227654 activity, AudioItem item, TrackInfo2 info )
	{
		activity.showTrackInfo( item, info );
	}
	static void resetTrackInfoScroll( Audio227654 a ) { a.trackInfoScrollY = 0; }
	static void clearTrackInfoItem( Audio227654 a ) { a.pendingTrackItem = null; }
	static void clearTrackInfoTask( Audio227654 a ) { a.trackInfoTask = null; }

	/**
	 * Finishes a track-info lookup. It clears the task and pending item, then, through handler,
	 * removes the progress dialog, fills the dialog text fields and shows TRACK_INFO_DIALOG, whose
	 * onPrepareDialog copies them into the views. Artist, album and year are always blanked here,
	 * so only the title, the stream status and the description can appear.
	 */
	private void showTrackInfo( final AudioItem item, final TrackInfo2 info )
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if ( handler != null )
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( TRACK_INFO_PROGRESS_DIALOG );
					// A null info, or the shared empty TrackInfo2, falls back to the bare title
					// with no status block.
					if ( info != null && info != TrackInfo2.empty() )
					{
						String lineSeparator = System.getProperty( "line.separator" );
						// Example: title Radio and description Jazz give Radio, two line
						// separators, then Jazz.
						if ( info.getDescription().length() > 0 )
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getDescription();
						else
							trackInfoTitle = item.title;
						// Any nonzero status counts as online.
						boolean isRunning = info.status != 0;
						trackInfoShoutcast = (
								( isRunning ? getString( R.string.metadata_status_online ) : getString( R.string.metadata_status_offline ) ) + lineSeparator +
										getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + lineSeparator +
										getString( R.string.metadata_peak_listeners, info.peakListeners ) + lineSeparator +
										getString( R.string.metadata_max_listeners, info.maxListeners ) + lineSeparator +
										getString( R.string.metadata_bitrate, info.bitrate )
						);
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
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( TRACK_INFO_DIALOG );

					isNewHtml( item.uri );
				}
			} );

	}

	/**
	 * Makes the given playlist the service's playlist, keeping the service's current track where possible.
	 *
	 * @param newPlaylist The playlist to hand to the audio service.
	 */
	private void syncPlaylist( Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.prepareStateCopy();
				// Callers assign the field before calling, so this compares the service's playlist
				// with newPlaylist itself; when the two are equal, only the playback state is
				// copied. If the service's playlist does not match newPlaylist, the method returns
				// without handing anything over.
				if ( ! servicePlaylist.isEqualTo( playlist ) )
				{
					if ( ! servicePlaylist.matches( newPlaylist ) )
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's own current index is trusted only when it points at the item
					// the service is playing. Otherwise that item is searched for in newPlaylist,
					// first as an item and then by URI. Example: the service reports index 2 but
					// its current item now sits at position 4 of the new list, so index becomes 4.
					if ( index == -1 || ! AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							index = newPlaylist.indexOf( currentItem );
							if ( index == -1 )
								index = newPlaylist.indexOfUri( currentItem.uri );
						}
						else
							index = -1;
					}
					// If no valid index was found, newPlaylist keeps its own current index.
					if ( newPlaylist.isValidIndex( index ) )
						newPlaylist.setCurrentIndex( index );
				}
				// Copied even when the playlists were equal, so the list reflects whether the
				// service is playing, paused or stopped.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.startIndex = 0;
		}
	}

	/**
	 * Sets the shuffle mode for the playlist.
	 *
	 * @param shuffleMode The shuffle mode to set for the playlist.
	 * @param message The message to show as a toast, or null for none.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
	{
		// Shuffling happens only when switching to SHUFFLE. Switching back to SEQUENTIAL only
		// changes the mode field here and leaves the order as it is.
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}
		Playlist aplaylist = audioService != null ? audioService.getPlaylist() : null;
		if ( aplaylist != null )
		{
			aplaylist.shuffleMode = shuffleMode;
			// The service's copy is reshuffled only when hasSameOrder reports an order different
			// from the activity's playlist, or when the activity has no playlist.
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE && ( ( playlist != null ) ? ! aplaylist.hasSameOrder( playlist ) : true ) )
				aplaylist.shuffle();
		}

		updateShuffleIndicator( shuffleMode );

		// Saved to preferences so that getShuffleMode returns this choice on later launches,
		// overriding the playlist's own mode.
		Audio227654.this.savePlaylistMode( shuffleMode );
		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * Update the shuffle indicator below the seek bar.
	 *
	 * @param shuffleMode The new shuffle mode to be reflected by the indicator.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
	{
		ImageButton shuffle = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffle != null )
		{
			// SHUFFLE keeps the current drawable and only tints it with activeColor. The other
			// modes reset the drawable and tint it with inactiveColor.
			switch ( shuffleMode )
			{
				case SEQUENTIAL:
					shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffle.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;

				case SHUFFLE:
					shuffle.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffle.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Update the repeat mode indicator below the seek bar.
	 *
	 * @param repeatMode The new repeat mode to be reflected by the indicator.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
	{
		ImageView repeat = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeat != null )
		{
			switch ( repeatMode )
			{
				// ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain
				// repeat icon and differ only by tint.
				case OFF:
					repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeat.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;

				case ONE_TRACK:
					repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					repeat.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
					break;

				case ALL_TRACKS:
					repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeat.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					repeat.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeat.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
	{
		// The service is told through its own setRepeatMode. The activity's playlist field is
		// updated separately so that both agree.
		if ( audioService != null )
			audioService.setRepeatMode( repeatMode );
		if ( playlist != null )
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator( repeatMode );

		Audio227654.this.savePlaylistMode( repeatMode );
		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * Shows a dialog asking the user to confirm a request for permission.
	 *
	 * @param message The message to show in the dialog.
	 * @param clickListener The listener to use for the positive and negative buttons.
	 * @param cancelListener The listener to use if the dialog is cancelled.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		// Both buttons share clickListener, which tells them apart by its which argument. Back
		// presses and outside taps go to cancelListener.
		builder.setMessage( message )
				.setPositiveButton(android.R.string.ok,  clickListener )
				.setNegativeButton(android.R.string.cancel,  clickListener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}

	private void updatePlayPauseButtons( boolean started )
	{
		// Exactly one of play and pause is visible. Pause shows only while started is true and
		// this screen's playlist is the one playing, so playback from another screen still shows
		// play here.
		boolean isPlayingPlaylist = started && isPlayingPlaylist();
		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null )
		{
			if ( isPlayingPlaylist )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}
		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			if ( isPlayingPlaylist )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}
	}

	/**
	 * Test to see if Track Info was not already found to be bad for this URL
	 *
	 * @param url The URL of the track that may need Track Info
	 *
	 * @return true if this is a different URL.
	 */
	private boolean isNewHtml( String url )
	{
		// lastBadHtml holds a single URL, so only the most recently failed URL is skipped. A null
		// URL never counts as new.
		return url != null && ! url.equals( lastBadHtml );
	}

	/**
	 * Tests whether the cached copy of a track still exists on storage.
	 */
	private static boolean isFileCached( Audio227654 activity, String uriString )
	{
		// Static and given the activity so the cache task can call it from doInBackground. The
		// path comes from the cache service, and a missing service or an empty key yields false.
		return activity.audioCacheService != null && uriString != null && uriString.length() > 0 && new File( activity.audioCacheService.getFilePath( uriString ) ).exists();
	}

	/**
	 * Used when canWriteSettings is false. The positive button opens the system's write-settings
	 * screen for this package with REQUEST_WRITE_SETTINGS. onActivityResult then continues with
	 * the storage-permission step, using the pending fields stored here.
	 */
	private void requestWriteSettingsPermission( int ringtoneType, int posn )
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = posn;

		// Permission is not granted.
		String message = getString( R.string.write_settings_permission_request );
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				switch ( which )
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.example.ringtonesnokia3310" ) );
						startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialogInterface )
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog( message, clickListener, cancelListener );
	}

	/**
	 * Shows a message as a toast.
	 *
	 * @param message The message to show.
	 */
	private void showToast( String message )
	{
		if ( message != null && message.length() > 0 )
		{
			// A single Toast is created lazily and reused, with its text replaced on each call
			// instead of creating a new one.
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	private void applyColors( int accentColor )
	{
		// An accentColor of -1 means no swatch color was supplied. activeColor then comes from the
		// text color of the theme named by the toolbar_theme attribute. If that attribute does not
		// resolve, activeColor keeps its previous value.
		if ( accentColor == -1 )
		{
			int themeResId = ThemeUtils.resolveThemeRef( this, R.attr.toolbar_theme );
			if ( themeResId != 0 )
				activeColor = ThemeUtils.getTextColor( ThemeUtils.getThemeStyle( this, themeResId ) );
		}
		else
			activeColor = accentColor;

		// inactiveColor starts as activeColor and is replaced by the theme's secondary text color
		// when available. It tints only the shuffle and repeat indicators; the controls and time
		// texts use activeColor.
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveThemeRef( this, R.attr.toolbar_theme );
		if ( themeResId != 0 )
			inactiveColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemeStyle( this, themeResId ), activeColor );

		ImageView play = (ImageView) findViewById( R.id.play );
		if ( play != null)
			play.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

		ImageView pause = (ImageView) findViewById( R.id.pause );
		if ( pause != null)
			pause.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

		TextView trackTitle = (TextView) findViewById( R.id.track_title );
		if ( trackTitle != null )
			trackTitle.setTextColor( activeColor );

		TextView timeCurrent = (TextView) findViewById( R.id.time_current );
		if ( timeCurrent != null )
			timeCurrent.setTextColor( activeColor );



		ImageView prev = (ImageView) findViewById( R.id.prev );
		if ( prev != null)
			prev.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

		ImageView next = (ImageView) findViewById( R.id.next );
		if ( next != null)
			next.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );

		ImageView indicatorShuffle = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( indicatorShuffle != null )
			indicatorShuffle.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

		ImageView indicatorRepeat = (ImageView) findViewById( R.id.indicator_repeat );
		if ( indicatorRepeat != null )
			indicatorRepeat.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );

		TextView timeTotal = (TextView) findViewById( R.id.time_total );
		if ( timeTotal != null )
			timeTotal.setTextColor( activeColor );
	}

	/**
	 * Checks, in order: mounted external storage, a playlist, a valid row, a non-live item and,
	 * for ringtones only, telephony. It shows a long toast for the first check that fails.
	 * Otherwise it starts SetRingtoneService with the item, the playlist's folder and the
	 * RingtoneManager type. getTypeLabel throws for any other type, so ringtoneType must be one of
	 * the three TYPE_ constants.
	 */
	private void setAsRingtone( int posn, int ringtoneType )
	{
		String storage = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals( storage ) )
		{
			if ( playlist != null )
			{
				AudioItem item = playlist.isValidIndex( posn ) ? playlist.getItem( posn ) : null;
				if ( item != null )
				{
					if ( item.type.isLiveStream() )
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG ).show();
					else
					{
						// Notification and alarm sounds are still allowed on devices without a
						// phone.
						if ( ! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						else
						{
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.example.ringtonesnokia3310.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
							startService( intent );
						}
					}
				}
				else
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
		else
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG ).show();
	}

	private void setTotalTime( String time )
	{
		if ( totalTimeView == null )
			totalTimeView = (TextView) findViewById( R.id.time_total );
		if ( totalTimeView != null )
			totalTimeView.setText( time );
	}


	/**
	 * Plays a specified track by index.
	 *
	 * @param posn The index of the track to play.
	 */
	private void playTrack( int posn )
	{
		// The index is set on the activity's playlist before that playlist is handed to the
		// service, and the play intent carries the same position.
		if ( playlist != null )
			playlist.setCurrentIndex( posn );

		PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
		// The item is read from the adapter, so nothing plays before refreshList has attached one.
		// Without a service, the click only moves the current index.
		AudioItem item = adapter != null ? adapter.getItem( posn ) : null;
		if ( item != null )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist( playlist );
				audioService.startIndex = 0;
				audioService.setAutoPlay( false );
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.example.ringtonesnokia3310.extra.TRACK_INDEX", posn );
				startService( intent );

				// Clearing titleView makes the next updateSeekBar rewrite the title from the
				// service's now-playing text, because it does so only when titleView is null.
				titleView = null;
				// If the service is not bound yet, a bind follows the start, and
				// onServiceConnected calls updateSeekBar once it connects.
				if ( ! serviceBound )
				{
					bindRequested = true;
					bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
				}
				else
					updateSeekBar();
			}
		}
	}

	private void setCurrentTime( String time )
	{
		if ( currentTimeView == null )
			currentTimeView = (TextView) findViewById( R.id.time_current );
		if ( currentTimeView != null )
			currentTimeView.setText( time );
	}

	private static String getEventName()
	{
		// Returns the string audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	private String getTypeLabel( int requestType )
	{
		String label = "";
		switch( requestType )
		{
			case RingtoneManager.TYPE_RINGTONE:
				label = getString( R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString( R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString( R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + requestType );
		}
		return label;
	}

	private void setTrackTitle( String title )
	{
		// statusText is recorded even when no title view exists. The receivers' no_track
		// comparisons and onSaveInstanceState therefore always see the last text set.
		statusText = title;
		if ( titleView == null )
			titleView = (TextView) findViewById( R.id.track_title );
		if ( titleView != null )
			titleView.setText( title );
	}

	/**
	 * Rebuilds the playlist from the resources in the playlist manager service.
	 */
	private void expandPlaylist()
	{
		// Seeds the manager's static loaded-playlist slot with a playlist built from this screen's
		// path and saved modes, then starts EXPAND. The intent carries the resource array ids for
		// files, titles, descriptions and types and asks for a save afterwards. Completion arrives
		// as PLAYLIST_EXPANDED, which also stops the refresh animation started here.
		Intent intent = new Intent( "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio227654_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.path = "Audio227654/playlist_709048_417767_227654";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio227654_PlaylistManager.setLoadedPlaylist( expander.build() );
		intent.putExtra( "com.example.ringtonesnokia3310.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227654_track_files );
		intent.putExtra( "com.example.ringtonesnokia3310.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227654_track_titles );
		intent.putExtra( "com.example.ringtonesnokia3310.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227654_track_descriptions );
		intent.putExtra( "com.example.ringtonesnokia3310.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227654_track_types );
		intent.putExtra( "com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227654_playlist.json" );
		intent.putExtra( "com.example.ringtonesnokia3310.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		startRefreshAnimation();
	}

	private void refreshList()
	{
		if ( playlistView != null )
		{
			// The adapter is created once, with this activity as context and as both listeners.
			// Later calls only swap in the current playlist.
			if ( playlistView.getAdapter() == null )
			{
				PlaylistAdapter adapter = new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio227654
				);
				playlistView.setAdapter( adapter );
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if ( adapter != null )
					adapter.setPlaylist( this.playlist );
			}
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if ( prefs != null )
			{
				// Scrolls to the row that savePosition stored in this activity's private
				// preferences, or row 0 when nothing was saved.
				int listIndex = prefs.getInt( "listIndex", 0 );
				if ( layoutManager != null )
					layoutManager.scrollToPosition( listIndex );
			}
			// Runs once per fresh launch, and only if the service connected before this call;
			// otherwise onServiceConnected performs the same autoplay. Track 0 plays when the
			// player is stopped, or when it is paused on a different playlist.
			if ( firstLaunch && playlist != null && audioService != null )
			{
				boolean playingPlaylist = playlist.matches( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && ! playingPlaylist ) )
					playTrack( 0 );
				firstLaunch = false;
			}
		}
	}

	/**
	 * Gets the current repeat mode, if it has been set by the user previously, or uses the one built into the playlist.
	 *
	 * @return the repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences( ACTIVITY_PREFERENCES, Context.MODE_PRIVATE );
		// valueOf throws, rather than returning null, for a stored name that is not a RepeatMode
		// constant. The fallbacks below therefore run only when no preferences object is returned.
		if ( prefs != null )
			mode = Playlist.RepeatMode.valueOf( prefs.getString( PLAYLIST_REPEAT_MODE_PREFERENCE_KEY, Playlist.RepeatMode.OFF.name() ) );
		if ( mode == null )
			if ( playlist != null )
				mode = playlist.repeatMode;
			else if ( audioService != null )
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		return mode;
	}


	/**
	 * Gets the current shuffle mode, if it has been set by the user previously, or uses the one built into the playlist.
	 *
	 * @return the shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences( ACTIVITY_PREFERENCES, Context.MODE_PRIVATE );
		// Same lookup as getRepeatMode with SEQUENTIAL as the default. Both read the shared
		// ACTIVITY_PREFERENCES file, not the activity-private file that holds the list position.
		if ( prefs != null )
			mode = Playlist.ShuffleMode.valueOf( prefs.getString( PLAYLIST_MODE_PREFERENCE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		if ( mode == null )
			if ( playlist != null )
				mode = playlist.shuffleMode;
			else if ( audioService != null )
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		return mode;
	}

	private void savePosition()
	{
		if ( layoutManager != null )
		{
			// Stores the first fully visible row so refreshList can scroll back to it.
			// NO_POSITION, for example when no row is wholly visible, is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( position == RecyclerView.NO_POSITION )
				position = 0;
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", position );
					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private void savePlaylistMode( Enum<?> mode )
	{
		SharedPreferences prefs = getSharedPreferences( ACTIVITY_PREFERENCES, Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				// The enum's class selects the key, so one method stores both settings. Any other
				// enum type commits an unchanged editor.
				if ( mode instanceof Playlist.ShuffleMode )
					editor.putString( PLAYLIST_MODE_PREFERENCE_KEY, mode.name() );
				else if ( mode instanceof Playlist.RepeatMode )
					editor.putString( PLAYLIST_REPEAT_MODE_PREFERENCE_KEY, mode.name() );
				editor.commit();
			}
		}
	}


	/**
	 * Tests to see if the audio player is playing this playlist.
	 *
	 * @return true if it's playing this playlist.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() );
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no per-app write-settings grant, so writing counts as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite( this ) : true;
	}

	/**
	 * Tests whether the device can make phone calls, or the answer is unknown.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		// A missing TelephonyManager is treated as having telephony, which keeps the ringtone
		// option available.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Starts the refresh animation, or remembers to start it once the menu item exists.
	 */
	private void startRefreshAnimation()
	{
		// If the menu item does not exist yet, startProgressWhenReady records the request.
		// onCreateOptionsMenu replays it once the refresh item exists.
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.b( refreshMenuItem );
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshAnimation()
	{
		if ( refreshMenuItem != null )
			MenuItemCompat.a( refreshMenuItem );
		// The flag is cleared even without a menu item, so a pending start is dropped as well.
		startProgressWhenReady = false;
	}

	private void updateSeekBar()
	{
		// Always looks the bar up again, because onStop sets the field to null.
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null )
		{
			// The bar is enabled only while the service plays this screen's playlist. Otherwise it
			// is disabled and its values are left as they were.
			if ( audioService != null && isPlayingPlaylist() )
			{
				seekBar.setEnabled( true );
				if ( audioService.hasTrack() )
				{
					// Max is the track duration and progress is the position, in the same unit. A
					// position or duration of -1 shows 0:00.
					seekBar.setMax( audioService.getDuration() );
					if ( titleView == null )
						setTrackTitle( audioService.getNowPlayingText() );
					int pos = audioService.getPosition();
					if ( pos != -1 )
					{
						seekBar.setProgress( pos );
						setCurrentTime( TimeFormatter.format( pos ) );
					}
					else
					{
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}
					int duration = audioService.getDuration();
					if ( duration != -1 )
						setTotalTime( TimeFormatter.format( duration ) );
					else
						setTotalTime( "0:00" );
					// While playing, progressRunnable is posted to tick after one second, and it
					// keeps reposting itself until playback stops.
					if ( audioService.isPlaying() )
						seekBar.postDelayed( progressRunnable, 1000 );
				}
				else
					seekBar.setProgress( 0 );
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged( SeekBar bar, int progress, boolean fromUser )
					{
						// Only user drags seek, and only on this screen's playlist. Programmatic
						// setProgress calls from broadcasts pass fromUser false and are ignored.
						if ( fromUser && audioService != null )
						{
							if ( isPlayingPlaylist() )
								audioService.seekTo( progress );
							setCurrentTime( TimeFormatter.format( progress ) );
						}
					}

					@Override
					public void onStartTrackingTouch( SeekBar bar )
					{
					}

					@Override
					public void onStopTrackingTouch( SeekBar bar )
					{
					}
				} );
				updatePlayPauseButtons( audioService.isPlaying() );
			}
			else
				seekBar.setEnabled( false );
		}
	}

	private void savePlaylist()
	{
		// The manager saves whatever is in its static loaded-playlist slot, so the current
		// playlist is placed there before SAVE starts.
		Intent intent = new Intent( "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.action.SAVE", null, this, Audio227654_PlaylistManager.class );
		intent.putExtra( "com.example.ringtonesnokia3310.PlaylistManager.extra.FILENAME", "Audio227654_playlist.json" );
		Audio227654_PlaylistManager.setLoadedPlaylist( playlist );
		startService( intent );
	}

	/* ----------------------------------------------------------
	 * INTERFACE METHODS
	 * ----------------------------------------------------------
	 */

	@Override
	public final void onItemClick( int posn )
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if ( posn >= 0 )
		{
			playTrack( posn );
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int posn )
	{
		if ( playlist != null && playlist.isValidIndex( posn ) )
		{
			AudioItem item = playlist.getItem( posn );
			if ( item != null )
			{
				menu.setHeaderTitle( item.title );
				// The row position becomes the menu item id and the group id names the action.
				// onContextItemSelected decodes both.
				menu.add( GROUP_CONTEXT_INFO, posn, 0, R.string.audio_context_menu_track_info );
			}
			else
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			// The ringtone entry is hidden on devices without telephony, matching the check in
			// setAsRingtone.
			if ( ringtoneEnabled && hasTelephony() )
				menu.add( GROUP_CONTEXT_SET_RINGTONE, posn, 0, R.string.audio_context_menu_ringtone );
			if ( notificationEnabled )
				menu.add( GROUP_CONTEXT_SET_NOTIFICATION_SOUND, posn, 0, R.string.audio_context_menu_notification_sound );
			if ( alarmEnabled )
				menu.add( GROUP_CONTEXT_SET_ALARM_SOUND, posn, 0, R.string.audio_context_menu_alarm_sound );
			if ( shareContextEnabled )
				menu.add( GROUP_CONTEXT_SHARE, posn, 0, R.string.audio_context_menu_share );
		}
	}

	@Override
	public void onClick( View view )
	{
		if ( view != null )
		{
			int id = view.getId();
			if ( id == R.id.play )
			{
				// Play hands the activity's playlist to the service and starts from its current
				// index, or from 0 when there is no playlist.
				if ( audioService != null )
				{
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					intent.putExtra( "com.example.ringtonesnokia3310.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
					intent.putExtra( "com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0 );
					startService( intent );
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if ( id == R.id.pause )
			{
				if ( audioService != null )
					startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
			}
			else if ( id == R.id.stop )
			{
				if ( audioService != null )
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
			}
			else if ( id == R.id.prev )
			{
				// When a different playlist is playing, prev and next only move this playlist's
				// current index and redraw the rows; the service is not told.
				if ( isPlayingPlaylist() )
					startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
				else if ( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
			else if ( id == R.id.next )
			{
				if ( isPlayingPlaylist() )
					startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
				else if ( playlist != null )
				{
					playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
			else if ( id == R.id.indicator_shuffle )
			{
				// Toggles between the two shuffle modes and shows a toast naming the new state.
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				else
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
			else if ( id == R.id.indicator_repeat )
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// Each tap steps the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For
				// example, a tap while in ALL_TRACKS turns repeat off.
				switch ( mode )
				{
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
					default:
						break;
				}
			}
		}
	}

	/* ----------------------------------------------------------
	 * ACTIVITY LIFECYCLE OVERRIDES
	 * ----------------------------------------------------------
	 */

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;

		int itemId = item.getItemId();
		switch ( itemId )
		{
			// The shuffle items leave handled false, so the item is also passed to the superclass
			// handler afterwards.
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;

			case R.id.repeat_mode_off:
				// Repeat items act only when a playlist exists; otherwise they fall through to the
				// superclass.
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList can restore it
				// when the new playlist arrives.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;

			case R.id.stop:
				if ( audioService != null )
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				handled = true;
				break;

			case R.id.share:
			{
				String text = "";
				// Share text is taken, in order of preference, from the service's now-playing text
				// (skipped when it is the no_track message) plus a stream's URI, then from the
				// playlist's current item, then from the application label. The label is used
				// because accentColor holds the label resource that onCreate assigned.
				if ( audioService != null && audioService.hasTrack() )
				{
					String trackTitle = audioService.getNowPlayingText();
					if ( trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals( getString( R.string.no_track ) ) )
						text = getString( R.string.listening_to, trackTitle );
					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isStream() )
					{
						if ( text.length() > 0 )
							text += " ";
						text += currentItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					AudioItem currentItem = playlist.getCurrentItem();
					text = describeItem( currentItem );
				}
				if ( text.length() == 0 )
					text = getString( R.string.listening_to, AccentColors.getColorName( this, accentColor ) );
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, text );
				startActivity( intent );
				handled = true;
				break;
			}

		}
		if ( ! handled )
			handled = super.onOptionsItemSelected( item );
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if ( shareActionEnabled )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				shareItem.setIcon( R.drawable.ic_share_black_24dp );
			}
		}
		else
			menu.removeItem( R.id.share );
		// refreshMenuItem is kept only when the playlist can be refreshed. A spinner start
		// requested before the menu existed is replayed now.
		if ( needRefreshAction )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady )
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}


		// Returns the superclass's three-argument result, which is always true, so the menu is
		// shown.
		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio227654_activity_title );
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
		// AndromoActivity.parentClass uses only the first class name to resolve the Up target.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		boolean handled = true;

		// The item id carries the row position set in onCreateItemContextMenu. An id of -1 goes to
		// the superclass.
		int posn = item.getItemId();
		if ( posn != -1 )
		{
			int groupId = item.getGroupId();
			switch ( groupId )
			{
				case GROUP_CONTEXT_SET_RINGTONE:
					if ( ringtoneEnabled )
					{
						// The write-settings grant is requested first. Once it is held,
						// requestRingtonePermission asks for storage, and only then is the sound
						// set.
						if ( canWriteSettings() )
							requestRingtonePermission( REQUEST_RINGTONE, posn );
						else
							requestWriteSettingsPermission( REQUEST_RINGTONE, posn );
					}
					break;

				case GROUP_CONTEXT_SET_NOTIFICATION_SOUND:
					if ( notificationEnabled )
					{
						if ( canWriteSettings() )
							requestRingtonePermission( REQUEST_NOTIFICATION_SOUND, posn );
						else
							requestWriteSettingsPermission( REQUEST_NOTIFICATION_SOUND, posn );
					}
					break;

				case GROUP_CONTEXT_SET_ALARM_SOUND:
					if ( alarmEnabled )
					{
						if ( canWriteSettings() )
							requestRingtonePermission( REQUEST_ALARM_SOUND, posn );
						else
							requestWriteSettingsPermission( REQUEST_ALARM_SOUND, posn );
					}
					break;

				case GROUP_CONTEXT_SHARE:
					if ( shareContextEnabled )
					{
						Intent intent = null;

						if ( playlist != null )
						{
							AudioItem audioItem = playlist.getItem( posn );
							if ( audioItem != null )
							{
								String description = describeItem( audioItem );
								// describeItem already wraps its text in the listening_to format,
								// and the application-label fallback covers an empty result.
								String text = description.length() == 0 ? getString( R.string.listening_to, AccentColors.getColorName( this, accentColor ) ) : description;

								intent = new Intent( Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( Intent.EXTRA_TEXT, text );
							}
							else
							{
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
						if ( intent != null )
							startActivity( intent );
					}
					break;

				case GROUP_CONTEXT_INFO:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( posn );
						if ( audioItem != null )
						{
							// The lookup itself starts in onPrepareDialog when the progress dialog
							// is shown; pendingTrackItem carries the item there.
							pendingTrackItem = audioItem;
							showDialog( TRACK_INFO_PROGRESS_DIALOG );
						}
					}
					break;

				case GROUP_CONTEXT_CACHE_DOWNLOAD_AND_PLAY:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( posn );
						if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream() )
						{
							// Without a bound cache service, the download goes through an intent
							// to AudioCacheService carrying the same URI and an autoplay flag.
							if ( audioCacheService != null )
								audioCacheService.download( audioItem.uri, false, true );
							else
							{
								Intent cacheIntent = new Intent( "com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								cacheIntent.putExtra( "com.example.ringtonesnokia3310.extra.FROM_URI", audioItem.uri );
								cacheIntent.putExtra( "com.example.ringtonesnokia3310.extra.AUTOPLAY", true );
								startService( cacheIntent );
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case GROUP_CONTEXT_CACHE_DOWNLOAD:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( posn );
						if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream() )
						{
							if ( audioCacheService != null )
								audioCacheService.download( audioItem.uri, false, false );
							else
							{
								Intent cacheIntent = new Intent( "com.example.ringtonesnokia3310.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								cacheIntent.putExtra( "com.example.ringtonesnokia3310.extra.FROM_URI", audioItem.uri );
								cacheIntent.putExtra( "com.example.ringtonesnokia3310.extra.AUTOPLAY", false );
								startService( cacheIntent );
							}
						}
					}
					break;

				case GROUP_CONTEXT_CACHE_CANCEL:
					if ( playlist != null && audioCacheService != null )
					{
						AudioItem audioItem = playlist.getItem( posn );
						if ( audioItem != null )
							audioCacheService.cancelDownload( audioItem.uri );
					}
					break;

				case GROUP_CONTEXT_PLAY:
				case GROUP_CONTEXT_RESUME:
					playTrack( posn );
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case GROUP_CONTEXT_PAUSE:
					if ( audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( posn ) )
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );
						Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					break;

				case GROUP_CONTEXT_STOP:
					if ( audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( posn ) )
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );
						Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					break;

				case GROUP_CONTEXT_RESET_THIS_TRACK:
					if ( audioService != null && playlist != null )
					{
						// For the playing track, the player seeks to 0 and the cached progress is
						// reset. For any other track, only the cached progress is reset. The list
						// redraws only if one of these happened.
						boolean current = playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( posn );
						if ( current )
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay( false );
							audioService.seekTo( 0 );
							if ( audioCacheService != null )
								audioCacheService.setProgress( playlist.getUri( posn ), 0 );
						}
						else if ( audioCacheService != null )
							audioCacheService.setProgress( playlist.getUri( posn ), 0 );
						if ( current || audioCacheService != null )
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if ( adapter != null )
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case GROUP_CONTEXT_CACHE_DELETE:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( posn );
						if ( audioItem != null )
						{
							if ( audioCacheService != null )
								audioCacheService.deleteCachedFile( audioItem.uri );
							else
							{
								Intent cacheIntent = new Intent( "com.example.ringtonesnokia3310.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								cacheIntent.putExtra( "com.example.ringtonesnokia3310.extra.FROM_URI", audioItem.uri );
								startService( cacheIntent );
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected( item );
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected( item );
		}

		return handled;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// super.onCreate runs setContentView(), which inflates audio_main, so the findViewById
		// calls below see the layout.
		super.onCreate( savedInstanceState );

		setToolbarTitle( R.string.Audio227654_activity_title );

		ViewStub controls = (ViewStub) findViewById( R.id.music_controls );
		if ( controls != null )
		{
			controls.setLayoutResource( R.layout.music_controls );
			// NO_ID keeps the id set in the inflated layout instead of overriding it.
			controls.setInflatedId( View.NO_ID );
			View inflated = controls.inflate();
			if ( inflated == null )
				controls.setVisibility( View.GONE );
		}

		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null )
			playButton.setOnClickListener( this );
		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );
		ImageButton prev = (ImageButton) findViewById( R.id.prev );
		if ( prev != null )
			prev.setOnClickListener( this );
		ImageButton next = (ImageButton) findViewById( R.id.next );
		if ( next != null )
			next.setOnClickListener( this );
		ImageButton shuffle = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffle != null )
			shuffle.setOnClickListener( this );
		ImageButton repeat = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( repeat != null )
			repeat.setOnClickListener( this );


		playlistView = (RecyclerView) findViewById( R.id.recycler );
		// playlistView is used without null checks elsewhere, so the layout must contain
		// R.id.recycler.
		playlistView.setHasFixedSize( true );

		// use a linear layout manager
		layoutManager = new LinearLayoutManager( this );
		playlistView.setLayoutManager( layoutManager );

		// accentColor becomes the application label's string resource, later used as the fallback
		// name in share text.
		if ( accentColor == -1 )
			accentColor = AccentColors.defaultAccent( this );

		boolean isShowingTrackInfo = false;
		// Restores state after a recreate. A pending track-info lookup counts as showing track
		// info, which makes the load below pass a maximum age of zero.
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( INSTANCE_SHOWING_TRACK_INFO );
			lastBadHtml = savedInstanceState.getString( INSTANCE_LAST_BAD_HTML );
			isShowingTrackInfo = showingTrackInfo;
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable( INSTANCE_GETTING_TRACK_INFO );
			if ( pendingTrackItem != null )
				isShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString( INSTANCE_TRACK_INFO_TITLE );
			trackInfoAlbum = savedInstanceState.getString( INSTANCE_TRACK_INFO_ALBUM );
			trackInfoArtist = savedInstanceState.getString( INSTANCE_TRACK_INFO_ARTIST );
			trackInfoYear = savedInstanceState.getString( INSTANCE_TRACK_INFO_YEAR );
			trackInfoShoutcast = savedInstanceState.getString( INSTANCE_TRACK_INFO_SHOUTCAST );
			trackInfoDescription = savedInstanceState.getString( INSTANCE_TRACK_INFO_DESCRIPTION );
			trackInfoScrollY = savedInstanceState.getInt( INSTANCE_TRACK_INFO_SCROLLY, 0 );
			statusText = savedInstanceState.getString( INSTANCE_STATUS_TEXT );
			if ( statusText != null )
				setTrackTitle( statusText );
			startProgressWhenReady = savedInstanceState.getBoolean( INSTANCE_START_PROGRESS_WHEN_READY );
			needRefreshAction = savedInstanceState.getBoolean( INSTANCE_NEED_REFRESH_ACTION );
			playlistExpandable = savedInstanceState.getBoolean( INSTANCE_PLAYLIST_EXPANDABLE );
		}

		// Only a fresh start autoplays. refreshList and onServiceConnected clear the flag after
		// its first use.
		firstLaunch = savedInstanceState == null;

		// When the manager is already loading or expanding, no request is sent here. Only the
		// refresh flags and spinner are restored, and the playlist field stays unset until
		// PlaylistManagerReceiver adopts one.
		if ( ! Audio227654_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio227654_track_types, R.array.Audio227654_track_files );
			if ( playlistExpandable )
			{
				needRefreshAction = true;
				// The maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. Zero is used
				// when track info was showing across a recreate.
				long maxAgeMillis = 1000L*60*60*24;
				if ( isShowingTrackInfo )
					maxAgeMillis = 0L;
				loadPlaylist( maxAgeMillis );
			}
			else
			{
				// Non-expandable playlists are built directly from the resource arrays on the main
				// thread and shown at once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.path = "Audio227654/playlist_709048_417767_227654";
				expander = expander.addTracks( this, R.array.Audio227654_track_files, R.array.Audio227654_track_titles, R.array.Audio227654_track_descriptions, R.array.Audio227654_track_types );
				expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio227654_track_types, R.array.Audio227654_track_files );
				needRefreshAction = playlistExpandable;
			}
			if ( Audio227654_PlaylistManager.isExpanding( this ) )
				startRefreshAnimation();
		}

		// Hardware volume keys adjust the music volume.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.showAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();
		if ( display != null )
			rotationValue = display.getRotation();

		// Passing -1 applies theme-derived colors until onToolbarSwatchReady supplies a swatch
		// text color.
		applyColors( -1 );
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog = null;

		switch ( id )
		{
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from( this );
				// The inflated view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll position.
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						showingTrackInfo = false;
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialogInterface )
					{
						showingTrackInfo = false;
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder( this )
						.setCancelable(true)
						.setView( trackInfoView )
						.setPositiveButton(android.R.string.ok,  clickListener )
						.setOnCancelListener( cancelListener );
				dialog = builder.create();
				break;

			case TRACK_INFO_PROGRESS_DIALOG:
				ProgressDialog pd = new ProgressDialog( this );
				dialog = pd;
				pd.setMessage( getString( R.string.getting_track_info ) );
				pd.setIndeterminate( true );
				// Cancelling the progress dialog cancels the running lookup and removes the
				// dialog, so it is rebuilt next time. With no task running, the cancel does
				// nothing more.
				pd.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						if ( trackInfoTask != null )
						{
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog( TRACK_INFO_PROGRESS_DIALOG );
						}
					}
				} );
				break;

			default:
				dialog = super.onCreateDialog( id );
				break;
		}

		return dialog;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A running lookup is cancelled with interruption and the references are dropped along
		// with the service.
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list position and player state every time the screen leaves the foreground.
		savePosition();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		if ( id == TRACK_INFO_DIALOG )
		{
			// Each section (artist, album, year, status, description) shows its heading, rule and
			// text only when its string is non-empty, and is hidden otherwise. An empty title
			// shows track_has_no_title.
			if ( showingTrackInfo && trackInfoView != null )
			{
				TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
				if ( titleText != null )
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
						titleText.setText( trackInfoTitle );
					else
						titleText.setText( getString( R.string.track_has_no_title ) );

				View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				View artistLine = trackInfoView.findViewById( R.id.artist_line );
				TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( artistHeading != null )
						artistHeading.setVisibility( View.VISIBLE );
					if ( artistLine != null )
						artistLine.setVisibility( View.VISIBLE );
					if ( artistText != null )
					{
						artistText.setText( trackInfoArtist );
						artistText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( artistHeading != null )
						artistHeading.setVisibility( View.GONE );
					if ( artistLine != null )
						artistLine.setVisibility( View.GONE );
					if ( artistText != null )
						artistText.setVisibility( View.GONE );
				}

				View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				View albumLine = trackInfoView.findViewById( R.id.album_line );
				TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( albumHeading != null )
						albumHeading.setVisibility( View.VISIBLE );
					if ( albumLine != null )
						albumLine.setVisibility( View.VISIBLE );
					if ( albumText != null )
					{
						albumText.setText( trackInfoAlbum );
						albumText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( albumHeading != null )
						albumHeading.setVisibility( View.GONE );
					if ( albumLine != null )
						albumLine.setVisibility( View.GONE );
					if ( albumText != null )
						albumText.setVisibility( View.GONE );
				}

				View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				View yearLine = trackInfoView.findViewById( R.id.year_line );
				TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( yearHeading != null )
						yearHeading.setVisibility( View.VISIBLE );
					if ( yearLine != null )
						yearLine.setVisibility( View.VISIBLE );
					if ( yearText != null )
					{
						yearText.setText( trackInfoYear );
						yearText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( yearHeading != null )
						yearHeading.setVisibility( View.GONE );
					if ( yearLine != null )
						yearLine.setVisibility( View.GONE );
					if ( yearText != null )
						yearText.setVisibility( View.GONE );
				}

				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility( View.VISIBLE );
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility( View.VISIBLE );
					if ( shoutcastText != null )
					{
						shoutcastText.setText( trackInfoShoutcast );
						shoutcastText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility( View.GONE );
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility( View.GONE );
					if ( shoutcastText != null )
						shoutcastText.setVisibility( View.GONE );
				}

				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility( View.VISIBLE );
					if ( descriptionLine != null )
						descriptionLine.setVisibility( View.VISIBLE );
					if ( descriptionText != null )
					{
						descriptionText.setText( trackInfoDescription );
						descriptionText.setVisibility( View.VISIBLE );

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
						// Scrolling is posted so it runs after the dialog lays out.
						// trackInfoScrollY holds the value saved in onSaveInstanceState, or 0
						// after a new lookup.
						if ( scrollView != null )
							scrollView.post( new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
					}
				}
				else
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility( View.GONE );
					if ( descriptionLine != null )
						descriptionLine.setVisibility( View.GONE );
					if ( descriptionText != null )
						descriptionText.setVisibility( View.GONE );
				}
			}
		}
		else if ( id == TRACK_INFO_PROGRESS_DIALOG )
		{
			AudioItem item = pendingTrackItem;
			if ( item != null )
			{
				// Live streams are queried through HtmlInfoTask unless their URL is the last one
				// known to be bad, in which case empty info is shown at once. Other items use
				// AssetTrackInfoTask for bundled assets and FileTrackInfoTask otherwise.
				if ( item.type.isLiveStream() )
				{
					if ( isNewHtml( item.uri ) )
					{
						pendingTrackItem = item;
						Audio227654Closure16 listener = new Audio227654Closure16( this, item );
						HtmlInfoTask htmlTask = new HtmlInfoTask( listener );
						trackInfoTask = htmlTask;
						htmlTask.execute( item.uri );
					}
					else
					{
						showTrackInfo( item, TrackInfo2.empty() );
					}
				}
				else
				{
					pendingTrackItem = item;
					Audio227654Closure17 listener = new Audio227654Closure17( this, item );
					if ( item.isAsset() )
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask( listener );
						trackInfoTask = assetTask;
						try
						{
							String assetName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets are opened under the playlist's folder when it has one. For
							// example, folder a and URI b.mp3 open a/b.mp3.
							if ( folder != null && ! "".equals( folder ) )
								assetName = folder + "/" + assetName;
							AssetFileDescriptor assetFD = getAssets().openFd( assetName );
							assetTask.execute( assetFD );
						}
						catch ( IOException e )
						{
							// When the asset cannot be opened, the lookup state is cleared before
							// the closure is posted.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if ( handler != null )
								handler.post( new Audio227654Closure18( this, item ) );
						}
					}
					else
					{
						FileTrackInfoTask fileTask = new FileTrackInfoTask( listener );
						trackInfoTask = fileTask;
						fileTask.execute( item.uri );
					}
				}
			}
			else
			{
				// With no pending item, a closure is posted instead of starting a task.
				if ( handler != null )
					handler.post( new Audio227654Closure19( this ) );
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem shuffle = menu.findItem( R.id.shuffle_mode );
		if ( shuffle != null )
		{
			SubMenu shuffleMenu = shuffle.getSubMenu();
			if ( shuffleMenu != null )
			{
				// Each time the menu opens, checks the submenu entries that match the saved
				// shuffle and repeat modes.
				MenuItem sm = shuffleMenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				if ( sm != null )
					sm.setChecked( true );
			}
		}

		MenuItem repeat = menu.findItem( R.id.repeat_mode );
		if ( repeat != null )
		{
			SubMenu repeatMenu = repeat.getSubMenu();
			if ( repeatMenu != null )
			{
				int menuItemId = R.id.repeat_mode_off;

				Playlist.RepeatMode mode = getRepeatMode();
				switch ( mode )
				{
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;

					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem rm = repeatMenu.findItem( menuItemId );
				if ( rm != null )
					rm.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch ( requestCode )
		{
			// requestCode is the REQUEST_ constant passed by requestRingtonePermission. When
			// permission is granted, the saved row is set as the matching sound.
			case REQUEST_RINGTONE:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				break;

			case REQUEST_NOTIFICATION_SOUND:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;

			case REQUEST_ALARM_SOUND:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
		// The pending fields are reset for every result, granted or not.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return, only expandable playlists are refreshed. An EXPANDED status re-expands from
		// resources, and SAVED reloads the saved copy, accepting up to one day of age.
		if ( playlistExpandable )
		{
			AdManager.refresh();

			PlaylistStatus status = Audio227654_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
				expandPlaylist();
			else if ( status == PlaylistStatus.SAVED )
			{
				loadPlaylist( 1000L*60*60*24 );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the screen is being recreated for a configuration change; onPause clears the
		// flag.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// The in-flight item is saved only while a lookup is pending. On restore, its presence
		// counts as showing track info.
		if ( pendingTrackItem != null )
			outState.putParcelable( INSTANCE_GETTING_TRACK_INFO, pendingTrackItem );
		outState.putString( INSTANCE_LAST_BAD_HTML, lastBadHtml );
		outState.putBoolean( INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo );
		// The dialog's scroll position is captured only while the dialog is shown. Otherwise no
		// scroll value is saved, and it restores as 0.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( INSTANCE_TRACK_INFO_SCROLLY, trackInfoScrollY );
			}
		}
		outState.putString( INSTANCE_TRACK_INFO_TITLE, trackInfoTitle );
		outState.putString( INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum );
		outState.putString( INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist );
		outState.putString( INSTANCE_TRACK_INFO_YEAR, trackInfoYear );
		outState.putString( INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
		outState.putString( INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription );
		outState.putBoolean( INSTANCE_START_PROGRESS_WHEN_READY, startProgressWhenReady );
		outState.putBoolean( INSTANCE_NEED_REFRESH_ACTION, needRefreshAction );
		outState.putBoolean( INSTANCE_PLAYLIST_EXPANDABLE, playlistExpandable );
		outState.putString( INSTANCE_STATUS_TEXT, statusText );

	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		// bindRequested prevents a second bind while one is pending. onStop clears both flags
		// after unbinding.
		if ( ! serviceBound && ! bindRequested )
		{
			bindRequested = true;
			Intent intent = new Intent( "com.example.ringtonesnokia3310.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.example.ringtonesnokia3310.extra.PLAYER_TYPE", 0 );
			bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
		}
		// Receivers are created and registered once per start and unregistered in onStop, so
		// updates arrive only while the screen is visible.
		if ( audioReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.example.ringtonesnokia3310.broadcast.STATE_CHANGED" );
			filter.addAction( "com.example.ringtonesnokia3310.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.example.ringtonesnokia3310.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.example.ringtonesnokia3310.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.example.ringtonesnokia3310.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
				registerReceiver( audioReceiver, filter );
		}
		if ( setRingtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.example.ringtonesnokia3310.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.example.ringtonesnokia3310.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
				registerReceiver( setRingtoneReceiver, filter );
		}
		if ( playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.example.ringtonesnokia3310.Audio227654.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				registerReceiver( playlistManagerReceiver, filter );
		}
		// Refreshes the bar in case the service connection already exists.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if ( blinker != null )
			blinker.stop();

		// Saves through the manager only when it is not already saving or expanding.
		if ( playlistExpandable && ! Audio227654_PlaylistManager.isSavingOrExpanding( this ) )
			savePlaylist();
		if ( cacheTask != null )
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}
		if ( serviceBound )
		{
			unbindService( audioServiceConnection );
			serviceBound = false;
			bindRequested = false;
		}
		if ( audioReceiver != null )
		{
			unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}
		if ( setRingtoneReceiver != null )
		{
			unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null )
		{
			unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		// The views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ParentChecker, which resolves the first name from
		// getParentClassNamesArray.
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Returning from the write-settings screen: if the permission now holds and a request is
		// pending, the storage-permission step continues with the saved type and row. Otherwise
		// the pending request is dropped.
		if ( requestCode == REQUEST_WRITE_SETTINGS )
		{
			if ( canWriteSettings() )
			{
				if ( pendingRingtoneType != -1 && pendingTrackIndex != -1 )
					requestRingtonePermission( pendingRingtoneType, pendingTrackIndex );
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	protected void onToolbarSwatchReady( int color, int textColor )
	{
		// A color of -1 means no swatch. The controls' background is repainted only for a real
		// color, while the text color is always applied.
		if ( color != -1 )
		{
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
			if ( musicControls != null )
				musicControls.setBackgroundColor( toolbarColor );
		}
		applyColors( textColor );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}


	/**
	 * Dialog ids for showDialog. They share values with the REQUEST_ codes, which are a separate
	 * set of permission request codes.
	 */
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int TRACK_INFO_PROGRESS_DIALOG = 3;
	/**
	 * Request codes for the three sound types, passed as ringtoneType and reused as permission
	 * request codes. REQUEST_WRITE_SETTINGS identifies the result from the settings screen.
	 */
	public final static int REQUEST_RINGTONE = 1;
	public final static int REQUEST_NOTIFICATION_SOUND = 2;
	public final static int REQUEST_ALARM_SOUND = 3;
	public final static int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context-menu group ids; each one names the action chosen for a row, while the item id
	 * carries the row.
	 */
	private static final int GROUP_CONTEXT_SET_RINGTONE = 1;
	private static final int GROUP_CONTEXT_SET_NOTIFICATION_SOUND = 2;
	private static final int GROUP_CONTEXT_SET_ALARM_SOUND = 3;
	private static final int GROUP_CONTEXT_SHARE = 4;
	private static final int GROUP_CONTEXT_INFO = 6;
	private static final int GROUP_CONTEXT_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_CONTEXT_CACHE_DOWNLOAD = 12;
	private static final int GROUP_CONTEXT_CACHE_CANCEL = 13;
	private static final int GROUP_CONTEXT_PLAY = 14;
	private static final int GROUP_CONTEXT_RESUME = 15;
	private static final int GROUP_CONTEXT_PAUSE = 16;
	private static final int GROUP_CONTEXT_STOP = 17;
	private static final int GROUP_CONTEXT_RESET_THIS_TRACK = 18;
	private static final int GROUP_CONTEXT_CACHE_DELETE = 19;


	/**
	 * Bundle keys for the state kept across recreation.
	 */
	private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String INSTANCE_LAST_BAD_HTML = "LastBad7Html";
	private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String INSTANCE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String INSTANCE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String INSTANCE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String INSTANCE_STATUS_TEXT = "StatusText";

	/**
	 * Preferences file and keys holding the user's shuffle and repeat choices.
	 */
	private static final String ACTIVITY_PREFERENCES = "com.example.ringtonesnokia3310.AudioActivity";
	private static final String PLAYLIST_MODE_PREFERENCE_KEY = "PLAYLIST_MODE";
	private static final String PLAYLIST_REPEAT_MODE_PREFERENCE_KEY = "REPEAT_MODE";

	/**
	 * -1 means no sound request is pending. Both fields are set together and cleared together.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private boolean firstLaunch;
	/**
	 * True while the track-info dialog is open; its OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	private boolean retainingConfig;
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose track info is being fetched. It is non-null while the progress dialog's
	 * lookup runs.
	 */
	AudioItem pendingTrackItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Stays -1 until onCreate assigns the application label's resource.
	 */
	int accentColor = -1;
	private int toolbarColor;
	private Playlist playlist;

	private Toast toast = null;
	private CacheLoader cacheLoader;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text passed to setTrackTitle.
	 */
	private String statusText;

	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Default tints until applyColors runs.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private boolean blinkVisible = false;
	private CacheSyncTask cacheTask;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean firstRun = true;


	/**
	 * Bound to the thread that creates the activity, so track-info results posted through it run
	 * on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The URL that isNewHtml skips; onSaveInstanceState keeps it across recreation.
	 */
	volatile String lastBadHtml;
	private int rotationValue = -1;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	private AudioService audioService;
	/**
	 * On connect, takes the service from the ServiceBinder's reference and refreshes the bar and
	 * blinker, then reconciles playlists. A matching service playlist replaces the activity's, so
	 * both share one object. A missing or empty service playlist receives the activity's. A
	 * different non-empty one is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			audioService = (AudioService) ( (ServiceBinder) service ).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			AudioService.PlaybackState state = audioService.getState();
			if ( state == AudioService.PlaybackState.Paused )
			{
				if ( blinker != null )
					blinker.start();
			}

			if ( playlist != null && audioService != null )
			{
				Playlist aplaylist = audioService.getPlaylist();
				if ( aplaylist != null && aplaylist.size() != 0 )
				{
					// Use the service's playlist when it is the same as the activity's
					if ( playlist.matches( aplaylist ) )
					{
						playlist = aplaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );
						PlaylistAdapter adapter = (PlaylistAdapter) Audio227654.this.playlistView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist( aplaylist );
					}
				}
				else
				{
					// The service has no playlist yet, so give it this one
					audioService.setPlaylist( Audio227654.this.playlist );
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );
				}
				// Same first-launch autoplay rule as refreshList. Whichever of the two sees both a
				// playlist and the service first plays track 0.
				if ( firstLaunch )
				{
					// Autoplay the first track on first launch
					boolean playingPlaylist = playlist.matches( audioService.getPlaylist() );
					if ( audioService.isStopped() || ( audioService.isPaused() && ! playingPlaylist ) )
						playTrack( 0 );
					firstLaunch = false;
				}
			}

			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected( ComponentName arg0 )
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceReference.get();
			cacheBound = true;
			// Once connected, the cache service is asked to queue a save to this screen's cache
			// file.
			audioCacheService.queueSave( "Audio227654_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName arg0 )
		{
			cacheBound = false;
			cacheLoader = null;
		}
	};
	private AudioCacheService audioCacheService;
	/**
	 * Each tick flips currentTimeView between visible and invisible, which produces the blinking
	 * time shown while paused.
	 */
	private BlinkTimer blinker = new BlinkTimer( new Runnable()
	{

		@Override
		public void run()
		{
			if ( currentTimeView != null )
			{
				if ( blinkVisible )
					currentTimeView.setVisibility( View.VISIBLE );
				else
					currentTimeView.setVisibility( View.INVISIBLE );
				blinkVisible = ! blinkVisible ? true : false;
			}
		}
	} );
	/**
	 * Ticks once a second while the service plays, copying the position into the bar and the time
	 * text. It stops reposting as soon as playback ends, the bar is gone, or the service is
	 * released.
	 */
	private Runnable progressRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int pos = audioService.getPosition();
					if ( pos != -1 )
					{
						seekBar.setProgress( pos );

						String cur = TimeFormatter.format( pos );
						setCurrentTime( cur );
					}
					else
					{
						seekBar.setProgress( pos );

						setCurrentTime( "0:00" );
					}
					if ( audioService.isPlaying() )
						seekBar.postDelayed( progressRunnable, 1000 );
				}
			}
		}
	};
}
