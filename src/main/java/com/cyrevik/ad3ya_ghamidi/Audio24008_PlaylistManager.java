/*
 * Loads, expands and saves a playlist as queued background work, and reports each outcome through
 * local broadcasts. Load, expand and save intents run one at a time on IntentService's worker
 * thread. A cancel intent is acted on earlier, in onStartCommand on the main thread, by setting
 * volatile flags and loader or expander states that the worker checks after each step. Every state
 * change goes through setStatus, which also writes the status to SharedPreferences, so the static
 * query methods can read it from any context. The loaded or expanded playlist is kept in a static
 * field, which expand and save then read.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio24008_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX           = "com.cyrevik.ad3ya_ghamidi.Audio24008.PlaylistManager.";
	private static final String ACTION_LOAD             = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND           = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE             = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL           = ACTION_PREFIX + "action.CANCEL";
	protected static final String BROADCAST_PREFIX       = ACTION_PREFIX + "broadcast.";
	protected static final String BROADCAST_PLAYLIST_SAVED    = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_LOADED    = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED    = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	protected static final String EXTRA_PREFIX      = "com.cyrevik.ad3ya_ghamidi.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME        = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS   = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	protected static final String EXTRA_PLAYLIST_ID     = EXTRA_PREFIX + "PLAYLIST_ID";
	protected static final String EXTRA_STATUS          = EXTRA_PREFIX + "STATUS";
	protected static final String EXTRA_FILES_RES_ID    = EXTRA_PREFIX + "FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID   = EXTRA_PREFIX + "TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Drops the trailing dot from the prefix to form the preferences file name.
	 */
	private static final String PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance. Successful loads and expansions set it, as
	 * does setCurrentPlaylist, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change these while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Only a cancel intent sets this, and nothing in this class clears it, so it holds for the
     * rest of this service instance.
     */
    private volatile boolean cancelled = false;
    
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Mirrors the value persisted by setStatus. broadcastError and onDestroy read this field
	 * rather than the preferences.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	public Audio24008_PlaylistManager()
	{
		super("Audio24008_PlaylistManager");
	}

	/**
	 * Sets the max age to 0, which skips the staleness check in loadPlaylist because that check
	 * runs only for a positive age. A load intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context c, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null/*uri*/, c, Audio24008_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancellation, failure, staleness or an exception, and the status records
	 * which one it was. Only a fresh load sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist pl = null;
	
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				// Taken before loading, so the time spent reading the file does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Cancelled or failed loads return null. A failed one ends in ERROR_LOADING, so
				// the not-loaded broadcast gives that reason.
				if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED)
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED)
					return pl;
					
				// A negative age means the saved time is ahead of the clock, and it counts as
				// stale. With a max of 86400000, a file saved 25 hours ago (an age of 90000000) is
				// STALE.
				final long ageMillis = now - playlistLoader.savedTimeMillis;
				if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
				{
					setStatus(PlaylistManagerStatus.STALE);
					return pl;
				}
					
				pl = new Playlist(playlistLoader, this);
				setStatus(PlaylistManagerStatus.FRESH);
				
				AudioService.onPlaylistLoaded(pl);
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// for a missing file to be reported apart from a read error.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Reads the persisted status, so callers outside a running service see the last recorded
	 * state, or UNKNOWN if none was ever written. valueOf throws IllegalArgumentException for a
	 * stored name that matches no constant.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper cw)
	{
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(PREF_STATUS))
			{
				status = PlaylistManagerStatus.valueOf(sp.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast. A successful write returns before that tail, after sending the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistManagerStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null)
				return;

			try
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.SAVING;
				DataOutputStream dos = null;
				try
				{
					// openFileOutput with MODE_PRIVATE replaces any existing file of that name in
					// the app's private files directory.
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
					playlistLoader.write(dos);
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.DONE;
				}
				catch (IOException ioe)
				{
					// Marks the loader FAILED before rethrowing, so onDestroy does not turn a
					// failed save into CANCELLED.
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.FAILED;
					throw ioe;
				}
				finally
				{
					// An IOException from flush or close also reaches the outer catch and ends as
					// ERROR_SAVING. close runs even when flush throws.
					if (dos != null)
					{
						try
						{
							dos.flush();
						}
						finally
						{
							dos.close();
						}
					}
				}
				setStatus(PlaylistManagerStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistManagerStatus status)
	{
		this.status = status;

		SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString(PREF_STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which error occurred. The filename and
		// playlist id are added only when they are non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than an instance field, so they work without
	 * a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistManagerStatus status = Audio24008_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistManagerStatus status = Audio24008_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistManagerStatus status = Audio24008_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// onCreate runs before any intent reaches onHandleIntent, so every broadcast below has a
		// manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// a running loader is cancelled unless a save is in progress
		if (status != PlaylistManagerStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.LOADING
						|| playlistLoader.state == Playlist.PlaylistLoader.LoadState.SAVING)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		// The expander is cancelled whenever it is pending or running, whatever the status.
		if (playlistExpander != null)
		{
			if (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
					|| playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one intent at a time, in the order the intents arrived.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true for the whole load.
				setStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel flags gives CANCELLED_LOADING, replacing whatever
					// status loadPlaylist set.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (pl != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast is sent, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = pl;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the reason for the miss, such as NOT_FOUND, STALE
							// or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							if (filename != null)
								notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistManagerStatus.EXPANDING);
				final Playlist pl = currentPlaylist; 
				if (pl == null)
				{
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
				else
				{
					Playlist expandedPlaylist = null;
					
					final String plId = pl.id;
					// All four must be valid string-array ids. getStringArray throws
					// Resources.NotFoundException for an id with no array, such as the default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename with the flag set still
					// reaches savePlaylist, which rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);					
					}
					else
					{
						final Resources resources = getResources();
						
						if (resources != null)
						{
							// The expander takes the current playlist's id and version, and its
							// title, category, description and language are copied below.
							playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.version);
							
							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(trackTypesResId);
								
								// Reads the volatile field once, so the local copy builds the
								// playlist.
								final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
								playlistExpander.title = pl.title;
								playlistExpander.category = pl.category;
								playlistExpander.description = pl.description;
								playlistExpander.language = pl.language;
								// The four arrays describe the tracks in parallel, one entry per
								// track each.
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					
					// A cancel that arrived during expansion outranks any result that was built.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled())
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);					
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistManagerStatus.EXPANDED);
							
							// AudioService is notified first. Then the playlist is replaced and
							// announced, and only after that is the optional save run, which moves
							// the status from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
							
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else if (!cancelled)
						{
							// When the cancel flag was already set, CANCELLED_EXPANDING has been
							// broadcast above, so the cancelled case skips this second error.
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							broadcastError(null, plId);					
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// With no current playlist, savePlaylist ends in ERROR_SAVING.
				setStatus(PlaylistManagerStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);

			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches the flags at
		// once instead of waiting behind the intent in progress.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
			
				// Asks the system to stop the service, which leads to onDestroy. The worker sees
				// the flags set above at its next check.
				stopSelf();
			}
		}
		// The superclass queues every intent, cancel included, for onHandleIntent, which takes no
		// action for a cancel.
		return super.onStartCommand(intent, flags, startId);
	}
}
