/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, and reports each result
 * through local broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE. The playlist in use
 * lives in a static field, so EXPAND and SAVE work on whatever a previous LOAD, EXPAND or
 * setCurrentPlaylist left there. Each status change goes both to a volatile field and to a
 * SharedPreferences entry, which lets the static helpers read the state from any context. CANCEL
 * is handled in onStartCommand on the main thread, before the intent is queued: it flags the
 * running loader or expander and stops the service.
 */
package com.music.BadshahSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio501878_PlaylistManager extends IntentService {
   /**
    * Static, so the playlist outlives a single service instance. Both LOAD and a successful EXPAND
    * replace it before they broadcast.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because the worker thread writes it while onStartCommand and onDestroy read and
    * change it on the main thread.
    */
   private volatile Playlist.PlaylistLoader loader = null;
   private volatile Playlist.PlaylistExpander expander;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Once set, it stays true for this service instance. A later LOAD handled by it reports
    * CANCELLED_LOADING, and a later EXPAND skips building.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;

   public static String actionPrefix() {
      return "com.music.BadshahSongs.Audio501878.PlaylistManager.";
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist. Intents built elsewhere without
    * this extra get a one-day default in onHandleIntent.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.music.BadshahSongs.Audio501878.PlaylistManager.action.LOAD", null, context, Audio501878_PlaylistManager.class);
      intent.putExtra("com.music.BadshahSongs.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.music.BadshahSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * The key is absent until the first setStatus, which gives UNKNOWN. Enum.valueOf throws
    * IllegalArgumentException when the stored name matches no constant.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = contextWrapper.getSharedPreferences("com.music.BadshahSongs.Audio501878.PlaylistManager", Context.MODE_PRIVATE);
      if(null != preferences && preferences.contains("STATUS")) {
         status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   public Audio501878_PlaylistManager() {
      super("Audio501878_PlaylistManager");
   }

   /**
    * Returns null when the load is cancelled, fails, is stale, is missing or hits an I/O error. A
    * cancelled or FAILED load leaves the status at LOADING; each other outcome sets its own
    * status. The age is measured from the time captured before loading.
    */
   private Playlist loadPlaylist(String fileName, long maxAge) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         PlaylistStatus status;
         try {
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if(this.loader.isCancelled()) {
               return playlist;
            }

            if(this.loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
               return playlist;
            }

            long playlistAge = now - this.loader.timestamp;
            // Example: maxAge 86400000 and a playlist saved two days earlier give an age of
            // 172800000, so the result is STALE. A negative age, from a timestamp in the future,
            // is treated as stale as well.
            if(maxAge > 0L && (playlistAge < 0L || playlistAge > maxAge)) {
               this.setStatus(PlaylistStatus.STALE);
               return playlist;
            }

            playlist = new Playlist(this.loader, this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here, before onHandleIntent sends the PLAYLIST_LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
         } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(status);
      }

      return playlist;
   }

   /**
    * A null playlist or an empty or null file name reports ERROR_SAVING without touching the
    * loader. Otherwise the status stays SAVING during the write, so onDestroy leaves this loader's
    * state alone.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist == null || fileName == null || "".equals(fileName)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
      } else {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
         }
      }

   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         if("com.music.BadshahSongs.Audio501878.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if(this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // Stopping the service also runs onDestroy, which cancels a pending or running
            // expander again if one is still active.
            this.stopSelf();
         }
      }

      // The CANCEL intent is still queued through super; onHandleIntent then ignores it.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy() {
      // SAVING is excluded so that a write already in progress is not marked cancelled when the
      // service is destroyed.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || this.loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.music.BadshahSongs.Audio501878.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.music.BadshahSongs.PlaylistManager.extra.FILENAME");
            // The one-day default applies only when the extra is missing; createLoadIntent always
            // sets 0.
            long maxAge = intent.getLongExtra("com.music.BadshahSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName == null || "".equals(fileName)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            Playlist playlist = this.loadPlaylist(fileName, maxAge);
            // Cancellation is checked before the result because a cancelled load also returns
            // null. The caller then gets an ERROR broadcast with CANCELLED_LOADING instead of
            // PLAYLIST_NOT_LOADED.
            if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            if(playlist == null) {
               Intent broadcast = new Intent();
               broadcast.setAction("com.music.BadshahSongs.Audio501878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               broadcast.addCategory("android.intent.category.DEFAULT");
               // The status shows why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING, or still
               // LOADING when the loader ended as FAILED.
               broadcast.putExtra("com.music.BadshahSongs.PlaylistManager.extra.STATUS", this.status.name());
               broadcast.putExtra("com.music.BadshahSongs.PlaylistManager.extra.FILENAME", fileName);
               this.broadcastManager.sendBroadcast(broadcast);
            } else {
               if(playlist != null) {
                  Intent broadcast = new Intent();
                  broadcast.setAction("com.music.BadshahSongs.Audio501878.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  broadcast.addCategory("android.intent.category.DEFAULT");
                  // The static field is set before the broadcast, so receivers can fetch the new
                  // playlist through getCurrentPlaylist.
                  currentPlaylist = playlist;
                  broadcast.putExtra("com.music.BadshahSongs.PlaylistManager.extra.FILENAME", fileName);
                  broadcast.putExtra("com.music.BadshahSongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.broadcastManager.sendBroadcast(broadcast);
               }

            }
         } else if("com.music.BadshahSongs.Audio501878.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Resources resources = null;
            // A local copy of the static field keeps this expansion on the same playlist even if
            // the field is replaced meanwhile.
            Playlist playlistToExpand = currentPlaylist;
            if(playlistToExpand == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            } else {
               String originalId = playlistToExpand.id;
               String[] fileUris = null;
               // All four extras must name string-array resources. Each array is read and passed
               // to addTracks.
               int uriResourceId = intent.getIntExtra("com.music.BadshahSongs.PlaylistManager.extra.FILES_RES_ID", 0);
               int titleResourceId = intent.getIntExtra("com.music.BadshahSongs.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionResourceId = intent.getIntExtra("com.music.BadshahSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResourceId = intent.getIntExtra("com.music.BadshahSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.music.BadshahSongs.PlaylistManager.extra.FILENAME");
               // A missing file name passes the empty-string test; savePlaylist then turns it into
               // ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.music.BadshahSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist playlist = null;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistToExpand.id);
                  playlist = null;
               } else {
                  if(null != playlistToExpand) {
                     resources = this.getResources();
                  }

                  if(null != resources) {
                     this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                     if(this.expander != null) {
                        fileUris = resources.getStringArray(uriResourceId);
                        String[] titles = resources.getStringArray(titleResourceId);
                        String[] textDescriptions = resources.getStringArray(descriptionResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                        // Playback state is carried over so the expanded playlist keeps the same
                        // index, shuffle, repeat and position; the folder keeps its assets playable.
                        this.expander.currentIndex = playlistToExpand.currentIndex;
                        this.expander.shuffleMode = playlistToExpand.shuffleMode;
                        this.expander.repeatMode = playlistToExpand.repeatMode;
                        this.expander.folder = playlistToExpand.folder;
                        this.expander.position = playlistToExpand.position;
                        playlist = this.expander.addTracks(fileUris, titles, textDescriptions, trackTypes).build();
                     }
                  }
               }

               // Cancellation is checked after building, so an expander cancelled mid-build
               // reports CANCELLED_EXPANDING even if it returned a playlist.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, originalId);
               } else if(playlist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the expanded playlist; currentPlaylist is then replaced
                  // by it.
                  AudioService.onPlaylistExpanded(playlist);
                  if(playlist != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.music.BadshahSongs.Audio501878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory("android.intent.category.DEFAULT");
                     currentPlaylist = playlist;
                     broadcast.putExtra("com.music.BadshahSongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(broadcast);
                  }

                  // The save runs after the EXPANDED broadcast, so the status moves on to SAVING
                  // and then to SAVED or ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.savePlaylist(playlist, fileName);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, originalId);
               }
            }
         } else if("com.music.BadshahSongs.Audio501878.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever playlist is current; with none, savePlaylist reports
            // ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.music.BadshahSongs.PlaylistManager.extra.FILENAME"));
         } else if("com.music.BadshahSongs.Audio501878.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
         }

      }
   }

   /**
    * Updates the in-memory status read by onDestroy and broadcastError, and the stored copy read
    * by readStatus.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.persistStatus("STATUS", status);
   }

   private void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.music.BadshahSongs.Audio501878.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.music.BadshahSongs.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * The error broadcast always carries the current status name. The file name and playlist id are
    * added only when non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.music.BadshahSongs.Audio501878.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.music.BadshahSongs.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.music.BadshahSongs.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.music.BadshahSongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   private void persistStatus(String preferenceKey, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences("com.music.BadshahSongs.Audio501878.PlaylistManager", Context.MODE_PRIVATE);
      if(null != preferences) {
         SharedPreferences.Editor editor = preferences.edit();
         if(null != editor) {
            editor.putString(preferenceKey, value.name());
            // commit writes synchronously, so the stored status is up to date before the worker
            // thread moves on to the next step.
            editor.commit();
         }
      }

   }
}
