/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result through in-process local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in shared preferences, and the static getStatus helpers let other
 * components read that stored value without binding to the service. A successfully loaded or
 * expanded playlist is kept in the static currentPlaylist, which is the input for a later EXPAND
 * or SAVE, so EXPAND only works after a load or setCurrentPlaylist. Cancel requests are handled on
 * the main thread in onStartCommand, which marks the live loader or expander as cancelled while
 * the worker is still busy.
 */
package com.lorlero.RuakRuakPikatanmp3;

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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio427342_PlaylistManager
   extends IntentService
{
   // Broadcast Actions
   public final static String ACTION_PREFIX = "com.lorlero.RuakRuakPikatanmp3.Audio427342.PlaylistManager.";
   /**
    * Sent only through LocalBroadcastManager, so only receivers registered inside this process
    * will see these actions.
    */
   public final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   public final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   public final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
   
   // Actions
   public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   /**
    * Acted on in onStartCommand rather than when dequeued, so it can interrupt a load or expansion
    * that is already running.
    */
   public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   
   // Default Max Age of Playlist
   public final static long DEFAULT_MAX_PLAYLIST_AGE_MILLIS = 86400000; // 24 hours
   
   // Extras
   public static final String EXTRA_PREFIX = "com.lorlero.RuakRuakPikatanmp3.PlaylistManager.";
   public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
   public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
   public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
   public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
   
   // Preferences
   private static final String PREFS_NAME = "com.lorlero.RuakRuakPikatanmp3.Audio427342.PlaylistManager";
   /**
    * Holds the enum name of the last status passed to setStatus.
    */
   private static final String PREF_STATUS = "STATUS";
   
   // Service Constants
   private static final String SERVICE_NAME = "Audio427342_PlaylistManager";
   
   // Transient State
   private static Playlist currentPlaylist;
   /**
    * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
    * read them on the main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set by a cancel request; load and expand both check it before reporting a result.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   
   // Broadcast Manager
   private LocalBroadcastManager broadcastManager;

   
   /**
    * Constructor
    */
   public Audio427342_PlaylistManager()
   {
      // IntentService uses this name for its worker thread.
      super(SERVICE_NAME);
   }

   
   /* (non-Javadoc)
    * @see android.app.IntentService#onCreate()
    */
   @Override
   public void onCreate()
   {
      super.onCreate();
      
      // Must be set before any intent is handled, because every broadcast helper below sends
      // through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   
   /* (non-Javadoc)
    * @see android.app.IntentService#onDestroy()
    */
   @Override
   public void onDestroy()
   {
      // While SAVING, the loader field holds the writer created in savePlaylist, so it is left
      // alone and the write can finish.
      if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
         loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      
      if ((expander != null) && (expander.isPending() || expander.isRunning()))
         expander.cancel();
      
      super.onDestroy();
   }

   
   /* (non-Javadoc)
    * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
    */
   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      // Runs on the main thread before the intent joins the worker queue, so the cancel flags are
      // seen by work that is already in progress.
      if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) )
      {
         cancelled = true;
         
         if (loader != null)
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
         
         if (expander != null)
            expander.cancel();
         
         // Stopping the service also runs onDestroy, which repeats the loader and expander
         // cancellation.
         stopSelf();
      }
      
      // The cancel intent is still queued here, but onHandleIntent does nothing for it.
      return super.onStartCommand(intent, flags, startId);
   }

   
   /* (non-Javadoc)
    * @see android.app.IntentService#onHandleIntent(android.content.Intent)
    */
   @Override
   protected void onHandleIntent(final Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         
         if (ACTION_LOAD.equals(action))
         {
            // Stored first, so isLoadingOrExpanding reports true for the whole time it takes to
            // read the file.
            setStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // newLoadIntent sends 0 here, which turns off the age check in loadPlaylist.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLIS);
            
            // No file to open: the error broadcast carries no filename extra when the name is
            // null.
            if ( (filename == null) || "".equals(filename) )
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
               
               // Checked after loading, so a playlist that was read successfully is still dropped
               // and reported as CANCELLED_LOADING if a cancel request arrived meanwhile.
               if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }  // end if
               else if (playlist == null)
               {
                  // The broadcast carries whatever status loadPlaylist left, for example STALE or
                  // NOT_FOUND, so receivers can tell why nothing was loaded.
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  
                  broadcastManager.sendBroadcast(broadcastIntent);
               }  // end else if
               else
               {           
                  if (playlist != null)
                  {
                     final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     
                     // Stored before the broadcast goes out, so a receiver can call
                     // getCurrentPlaylist for the ID it receives.
                     Audio427342_PlaylistManager.currentPlaylist = playlist;
                     
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }  // end if
               }  // end else if
            }  // end else
         }  // end if
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            
            Playlist playlist = null;
            // Expansion always starts from the stored playlist, not from anything in the intent.
            final Playlist originalPlaylist = Audio427342_PlaylistManager.currentPlaylist;
            
            if (originalPlaylist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }  // end if
            
            final String playlistID = originalPlaylist.id;
            // All four resource IDs must be supplied, since the 0 default is not a valid resource
            // for getStringArray.
            final int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: filename "" with the flag true gives false; a null filename with the flag
            // true gives true, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
           
            // A cancel that arrived before expansion began ends the request here, before any
            // resources are read.
            if (cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, originalPlaylist.id);
               return;
            }  // end if
            else if (originalPlaylist != null)
            {
               final Resources res = getResources();
               
               if (res != null)
               {
                  // Kept in the field so onStartCommand and onDestroy can cancel it while expand
                  // runs.
                  expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                  
                  if (expander != null)
                  {
                     final String[] files = res.getStringArray(filesResource);
                     final String[] titles = res.getStringArray(titlesResource);
                     final String[] descriptions = res.getStringArray(descriptionsResource);
                     final String[] trackTypes = res.getStringArray(trackTypesResource);
                     
                     // The expanded playlist carries over the original's artwork, source,
                     // description and options.
                     expander.artwork = originalPlaylist.artwork;
                     expander.source = originalPlaylist.source;
                     expander.description = originalPlaylist.description;
                     expander.options = originalPlaylist.options;
                     
                     playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                  }  // end if
               }  // end if
            }  // end else if
            
            // A cancellation wins even if expand still returned a playlist.
            if ((expander != null) && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistID);
            }  // end if
            else if (playlist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistID);
            }  // end else if
            else
            {
               // The order is: status, then AudioService, then broadcast, then the optional save,
               // so the service already holds the new playlist when receivers are told.
               setStatus(PlaylistStatus.EXPANDED);
               
               // Receives the expanded playlist, not the original one.
               AudioService.onPlaylistExpanded(playlist);
               
               if (playlist != null)
               {
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  
                  // Replaces the original, so a later SAVE writes the expanded playlist.
                  Audio427342_PlaylistManager.currentPlaylist = playlist;
                  
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }  // end if
               
               // Moves the status on to SAVING and then to SAVED or ERROR_SAVING after the
               // EXPANDED broadcast.
               if (saveAfter)
                  savePlaylist(playlist, filename);
            }  // end else if
         }  // end if
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // If no playlist has been loaded or set, savePlaylist reports ERROR_SAVING.
            final Playlist playlist = Audio427342_PlaylistManager.currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(playlist, filename);
         }  // end else if
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancelling is handled in onStartCommand
         }  // end else if
      }  // end if
   }


   // Set the status and persist it as a preference
   private void setStatus(final PlaylistStatus newStatus)
   {
      // The field feeds the EXTRA_STATUS of broadcasts, and the stored value is what getStatus
      // reads.
      status = newStatus;
      saveStatusPref(PREF_STATUS, newStatus);
   }  // end method setStatus


   // Load the playlist from the given filename unless it is older than
   // maxAgeMillis (no limit if maxAgeMillis <= 0)
   // A fresh playlist is passed on to the AudioService
   private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
   {
      Playlist playlist = null;
      // A new loader for each request, stored so a cancel request can reach it.
      loader = new Playlist.PlaylistLoader();
      
      if (loader != null)
      {
         try
         {
            // Taken before open, so the age is measured from the start of the request.
            final long now = System.currentTimeMillis();
            loader.open(this, filename);
          
            // A cancelled or failed open returns null; a failure sets ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasError())
            {
               // Example: timestamp 1,000 and now 3,601,000 give an age of 3,600,000 ms (1 h),
               // which is within the 24 h default.
               final long playlistAge = now - loader.timestamp;
               
               // A negative age, meaning a timestamp later than now, counts as stale unless the
               // age check is turned off by maxAgeMillis <= 0.
               if ((maxAgeMillis <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis)))
               {
                  playlist = loader.read(this);
                  // Set after read, so an IOException from reading ends as ERROR_LOADING
                  // instead.
                  setStatus(PlaylistStatus.FRESH);
                  
                  // AudioService gets the playlist here, before onHandleIntent sends the loaded
                  // broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }  // end if
               else
                  setStatus(PlaylistStatus.STALE);
            }  // end if
            else if (loader.hasError())
               setStatus(PlaylistStatus.ERROR_LOADING);
         }  // end try
         catch (FileNotFoundException e)
         {
            // Must come before the IOException catch because FileNotFoundException is a subclass
            // of it.
            setStatus(PlaylistStatus.NOT_FOUND);
         }  // end catch
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }  // end catch
      }  // end if
      
      return playlist;
   }  // end method loadPlaylist


   // Save the given playlist with the given file name
   private void savePlaylist(final Playlist playlist, final String filename)
   {
      // Every path that does not reach the end of the try block leaves this false and falls
      // through to the error report below.
      boolean saved = false;
      
      // A missing playlist or file name skips the write and is reported as ERROR_SAVING.
      if ( (playlist != null) && (filename != null) && (!"".equals(filename)) )
      {
         setStatus(PlaylistStatus.SAVING);
         // Overwrites the loader field; onDestroy checks for SAVING and leaves this writer alone.
         loader = new Playlist.PlaylistLoader(playlist);
         
         if (loader != null)
         {
            try
            {
               loader.write(this, filename);
               // Status is set to SAVED before the broadcast, so receivers that call getStatus see
               // SAVED.
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
               saved = true;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }  // end catch
         }  // end if
      }  // end if
      
      if (!saved)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }  // end if
   }  // end method savePlaylist


   // Broadcast successful save of playlist to the given filename
   private void broadcastPlaylistSaved(final String filename)
   {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }  // end method broadcastPlaylistSaved
   
   
   // Save the playlist manager's status
   private void saveStatusPref(final String key, final PlaylistStatus status)
   {
      // MODE_PRIVATE keeps the status file readable only by this app.
      final SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

      if (sharedPref != null)
      {
         final SharedPreferences.Editor editor = sharedPref.edit();

         if (editor != null)
         {
            editor.putString(key, status.name());
            // commit writes synchronously, so the status is stored before the next step on the
            // worker thread runs.
            editor.commit();
         }  // end if
      }  // end if
   }  // end method saveStatusPref


   // Broadcast an error that occurred, optionally indicating the filename
   // or playlist ID affected
   private void broadcastError(final String filename,
                               final String playlistID)
   {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Receivers learn the kind of failure from this status name; the filename and ID extras are
      // added only when known.
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      
      if (filename != null)
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      
      if (playlistID != null)
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
      
      broadcastManager.sendBroadcast(broadcastIntent);
   }  // end method broadcastError


   // Create an intent that loads the given playlist file whatever its age
   static Intent newLoadIntent(final Context context, final String filename)
   {
      // Explicit intent: it names this service class and carries ACTION_LOAD.
      final Intent intent = new Intent(ACTION_LOAD, null, context, Audio427342_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // 0 makes loadPlaylist accept the file whatever its age.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }  // end method newLoadIntent


   /**
    * @return the currentPlaylist
    */
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }


   /**
    * @param currentPlaylist the currentPlaylist to set
    */
   static void setCurrentPlaylist(Playlist currentPlaylist)
   {
      Audio427342_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   
   /**
    * @return the actionPrefix
    */
   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }


   /**
    * Reads the stored status, so it works from any context even when the service is not running;
    * it returns UNKNOWN if no status has been saved yet.
    */
   static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
   {
      PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
      
      final SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

      if (sharedPref != null)
      {
         if (sharedPref.contains(PREF_STATUS))
            playlistStatus = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }  // end if
      
      return playlistStatus;
   }


   /**
    * True only while an expansion is running, because setStatus replaces EXPANDING with a result
    * or error status when it ends.
    */
   static boolean isExpanding(final ContextWrapper contextWrapper)
   {
      return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }


   /**
    * Lets callers avoid starting a second load or expansion while one is still in progress.
    */
   static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
   {
      final PlaylistStatus playlistStatus = getStatus(contextWrapper);
      return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
   }


   /**
    * Covers SAVING and EXPANDING, the two statuses during which currentPlaylist is being used as
    * input or is about to be replaced.
    */
   static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
   {
      final PlaylistStatus playlistStatus = getStatus(contextWrapper);
      return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
   }

}
