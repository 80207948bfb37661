/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in memory and in SharedPreferences; the static isLoading, isSaving and
 * isExpanding methods read that persisted value from any context. Loading stores its result in the
 * static currentPlaylist. Expanding builds a new playlist from currentPlaylist plus four resource
 * string arrays, and saving writes currentPlaylist to a file. Cancel intents are handled in
 * onStartCommand on the main thread, which sets a flag and cancels the loader or expander that the
 * worker thread is using.
 */
package com.ixlerel.dev17782.app801295;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1593001084_5cebccdeef_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name shares this prefix; getActionPrefix exposes it to other code
	 * that matches these actions.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev17782.app801295.Shoutcastradio_1593001084_5cebccdeef.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.ixlerel.dev17782.app801295.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev17782.app801295.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev17782.app801295.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev17782.app801295.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev17782.app801295.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev17782.app801295.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev17782.app801295.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.ixlerel.dev17782.app801295.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev17782.app801295.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS_DEFAULT = "86400000";    // =1 day

    private static final String PREFERENCES_NAME = "com.ixlerel.dev17782.app801295.Shoutcastradio_1593001084_5cebccdeef.PlaylistManager";
	private static final String PREFERENCES_STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist. It is written on the worker thread after a load
	 * or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or write them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent in onStartCommand. onHandleIntent checks it after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 disables the staleness test in loadPlaylist, so the file is accepted whatever
	 * its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1593001084_5cebccdeef_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    public Shoutcastradio_1593001084_5cebccdeef_PlaylistManager() {
		super(Shoutcastradio_1593001084_5cebccdeef_PlaylistManager.class.getSimpleName());
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the loaded data is stale, the file is missing, reading fails, or the
	 * loader finishes cancelled or not done; in that last case status stays LOADING. On success it
	 * wraps the loader in a Playlist, marks it FRESH and hands it to AudioService. Example: with
	 * maxAge 86400000 and data loaded 90000000 ms ago, age exceeds maxAge and the status becomes
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return result;
		}
		try {
			// The time is taken before loading, so the time spent reading counts toward the data's
			// age rather than away from it.
			long now = System.currentTimeMillis();
			long age = -1;
			playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && playlistLoader.isDone()) {
				age = now - playlistLoader.getLoadedAt();
                // A negative age, meaning a load time later than now, also counts as stale.
                boolean stale = maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs);
				if (stale) {
					setStatus(PlaylistStatus.STALE);
					return result;
				} else {
                    result = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.setPlaylist(result);
                }
			}
		} catch (FileNotFoundException exception) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException exception) {
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * The status is kept in memory for broadcasts and persisted for the static query methods.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFERENCES_STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string names no PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCES_STATUS_KEY)) {
			result = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; // No LOADING is set while expanding
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; // No SAVING is set while expanding
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted; only a loader that is still reading or parsing is
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isParsing())) {
			playlistLoader.cancel();
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isStarting())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoading reports true
				// as soon as work starts.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms (24 × 3600 × 1000) applies only when the extra is
                // missing; createLoadIntent always supplies 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Long.parseLong(EXTRA_MAX_AGE_MILLISECS_DEFAULT));
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over a result: even a successfully loaded playlist is
					// reported as CANCELLED_LOADING through the error broadcast.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader stopped unfinished.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
					} else if (playlist != null) {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// While EXPANDING, both isLoading and isSaving report true.
				setStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist != null) {
					Playlist originalPlaylist = currentPlaylist;
					String playlistId = currentPlaylist.getId();
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String extra_filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save step is skipped for an empty filename. A null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(extra_filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.getId());

					} else {
						if (originalPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.getId(), originalPlaylist.getName());
								if (playlistExpander != null) {
                                    // The four resource arrays are passed as parallel lists of
                                    // entry paths, titles, descriptions and track types.
                                    String[] paths = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The expanded playlist keeps the original's id, name, path,
                                    // folder, source and description; only its entries come from
                                    // the resources.
                                    playlistExpander.withPath(originalPlaylist.getPath())
                                        .withFolder(originalPlaylist.getFolder())
                                        .withSource(originalPlaylist.getSource())
                                        .withDescription(originalPlaylist.getDescription());
                                    playlist = playlistExpander.withEntries(paths, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel that reached the expander takes precedence over any playlist it
					// managed to build.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Refreshes the service with the expanded playlist, which also replaces
						// currentPlaylist below.
						AudioService.refreshPlaylist(playlist);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							broadcastManager.sendBroadcast(i);
						}
						// Saving runs after the expanded broadcast, so status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, extra_filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load, expand or setCurrentPlaylist left; if that is
                // null, savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * The loader wrapping the playlist is stored in the field so that a cancel intent can reach
	 * it. Success broadcasts SAVED and returns early. A null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The current status name tells receivers which step failed. The filename and playlist id are
	 * added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancel();
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
