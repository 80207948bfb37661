/*
 * Shows a playlist of radio tracks in a RecyclerView and controls playback by binding to
 * AudioService and starting it with the action intents the bound service supplies. On a fresh
 * start, onCreate either asks the playlist manager service to load a saved JSON playlist or builds
 * one from the context. PlaylistManagerReceiver later swaps in a loaded or expanded playlist,
 * syncs it with the service's playlist and redraws the list. onStart binds the service and
 * registers three local receivers, and onStop unbinds and unregisters them, so these calls must
 * stay paired. The set-as context actions keep their request in pendingRequestCode and
 * pendingTrackIndex while write-settings and storage permissions are asked for, and track info is
 * fetched by background tasks behind managed dialogs 3 and 2.
 */
package com.ixlerel.dev17782.app801295;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * PlaylistAdapter reports row taps to onItemClick and context-menu creation to
 * onCreateContextMenu, because refreshPlaylistView passes this activity to the adapter as its
 * listeners.
 */
public class Shoutcastradio_1593001084_5cebccdeef extends AndromoActivity		implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

	private static boolean defaultFlag = true;
	//--------------------------------------------------------------------
	// Fields that don't need to be serialized on instance state change
	//--------------------------------------------------------------------
	private static ParentReachabilityChecker parentNavigationHelper = new ParentReachabilityChecker();


	/**
	 * Obtained in onCreate, before onStart registers anything with it; all three receivers below
	 * are registered and unregistered through this manager, so their broadcasts stay inside the
	 * app process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is non-null only between its registration in onStart and its
	 * unregistration in onStop; onStart checks for null so a second registration never happens.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop so its background pass does not keep running after the
	 * screen is hidden.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;
	// Tracking TrackInfo dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState reads it live from the dialog's
	 * scroll view, onPrepareDialog posts a scroll back to it, and every new lookup result resets
	 * it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the dialog texts. updateTrackInfoViews hides any section whose
	 * string is null or empty. They are saved and restored with the instance state, so dialog 2
	 * can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	//
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup task. It is set when onPrepareDialog starts a stats, asset or URL lookup,
	 * and it is cleared when a result arrives, when the progress dialog is cancelled or when the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Location whose stats lookup last failed; isNewHtml refuses it so it is not requested again.
	 * It is kept across recreation under its saved-state key, and volatile so a write from one
	 * thread is seen by others.
	 */
	volatile String lastBadHtml;
	//
	private boolean playlistExpandable;
	/**
	 * Set from the binder in audioConnection and cleared in onDestroy. Binding finishes
	 * asynchronously after onStart, so most methods check this for null before using it.
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt binds again
	 * when this is false.
	 */
	private boolean audioServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * When true and no AutoPlayTrack index is waiting, the service connection or
	 * refreshPlaylistView starts track 0 and then clears it; onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set true when a configuration change retains a non-config instance, and set back to false in
	 * every onPause.
	 */
	private boolean retainingInstance;
	//-------------------------------------------------------------------
	// Bits that my need to be serialized on instance state change
	//-------------------------------------------------------------------
	int themeColor = -1;
	private int lastRotation = -1;
	boolean showingTrackInfo;
	/**
	 * Set-as code 1, 2 or 3 (ringtone, notification, alarm) of a request waiting on a permission
	 * answer, paired with the playlist index in pendingTrackIndex. Both return to -1 when the
	 * request runs or is abandoned.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used once, by
	 * whichever of onServiceConnected and refreshPlaylistView first runs with a bound service, and
	 * is then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;
	private PlaybackSource playbackSource = PlaybackSource.STREAM;


	//-------------------------------------------------------------------
	// UI Fields
	//-------------------------------------------------------------------
	// View objects
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Kept only when needRefreshAction is true at menu creation. startRefreshAnimation expands its
	 * action view, or records startProgressWhenReady while the item does not exist yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that a refresh began before the menu existed, so onCreateOptionsMenu starts the
	 * animation; it is saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps its refresh item. onCreate sets it once a saved
	 * playlist exists.
	 */
	private boolean needRefreshAction;
	private int toolbarSwatchColor;
	/**
	 * Found only in the Stopped branch of AudioServiceReceiver and cleared in onStop. While it is
	 * null, progress code updates only the time text.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	// Keep track of a Toast being displayed
	private Toast toast = null;
	private int tintColor = 0xDFFFFFFF;
	private int alternateTintColor = 0xDFFFFFFF;
	// Caches
	private Playlist playlist;
	private PendingTask pendingCacheTask;
	/**
	 * Set when bindService is requested and cleared in onStop, so onStart does not start a second
	 * bind while one is outstanding.
	 */
	private boolean audioServiceBindPending = false;
	private boolean cacheServiceBound = false;
	// Visibility of menu items
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationSoundMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	//
	private boolean titleBlinkVisible = false;
	// Blinks the current time view while playback is paused
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
		// Each run flips currentTimeView between visible and invisible. startBlinking posts this
		// runnable through the blinker's handler, and stopBlinking removes it and forces the view
		// visible.
		@Override
		public void run() {
			if(currentTimeView != null) {
				if(titleBlinkVisible) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	//-------------------------------------------------------------------
	// Other fields
	//-------------------------------------------------------------------
	private final Handler handler = new Handler();
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing. It is saved as
	 * StatusText, and it is compared with the no_track string to decide whether a stop should
	 * blank the title.
	 */
	private String currentTrackTitle;


	/**
	 * Builds the share line for one item. A non-empty title gets whichever of artist, album and
	 * year are present in parentheses, and the item's location follows when shouldShareUrl allows
	 * it. Without a title, the location alone is used. The text is always wrapped by the
	 * listening_to format string, and a null item gives that format with empty text.
	 */
	private String buildNowPlayingText(AudioItem ai) {
		String text = "";
		if(ai != null) {
			String title = ai.title;
			if(title != null && title.length() > 0) {
				String artist = ai.artist;
				String album = ai.album;
				String year = ai.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Example: title "Song", artist "A", no album, year "1999" builds "Song (" then
				// "Song (A" then "Song (A, 1999" and finally "Song (A, 1999)". With only an album
				// "B" it gives "Song (B)".
				if(hasArtist || hasAlbum || hasYear) {
					String metaText = "";
					metaText += title + " (";
					if(hasArtist) metaText += artist;
					if(hasArtist && hasAlbum) metaText += ", " + album;
					else if(hasAlbum) metaText += album;
					if(hasYear) {
						if(hasArtist || hasAlbum) metaText += ", " + year;
						else metaText += year;
					}
					metaText += ")";
					title = metaText;
				}
				// The URL goes after the title and a single space; the check on length keeps an
				// empty title from producing a leading space.
				if(ai.shouldShareUrl()) {
					if(title.length() > 0) title += " ";
					title += ai.location;
				}
				text += title;
			} else {
				// When there is no title, an empty or null location leaves the text empty, so only
				// the format string remains.
				String location = ai.location;
				if(location != null && location.length() > 0) {
					text = ai.location;
				}
			}
		}
		return getString(com.ixlerel.dev17782.app801295.R.string.listening_to, text);
	}

	/**
	 * Code 1, 2 or 3 selects ringtone, notification or alarm for startSetAsService. The code and
	 * index are stored before the permission check. When storage permission is missing, the answer
	 * returns later through onRequestPermissionsResult with the code as its request code, and that
	 * method reads pendingTrackIndex.
	 */
	private void startSetAsFlow(int code, int index) {
		// If you check for the permission BEFORE starting the task
		// and the permission is not granted the task will be ignored.
		// So the pending index needs to be set and the permission checked first.
		pendingRequestCode = code;
		pendingTrackIndex = index;
		// WRITE_EXTERNAL_STORAGE is needed because startSetAsService passes the item and the audio
		// folder to SetRingtoneService, and that work goes through external storage.
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an expanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				String message = getString(com.ixlerel.dev17782.app801295.R.string.file_save_permission_request);
				// OK and Cancel share one listener. Only the positive button goes on to request
				// the permission, with the stored code; negative, any other button and a cancel
				// clear the pending pair.
				showConfirmDialog(message,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int button) {
							switch(button) {
								case DialogInterface.BUTTON_POSITIVE:
									// Try to get the permission
									ActivityCompat.requestPermissions(Shoutcastradio_1593001084_5cebccdeef.this,
										new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Abandon the request
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// No explanation is needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					code);
			}
		} else {
			// Permission already granted, call the internal logic
			switch(code) {
				// Same code-to-type mapping as onRequestPermissionsResult, so a direct start and a
				// start after a grant behave alike.
				case 1:
					startSetAsService(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					startSetAsService(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					startSetAsService(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared here because no permission callback follows a direct start.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the user to open the system write-settings screen for this package. The screen is
	 * started for result 50, and onActivityResult re-checks canWriteSettings and continues with
	 * startSetAsFlow using the stored code and index.
	 */
	private void requestWriteSettingsPermission(int code, int index) {
		pendingRequestCode = code;
		pendingTrackIndex = index;
		String message = getString(com.ixlerel.dev17782.app801295.R.string.write_settings_permission_request);
		// Dismissing the dialog by any way other than OK clears the stored request, so
		// onActivityResult has nothing to resume.
		showConfirmDialog(message,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					switch(button) {
						case DialogInterface.BUTTON_POSITIVE:
							// Let the user grant the write settings permission
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							// The package: URI names this application's package so the settings
							// screen opens on its entry.
							intent.setData(Uri.parse("package:com.ixlerel.dev17782.app801295"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Abandon the request
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	//============================================================================
	// Track info related methods
	//============================================================================
	private void showTrackInfo(final AudioItem ai, final StreamStats stats) {
		// Clears the task and pending item first, so the activity no longer treats a lookup as
		// running. The dialog work is posted to the handler because the stats and tag listeners
		// call this method as well as onPrepareDialog.
		infoTask = null;
		pendingTrackInfoItem = null;
		// The handler was created with the activity, so the posted runnable runs on that thread's
		// looper, in order with other posts.
		if(handler != null) handler.post(new Runnable() {
			public void run() {
				removeDialog(3);
				// Stats count only when non-null and not the same object as StreamStats.empty(),
				// which the failure paths pass in.
				boolean hasStats = (stats != null && stats != StreamStats.empty());
				//
				String nl = System.getProperty("line.separator");
				//
				trackInfoTitle = ai.title;
				if(hasStats) {
					// The song title from the stream goes below the item title after a blank line,
					// made from two line separators.
					if(stats.getSongTitle().length() > 0) {
						trackInfoTitle += nl + nl + stats.getSongTitle();
					}
				}
				//
				trackInfoShoutcast = "";
				if(hasStats) {
					// A non-zero streamStatus reads as online and zero as offline. Listener
					// counts, peak, maximum and bitrate follow on separate lines, with no
					// separator after the last line.
					String status = getString(stats.streamStatus != 0 ? com.ixlerel.dev17782.app801295.R.string.metadata_status_online : com.ixlerel.dev17782.app801295.R.string.metadata_status_offline);
					trackInfoShoutcast += status + nl;
					String cls = getString(com.ixlerel.dev17782.app801295.R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
					trackInfoShoutcast += cls + nl;
					String pls = getString(com.ixlerel.dev17782.app801295.R.string.metadata_peak_listeners, stats.peakListeners);
					trackInfoShoutcast += pls + nl;
					String mls = getString(com.ixlerel.dev17782.app801295.R.string.metadata_max_listeners, stats.maxListeners);
					trackInfoShoutcast += mls + nl;
					String bitrate = getString(com.ixlerel.dev17782.app801295.R.string.metadata_bitrate, stats.bitrate);
					trackInfoShoutcast += bitrate;
				}
				//
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				//
				trackInfoDescription = ai.description;
				trackInfoScrollY = 0;
				// showingTrackInfo must be set before showDialog(2), because onPrepareDialog fills
				// the views only while it is true.
				showingTrackInfo = true;
				showDialog(2);
				isNewHtml(ai.location);
			}
		});
	}


	/**
	 * Builds an OK/Cancel confirmation in which both buttons reach the same listener, which tells
	 * them apart by the button argument. The cancel listener handles dismissal without a button.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}


	/**
	 * A null location is never treated as new, so nothing is looked up for it.
	 */
	private boolean isNewHtml(String location) {
		return (location != null && !location.equals(lastBadHtml));
	}

	/**
	 * Pause is shown and play hidden only when the caller reports an active position and the
	 * service holds this playlist; in every other case the reverse. The buttons are found lazily
	 * when their fields are null.
	 */
	private void updatePlayPauseButtons(boolean hasActiveTrackPosition) {
		boolean hasActiveTrack = false;
		if(hasActiveTrackPosition && isPlayingCurrentPlaylist()) {
			hasActiveTrack = true;
		}
		if(playButton == null) {
			playButton = findViewById(com.ixlerel.dev17782.app801295.R.id.play);
		}
		if(playButton != null) {
			if(hasActiveTrack) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null) {
			pauseButton = findViewById(com.ixlerel.dev17782.app801295.R.id.pause);
		}
		if(pauseButton != null) {
			if(hasActiveTrack) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Applies the mode to this activity's playlist and to the service's playlist, which may be
	 * separate objects. It then stores the mode's name under PLAYLIST_MODE; commit writes
	 * synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist activePlaylist;
		// The service playlist is changed as well, so a track sequence already running follows the
		// new mode.
		if(audioService != null) {
			activePlaylist = audioService.getPlaylist();
		} else {
			activePlaylist = null;
		}
		if(activePlaylist != null) {
			activePlaylist.shuffleMode = mode;
		}
		// Shuffle and repeat are both saved in the same AudioActivity preferences file.
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev17782.app801295.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, but the service gets the mode through setRepeatMode and the
	 * name is stored under REPEAT_MODE. Menu items pass a null message so they stay silent, while
	 * the repeat indicator passes a toast text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev17782.app801295.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows the text in a single reused Toast.
	 */
	private void showToast(String text) {
		// Null or empty text is dropped. One Toast is created lazily and then updated with
		// setText, so a quick second message replaces the first instead of adding another Toast.
		if(text != null && text.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist, a valid index with an item,
	 * a non-live item, and for ringtones a phone radio. Each failure shows a long toast and stops.
	 * Only then is SetRingtoneService started with the item, the playlist's audio folder and the
	 * RingtoneManager type.
	 */
	private void startSetAsService(int index, int type) {
		if(isExternalStorageMounted()) {
			AudioItem ai = null;
			if(playlist != null) {
				if(playlist.isValidIndex(index)) {
					ai = playlist.getItem(index);
				}
				if(ai != null) {
					// A live stream has no file that could be set, so it is refused with the
					// type's name in the message.
					if(ai.type.isLive()) {
						String text = getString(com.ixlerel.dev17782.app801295.R.string.unable_to_set_live_stream, getSetAsTypeName(type));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else {
						// Only ringtone requests need telephony; notification and alarm sounds
						// skip this check.
						if(!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, com.ixlerel.dev17782.app801295.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						//
						Intent ringtoneService = new Intent(this, SetRingtoneService.class);
						// The service receives the item itself, the playlist's audio folder and
						// the RingtoneManager type constant under its own extra keys.
						ringtoneService.putExtra("com.ixlerel.dev17782.app801295.SetRingtoneService.AUDIO_ITEM", ai);
						ringtoneService.putExtra("com.ixlerel.dev17782.app801295.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						ringtoneService.putExtra("com.ixlerel.dev17782.app801295.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneService);
					}
				} else {
					Toast.makeText(this, com.ixlerel.dev17782.app801295.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, com.ixlerel.dev17782.app801295.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String text = getString(com.ixlerel.dev17782.app801295.R.string.unable_to_set_no_external_storage, getSetAsTypeName(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows the text in the current time view.
	 */
	private void setCurrentTimeText(String text) {
		// The view is found lazily and kept, so later calls skip the lookup; without the view the
		// text is dropped.
		if(currentTimeView == null) currentTimeView = findViewById(com.ixlerel.dev17782.app801295.R.id.time_current);
		if(currentTimeView != null) currentTimeView.setText(text);
	}

	/**
	 * Marks the index as current in the playlist, then reads the item from the adapter. It
	 * proceeds only when both the item and the service exist: the service gets this playlist and
	 * is started with its play action and the track index.
	 */
	private void playTrackAt(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The adapter can only be the PlaylistAdapter set by refreshPlaylistView, so the cast
		// holds once the list is shown.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem ai = null;
		if(adapter != null) {
			ai = adapter.getItem(index);
		}
		if(ai != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;

			audioService.setAutoStart(false);
			Intent startPlayback = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startPlayback.putExtra("com.ixlerel.dev17782.app801295.extra.TRACK_INDEX", index);
			startService(startPlayback);
			//
			trackTitleView = null;
			// trackTitleView was just cleared, so the next updatePlaybackUi re-reads the now
			// playing text. If the service is not bound, binding is requested and the connection
			// callback refreshes the UI instead.
			if(!audioServiceBound) {
				audioServiceBindPending = true;
				bindService(startPlayback, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Sets the status field to the provided text.
	 */
	private void setTrackTitle(String text) {
		// The text is remembered before the view lookup, so onSaveInstanceState can keep it even
		// when the view is not present.
		currentTrackTitle = text;
		if(trackTitleView == null) trackTitleView = findViewById(com.ixlerel.dev17782.app801295.R.id.track_title);
		if(trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * Shows the service position on the seek bar and as formatted time, with -1 showing "0:00".
	 * While the service reports playing it reposts itself after 1000 ms, so the loop ends on the
	 * first run after playback stops.
	 */
	private final Runnable progressUpdater = new Runnable() {
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int msecs = audioService.getCurrentPosition();
					if(msecs != -1) {
						seekBar.setProgress(msecs);
						setCurrentTimeText(TimeFormatter.format(msecs));
					} else {
						seekBar.setProgress(msecs);
						setCurrentTimeText("0:00");
					}
					// The seek bar view is used to schedule the next run when it exists; otherwise
					// the time view is used.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
				// Without a seek bar only the time text is updated.
				int msecs = audioService.getCurrentPosition();
				if(msecs != -1) {
					setCurrentTimeText(TimeFormatter.format(msecs));
				} else {
					setCurrentTimeText("0:00");
				}
				if(audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Gives the label that goes into the set-as error messages. Any type other than the three
	 * RingtoneManager constants throws, and every caller here passes one of those three.
	 */
	private String getSetAsTypeName(int type) {
		int resId;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = com.ixlerel.dev17782.app801295.R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = com.ixlerel.dev17782.app801295.R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = com.ixlerel.dev17782.app801295.R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	// Template method
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	// Template method
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.ixlerel.dev17782.app801295.R.string.Shoutcastradio_1593001084_5cebccdeef_activity_title);
	}

	/**
	 * Lower-cases the fixed type and adds a suffix, giving "radio_event".
	 */
	private static String getAnalyticsEventName() {
		String type = "Radio";
		return type.toLowerCase() + "_event";
	}

	/**
	 * The service connection for the audio service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Takes the service from the binder's serviceReference, refreshes the UI and resumes
		// blinking if this playlist is paused. It then reconciles playlists and runs any queued
		// autostart.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Called when a connection to the service is established,
			// with the IBinder of the communication channel
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;
			// Once bound, access the service directly
			updatePlaybackUi();

			// Blinking resumes here because a paused state may have been reached while this screen
			// was unbound and got no STATE_CHANGED broadcast.
			if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// A service with no playlist, or an empty one, adopts this activity's playlist.
			if(playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				if(activePlaylist == null || activePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					audioService.setAutoStart(false);
				} else if(playlist.matches(activePlaylist)) {
					// If the service's playlist matches, the activity switches to the service's
					// object, so both share state such as the current index, and the adapter is
					// pointed at it.
					playlist = activePlaylist;
					audioService.playerType = 3;

					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(activePlaylist);
					}
				}

				// An AutoPlayTrack index wins over pendingAutoPlay, which plays track 0. Both are
				// cleared afterwards, so a later rebind does not start playback again.
				if(autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				} else if(pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		public void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Opens audio_cache.dat as the service's cache. With no cache open it switches directly.
		// If another named file is open, that file is saved and unregistered first. When the open
		// cache has no name, the switch passes true instead of false.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Called when a connection to the service is established,
			// with the IBinder of the communication channel
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// Make sure the shared cache file is the one that is open
			AudioCacheService acs = audioCacheService;
			// The file name is fixed, so every screen binding the cache service ends up on this
			// same shared file.
			String cacheFile = "audio_cache.dat";
			if(cacheFile.length() > 0) {
				if(acs.currentCache != null) {
					if(!cacheFile.equals(acs.cacheFilename)) {
						if(acs.cacheFilename == null || acs.cacheFilename.length() <= 0) {
							acs.switchCache(cacheFile, true);
						} else {
							// Save and release the open cache before switching files
							acs.saveCurrent(acs.cacheFilename);
							AudioCacheService.registerCache(acs.cacheFilename, null);
							acs.switchCache(cacheFile, false);
						}
					}
				} else {
					acs.switchCache(cacheFile, false);
				}
			}

			//
			boolean alreadyMerged = false;
			String exportAsset = "Shoutcastradio_1593001084_5cebccdeef_cache.dat";
			if(exportAsset.length() > 0) {
				if(exportAsset.length() > 0) {
					// The merge flag is read from the service's AudioCacheService preferences
					// under "notfound_" followed by the asset name.
					SharedPreferences preferences = audioCacheService.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
					if(preferences != null) {
						alreadyMerged = preferences.getBoolean("notfound_" + exportAsset, false);
					}
				}
				// The loader is started only when the flag is unset and the asset is not already
				// the open cache. It is asked to merge the asset into the open cache and to delete
				// it afterwards.
				if(!alreadyMerged && !exportAsset.equals(audioCacheService.cacheFilename)) {
					Intent cacheService = new Intent(audioCacheService, AudioCacheLoader.class);
					cacheService.putExtra("com.ixlerel.dev17782.app801295.extra.FILENAME", exportAsset);
					cacheService.putExtra("com.ixlerel.dev17782.app801295.extra.MERGE_AND_DELETE", true);
					audioCacheService.startService(cacheService);
				}
			}
		}

		// Drops the pending cache task along with the bound flag, since it cannot run without the
		// service.
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingCacheTask = null;
		}
	};


	/**
	 * Marks that a configuration change is retaining an instance; the flag goes back to false in
	 * every onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Saves the list's scroll position and the playlist's playback state and index on every pause,
	 * so restoreListScrollPosition has a fresh index.
	 */
	@Override
	public void onPause() {
		super.onPause();
		//
		saveListState();

		retainingInstance = false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.ixlerel.dev17782.app801295.R.array.activity_000_classes);
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	protected boolean isParentReachable() {
		return parentNavigationHelper.isReachable(this, "material");
	}



	/**
	 * Inflates the radio controls into their stub, wires play, pause and stop to onClick, prepares
	 * the list and restores track info and menu state from a bundle. If the playlist manager is
	 * not already loading, a saved playlist is loaded by the manager service and arrives through
	 * PlaylistManagerReceiver; without a saved playlist one is built here and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//
		super.onCreate(savedInstanceState);


		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.ixlerel.dev17782.app801295.R.string.Shoutcastradio_1593001084_5cebccdeef_activity_title);

		// Get the view stub
		ViewStub controlsStub = findViewById(com.ixlerel.dev17782.app801295.R.id.music_controls);
		// If the view was found
		if(controlsStub != null) {
			// Set the new layout
			controlsStub.setLayoutResource(com.ixlerel.dev17782.app801295.R.layout.radio_controls);
			// NO_ID lets the inflated layout keep its own id instead of taking one from the stub.
			controlsStub.setInflatedId(View.NO_ID);
			// Inflate the new layout
			View theInflatedView = controlsStub.inflate();
			if(theInflatedView == null) {
				// Hide the stub
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Get the play button
		if(playButton == null) playButton = findViewById(com.ixlerel.dev17782.app801295.R.id.play);
		// Add the click listener to the play button
		if(playButton != null) playButton.setOnClickListener(this);
		// Get the pause button
		if(pauseButton == null) pauseButton = findViewById(com.ixlerel.dev17782.app801295.R.id.pause);
		// Add the click listener to the pause button
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		// Get the stop button
		if(stopButton == null) stopButton = findViewById(com.ixlerel.dev17782.app801295.R.id.stop);
		// Add the click listener to the stop button
		if(stopButton != null) stopButton.setOnClickListener(this);

		// The recycler view must exist in the layout; it is used without a null check from here
		// on.
		recyclerView = findViewById(com.ixlerel.dev17782.app801295.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
		//
		if(themeColor == -1) themeColor = ActivityIndexHelper.getIndex(this);
		// Set when track info was shown or being retrieved
		boolean hasSavedInstanceState = false;
		// hasSavedInstanceState is true only when track info was showing or being fetched, not
		// whenever a bundle exists, and it forces the load below to use max age 0.
		if(savedInstanceState != null) {
			// If the user opened the track info dialog
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A restored in-flight lookup also counts, because its progress dialog needs the
			// playlist contents again.
			hasSavedInstanceState = showingTrackInfo;
			// A place to save user from loading bad web pages twice in this vsession
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// If the user was retrieving track info
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null) {
				hasSavedInstanceState = true;
			}
			//
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			currentTrackTitle = savedInstanceState.getString("StatusText");
			if(currentTrackTitle != null) {
				setTrackTitle(currentTrackTitle);
			}
			// The refresh animation flag and the menu and expand flags come back, so the menu
			// looks the same after rotation.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if(intent != null) {
			// Flag to play a specific track at startup
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			// Flag indicating this activity was opened from the notification
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false; // Only set when it's okay to delay playback start
		// When a load or expand is already running in the manager, no second request is sent; its
		// broadcast will supply the playlist.
		if(!Shoutcastradio_1593001084_5cebccdeef_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.hasSavedPlaylist(this);
			if(playlistExpandable) {
				// We definitely need a refresh action
				needRefreshAction = true;
				// When track info is being shown we already expanded the playlist
				long maxAge = 86400000L;
				// Max age is 86400000 ms, which is 24 hours. It drops to 0 when track info was
				// open or pending.
				if(showingTrackInfo || hasSavedInstanceState) {
					maxAge = 0L;
				}
				// The LOAD intent names the playlist JSON file and the maximum age; the result
				// comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				Intent loadPlaylist = new Intent("com.ixlerel.dev17782.app801295.Shoutcastradio_1593001084_5cebccdeef.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1593001084_5cebccdeef_PlaylistManager.class);
				loadPlaylist.putExtra("com.ixlerel.dev17782.app801295.PlaylistManager.extra.FILENAME", "Shoutcastradio_1593001084_5cebccdeef_playlist.json");
				loadPlaylist.putExtra("com.ixlerel.dev17782.app801295.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadPlaylist);
			} else {
				// Without a saved playlist, a playlist with the fixed id, automatic expand mode
				// and repeat off is built from the builder that fromContext returns, and it is
				// shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Shoutcastradio_1593001084_5cebccdeef/radio_playlist_1";
				Playlist.PlaylistBuilder contextBuilder = builder.fromContext(this);
				contextBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// In a new instance both playlist and audioService are still null here, so
				// getShuffleMode returns SEQUENTIAL.
				contextBuilder.shuffleMode = getShuffleMode();
				contextBuilder.repeatMode = Playlist.RepeatMode.OFF;
				contextBuilder.ownerClassName = getClass().getName();
				playlist = contextBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// The flags are recomputed only without a bundle; with one, they were already restored
			// above.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.hasSavedPlaylist(this);
				needRefreshAction = playlistExpandable;
			}

			if(Shoutcastradio_1593001084_5cebccdeef_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Control media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(com.ixlerel.dev17782.app801295.R.id.contentAdLayout);
		AdHelper.load();
		// The display rotation is recorded for later comparison.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}
		// Get the initial theme colors
		applyThemeColors(-1);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// Interrupts any running lookup so its result is not applied to a destroyed activity, and
		// drops the pending item and the service reference.
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	/**
	 * Called when the activity is no longer visible to the user, because
	 * another activity has been resumed and is covering this one. This may happen
	 * when a new activity is being started, an existing one is brought in to
	 * the foreground, or this one is being destroyed.
	 * <p>
	 * Use this method to save application or user data changes.
	 */
	public void onStop() {
		//
		super.onStop();
		// Saves the playlist through the manager when it can be expanded and no save is already
		// running. Then it cancels the cache sync, unbinds the service, unregisters every receiver
		// and drops views that are found again lazily.
		if(playlistExpandable && !Shoutcastradio_1593001084_5cebccdeef_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both bind flags are reset so the next onStart binds again.
		if(audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBindPending = false;
		}

		// Unregister broadcast receivers
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// trackTitleView and seekBar are cleared; being null makes updatePlaybackUi re-read the
		// title and makes progress code update only the time text.
		trackTitleView = null;

		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the super implementation
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		// Always call the super implementation
		super.onRestart();
		// Ads resume on restart only for screens whose playlist can be expanded.
		if(playlistExpandable) {
			AdHelper.resume();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		//
		super.onSaveInstanceState(outState);
		//
		if(pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		// Every key written here matches one read in onCreate; renaming a key on one side only
		// loses that value on recreation.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the dialog only while it shows; otherwise the key is
		// left out and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(com.ixlerel.dev17782.app801295.R.id.scrollview);
			if(sv != null) {
				trackInfoScrollY = sv.getScrollY();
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
		//
		outState.putString("StatusText", currentTrackTitle);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playback source is re-read from preferences on every start.
		playbackSource = PodcastPreferences.getPlaybackSource(this);
		//
		// Bind to the audio service
		if(!audioServiceBound && !audioServiceBindPending) {
			// The bind intent carries the START action and PLAYER_TYPE 3; BIND_AUTO_CREATE creates
			// the service if it is not running.
			audioServiceBindPending = true;

			Intent startService = new Intent("com.ixlerel.dev17782.app801295.audio.action.START", null, this, AudioService.class);
			startService.putExtra("com.ixlerel.dev17782.app801295.extra.PLAYER_TYPE", 3);
			bindService(startService, audioConnection, BIND_AUTO_CREATE);
		}
		//
		if(audioServiceReceiver == null) {
			// Five audio service broadcasts are received: state, now playing text, position, track
			// change and error.
			IntentFilter filter = new IntentFilter("com.ixlerel.dev17782.app801295.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev17782.app801295.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev17782.app801295.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev17782.app801295.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev17782.app801295.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Receives both outcomes of SetRingtoneService.
		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev17782.app801295.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev17782.app801295.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Receives the playlist manager's loaded, not loaded, saved, expanded and error
		// broadcasts.
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev17782.app801295.Shoutcastradio_1593001084_5cebccdeef.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev17782.app801295.Shoutcastradio_1593001084_5cebccdeef.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev17782.app801295.Shoutcastradio_1593001084_5cebccdeef.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev17782.app801295.Shoutcastradio_1593001084_5cebccdeef.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev17782.app801295.Shoutcastradio_1593001084_5cebccdeef.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		//
		// Update view visibility
		updatePlaybackUi();
	}


	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if(position < 0) return;
		// Start playing
		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Set up the dialogs get presented to the user.
	 *
	 * @param dialogId The id of the dialog to start.
	 * @return Returns the created dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		//
		Dialog dialog;
		AlertDialog.Builder builder;
		switch(dialogId) {
			// Dialog 3 is an indeterminate progress dialog; onPrepareDialog starts the lookup each
			// time it is shown. Cancelling it while a task runs stops the task and removes the
			// dialog, so the next showDialog(3) creates a fresh one.
			case 3: {
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(com.ixlerel.dev17782.app801295.R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface pdialog) {
						if(infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				 break;
			}

			// Dialog 2 shows track info. Its inflated view is kept in trackInfoView for
			// onPrepareDialog, onSaveInstanceState and the static helpers below.
			case 2:
				// Create a dialog to show some track information
				trackInfoView = LayoutInflater.from(this).inflate(com.ixlerel.dev17782.app801295.R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);
				builder.setTitle(com.ixlerel.dev17782.app801295.R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear showingTrackInfo, so onPrepareDialog stops
						// filling the dialog and its scroll offset is no longer saved.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For dialog 2 it fills the views and restores the
	 * scroll offset. For dialog 3 it starts a lookup for pendingTrackInfoItem. Every dialog 3 path
	 * ends in showTrackInfo, in a tag result that opens dialog 2, or in removing dialog 3.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if(dialogId == 2) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView descriptionView = updateTrackInfoViews();
				if(descriptionView != null) {
					// Restore the scroll position of the dialog
					final ScrollView scrollView = trackInfoView.findViewById(com.ixlerel.dev17782.app801295.R.id.scrollview);
					if(scrollView != null) {
						// The scroll is posted so it runs after the dialog lays out its content,
						// when the saved offset can be reached.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if(dialogId == 3) {
			final AudioItem item = pendingTrackInfoItem;
			if(item != null) {
				// Live items get Shoutcast stats for their location; other items have their tags
				// read instead.
				if(item.type.isLive()) {
					// Only a location that has not failed before is requested. A failure records
					// it in lastBadHtml and still shows the item with empty stats.
					if(isNewHtml(item.location)) {
						pendingTrackInfoItem = item;
						ShoutcastStatsTask.Listener statsListener = new ShoutcastStatsTask.Listener() {
							@Override
							public void onStatsLoaded(StreamStats stats) {
								showTrackInfo(item, stats);
							}

							@Override
							public void onStatsFailed() {
								// Remember the page so it isn't requested again
								lastBadHtml = item.location;
								showTrackInfo(item, StreamStats.empty());
							}
						};
						// The stats task is stored in infoTask so cancelling the progress dialog
						// or destroying the activity can stop it.
						ShoutcastStatsTask statsTask = new ShoutcastStatsTask(statsListener);
						infoTask = statsTask;
						statsTask.execute(item.location);
						return;
					}
					// A location that failed before skips the network and shows only the item's
					// own fields.
					showTrackInfo(item, StreamStats.empty());
					return;
				}
				// Non-live items read their title, artist, album and year through a tag listener
				// shared by the asset and URL tasks.
				pendingTrackInfoItem = item;
				TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(final String title, final String artist, final String album, final String year) {
						infoTask = null;
						pendingTrackInfoItem = null;
						if(handler != null) handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								// A title read from the file wins; a null or empty one falls back
								// to the item's title. Shoutcast text is blank for these items.
								trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}

					@Override
					public void onTrackInfoFailed() {
						showTrackInfo(item, StreamStats.empty());
					}
				};
				// Asset items are read from the app's assets through a file descriptor rather than
				// by URL.
				if(item.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagListener);
					infoTask = assetTask;
					try {
						String location = item.location;
						String folder = playlist.audioFolder;
						// The path is folder/location when the playlist has a non-empty audio
						// folder, otherwise the bare location; for example, folder "audio" and
						// location "a.mp3" give "audio/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch(IOException e) {
						// If the asset cannot be opened, the task and item are dropped and only
						// the progress dialog is removed; no info dialog appears.
						e.printStackTrace();
						infoTask = null;
						pendingTrackInfoItem = null;
						if(handler != null) handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
						return;
					}
				}
				// Any other item has its tags read from its location by the URL task.
				UrlTrackInfoTask urlTask = new UrlTrackInfoTask(tagListener);
				infoTask = urlTask;
				urlTask.execute(item.location);
				return;
			}
			// With no item to look up, the progress dialog is just removed.
			if(handler != null) handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
				}
			});
		}
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields.
	 *
	 * @return The description text view when it was filled with text, otherwise null.
	 */
	private TextView updateTrackInfoViews() {
		// The title view always shows text, falling back to track_has_no_title. Only the
		// description section's view is returned, and onPrepareDialog uses it to decide whether to
		// restore the scroll.
		TextView titleView = trackInfoView.findViewById(com.ixlerel.dev17782.app801295.R.id.title_text);
		if(titleView != null) {
			titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
				: getString(com.ixlerel.dev17782.app801295.R.string.track_has_no_title));
		}
		showTrackInfoSection(com.ixlerel.dev17782.app801295.R.id.artist_heading, com.ixlerel.dev17782.app801295.R.id.artist_line, com.ixlerel.dev17782.app801295.R.id.artist_text, trackInfoArtist);
		showTrackInfoSection(com.ixlerel.dev17782.app801295.R.id.album_heading, com.ixlerel.dev17782.app801295.R.id.album_line, com.ixlerel.dev17782.app801295.R.id.album_text, trackInfoAlbum);
		showTrackInfoSection(com.ixlerel.dev17782.app801295.R.id.year_heading, com.ixlerel.dev17782.app801295.R.id.year_line, com.ixlerel.dev17782.app801295.R.id.year_text, trackInfoYear);
		showTrackInfoSection(com.ixlerel.dev17782.app801295.R.id.shoutcast_heading, com.ixlerel.dev17782.app801295.R.id.shoutcast_line, com.ixlerel.dev17782.app801295.R.id.shoutcast_text, trackInfoShoutcast);
		return showTrackInfoSection(com.ixlerel.dev17782.app801295.R.id.description_heading, com.ixlerel.dev17782.app801295.R.id.description_line, com.ixlerel.dev17782.app801295.R.id.description_text, trackInfoDescription);
	}

	/**
	 * Shows or hides one heading/line/text group of the track info dialog.
	 *
	 * @return The text view when it was filled with text, otherwise null.
	 */
	private TextView showTrackInfoSection(int headingId, int lineId, int textId, String text) {
		// The heading, the line view and the text share one visibility. Empty text leaves the
		// earlier text in place but hidden.
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView textView = trackInfoView.findViewById(textId);
		// An empty string counts the same as null, so blanked fields hide their sections.
		boolean hasText = (text != null && text.length() > 0);
		int visibility = hasText ? View.VISIBLE : View.GONE;
		if(heading != null) heading.setVisibility(visibility);
		if(line != null) line.setVisibility(visibility);
		if(textView != null) {
			if(hasText) textView.setText(text);
			textView.setVisibility(visibility);
		}
		return hasText ? textView : null;
	}

	/**
	 * Share is shown as an action with its icon when showShareAction is true and removed
	 * otherwise. The refresh item is kept and remembered only when needRefreshAction is set, and a
	 * refresh that began before the menu existed starts its animation now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.ixlerel.dev17782.app801295.R.menu.radio_list_options_menu, menu);
		// Hide or show share action item
		if(showShareAction) {
			MenuItem shareMenuItem = menu.findItem(com.ixlerel.dev17782.app801295.R.id.share);
			if(shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(com.ixlerel.dev17782.app801295.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the share action item
			menu.removeItem(com.ixlerel.dev17782.app801295.R.id.share);
		}
		// Determine which action items to show and hide
		if(needRefreshAction) {
			// Keeping the item lets startRefreshAnimation and stopRefreshAnimation expand and
			// collapse its action view.
			refreshMenuItem = menu.findItem(com.ixlerel.dev17782.app801295.R.id.refresh);
			if(startProgressWhenReady) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.ixlerel.dev17782.app801295.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Handled items return true; anything else goes to the superclass. Repeat items count as
	 * handled only with a playlist, and the shuffle items still pass to the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch(item.getItemId()) {
			case com.ixlerel.dev17782.app801295.R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case com.ixlerel.dev17782.app801295.R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case com.ixlerel.dev17782.app801295.R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			// Menu shuffle changes pass a null message, so no toast appears, unlike the shuffle
			// indicator in onClick.
			case com.ixlerel.dev17782.app801295.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

				break;

			case com.ixlerel.dev17782.app801295.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				break;

			// Scroll state is saved first, because the expanded playlist later replaces the
			// adapter contents and refreshPlaylistView restores the saved index.
			case com.ixlerel.dev17782.app801295.R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			// Scrolls to the service's current index only when it plays this playlist and is
			// playing now; a paused track or another playlist gets the no_current_track toast.
			case com.ixlerel.dev17782.app801295.R.id.goto_current_track:
				if(isPlayingCurrentPlaylist() && audioService.isPlaying()) {
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				} else {
					Toast.makeText(this, com.ixlerel.dev17782.app801295.R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;

			// Prefers the service's now playing text, skipping it when it equals no_track, and
			// adds the URL when the item allows. Without a service track the text is built from
			// this playlist's current item. If nothing results, the screen title from
			// ActivityIndexHelper is used.
			case com.ixlerel.dev17782.app801295.R.id.share:
				String text = "";
				if(audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.ixlerel.dev17782.app801295.R.string.no_track))) {
						text = getString(com.ixlerel.dev17782.app801295.R.string.listening_to, nowPlaying);
					}
					//
					AudioItem ai = audioService.getCurrentItem();
					if(ai != null && ai.shouldShareUrl()) {
						if(text.length() > 0) text += " ";
						text += ai.location;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					// The playlist branch is used only when a current index is set; -1 means no
					// track is selected.
					AudioItem ai = playlist.getCurrentItem();
					text = buildNowPlayingText(ai);
				}
				// Any empty result falls back to "listening to" plus the screen title, so the
				// share intent always has text.
				if(text.length() == 0) {
					String title = ActivityIndexHelper.getTitle(this, themeColor);
					text = getString(com.ixlerel.dev17782.app801295.R.string.listening_to, title);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				result = true;
				break;

			// Stop goes through the service's own stop action, so the service handles the state
			// change and broadcasts it.
			case com.ixlerel.dev17782.app801295.R.id.stop:
				if(audioService != null) {
					// Get the stop intent from the service
					String stopAction = audioService.getStopAction();
					// Stop playback
					Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
		}
		return (result || super.onOptionsItemSelected(item));
	}


	/**
	 * The item id carries the track index and the group id the action. Groups not listed here, and
	 * an id of -1, defer to the superclass; every handled group returns true even when its checks
	 * do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateContextMenu adds each item with the row's track index as its id, which is why
		// the id is read as an index here.
		int trackIndex = item.getItemId();
		if(trackIndex != -1) {
			AudioItem ai = null;
			switch(item.getGroupId()) {
				case 1:
					// Groups 1 to 3 act only while their menu flag is on. With write-settings
					// allowed they start the set-as flow at once; otherwise they first send the
					// user to the settings screen with the same code.
					if(ringtoneMenuEnabled) {
						if(canWriteSettings()) {
							startSetAsFlow(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;

				case 2:
					if(notificationSoundMenuEnabled) {
						if(canWriteSettings()) {
							startSetAsFlow(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;

				case 3:
					if(alarmMenuEnabled) {
						if(canWriteSettings()) {
							startSetAsFlow(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;

				case 4:
					// Builds the share line for the chosen row with buildNowPlayingText and sends
					// it as plain text; a missing playlist or item shows an error toast instead.
					if(shareMenuEnabled) {
						Intent intent = null;
						if(playlist != null) {
							ai = playlist.getItem(trackIndex);
							if(ai != null) {
								String text = buildNowPlayingText(ai);
								if(text.length() == 0) {
									String title = ActivityIndexHelper.getTitle(this, themeColor);
									text = getString(com.ixlerel.dev17782.app801295.R.string.listening_to, title);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, com.ixlerel.dev17782.app801295.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, com.ixlerel.dev17782.app801295.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Only stores the item and shows dialog 3; onPrepareDialog starts the lookup from
				// pendingTrackInfoItem.
				case 6:
					if(playlist != null) {
						ai = playlist.getItem(trackIndex);
						if(ai != null) {
							pendingTrackInfoItem = ai;
							showDialog(3);
						}
					}
					break;

				// Downloads a downloadable, non-live track and hands over a way to play it
				// afterwards. A PLAY intent for the track index, playlist id, manager prefix,
				// title and a pending LOAD of the playlist JSON is wrapped in a service
				// PendingIntent and passed to the cache service as its autoplay intent.
				case 11:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null) {
							if(audioItem.isDownloadable() && !audioItem.type.isLive()) {
								// RequestIds.next() gives each PendingIntent its own request code,
								// so equal intents made for different clicks stay separate.
								int id = RequestIds.next();
								String trackTitle = audioItem.title;

								Intent startPlayback = new Intent("com.ixlerel.dev17782.app801295.audio.action.PLAY", null, this, AudioService.class);
								startPlayback.putExtra("com.ixlerel.dev17782.app801295.extra.TRACK_INDEX", trackIndex);
								startPlayback.putExtra("com.ixlerel.dev17782.app801295.extra.PLAYER_TYPE", 3);

								if(playlist != null) {
									startPlayback.putExtra("com.ixlerel.dev17782.app801295.extra.PLAYLIST_ID", playlist.id);
								}

								String prefix = Shoutcastradio_1593001084_5cebccdeef_PlaylistManager.getActionPrefix();
								startPlayback.putExtra("com.ixlerel.dev17782.app801295.extra.PLAYLIST_MANAGER_PREFIX", prefix);

								if(trackTitle != null && !trackTitle.isEmpty()) {
									startPlayback.putExtra("com.ixlerel.dev17782.app801295.extra.TITLE", trackTitle);
								}

								Intent loadIntent = Shoutcastradio_1593001084_5cebccdeef_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1593001084_5cebccdeef_playlist.json");
								// The LOAD PendingIntent uses another fresh request code, distinct
								// from the PLAY one below.
								PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestIds.next(), loadIntent, 0);
								startPlayback.putExtra("com.ixlerel.dev17782.app801295.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

								PendingIntent pi = PendingIntent.getService(this, id, startPlayback, 0);

								// With a bound cache service the download is started directly;
								// otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
								// PendingIntent.
								if(pi != null) {
									if(audioCacheService != null) {
										audioCacheService.download(audioItem.location, false, true, pi);
									} else {
										String actionDownload = "com.ixlerel.dev17782.app801295.AudioCache.action.DOWNLOAD";
										Intent download = new Intent(actionDownload, null, getApplicationContext(), AudioCacheService.class);
										download.putExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI", audioItem.location);
										download.putExtra("com.ixlerel.dev17782.app801295.extra.AUTOPLAY", true);
										download.putExtra("com.ixlerel.dev17782.app801295.extra.AUTOPLAY_INTENT", pi);
										startService(download);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, com.ixlerel.dev17782.app801295.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;

				// Queues a download without autoplay, directly or through a DOWNLOAD intent with
				// AUTOPLAY false.
				case 12:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null) {
							if(audioItem.isDownloadable() && !audioItem.type.isLive()) {
								if(audioCacheService != null) {
									audioCacheService.enqueueDownload(audioItem.location);
								} else {
							 		String download_action = "com.ixlerel.dev17782.app801295.AudioCache.action.DOWNLOAD";
									Intent download = new Intent(download_action, null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI", audioItem.location);
									download.putExtra("com.ixlerel.dev17782.app801295.extra.AUTOPLAY", false);
									startService(download);
								}
							}
						}
					}
					break;

				// Needs a bound cache service. It cancels only when the open cache lists the URL
				// as queued or downloading, by sending FileDownloader a CANCEL with the URL, the
				// current time and the cache filename.
				case 13:
					if(playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null) {
							AudioCacheService acs = audioCacheService;
							String url = audioItem.location;
							if(acs.currentCache != null && url != null && url.length() > 0) {
								// Only queued or running downloads can be cancelled
								CacheItem.CacheState state = acs.currentCache.getState(url);
								// Other states, including downloaded, are left alone, so a
								// finished file is not affected.
								if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
									Intent cancel = new Intent("com.ixlerel.dev17782.app801295.FileDownloader.action.CANCEL", null, acs.getApplicationContext(), FileDownloader.class);
									cancel.putExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI", url);
									cancel.putExtra("com.ixlerel.dev17782.app801295.extra.TIMESTAMP", System.currentTimeMillis());
									cancel.putExtra("com.ixlerel.dev17782.app801295.extra.AUDIO_CACHE_FILENAME", acs.cacheFilename);
									acs.startService(cancel);
								}
							}
						}
					}
					break;

				// Removes the cached copy of the track, through the bound service or a DELETE
				// intent.
				case 19:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null) {
							if(audioCacheService != null) {
								audioCacheService.delete(audioItem.location);
							} else {
								String delete_action = "com.ixlerel.dev17782.app801295.AudioCache.action.DELETE";
								Intent delete = new Intent(delete_action, null, getApplicationContext(), AudioCacheService.class);
								delete.putExtra("com.ixlerel.dev17782.app801295.extra.FROM_URI", audioItem.location);
								startService(delete);
							}
						}
					}
					break;

				// Both groups simply play the chosen row.
				case 14:
				case 15:
					playTrackAt(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				// Sends the pause action only when the chosen row is the current track of the
				// playlist the service holds; other rows do nothing.
				case 16:
					if(audioService != null && playlist != null) {
						// If now playing is the selected playlist/index, send start/pause intent
						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							Intent startpause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(startpause);
						}
					}
					break;

				// Same rule as group 16, with the stop action.
				case 17:
					if(audioService != null && playlist != null) {
						// If now playing is the selected playlist/index, send stop intent
						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stop);
						}
					}
					break;

				// Resets the saved position to 0. For the current track of the service's playlist
				// the player is reset as well. For any other row only the stored progress changes,
				// which needs the cache service.
				case 18:
					if(audioService != null && playlist != null) {
						boolean changed = false;
						// If now playing is the selected playlist/index, reset the player first
						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							//
							audioService.reset();
							int playPositionMsec = 0;
							if(audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), playPositionMsec);
							}
							changed = true;
						} else if(audioCacheService != null) {
							// If this isn't the current track, just clear the saved play position
							audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
							changed = true;
						}
						// The list is redrawn only when something changed, so rows show the
						// cleared progress.
						if(changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Adds entries only for a valid index, using the group ids that onContextItemSelected handles.
	 * Track info needs a non-null item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem ai = playlist.getItem(trackIndex);
			if(ai != null) {
				menu.setHeaderTitle(ai.title);
				// Add track info item
				menu.add(6, trackIndex, 0, com.ixlerel.dev17782.app801295.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.ixlerel.dev17782.app801295.R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, the same check startSetAsService makes,
			// so it is hidden where it would only fail.
			if(ringtoneMenuEnabled && hasCellularRadio()) {
				menu.add(1, trackIndex, 0, com.ixlerel.dev17782.app801295.R.string.audio_context_menu_ringtone);
			}
			if(notificationSoundMenuEnabled) {
				menu.add(2, trackIndex, 0, com.ixlerel.dev17782.app801295.R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, com.ixlerel.dev17782.app801295.R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled) {
				menu.add(4, trackIndex, 0, com.ixlerel.dev17782.app801295.R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Play, pause and stop send the service's matching actions. Previous and next go through the
	 * service when it holds this playlist, and otherwise only move the local index. The shuffle
	 * and repeat indicators cycle their modes with a toast. Clicks arrive here through the
	 * setOnClickListener(this) calls in onCreate.
	 */
	@Override
	/**
	 * Called when a view has been clicked.
	 *
	 * @param view The view that was clicked.
	 */
	public void onClick(View view) {
		if(view != null) {
			// Get the id of the view
			int id = view.getId();
			if(id == com.ixlerel.dev17782.app801295.R.id.play) {
				if(audioService != null) {
					// Ensure player type is custom
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// Get the play intent from the service
					String playAction = audioService.getPlayAction();
					// Start playback
					Intent playIntent = new Intent(playAction, null, this, audioService.getClass());
					// Play resumes at the playlist's current index, or 0 when there is no
					// playlist.
					int playPosition = 0;
					if(playlist != null) {
						playPosition = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.ixlerel.dev17782.app801295.extra.TRACK_INDEX", playPosition);
					playIntent.putExtra("com.ixlerel.dev17782.app801295.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == com.ixlerel.dev17782.app801295.R.id.pause) {
				if(audioService != null) {
					// Get the pause intent from the service
					String pauseAction = audioService.getPauseAction();
					// Pause playback
					Intent pauseIntent = new Intent(pauseAction, null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if(id == com.ixlerel.dev17782.app801295.R.id.stop) {
				if(audioService != null) {
					// Get the stop intent from the service
					String stopAction = audioService.getStopAction();
					// Stop playback
					Intent pauseIntent = new Intent(stopAction, null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if(id == com.ixlerel.dev17782.app801295.R.id.prev) {
				// Without the service holding this playlist, only the local playlist's current
				// index moves back and the list is redrawn to show it.
				if(isPlayingCurrentPlaylist()) {
					String playAction = audioService.getPrevAction();
					Intent playIntent = new Intent(playAction, null, this, audioService.getClass());
					startService(playIntent);
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.ixlerel.dev17782.app801295.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == com.ixlerel.dev17782.app801295.R.id.next) {
				if(isPlayingCurrentPlaylist()) {
					String playAction = audioService.getNextAction();
					Intent playIntent = new Intent(playAction, null, this, audioService.getClass());
					startService(playIntent);
				} else if(playlist != null) {
					playlist.advance(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.ixlerel.dev17782.app801295.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == com.ixlerel.dev17782.app801295.R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL,
				// including null, switches to SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode();
				if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.ixlerel.dev17782.app801295.R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.ixlerel.dev17782.app801295.R.string.audio_shuffle_is_off));
				}
			} else if(id == com.ixlerel.dev17782.app801295.R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist it
				// starts from OFF, so the first click selects ONE_TRACK.
				Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.ixlerel.dev17782.app801295.R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.ixlerel.dev17782.app801295.R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.ixlerel.dev17782.app801295.R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A background of -1 means no swatch, which leaves the controls' background unchanged; the
	 * text color is always passed on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarBgColor, int textColor) {
		if(toolbarBgColor != -1) {
			toolbarSwatchColor = toolbarBgColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if(controlsLayout != null) controlsLayout.setBackgroundColor(toolbarSwatchColor);
		}
		applyThemeColors(textColor);
	}

	/**
	 * A text color of -1 means none was given. The tint then comes from the toolbar theme's text
	 * color, or keeps its previous value when the theme attribute resolves to 0. The play, pause
	 * and stop icons and the title and time texts all receive the main tint.
	 */
	private void applyThemeColors(int textColor) {
		if(textColor != -1) {
			tintColor = textColor;
		} else {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(theme != 0) {
				textColor = ThemeUtils.getTextColorFor(ThemeUtils.getThemeColor(this, theme));
				tintColor = textColor;
			}
		}
		// The alternate tint starts equal to the main tint and is replaced by one derived from the
		// theme color when a theme exists.
		alternateTintColor = tintColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(theme != 0) {
			alternateTintColor = ThemeUtils.getAlternateTextColor(ThemeUtils.getThemeColor(this, theme), tintColor);
		}
		ImageView playView = findViewById(R.id.play);
		if(playView != null) playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = findViewById(R.id.pause);
		if(pauseView != null) pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = findViewById(R.id.track_title);
		if(trackTitleView != null) trackTitleView.setTextColor(tintColor);
		TextView currentTimeView = findViewById(R.id.time_current);
		if(currentTimeView != null) currentTimeView.setTextColor(tintColor);
		ImageView stopView = findViewById(R.id.stop);
		if(stopView != null) stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * 50 is the request code used by requestWriteSettingsPermission. The grant is checked with
	 * canWriteSettings rather than from resultCode. With a pending request, startSetAsFlow
	 * continues and may then ask for storage permission; without write access the request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50:
				if(canWriteSettings()) {
					if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
						startSetAsFlow(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 are the set-as codes from startSetAsFlow, and a grant uses the stored track
	 * index. The pending pair is cleared after every result, including codes passed to the
	 * superclass.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetAsService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetAsService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
				  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetAsService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Clearing here ends the request whether it was granted, denied or cancelled.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	//============================================================================
	// Broadcast receivers
	//============================================================================
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service holds this activity's playlist. It updates
		 * the title, time, seek bar, buttons and blinking from state changes, and updates the
		 * time, title and error text from the other broadcasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This check also guards the later uses of audioService, since it requires a non-null
			// service.
			if(!isPlayingCurrentPlaylist()) {
				return;
			}

			if("com.ixlerel.dev17782.app801295.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev17782.app801295.extra.PLAYER_TYPE", 0);
				// The state extra must be the name of a PlaybackState constant; valueOf throws for
				// null or unknown names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
					// Preparing shows the service's now playing text, switches to the pause button
					// and resets the time to 0:00 with blinking stopped.
					case Preparing : {
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						stopBlinking();
						if(seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}

					case Playing : {
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						stopBlinking();
						break;
					}

					// Paused shows the play button and blinks the time until playback resumes or
					// stops.
					case Paused : {
						updatePlayPauseButtons(false);

						startBlinking();
						break;
					}
					// The seek bar is found here if needed and reset. The title is blanked unless
					// it already shows no_track.
					case Stopped : {
						if(seekBar == null) {
							seekBar = findViewById(com.ixlerel.dev17782.app801295.R.id.seekbar);
						}
						if(seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						stopBlinking();
						if(currentTrackTitle != null && !currentTrackTitle.equals(getString(com.ixlerel.dev17782.app801295.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
				}
				// Always update
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.ixlerel.dev17782.app801295.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts set the seek bar when it exists and always the formatted
				// time; a missing extra reads as 0.
				if(seekBar != null) {
					int position = intent.getIntExtra("com.ixlerel.dev17782.app801295.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("com.ixlerel.dev17782.app801295.extra.SEEK_POSITION", 0);
				setCurrentTimeText(TimeFormatter.format(position));
			} else if("com.ixlerel.dev17782.app801295.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text becomes the no_track string.
				String nowPlaying = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.NOW_PLAYING_TEXT");
				if(nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(com.ixlerel.dev17782.app801295.R.string.no_track);
				} else {
					// While the service is stopped, a non-empty text is replaced with "" unless
					// the title already shows no_track. So a stopped player ends with a blank
					// title, or keeps no_track.
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if(currentTrackTitle != null && !currentTrackTitle.equals(getString(com.ixlerel.dev17782.app801295.R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if("com.ixlerel.dev17782.app801295.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.ixlerel.dev17782.app801295.broadcast.ERROR".equals(action)) {
				// A null error message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.ixlerel.dev17782.app801295.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(com.ixlerel.dev17782.app801295.R.id.contentAdLayout);
		AdHelper.load();
	}

	/*package*/ void startRefreshAnimation() {
		// Expands the refresh item's action view when the menu exists. Before that it sets
		// startProgressWhenReady, which onCreateOptionsMenu acts on and onSaveInstanceState keeps.
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/*package*/ void stopRefreshAnimation() {
		// The flag is cleared as well, so a menu built later does not restart the animation.
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The running flag keeps the blink runnable from being posted twice; the first flip comes
	 * after the blinker's interval.
	 */
	private void startBlinking() {
		if(titleBlinker != null) {
			if(!titleBlinker.running) {
				titleBlinker.handler.postDelayed(titleBlinker.blinkRunnable, titleBlinker.interval);
				titleBlinker.running = true;
			}
		}
	}

	/**
	 * Needs currentTimeView. It removes the pending blink and leaves the time view visible,
	 * whichever phase it was in.
	 */
	private void stopBlinking() {
		if(titleBlinker != null && currentTimeView != null) {
			titleBlinker.handler.removeCallbacks(titleBlinker.blinkRunnable);
			titleBlinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is read again only when
	 * trackTitleView is null, which happens after playTrackAt or onStop cleared it. The time shows
	 * the service position, the progress loop starts while playing, and the buttons follow
	 * isPlaying.
	 */
	private void updatePlaybackUi() {
		if(audioService == null || !isPlayingCurrentPlaylist()) {
			return;
		}

		if(audioService.hasCurrentTrack()) {
			if(trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			//
			int msecs = audioService.getCurrentPosition();
			if(msecs != -1) {
				setCurrentTimeText(TimeFormatter.format(msecs));
			} else {
				setCurrentTimeText("0:00");
			}
			if(audioService.isPlaying() && currentTimeView != null) {
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setCurrentTimeText("0:00");
		}
		boolean hasActiveTrackPosition = audioService.isPlaying();
		updatePlayPauseButtons(hasActiveTrackPosition);
	}

	/**
	 * Only compares the playlists through Playlist.matches; the playback state is not checked.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Below API 23 (M) writing system settings is always allowed; from M, Settings.System.canWrite
	 * decides.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only a read-write mount counts here, whereas the cache sync also accepts read-only media.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Reads listIndex from this activity's own preferences, as written by saveListState, with 0
	 * when it is absent.
	 */
	private void restoreListScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			// Restore scroll offset
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if(layoutManager != null) layoutManager.scrollToPosition(firstVisibleItem);
		}
	}

	/**
	 * Stores the first completely visible position together with the playlist's playback state
	 * name and current index, committing synchronously.
	 */
	private void saveListState() {
		if(layoutManager != null) {
			// Save scroll position and state to preferences
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, for example in an empty list, the position is stored
			// as 0.
			if(firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use, or else hands it the new playlist, and then restores the
	 * scroll position. With a bound service it may also start a queued autostart; without one
	 * nothing is consumed, so onServiceConnected can still run it.
	 */
	private void refreshPlaylistView() {
		if(recyclerView == null) return;
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScrollPosition();

		// With a service, an AutoPlayTrack index is cleared whether or not it plays, and
		// pendingAutoPlay is cleared in both autostart branches. The early return leaves
		// pendingAutoPlay untouched when neither is queued.
		if(playlist != null && audioService != null) {
			if(autoPlayTrackIndex >= 0) {
				// Don't interrupt playback if the same playlist is playing
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				// Plays when the service is active, or when it is paused on another playlist, so a
				// paused track of this same playlist is not restarted.
				if(audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrackIndex);
				}
				// Clear the field so we don't do this again
				autoPlayTrackIndex = -1;
			} else if(pendingAutoPlay) {
				// Don't interrupt playback if the same playlist is playing
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			// Clear the field so we don't do this again
			pendingAutoPlay = false;
		}
	}

	/**
	 * Gives the manager a new playlist built with the same settings as onCreate's, then starts
	 * EXPAND with the resource arrays for files, titles, descriptions and track types, asking for
	 * a save to the JSON file afterwards. PLAYLIST_EXPANDED, or an ERROR with status
	 * ERROR_EXPANDING, stops the animation started here.
	 */
	private void expandPlaylist() {
		Intent expandPlaylist = new Intent("com.ixlerel.dev17782.app801295.Shoutcastradio_1593001084_5cebccdeef.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1593001084_5cebccdeef_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Shoutcastradio_1593001084_5cebccdeef/radio_playlist_1";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The playlist goes through the manager's static setter rather than the intent;
		// savePlaylist hands its playlist over the same way.
		Shoutcastradio_1593001084_5cebccdeef_PlaylistManager.setCurrentPlaylist(builder.build());
		expandPlaylist.putExtra("com.ixlerel.dev17782.app801295.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1593001084_5cebccdeef_track_files);
		expandPlaylist.putExtra("com.ixlerel.dev17782.app801295.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1593001084_5cebccdeef_track_titles);
		expandPlaylist.putExtra("com.ixlerel.dev17782.app801295.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1593001084_5cebccdeef_track_descriptions);
		expandPlaylist.putExtra("com.ixlerel.dev17782.app801295.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1593001084_5cebccdeef_track_types);
		expandPlaylist.putExtra("com.ixlerel.dev17782.app801295.PlaylistManager.extra.FILENAME", "Shoutcastradio_1593001084_5cebccdeef_playlist.json");
		expandPlaylist.putExtra("com.ixlerel.dev17782.app801295.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylist);
		startRefreshAnimation();
	}

	/**
	 * Keeps the current track of the audio service selected in the new
	 * playlist and hands the new playlist to the audio service.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service, keeping the playing track selected. When the service's
		// playlist differs from this activity's and does not match newPlaylist, it returns without
		// any handover. Otherwise newPlaylist takes the service's playback state and is given to
		// the service.
		if(audioService != null && newPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if(activePlaylist != null) {
				Playlist.ensureInitialized();
				Playlist current = playlist;
				boolean sameContents = true;
				// A different object still counts as the same when all ten listed fields are
				// equal, and then the index search is skipped.
				if(current != activePlaylist) {
					if(current != null) {
						if(!ObjectUtils.equal(activePlaylist.title, current.title)
							|| !ObjectUtils.equal(activePlaylist.id, current.id)
							|| !ObjectUtils.equal(activePlaylist.sourceUrl, current.sourceUrl)
							|| !ObjectUtils.equal(activePlaylist.audioFolder, current.audioFolder)
							|| !ObjectUtils.equal(activePlaylist.shuffleMode, current.shuffleMode)
							|| !ObjectUtils.equal(activePlaylist.expandMode, current.expandMode)
							|| !ObjectUtils.equal(activePlaylist.repeatMode, current.repeatMode)
							|| !ObjectUtils.equal(activePlaylist.loadedTime, current.loadedTime)
							|| !ObjectUtils.equal(activePlaylist.items, current.items)
							|| !ObjectUtils.equal(activePlaylist.ownerClassName, current.ownerClassName)) {
							sameContents = false;
						}
					} else {
						sameContents = false;
					}
				}
				if(!sameContents) {
					// A service playing some other playlist keeps it untouched.
					if(!activePlaylist.matches(newPlaylist)) {
						return;
					}
					// Find the index of the active track in the new playlist
					int updatedIndex = activePlaylist.getCurrentIndex();
					// The service playlist's own index is kept when it still points at the playing
					// item. Otherwise the first equal item in newPlaylist is used, and then the
					// first whose location matches ignoring case; for example, a playing "A.MP3"
					// matches "a.mp3" at position 2, giving index 2.
					if(updatedIndex == -1 || !AudioItem.isSameTrack(activePlaylist.getItem(updatedIndex), audioService.getCurrentItem())) {
						AudioItem ai = audioService.getCurrentItem();
						updatedIndex = -1;
						if(ai != null) {
							if(newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for(int i = 0; i < size; ++i) {
									if(ai.equals(newPlaylist.items.get(i))) {
										updatedIndex = i;
										break;
									}
								}
							}
							// The case-insensitive location match is the fallback for items that
							// are not equal but name the same file.
							if(updatedIndex == -1) {
								String location = ai.location;
								if(newPlaylist.items != null && location != null) {
									int size = newPlaylist.items.size();
									for(int i = 0; i < size; ++i) {
										if(location.equalsIgnoreCase(newPlaylist.items.get(i).location)) {
											updatedIndex = i;
											break;
										}
									}
								}
							}
						}
					}
					// When no match is found, updatedIndex stays -1, fails isValidIndex, and
					// newPlaylist keeps its own current index.
					if(newPlaylist.isValidIndex(updatedIndex)) {
						newPlaylist.setCurrentIndex(updatedIndex);
					}
				}
				// The state is copied whenever the service has a playlist, so saved playlists
				// record whether they were playing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Background pass over the playlist items the cache service knows. It checks each recorded
	 * file on external storage and corrects the cache flags and states, and onPostExecute redraws
	 * the list when anything changed. host must be set before execute, because every field is read
	 * through it.
	 */
	private final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The owning screen; doInBackground reads its playlist and both services from here.
		 */
		Shoutcastradio_1593001084_5cebccdeef host;

		@Override
		protected final Boolean doInBackground(Void... nil) {
			// The playlist and cache service are captured once; a missing one skips all work and
			// returns false.
			final Playlist playlist = host.playlist;
			final AudioCacheService acs = host.audioCacheService;

			boolean changed = false;

			if(playlist != null && acs != null) {
				boolean isSdCardAvailable = false;
				String state = Environment.getExternalStorageState();
				// Read-only media also counts, since the pass only checks whether files exist.
				if(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					// Can read the media
					isSdCardAvailable = true;
				}

				boolean queueEnabled = CacheSettings.isQueueEnabled();

				if(host.audioService != null) {
					// With a bound audio service the pass also re-queues queued items and sets the
					// play state of the current track.
					boolean isCurrentPlaylist = host.playlist.matches(host.audioService.getPlaylist());
					AudioItem activeItem;
					if(isCurrentPlaylist) {
						activeItem = host.audioService.getCurrentItem();
					} else {
						// For any other playlist, AudioItem.empty() stands as the active item.
						activeItem = AudioItem.empty();
					}

					int playlistSize = host.playlist.size();
					for(int i = 0; i < playlistSize; ++i) {
						if(isCancelled()) break;
						AudioItem item = host.playlist.getItem(i);
						if(item != null) {
							String url = item.location;
							boolean isCurrentTrack = false;
							// The URLs are compared after normalizeUrl and ignoring case, so two
							// spellings of one location match.
							if(activeItem != null && item.location != null && activeItem.location != null) {
								String normalizedItemUrl = AudioItem.normalizeUrl(item.location);
								String normalizedActiveItemUrl = AudioItem.normalizeUrl(activeItem.location);
								isCurrentTrack = normalizedItemUrl.equalsIgnoreCase(normalizedActiveItemUrl);
							}

							// Only items the cache already knows are checked; unknown ones can
							// still get a play state below if they are the current track.
							if(acs.hasItem(url)) {
								CacheItem oldItem = acs.getItem(url);
								// A modified entry whose file cannot be found has its flag
								// cleared. An unmodified DOWNLOADED entry gets its flag set when
								// the file exists, or returns to NONE when it does not.
								if(oldItem.modified) {
									// If file exists on disk
									boolean fileFound = false;
									// A file counts as found only with readable storage, a bound
									// cache service and a non-empty stored path, which
									// getCachePath turns into a full path.
									if(isSdCardAvailable && host.audioCacheService != null && oldItem.filePath != null
								  	  && oldItem.filePath.length() > 0) {
										String filePath = host.audioCacheService.getCachePath(oldItem.filePath);
										File file = new File(filePath);
										if(file.exists()) fileFound = true;
									}
									if(!fileFound) {
										// The file has been deleted
										acs.setItemFlag(url, false);
										changed = true;
									}
								} else {
									// Only DOWNLOADED entries are checked in the unmodified case;
									// other states keep their flags.
									if(oldItem.state == CacheItem.CacheState.DOWNLOADED) {
										// If file exists on disk
										boolean fileFound = false;
										if(isSdCardAvailable && host.audioCacheService != null && oldItem.filePath != null
									  	  && oldItem.filePath.length() > 0) {
											String filePath = host.audioCacheService.getCachePath(oldItem.filePath);
											File file = new File(filePath);
											if(file.exists()) fileFound = true;
										}
										if(fileFound) {
											// The file exists
											acs.setItemFlag(url, true);
										} else {
											// The file has been deleted
											acs.setItemState(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								// Get the state
								CacheItem.CacheState cacheState = oldItem.state;
								// If the queue is enabled
								if(queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									// If the item is downloadable
									if(item.isDownloadable() && !item.type.isLive()) {
										// With the queue enabled, QUEUED entries are enqueued
										// again when they are downloadable and not live.
										acs.enqueueDownload(item.location);
									}
								} // If the item is playing currently but not the selected item in this playlist
								else if((cacheState == CacheItem.CacheState.PLAYING
							  		|| cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
									// A PLAYING or STREAMING entry that is not this playlist's
									// current track becomes STOPPED.
									acs.setItemState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track is marked STREAMING or PLAYING while the service
							// plays and PAUSED while paused; any other state leaves it as it is.
							if(isCurrentPlaylist && isCurrentTrack) {
								if(host.audioService.isPlaying()) {
									if(host.audioService.isStreaming()) {
										host.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									} else {
										host.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if(host.audioService.isPaused()) {
									host.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the file checks run; entries left unchanged
					// reach continue, so they do not set changed.
					int playlistSize = host.playlist.size();
					for(int i = 0; i < playlistSize; ++i) {
						if(isCancelled()) break;
						AudioItem item = host.playlist.getItem(i);
						if(item != null) {
							String url = item.location;
							if(!host.audioCacheService.hasItem(url)) continue;
							CacheItem oldItem = host.audioCacheService.getItem(url);
							// The same modified and DOWNLOADED rules apply as in the service
							// branch.
							if(oldItem.modified) {
								// If file exists on disk
								boolean fileFound = false;
								if(isSdCardAvailable && host.audioCacheService != null && oldItem.filePath != null
							  	  && oldItem.filePath.length() > 0) {
									String filePath = host.audioCacheService.getCachePath(oldItem.filePath);
									File file = new File(filePath);
									if(file.exists()) fileFound = true;
								}
								if(!fileFound) {
									// The file has been deleted
									host.audioCacheService.setItemFlag(url, false);
								} else {
									continue;
								}
							} else {
								if(oldItem.state == CacheItem.CacheState.DOWNLOADED) {
									// If file exists on disk
									boolean fileFound = false;
									if(isSdCardAvailable && host.audioCacheService != null && oldItem.filePath != null
								  	  && oldItem.filePath.length() > 0) {
										String filePath = host.audioCacheService.getCachePath(oldItem.filePath);
										File file = new File(filePath);
										if(file.exists()) fileFound = true;
									}
									if(fileFound) {
										// The file exists
										host.audioCacheService.setItemFlag(url, true);
									} else {
										// The file has been deleted
										host.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task or an unchanged cache leaves the list as it is.
			if(!isCancelled() && result && host.recyclerView != null) {
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Takes this playlist's mode first, then the service's, and SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Passes the playlist through the manager's static setter before starting SAVE for the same
	 * JSON file that LOAD and EXPAND use.
	 */
	private void savePlaylist() {
		Intent savePlaylist = new Intent("com.ixlerel.dev17782.app801295.Shoutcastradio_1593001084_5cebccdeef.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1593001084_5cebccdeef_PlaylistManager.class);
		savePlaylist.putExtra("com.ixlerel.dev17782.app801295.PlaylistManager.extra.FILENAME", "Shoutcastradio_1593001084_5cebccdeef_playlist.json");
		Shoutcastradio_1593001084_5cebccdeef_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylist);
	}

	/**
	 * The receiver for the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both take the manager's current playlist, reset repeat to OFF,
			// keep the present shuffle mode, sync with the service and redraw. LOADED also saves
			// it back and restarts blinking when paused, while EXPANDED stops the refresh
			// animation. NOT_LOADED falls back to expanding from resources.
			String action = intent.getAction();
			if("com.ixlerel.dev17782.app801295.Shoutcastradio_1593001084_5cebccdeef.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Determine whether or not to sync the service playlist with the loaded one
				boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null
				  || audioService.getPlaylist().matches(playlist)));
				// Default modes
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// isCurrentPlaylist and the shuffle mode are read from the old playlist before it
				// is replaced, so the new playlist inherits the mode. A service without any
				// playlist also counts as current.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// A null playlist from the manager leaves the screen unchanged.
				Playlist newPlaylist = Shoutcastradio_1593001084_5cebccdeef_PlaylistManager.getCurrentPlaylist();

				// If the playlist is not empty
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();

					// A service that held the old playlist, or none, adopts the loaded one.
					if(isCurrentPlaylist) {
						audioService.setPlaylist(playlist);

						audioService.playerType = 3;

					}
					updatePlaybackUi();
					// If the player state is paused
					if(audioService != null && isPlayingCurrentPlaylist()
				  	    && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if("com.ixlerel.dev17782.app801295.Shoutcastradio_1593001084_5cebccdeef.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// When no saved playlist could be loaded, it is rebuilt from the resource arrays,
				// and that build also saves it.
				expandPlaylist();
			} else if("com.ixlerel.dev17782.app801295.Shoutcastradio_1593001084_5cebccdeef.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Determine whether or not to sync the service playlist with the expanded one
				boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null
				  || audioService.getPlaylist().matches(playlist)));
				// Default modes
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Shoutcastradio_1593001084_5cebccdeef_PlaylistManager.getCurrentPlaylist();

				// If the playlist is not empty
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					if(isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Done
				stopRefreshAnimation();
			} else if("com.ixlerel.dev17782.app801295.Shoutcastradio_1593001084_5cebccdeef.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if("com.ixlerel.dev17782.app801295.Shoutcastradio_1593001084_5cebccdeef.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ixlerel.dev17782.app801295.PlaylistManager.extra.STATUS");
				if(message != null) {
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// acts, by stopping the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch(status) {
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
	 * The receiver for the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both ringtone outcomes are received, and neither changes the screen.
			String action = intent.getAction();
			if("com.ixlerel.dev17782.app801295.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.ixlerel.dev17782.app801295.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	//============================================================================
	// The track info steps, as the separate track info callback classes reach them
	//============================================================================
	static void accessShowTrackInfo(Shoutcastradio_1593001084_5cebccdeef screen, AudioItem item, StreamStats stats) {
		// Runs showTrackInfo on the given screen from outside its private scope; the dialog
		// changes are still posted to the screen's handler.
		screen.showTrackInfo(item, stats);
	}

	static void accessClearTrackInfo(Shoutcastradio_1593001084_5cebccdeef screen) {
		// Sets every track info text to an empty string, so updateTrackInfoViews would hide all
		// five sections and show the no-title fallback.
		screen.trackInfoTitle = screen.trackInfoArtist = screen.trackInfoAlbum = "";
		screen.trackInfoYear = screen.trackInfoShoutcast = screen.trackInfoDescription = "";
	}

	// Fills the dialog's views from the fields, as onPrepareDialog does for dialog 2.
	static void accessUpdateTrackInfoViews(Shoutcastradio_1593001084_5cebccdeef screen) {
		// trackInfoView exists only after dialog 2 has been created. Unlike onPrepareDialog, this
		// does not check showingTrackInfo and does not restore the scroll.
		if(screen.trackInfoView != null) screen.updateTrackInfoViews();
	}

	// Dialog 2 opens at its top, as showTrackInfo leaves it.
	static void accessPrepareTrackInfoDialog(Shoutcastradio_1593001084_5cebccdeef screen) {
		// onPrepareDialog posts a scroll to this value, so 0 lands at the top. While the dialog
		// shows, onSaveInstanceState replaces it with the live offset.
		screen.trackInfoScrollY = 0;
	}

}
