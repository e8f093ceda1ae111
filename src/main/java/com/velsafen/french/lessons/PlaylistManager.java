/*
 * Serves playlist requests sent with startService: LOAD reads a saved playlist file and checks its
 * age, EXPAND rebuilds the current playlist's tracks from four string-array resources and can save
 * the result, and SAVE writes the current playlist to a file. Load and expand results become the
 * static currentPlaylist, which expand and save read, so those two need a loaded or otherwise set
 * playlist first. The helper doing the work is kept in playlistFile or playlistExpander so the
 * main thread can cancel it, and each result's status is set before the broadcast reporting it.
 */
package com.velsafen.french.lessons;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on a worker thread; cancel requests are acted
 * on earlier, in onStartCommand. Each status change is written to shared preferences so the static
 * status queries can read it from any component, and results are reported by local broadcast.
 */
public class PlaylistManager extends IntentService {
  /**
   * The preferences file holding the persisted status; getStatus and saveStatus must use the same
   * name.
   */
  private static final String PREFERENCES_FILENAME = "com.velsafen.french.lessons.Audioplayer_1583804918_75cdeedb96.PlaylistManager";
  private static final String ACTION_PREFIX = "com.velsafen.french.lessons.Audioplayer_1583804918_75cdeedb96.PlaylistManager.";
  /**
   * Extras use their own prefix, distinct from the one for actions and broadcasts.
   */
  private static final String EXTRA_PREFIX = "com.velsafen.french.lessons.PlaylistManager.extra.";
  /**
   * The actions handled in onHandleIntent and onStartCommand; any other action is ignored.
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  /**
   * Broadcast actions share ACTION_PREFIX, so getActionPrefix also prefixes what receivers
   * register for.
   */
  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  /**
   * Sent for cancellations, expand and save failures, and a load without a filename; the STATUS
   * extra names which.
   */
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  /**
   * Sent for a named file that gives no playlist without being cancelled.
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String BROADCAST_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String BROADCAST_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  /**
   * Same string as BROADCAST_EXTRA_FILENAME, so receivers reading either key get the filename,
   * including from broadcastPlaylistSaved.
   */
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  /**
   * IDs of string-array resources read in parallel by index, one entry per track.
   */
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  /**
   * Boolean; when true, an EXPAND request saves the expanded playlist to its FILENAME.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  /**
   * Zero or a negative value turns off the age check in loadPlaylist. The one-day default applies
   * only when the extra is absent.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  /**
   * Computed in int arithmetic as 86,400,000, well within int range, then widened to long.
   */
  private static final long DEFAULT_FRESHNESS_PERIOD_MILLISECS = 24 * 60 * 60 * 1000; // 1 day.
  private static final String SHARED_PREF_KEY_STATUS = "STATUS";
  /**
   * Created in onCreate, so it is ready before any request reaches onHandleIntent.
   */
  private LocalBroadcastManager broadcastManager; // For broadcasting intents to the main thread.
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread.
   */
  private volatile boolean cancelled; // Whole playlist is cancelled, whether loading or expanding.
  /**
   * The helper of the latest load or save, kept after it finishes so cancel code on the main
   * thread can reach it; each new load or save replaces it.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  /**
   * The helper of the latest expansion; a LOAD also reports CANCELLED_LOADING while this one is
   * cancelled.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Static so the main thread can read the playlist named in a broadcast. It is assigned before
   * each broadcast is sent.
   */
  private static Playlist currentPlaylist;
  /**
   * The in-memory copy of the last status, read by broadcastError, the NOT_LOADED broadcast and
   * onDestroy; each instance starts at UNKNOWN while the persisted value carries over.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /*
   * Create an Intent for loading a playlist file of the given *filename*.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // The intent names this class, so startService delivers it to this service.
    Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // By default, no age is too old to keep playlists from being reloaded.
    return intent;
  }

  /*
   * Load a playlist from the file with the given *filename* and set the status
   * accordingly.  Returns null if the file is not found, cannot be read, was
   * cancelled, or is older than *maxAgeMillisecs* (when that is positive).
   *
   * @param filename
   *   The name of the file to load from.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    // Stays null unless the file loads, parses, is not cancelled and passes the age check.
    Playlist result = null;
    // The new helper is stored before loading so onStartCommand or onDestroy can cancel it
    // mid-load.
    if ((playlistFile = new Playlist.PlaylistFile()) != null) {
      try {
        // Age is measured from when loading began, so the time spent reading the file doesn't
        // count toward it.
        long currentTimeMillisecs = System.currentTimeMillis();
        playlistFile.load(this, filename);
        // A cancelled file sets no status here and yields null. The caller checks for
        // cancellation afterwards.
        if (!playlistFile.isCancelled() && // If *playlistFile* has been cancelled, it is no longer valid.
            playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) { // If *playlistFile* failed, no Playlist is built.
          long ageMillisecs = (currentTimeMillisecs - playlistFile.timestampMillis);
            // A negative age, meaning a timestamp later than now, also counts as stale. For
            // example, with a one-day limit of 86400000 ms, a file stamped 25 hours ago has an age
            // of 90000000 ms and is STALE.
            if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
              setStatus(PlaylistStatus.STALE);
            }
            else {
              result = new Playlist(playlistFile, this);
              setStatus(PlaylistStatus.FRESH);
              // AudioService is notified before the caller stores the playlist as current and
              // broadcasts it.
              AudioService.onPlaylistLoaded(result);
            }
        } else if (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException exception) {
        // This catch must stay above the IOException catch, because FileNotFoundException is a
        // subclass of IOException.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException exception) {
        // Read errors other than a missing file, including ones rethrown from Scanner, end here.
        exception.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  /*
   * Return the last saved playlist status.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    // UNKNOWN is returned when no status has ever been saved in this app's data.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Any Activity or Service context reaches the same preferences file, so status set by this
    // service can be read from the UI.
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREF_KEY_STATUS)) {
      // valueOf throws IllegalArgumentException if the stored name is not a current PlaylistStatus
      // constant.
      status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /*
   * Return the prefix string that is prepended to actions sent to *this*.
   */
  public static String getActionPrefix() {
    // Public so other components can build action strings and broadcast filters from the same
    // prefix.
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    // Any caller may set it, and the next EXPAND or SAVE request then works on that playlist.
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /*
   * Save the *playlist* to the file with the given *filename*, overwriting whatever may
   * have already been saved within it.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null filename is still passed to broadcastError, which then leaves out the filename extra.
    if (playlist == null || filename == null || "".equals(filename)) {
      // The status is set before the broadcast so broadcastError includes ERROR_SAVING.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      // While the status is SAVING, onDestroy leaves playlistFile's state alone, and
      // isSavingOrExpanding reports true.
      setStatus(PlaylistStatus.SAVING);
      // Stored in playlistFile, replacing the last load's helper.
      if ((playlistFile = new Playlist.PlaylistFile(playlist)) != null) {
        try {
          playlistFile.save(this, filename);
          // SAVED is persisted before the broadcast, so a receiver calling getStatus sees it.
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException writeException) {
          writeException.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /*
   * Set the current status of the loading, expanding, or saving of a playlist.
   */
  private void setStatus(PlaylistStatus newStatus) {
    // The field feeds broadcasts from this instance; the preference serves getStatus callers
    // elsewhere.
    status = newStatus;
    // commit() writes synchronously, so a getStatus call made right after this sees the new value.
    saveStatus(SHARED_PREF_KEY_STATUS, newStatus);
  }

  /*
   * Broadcast a local intent to the activity to let it know that the given *filename* has been saved.
   */
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // This broadcast carries only the filename, with no STATUS extra.
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /*
   * Save the *status* of the loading, expanding, or saving of a playlist under the given *key*, which needn't be the same as *SHARED_PREF_KEY_STATUS*.
   */
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPreferences  = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        // Stored by enum name, which getStatus turns back with valueOf.
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /*
   * Broadcast a local intent to the activity to let it know that an error occurred during loading of a playlist in *filename*, or expanding, or saving playlist with ID *playlistID*.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries whatever status is current, so callers set the error status before calling this.
    intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
    // Load and save failures pass the filename, expand failures the playlist ID; a call with
    // neither leaves both extras out.
    if (filename != null) {
      intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistID);
    }

    broadcastManager.sendBroadcast(intent);
  }

  /*
   * Return true if the given context is expanding a playlist, otherwise false.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    // This and the next two checks read the persisted status, not the running work, so if the
    // process ends mid-request the stored LOADING, EXPANDING or SAVING is still reported until a
    // later request sets another status.
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /*
   * Return true if the given context is loading or expanding a playlist file, otherwise false.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistManager.getStatus(contextWrapper);
    return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
  }

  /*
   * Return true if the given context is saving or expanding a playlist file, otherwise false.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
  }

  /*
   * Create a new PlaylistManager service.
   */
  public PlaylistManager() {
    // The name is used for the worker thread that runs onHandleIntent.
    super("PlaylistManager");
  }

  /*
   * Called whenever a new PlaylistManager service is created.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // One instance per app process, used for every broadcast below.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /*
   * Called when Android is terminating an existing PlaylistManager service.
   */
  @Override
  public void onDestroy() {
    // Marks an unfinished load as CANCELLED, except during a save. Cancels the expander only if it
    // is pending or running.
    if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)) {
      playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING) ) {
      playlistExpander.cancel();
    }
    // super quits the worker's looper; a request already running keeps going on the worker thread
    // and sees the CANCELLED states set above.
    super.onDestroy();
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same PlaylistManager, but it will not hold up anything else.
   * When all requests have been handled, the PlaylistManager stops
   * itself, so you should not call {@link #stopSelf}.
   *
   * @param intent The value passed to {@link
   *               Context#startService(Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent is ignored without any status change.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted first, even for a request that then fails the filename check.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // createLoadIntent always sets this extra to 0, so the default applies only to intents
        // built elsewhere.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_FRESHNESS_PERIOD_MILLISECS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          // A null filename leaves the filename extra out; an empty one is sent as an empty
          // string.
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation wins even if a playlist was loaded. The result is then reported as
          // CANCELLED_LOADING.
          if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist); // The main thread needs access to the *Playlist* object for which events have been emitted.
              broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
              // The ID is an empty string when the file had no id field.
              broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            } else { // Could not load because playlist file doesn't exist, or is too old.
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The status extra separates NOT_FOUND, STALE and ERROR_LOADING, since all three
              // yield a null playlist.
              broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
              broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        String playlistID = null; // Default to a null playlist ID in case of error.
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the playlist stored by an earlier load. Without one, it fails with
        // ERROR_EXPANDING.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          // Captured now so error and cancel broadcasts can name the playlist even after the local
          // variable is replaced.
          playlistID = playlist.id;
          // All four resource IDs are needed. A missing extra yields 0, which getStringArray
          // rejects with Resources.NotFoundException.
          int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          if (cancelled) { // Cancelled via ACTION_CANCEL.
            // The flag is raised on the main thread by onStartCommand, so a cancel that arrives
            // before expansion starts skips all resource reads.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            playlist = null;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Assigned before the resources are read so a cancel from the main thread during
              // those reads reaches this expander, and build then stops at once.
              if ((playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null) {
                String[] files = resources.getStringArray(filesResID);
                String[] titles = resources.getStringArray(titlesResID);
                String[] descriptions = resources.getStringArray(descriptionsResID);
                String[] trackTypes = resources.getStringArray(trackTypesResID);
                // Metadata carries over from the current playlist, while the tracks come only from
                // the resource arrays, replacing the old ones rather than adding to them.
                playlistExpander.title = playlist.title;
                playlistExpander.subtitle = playlist.subtitle;
                playlistExpander.description = playlist.description;
                playlistExpander.category = playlist.category;

                // A cancel during build returns a partial playlist, which the check below
                // discards.
                playlist = playlistExpander.setTracks(files, titles, descriptions, trackTypes).build();
              } else {
                playlist = null;
              }
            } else {
              playlist = null;
            }
          } else {
            playlist = null;
          }

          // A cancel that arrived during build() overrides the built playlist.
          if (playlistExpander != null && playlistExpander.isCancelled()) { // Expansion was cancelled via ACTION_CANCEL.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          } else if (playlist != null) {
            // EXPANDED is persisted before AudioService and the broadcast see the playlist.
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the expanded playlist, which also becomes currentPlaylist.
            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist); // The main thread needs access to the *Playlist* object for which events have been emitted.
              // Unlike the load broadcast, this one carries no filename.
              broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // Saving happens after the EXPANDED broadcast, so the status then moves on to SAVING
            // and SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else if (!cancelled) { // A cancel before expanding has already been reported above.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // Without a current playlist the ID is still null, so this broadcast carries only the
          // status.
          broadcastError(null, playlistID);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // SAVING is set here and again inside savePlaylist; a missing playlist or filename then
        // turns it into ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If no playlist has been loaded, this ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand().
      }
    }
  }

  /*
   * Check whether the given *intent* asks to cancel the current work, and if so, cancel it and stop the service.
   */
  @Override
  public int onStartCommand(Intent intent,
                            int flags,
                            int startId) {
    // Runs on the main thread when the intent arrives, so a cancel takes effect before it would
    // reach the worker queue. The intent is still queued by super, where onHandleIntent ignores
    // it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // Volatile, so the next check of the flag on the worker thread, in LOAD or EXPAND, sees it
      // at once.
      cancelled = true;
      if (playlistFile != null) {
        // PlaylistFile.load checks its state only after parsing, so the file is still read in full
        // and loadPlaylist then returns null.
        playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      }
      if (playlistExpander != null) {
        // A running build stops before its next track.
        playlistExpander.cancel();
      }
      // stopSelf without a start ID stops the whole service, so onDestroy follows and cancels any
      // pending or running work.
      stopSelf();
    }
    // IntentService's default return, START_NOT_STICKY, keeps the system from restarting the
    // service with a null intent after its process is killed.
    return super.onStartCommand(intent, flags, startId);
  }

}
