/*
 * Runs playlist loads, expansions and saves on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the
 * action: LOAD goes through loadPlaylist, EXPAND builds a PlaylistExpander from the current
 * playlist plus four string-array resources, and SAVE, or a save requested after expanding, goes
 * through savePlaylist. Each step records a LoadStatus in the status field and in a private
 * SharedPreferences file, so other components can read it through getStatus and the is* helpers.
 * Cancellation arrives on the main thread in onStartCommand and reaches the worker through
 * volatile fields.
 */
package com.tellabex.rayyan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590502982_b9ae0a0f2c_PlaylistManager extends IntentService
{
   /**
    * Static, so it is shared by every instance in the process and outlives a single service run;
    * the loaded and expanded broadcasts replace it, and EXPAND and SAVE read it.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
    * the main thread; savePlaylist reuses it for writing.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Mirrors the last value written to preferences; onDestroy checks it, and the broadcast helpers
    * copy its name into the STATUS extra.
    */
   private volatile LoadStatus status;
   /**
    * Only ever set to true, so once a CANCEL arrives, any later LOAD or EXPAND handled by the same
    * instance is reported as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Assigned in onCreate; every broadcast helper dereferences it, so none may run before
    * onCreate.
    */
   private LocalBroadcastManager broadcastManager;

   public Audioplayer_1590502982_b9ae0a0f2c_PlaylistManager()
   {
      // The name passed to super names the worker thread.
      super("Audioplayer_1590502982_b9ae0a0f2c_PlaylistManager");
      // Only the field starts as UNKNOWN; nothing reaches preferences until the first setStatus.
      this.status = LoadStatus.UNKNOWN;
   }

   /**
    * The max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
    * when maxAge > 0.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent("com.tellabex.rayyan.Audioplayer_1590502982_b9ae0a0f2c.PlaylistManager.action.LOAD", null, context, Audioplayer_1590502982_b9ae0a0f2c_PlaylistManager.class);
      intent.putExtra("com.tellabex.rayyan.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.tellabex.rayyan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A loader still pending or running is cancelled unless a save is under way; saving reuses
      // this field, so the SAVING check keeps a write from being interrupted.
      if ((this.status != LoadStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // CANCEL is acted on here because onStartCommand runs at once on the main thread, while
      // onHandleIntent would see it only after the current job finishes.
      if ((intent != null) && ("com.tellabex.rayyan.Audioplayer_1590502982_b9ae0a0f2c.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
         this.cancelled = true;
         if (this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if (this.expander != null) {
            this.expander.cancel();
         }

         stopSelf();
      }

      // Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
      // nothing.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null) {
         String action = intent.getAction();
         if ("com.tellabex.rayyan.Audioplayer_1590502982_b9ae0a0f2c.PlaylistManager.action.LOAD".equals(action)) {
            // Set first so isLoading reports true while the file is read.
            this.setStatus(LoadStatus.LOADING);
            String filename = intent.getStringExtra("com.tellabex.rayyan.PlaylistManager.extra.FILENAME");
            // Without the extra, the max age defaults to 86400000 ms, which is 24 × 60 × 60 ×
            // 1000, one day; createLoadIntent always passes 0 instead.
            long maxAge = intent.getLongExtra("com.tellabex.rayyan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename == null) || ("".equals(filename))) {
               this.setStatus(LoadStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
               return;
            }

            Playlist playlist = this.loadPlaylist(filename, maxAge);
            // Any of the three cancellation signals wins over the result, so a playlist read just
            // before a cancel is dropped and never broadcast.
            if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled()))) {
               if (playlist != null) {
                  this.broadcastPlaylistLoaded(filename, playlist);
                  return;
               }

               // A null playlist without cancellation sends NOT_LOADED. The status extra tells
               // why: STALE, NOT_FOUND or ERROR_LOADING.
               this.broadcastPlaylistNotLoaded(filename);
            } else {
               this.setStatus(LoadStatus.CANCELLED_LOADING);
               this.broadcastError(filename, null);
            }
         } else {
            if ("com.tellabex.rayyan.Audioplayer_1590502982_b9ae0a0f2c.PlaylistManager.action.EXPAND".equals(action)) {
               this.setStatus(LoadStatus.EXPANDING);
               // EXPAND works on the static current playlist, so a load or setCurrentPlaylist must
               // come first; with none, the else branch reports ERROR_EXPANDING with no id.
               Playlist playlist = getCurrentPlaylist();
               if (playlist != null) {
                  String playlistId = playlist.id;
                  // All four ids default to 0, which names no resource, so callers must pass each
                  // one or getStringArray below throws.
                  int filesResId = intent.getIntExtra("com.tellabex.rayyan.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.tellabex.rayyan.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.tellabex.rayyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.tellabex.rayyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String file = intent.getStringExtra("com.tellabex.rayyan.PlaylistManager.extra.FILENAME");
                  // A null file passes this test, since "".equals(null) is false, but savePlaylist
                  // then rejects it with ERROR_SAVING.
                  boolean save = (!"".equals(file)) && (intent.getBooleanExtra("com.tellabex.rayyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                  Playlist expandedPlaylist = null;
                  // A cancel seen before expansion starts is reported here, carrying the playlist
                  // id.
                  if (this.cancelled) {
                     this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, playlist.id);
                  } else if (playlist != null) {
                     Resources res = this.getResources();
                     if (res != null) {
                        // Stored in the field, not a local, so a CANCEL or onDestroy can cancel it
                        // while expand runs; it copies source, tracks, folder and extras from the
                        // current playlist.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                           String[] locations = res.getStringArray(filesResId);
                           String[] titles = res.getStringArray(titlesResId);
                           String[] descriptions = res.getStringArray(descriptionsResId);
                           String[] trackMimetypes = res.getStringArray(trackTypesResId);
                           this.expander.source = playlist.source;
                           this.expander.tracks = playlist.tracks;
                           this.expander.folder = playlist.folder;
                           this.expander.extras = playlist.extras;
                           // The four arrays are passed as parallel lists, and getResult waits on
                           // this worker thread for the expanded playlist.
                           expandedPlaylist = this.expander.expand(locations, titles, descriptions, trackMimetypes).getResult();
                        }
                     }
                  }

                  // Checked first so an early cancel is not reported a second time.
                  if (this.status == LoadStatus.CANCELLED_EXPANDING) {
                     // Already reported above, before expanding began.
                  } else if ((this.expander != null) && (this.expander.isCancelled())) {
                     // A cancel that lands during expand is reported after it returns, and any
                     // partial result is discarded.
                     this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, playlistId);
                  } else if (expandedPlaylist != null) {
                     this.setStatus(LoadStatus.EXPANDED);
                     // AudioService and the broadcast both get the expanded playlist.
                     AudioService.onPlaylistExpanded(expandedPlaylist);
                     // The broadcast also makes the expanded playlist the static current one.
                     this.broadcastPlaylistExpanded(expandedPlaylist);
                     if (save) {
                        // Status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING, and listeners get both an expanded and a saved broadcast.
                        this.savePlaylist(expandedPlaylist, file);
                     }
                  } else {
                     this.setStatus(LoadStatus.ERROR_EXPANDING);
                     this.broadcastError(null, playlistId);
                  }
               } else {
                  this.setStatus(LoadStatus.ERROR_EXPANDING);
                  this.broadcastError(null, null);
               }
            } else if ("com.tellabex.rayyan.Audioplayer_1590502982_b9ae0a0f2c.PlaylistManager.action.SAVE".equals(action)) {
               this.setStatus(LoadStatus.SAVING);
               Playlist playlist = getCurrentPlaylist();
               String filename = intent.getStringExtra("com.tellabex.rayyan.PlaylistManager.extra.FILENAME");
               // With no current playlist, savePlaylist records ERROR_SAVING and broadcasts an
               // error.
               this.savePlaylist(playlist, filename);
            } else if ("com.tellabex.rayyan.Audioplayer_1590502982_b9ae0a0f2c.PlaylistManager.action.CANCEL".equals(action)) {
               // Cancellation is handled in onStartCommand
            }
         }
      }

   }

   /**
    * Returns null on cancel, failure, staleness, a missing file or an I/O error. Every case except
    * cancel records its own status.
    */
   private Playlist loadPlaylist(String filename, long maxAge)
   {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null) {
         try {
            // Taken before load, so time spent loading does not add to the age.
            long timeStampNow = System.currentTimeMillis();
            this.loader.load(this, filename);
            if ((this.loader.isCancelled()) || (this.loader.hasError())) {
               return playlist;
            }

            // With maxAge 86400000 and a timestamp 25 hours old, age is 90000000, above maxAge, so
            // the playlist is STALE; a timestamp in the future gives a negative age and is stale
            // too.
            long age = timeStampNow - this.loader.timestamp;
            if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
               this.setStatus(LoadStatus.STALE);
               return playlist;
            }

            // Read only once the freshness check passes; AudioService hears of it here, but the
            // static current playlist changes only when broadcastPlaylistLoaded runs.
            playlist = this.loader.read(this);
            this.setStatus(LoadStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
         } catch (FileNotFoundException e) {
            this.setStatus(LoadStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(LoadStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * Reads the persisted status, not the field, so any component with a ContextWrapper can ask;
    * EXPANDING counts as loading here and as saving in isSaving.
    */
   static boolean isLoading(ContextWrapper wrapper)
   {
      LoadStatus status = getStatus(wrapper);
      return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
   }

   static boolean isExpanding(ContextWrapper wrapper)
   {
      return getStatus(wrapper) == LoadStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper wrapper)
   {
      LoadStatus status = getStatus(wrapper);
      return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
   }

   static LoadStatus getStatus(ContextWrapper wrapper)
   {
      LoadStatus status = LoadStatus.UNKNOWN;
      SharedPreferences statusPrefs = wrapper.getSharedPreferences("com.tellabex.rayyan.Audioplayer_1590502982_b9ae0a0f2c.PlaylistManager", Context.MODE_PRIVATE);
      if ((statusPrefs != null) && (statusPrefs.contains("STATUS"))) {
         // valueOf throws if the stored text is not a LoadStatus name; setStatus only ever stores
         // name().
         status = LoadStatus.valueOf(statusPrefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * Matches the start of the action and broadcast strings used here, but not the extra keys,
    * which have a shorter prefix.
    */
   public static String getPrefix()
   {
      return "com.tellabex.rayyan.Audioplayer_1590502982_b9ae0a0f2c.PlaylistManager.";
   }

   private void setStatus(LoadStatus status)
   {
      // The field and the stored value are always updated together.
      this.status = status;
      this.putStatus("STATUS", status);
   }

   private void putStatus(String key, LoadStatus status)
   {
      SharedPreferences statusPrefs = this.getSharedPreferences("com.tellabex.rayyan.Audioplayer_1590502982_b9ae0a0f2c.PlaylistManager", Context.MODE_PRIVATE);
      if (statusPrefs != null) {
         SharedPreferences.Editor editor = statusPrefs.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit writes before returning, so a receiver that calls getStatus when the
            // following broadcast arrives sees the new value.
            editor.commit();
         }
      }

   }

   private void savePlaylist(Playlist playlist, String filename)
   {
      if ((playlist == null) || (filename == null) || ("".equals(filename))) {
         this.setStatus(LoadStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      } else {
         this.setStatus(LoadStatus.SAVING);
         // Reuses the loader field, which together with the SAVING status keeps onDestroy from
         // cancelling the write.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, filename);
            this.setStatus(LoadStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(LoadStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
         }

      }
   }

   private void broadcastPlaylistSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction("com.tellabex.rayyan.Audioplayer_1590502982_b9ae0a0f2c.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.tellabex.rayyan.PlaylistManager.extra.FILENAME", filename);
      // LocalBroadcastManager delivers only to receivers in this process.
      this.broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistLoaded(String filename, Playlist playlist)
   {
      if (playlist != null) {
         Intent intent = new Intent();
         intent.setAction("com.tellabex.rayyan.Audioplayer_1590502982_b9ae0a0f2c.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intent.addCategory("android.intent.category.DEFAULT");
         // Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
         currentPlaylist = playlist;
         intent.putExtra("com.tellabex.rayyan.PlaylistManager.extra.FILENAME", filename);
         intent.putExtra("com.tellabex.rayyan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
         this.broadcastManager.sendBroadcast(intent);
      }

   }

   private void broadcastPlaylistNotLoaded(String filename)
   {
      Intent intent = new Intent();
      intent.setAction("com.tellabex.rayyan.Audioplayer_1590502982_b9ae0a0f2c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      // The STATUS extra tells listeners why loading failed, for example STALE or NOT_FOUND.
      intent.putExtra("com.tellabex.rayyan.PlaylistManager.extra.STATUS", this.status.name());
      intent.putExtra("com.tellabex.rayyan.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistExpanded(Playlist playlist)
   {
      if (playlist != null) {
         Intent intent = new Intent();
         intent.setAction("com.tellabex.rayyan.Audioplayer_1590502982_b9ae0a0f2c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intent.addCategory("android.intent.category.DEFAULT");
         // As in the loaded broadcast, the current playlist is replaced before receivers run.
         currentPlaylist = playlist;
         intent.putExtra("com.tellabex.rayyan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
         this.broadcastManager.sendBroadcast(intent);
      }

   }

   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction("com.tellabex.rayyan.Audioplayer_1590502982_b9ae0a0f2c.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      // STATUS is always present; filename and playlist id are added only when non-null, so
      // receivers must tolerate either being absent.
      intent.putExtra("com.tellabex.rayyan.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null) {
         intent.putExtra("com.tellabex.rayyan.PlaylistManager.extra.FILENAME", filename);
      }

      if (playlistId != null) {
         intent.putExtra("com.tellabex.rayyan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }
}
