package net.rendavo.mohamedelfaid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast31141_Episode extends AndromoActivity
{
	/*
	 * Detail screen for a single podcast episode, with playback controls,
	 * a seek bar and download/cache handling.
	*/
	
	private static boolean downloadEnabled = false;
	
	private static AndromoActivity.AndromoActivityHelper navigationHelper = new AndromoActivity.AndromoActivityHelper();
	
	// Local broadcast manager for the service notifications
	private LocalBroadcastManager localBroadcastManager;
	
	private Playlist playlist;
	/**
	 * -1 means the source ID has not been looked up yet; onCreate fills it only in that case.
	 */
	int sourceId = -1;
	
	/**
	 * This is the index of the track shown on this screen, or -1 before one is loaded. It can
	 * differ from the playlist's current index, which follows the service. loadTrack sets it only
	 * for an index with an item.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;
	
	// Toolbar and button colors
	private int toolbarColor;
	/**
	 * This is the control color until a toolbar theme or swatch supplies one.
	 */
	private int accentColor = 0xdfffffff;
	
	// Playback mode
	private PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * The handler is created with the activity on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
		
	private PlayClickListener playClickListener = new PlayClickListener();
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Play the track
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Pause the track
			pausePlayback();
		}
	}
	
	// Audio Playback Service
	private AudioService audioService;
	/**
	 * audioBindRequested is set before bindService and cleared only in onStop. This keeps onStart
	 * from issuing a second bind while the first is still pending.
	 */
	private boolean audioConnected;
	private boolean audioBindRequested;
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to the audio service, cast the IBinder and get the service instance
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			// get() can give null. Then nothing is marked connected and the UI is left as it was.
			if (audioService == null)
				return;
			audioConnected = true;

			// Update settings in UI (progress bar, etc.)
			updateSeekBar();
			
			// Connect to the audio service, sending the playlist if necessary
			if (playlist != null)
			{
				// Fetch the current playlist from the service
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					// Send the playlist
					audioService.setPlaylist(playlist);
					// The value 2 is the same player type sent in the PLAYER_TYPE extras and
					// checked in the STATE_CHANGED receiver. All of these must agree.
					audioService.playerType = 2;
				}
				else
				{
					// If the playlists are the same, switch to using the service's playlist
					if (playlist.isSameAs(servicePlaylist))
					{
						// Adopting the service's instance makes getCurrentIndex() on this screen
						// follow the track the service moves to.
						playlist = servicePlaylist;
					}
					else
					{
						// Playlists are not the same
						// If playback is not currently happening
						if ((servicePlaylist.playerState != AudioService.PlaybackState.Preparing)
								&& (servicePlaylist.playerState != AudioService.PlaybackState.Playing)
								&& (servicePlaylist.playerState != AudioService.PlaybackState.Paused))
						{
							// Send the current playlist
							audioService.setPlaylist(playlist);
							// The service's playlist is replaced only when it is idle, so
							// preparing, playing or paused audio from another playlist is not cut
							// off. In that case this screen keeps its own copy.
							audioService.playerType = 2;
						}
					}
				}
				
				// Update menu items
				supportInvalidateOptionsMenu();
				
				// If this track is the one paused in the service, update the blinking
				if (audioService != null)
				{
					// Paused is the only state that turns the blinking time off, and only when the
					// paused item is the one on this screen.
					if ((playlist.getCurrentIndex() == trackIndex)
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						// Get audio item
						AudioItem item = playlist.getCurrentItem();
						if (item != null)
						{
							// Check that this item is the same as the item in the service
							AudioItem serviceItem = audioService.getCurrentItem();
							if (item.isSameAs(serviceItem))
								stopBlink();
						}
					}
				}
				
			}
			else
			{
				// Fetch the current playlist from the service, to determine if there's a matching playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() > 0))
				{
					// Only a service running player type 2 is adopted. The playlist must also name
					// this class as owner, either by equal class name or by a class name
					// containing the owner tag.
					if (audioService.playerType == 2)
					{
						// Get the name of this class
						String classname = getClass().getName();
						
						// If the playlist matches this activity, reset "playlist" to the value in the service
						if ((classname.equals(servicePlaylist.activityClassName))
								|| (classname.contains(servicePlaylist.classNameSuffix)))
						{
							// Set the playlist
							playlist = servicePlaylist;
							
							// Reload the track
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		
		// The request flag stays set. A BIND_AUTO_CREATE binding calls onServiceConnected again
		// when the service comes back, so onStart does not bind a second time.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Disconnected from service
			
			audioConnected = false;
			audioService = null;
		}
	};
	
	// Cache service
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to the audio cache service, cast the IBinder and get the service instance
			cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			// This is marked bound even when get() gives null, so onStop still unbinds.
			cacheBound = true;
			
			if (cacheService != null)
			{
				// Specify the cache files to use
				cacheService.selectCache("audio_cache.dat");
				// The cache files must be set before any status or position is read below. onStart
				// repeats this when the binding is already in place.
				cacheService.loadAndMerge("Podcast31141_cache.dat");
				
				if (playlist != null)
				{
					// Get the download status of the current track
					AudioItem item = playlist.getItem(trackIndex);
					// When the service is already on this exact track, updateSeekBar shows the
					// live position. The saved position is restored only in the other cases.
					if (item != null)
					{
						// Update the download status text
						updateStatusFor(item.uri);
						
						// If the service is not on the current track of this playlist
						if ((audioService == null)
								|| (!playlist.isSameAs(audioService.getPlaylist()))
								|| (audioService.currentTrackIndex != trackIndex))
						{
							// Restore playback position
							restoreProgress(item.uri);
						}
					}
					
					// Update appearance of menu items
					updateMenuItems();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Disconnected from service
			
			cacheBound = false;
			cacheService = null;
		}
	};
	
	// Broadcast receivers
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * These are ids for items added in onCreateContextMenu and handled in onContextItemSelected.
	 * Each must be distinct.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE_DOWNLOADED = 19;
	
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private boolean blinkOn;
	/**
	 * Each tick flips the current-time text between visible and invisible. INVISIBLE rather than
	 * GONE keeps the row from shifting.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Toggle the visibility of the current time text
			if (timeCurrent != null)
			{
				timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set the page title (text that appears on the toolbar)
		setToolbarTitle(R.string.Podcast31141_activity_title);
		
		// Inflate the music controls view stub
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated root keeps the id from its own layout rather than taking
			// one from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Locate UI elements
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		
		// Try to locate the source ID
		if (sourceId == -1)
		{
			sourceId = AppHelper.findActivityIndex(this, "net.rendavo.mohamedelfaid.Podcast31141");
		}
		
		// Restore the saved state
		if (savedInstanceState != null)
		{
			// Get the track information
			trackIndex = savedInstanceState.getInt("Track");
			
			// Load the track, if a playlist has been identified
			if ((playlist != null) && (trackIndex != -1))
				loadTrack(trackIndex);
		}
		
		// If the playlist was loaded but the track was not, load the track set in the intent
		if ((playlist != null)
				&& (trackIndex == -1))
		{
			// Get the intent info
			Intent intent = getIntent();
			if (intent != null)
			{
				// Get the track to load
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				
				// Fetch the current playlist from the manager
				playlist = Podcast31141_PlaylistManager.getCurrentPlaylist();
				
				// Load the track
				this.loadTrack(index);
			}
		}
		
		// Populate and display ads
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);
		
		// Set the volume control stream to always be the music stream, so that the
		// hardware volume buttons always affect the music rather than the ringer
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Set the default color for theme elements
		applyAccentColor(-1);
	}
	
	/**
	 * applyAccentColor
	 */
	private void applyAccentColor(int color)
	{
		// Set the color for theme elements.
		
		if (color == -1)
		{
			// If a toolbar theme is defined, calculate the control color
			// from the theme's background color.
			// If a toolbar theme not defined, use the default value.
			int themeId = 0;
			// -1 asks for a color derived from the toolbar theme. As an int, -1 is also opaque
			// white 0xffffffff, so a white primaryTextColor from onToolbarSwatchReady takes this
			// path as well. Without a toolbar theme, accentColor keeps its previous value.
			themeId = ThemeUtils.getThemeAttributeId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				int bgColor = 0;
				bgColor = ThemeUtils.getThemeBackgroundColor(this, themeId);
				
				// Calculate the best foreground color, as a contrast to the background
				color = ThemeUtils.getContrastColor(bgColor);
				
				// Save changed color
				accentColor = color;
			}
		}
		else
			accentColor = color;
		
		// Set the color of the playback controls
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		// Set the color of the track progress UI
		TextView tv = null;
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(accentColor);
		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null)
			tv.setTextColor(accentColor);
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(accentColor);
		
		// Set the color of track/episode info
		tv = (TextView)findViewById(R.id.track_text);
		if (tv != null)
			tv.setTextColor(accentColor);
		tv = (TextView)findViewById(R.id.date_text);
		if (tv != null)
			tv.setTextColor(accentColor);
	}
	
	/**
	 * startAndBindAudio
	 */
	private void startAndBindAudio(Intent serviceIntent)
	{
		// Start the service so that it remains running, whether or not we're connected to it
		startService(serviceIntent);
		
		// Bind to the audio service, if we're not already bound
		if (!audioConnected)
		{
			// Bind to the playback service
			audioBindRequested = true;
			// When already connected, no new onServiceConnected call comes, so the else branch
			// refreshes the seek bar directly.
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// If we're already bound to the service, manually update some
			// of the UI elements
			updateSeekBar();
		}
	}
	
	/**
	 * addMenuItemIfAbsent
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleId)
	{
		// Add menu item if it doesn't already exist
		
		MenuItem item = menu.findItem(itemId);
		if (item == null)
		{
			// This keeps the same id from being added twice to one menu.
			menu.add(ContextMenu.NONE, itemId, ContextMenu.NONE, titleId);
		}
	}
	
	/**
	 * getActivityTypeForAnalytics
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	/**
	 * getActivityTitleForAnalytics
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast31141_activity_title);
	}
	
	/**
	 * setContentView
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * getParentClassNamesArray
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Array of class names for valid parent activities
		
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * isParentReachable
	 */
	@Override
	protected boolean isParentReachable()
	{
		// Determine whether the user can navigate to the parent activity in the "material" navigation mode
		
		return navigationHelper.isReachable(this, "material");
	}
	
	/**
	 * isDetailActivity
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	/**
	 * getHandleCustomWindowColor
	 *
	 * Determines whether this activity handles custom window color by itself.
	*/
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * isToolbarEnabled
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * onToolbarSwatchReady
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor)
	{
		// Handle color change requests for the toolbar.
		
		// Set a color for the music controls
		if (backgroundColor != 0xffffffff)
		{
			// Save the color
			toolbarColor = backgroundColor;
			
			// Apply the toolbar color to the music controls area
			{
				// This is reached only for backgrounds other than opaque white 0xffffffff. For
				// white, both areas keep their current background, while the text color is still
				// updated below.
				LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
				if (layout != null)
					layout.setBackgroundColor(toolbarColor);
			}
			
			// Apply the toolbar color to the episode details area
			{
				LinearLayout layout = (LinearLayout)findViewById(R.id.episode_header);
				if (layout != null)
					layout.setBackgroundColor(toolbarColor);
			}
		}
		
		// Set appearance of UI elements, based on the color
		applyAccentColor(primaryTextColor);
	}
	
	/**
	 * onCreateOptionsMenu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu resource
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Get references to menu items, so that we can manipulate them later
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// Apply share icon
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// Call parent method
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * onPrepareOptionsMenu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// If "goto current track" exists...
		if (gotoTrackItem != null)
		{
			// If a playlist has been loaded
			if ((playlist != null) && (audioService != null))
			{
				// Display the button when this playlist is in the player service
				// and its current track is not the track being viewed
				boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				// The item is shown only when three things hold: this playlist is the service's
				// playlist, it has a current track, and that track is not the one on screen.
				gotoTrackItem.setVisible(playlistActive && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
			}
			else
			{
				// No playlist and/or audio service -- don't display the button
				gotoTrackItem.setVisible(false);
			}
		}
		
		// "Download" and "Delete" items
		{
			if (downloadEnabled && (cacheService != null) && (playlist != null))
			{
				// Get the URI of the source file
				String fromUri = getCurrentFile();
				
				// Download items appear only for a network file not yet in the cache, Delete only
				// for one in it, with downloadEnabled set and the cache service bound.
				AudioItem item = playlist.getItem(trackIndex);
				boolean visible = ((item != null) && (item.isRemote()) && (!cacheService.isCached(fromUri)));
				
				if (downloadItem != null)
					downloadItem.setVisible(visible && canDownload(fromUri));
				if (cancelDownloadItem != null)
					cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(fromUri));
				if (deleteItem != null)
					deleteItem.setVisible((item != null) && item.isRemote() && cacheService.isCached(getCurrentFile()));
			}
			else
			{
				// Download and delete aren't appropriate
				if (downloadItem != null)
					downloadItem.setVisible(false);
				if (cancelDownloadItem != null)
					cancelDownloadItem.setVisible(false);
				if (deleteItem != null)
					deleteItem.setVisible(false);
			}
		}
		
		// Call parent method
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * onOptionsItemSelected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Take the appropriate action based on the user's choice
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				if (playlist != null)
				{
					// Get the current track index from the playlist
					int index = playlist.getCurrentIndex();
					
					// If a track is currently loaded
					if (index != -1)
					{
						loadTrack(index);
					}
					else
					{
						// Display a message stating that there is no current track
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// Display a message stating that a playlist hasn't loaded
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			
			case R.id.share:
				{
					// Build the text to share: the episode title, its details and its URL
					String shareText = "";
					// Without a playlist, the activity title is what gets shared.
					String playlistName = getTitle().toString();
					if (playlist != null)
					{
						// Get the current track
						AudioItem audioItem = playlist.getItem(trackIndex);
						
						if (audioItem != null)
						{
							// Get the details of the current track
							String name = audioItem.title;
							String author = audioItem.artist;
							String publisher = audioItem.album;
							String dateString = audioItem.pubDate;
							
							// Get existence of various items
							boolean authorExists = (author != null) && (author.length() > 0);
							boolean publisherExists = (publisher != null) && (publisher.length() > 0);
							boolean dateExists = (dateString != null) && (dateString.length() > 0);
							
							// If any of the details exists...
							if (authorExists || publisherExists || dateExists)
							{
								// Add an opening parenthesis after the track name
								String title = name;
								// This builds, for example, "Name (Author, Publisher, date)". When
								// only the publisher or only the date is known, that value opens
								// the parentheses with no leading comma.
								title += " (";
								
								if (authorExists)
								{
									// Add the author
									title += author;
									
									// Add the publisher
									if (publisherExists)
										title += ", " + publisher;
									
									// Add the date
									if (dateExists)
									{
										// A date that cannot be parsed is left out of the shared
										// text.
										Date date = DateParser.parse(dateString);
										if (date != null)
											title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if (publisherExists)
								{
									// Add the publisher
									title += publisher;
									
									// Add the date
									if (dateExists)
									{
										Date date = DateParser.parse(dateString);
										if (date != null)
											title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if (dateExists)
								{
									// Only the date is known
									Date date = DateParser.parse(dateString);
									if (date != null)
										title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
								
								// Add a closing parenthesis
								title += ")";
								name = title;
							}
							
							// Add a space and then the URL
							shareText = name + " " + audioItem.uri;
						}
						playlistName = shareText;
					}
					
					// Set up the intent to send the episode name and file URL
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, playlistName));
					
					startActivity(shareIntent);
				}
				return true;
			
			case R.id.rewind:
				// If a playlist is loaded and is being played in the player service
				if (isPlaylistActive())
				{
					// Move the track position to beginning
					audioService.seekTo(0);
					
					// Reset the cache position for the track
					if ((cacheService != null) && (playlist != null))
					{
						// The cached position is reset together with the seek, so a later
						// restoreProgress does not jump back to the old spot.
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							cacheService.setProgress(audioItem.uri, 0);
					}
					
					// If the activity is displaying the current track
					if ((getSeekBar() != null) && (isPlayingCurrentTrack()))
					{
						// The seek bar is reset only when it shows the service's track.
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			
			case R.id.stop:
				// If a playlist is loaded and is being played in the player service
				if (isPlaylistActive())
				{
					// Stop the track
					intent = new Intent("net.rendavo.mohamedelfaid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			
			case R.id.download:
				if (cacheService != null)
				{
					// Start downloading the file
					cacheService.download(getCurrentFile(), false);
				}
				else
				{
					// Get an audio cache service intent to start the download
					intent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", getCurrentFile());
					intent.putExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY", false);
					
					// Start the download
					startService(intent);
				}
				return true;
			
			case R.id.cancel_download:
				if (cacheService != null)
				{
					// Cancel the current download
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			
			case R.id.delete:
				if (cacheService != null)
				{
					// Delete the download
					cacheService.deleteCachedFile(getCurrentFile());
				}
				else
				{
					// Get an audio cache service intent to delete the file
					intent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			
			case R.id.preferences:
				// Set program preferences
				
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * onContextItemSelected
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Take the appropriate action based on the user's choice
		Intent serviceIntent;
		switch (item.getItemId())
		{
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				{
					// Get an intent that plays this track from the playlist once it has been downloaded
					if (playlist == null)
						return true;
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem == null)
						return true;
					// PendingIntents that differ only in their extras are matched as the same one.
					// A new request code is what can tell them apart.
					int requestCode = RequestCodes.next();
					PendingIntent clickIntent = Podcast31141.createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);
					
					if (cacheService != null)
					{
						cacheService.startDownload(getCurrentFile(), false, true, clickIntent);
						// Cases that break reach the analytics call at the end; cases that return
						// true skip it.
						break;
					}
					
					// Get an audio cache service intent to start the download
					serviceIntent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", getCurrentFile());
					serviceIntent.putExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY", true);
					serviceIntent.putExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY_INTENT", clickIntent);
					
					// Start the download
					startService(serviceIntent);
				}
				break;
			
			case CONTEXT_MENU_DOWNLOAD :
				if (cacheService != null)
				{
					// Start downloading the file
					cacheService.download(getCurrentFile(), false);
					return true;
				}
				
				// Get an audio cache service intent to start the download
				serviceIntent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", getCurrentFile());
				serviceIntent.putExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY", false);
				startService(serviceIntent);
				return true;
			
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (cacheService != null)
				{
					// Cancel the current download
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			
			case CONTEXT_MENU_STREAM :
				// Stream the track
				startPlayback(PlayMode.STREAM);
				break;
			
			case CONTEXT_MENU_PLAY :
				// Play the track
				startPlayback(playMode);
				break;
			
			case CONTEXT_MENU_PAUSE :
				if (isPlayingCurrentTrack())
					pausePlayback();
				return true;
			
			case CONTEXT_MENU_STOP :
				// If a playlist is loaded and is being played in the player service
				if (isPlaylistActive())
				{
					// Stop the track
					serviceIntent = new Intent("net.rendavo.mohamedelfaid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			
			case CONTEXT_MENU_REWIND :
				// Reposition to the beginning of the current track
				if (this.isPlaylistActive())
				{
					// Move the track position to beginning
					audioService.seekTo(0);
					
					// Reset the cache position for the track
					if ((cacheService != null) && (playlist != null))
					{
						// The cached position is reset together with the seek, so a later
						// restoreProgress does not jump back to the old spot.
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							cacheService.setProgress(audioItem.uri, 0);
					}
					
					// If the activity is displaying the current track
					if ((getSeekBar() != null) && (isPlayingCurrentTrack()))
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			
			case CONTEXT_MENU_DELETE_DOWNLOADED:
				if (cacheService != null)
				{
					// Delete the download
					cacheService.deleteCachedFile(getCurrentFile());
					return true;
				}
				
				// Get an audio cache service intent to delete the file
				serviceIntent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", getCurrentFile());
				startService(serviceIntent);
				return true;
			
			default :
				return super.onContextItemSelected(item);
		}
		
		getActivityTitleForAnalytics();
		return true;
	}
	
	/**
	 * onCreateContextMenu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		
		// Add items to the context menu
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// If the cache service and a playlist are available
		if ((cacheService != null) && (playlist != null))
		{
			// Get the current track
			AudioItem item = playlist.getItem(trackIndex);
			
			// Display appropriate context menu items
			if ((item != null) && (item.isRemote()) && (!cacheService.isCached(getCurrentFile())))
			{
				// If we can download the file...
				if (downloadEnabled && canDownload(getCurrentFile()))
				{
					// Download entries need downloadEnabled and a file that is not queued,
					// downloading, downloaded or playing.
					addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				
				// If the current file is either in the download queue or currently being downloaded
				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItemIfAbsent(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				
				// Only display the "Stream" item if appropriate
				boolean mayExecute = false;
				CacheItem.CacheState status;
				String currentFile = getCurrentFile();
				// Stream is offered only when the file's cache status is none of STREAMING,
				// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
				if ((cacheService != null)
						&& (status = cacheService.getStatus(currentFile))
								!= CacheItem.CacheState.STREAMING)
				{
					// Allow streaming when not downloading, not downloaded and not playing/paused
					if ((status != CacheItem.CacheState.DOWNLOADING)
							&& (status != CacheItem.CacheState.DOWNLOADED)
							&& (status != CacheItem.CacheState.PLAYING)
							&& (status != CacheItem.CacheState.PAUSED))
					{
						mayExecute = true;
					}
				}
				
				if (mayExecute)
				{
					addMenuItemIfAbsent(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
				}
				
				// If we're playing this file...
				if (isPlayingCurrentTrack()
						&& (audioService.isPlaying()))
				{
					addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				
				// If we're playing this file or if we're paused...
				if (isPlayingCurrentTrack()
						&& (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (audioService == null)
				{
					// Don't display the 'play' item if it's already playing
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				}
				else
				{
					// Don't display the 'play' item if it's already playing
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					
					// If we're playing this file...
					if (isPlayingCurrentTrack()
							&& (audioService.isPlaying()))
					{
						addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					
					// If we're playing this file or if we're paused...
					if (isPlayingCurrentTrack()
						&& (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			
			// If the position has moved from the start
			if (seekBar != null)
			{
				// Rewind is offered only when the position is past 0.
				if (seekBar.getProgress() > 0)
				{
					addMenuItemIfAbsent(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
				}
			}
			
			// If the current file is saved in the cache...
			if (cacheService.isCached(getCurrentFile()))
			{
				addMenuItemIfAbsent(menu, CONTEXT_MENU_DELETE_DOWNLOADED, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * onStart
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Fetch the playlist from the manager, if needed
		if (playlist == null)
			playlist = Podcast31141_PlaylistManager.getCurrentPlaylist();
		
		// If a playlist has been loaded...
		if (playlist != null)
		{
			int index;
			// A track index restored from saved state is loaded here. onCreate has no playlist
			// yet, so the saved track is shown once the manager's playlist has been fetched.
			if (trackIndex != -1)
			{
				// The track has been identified -- update the UI with information about that track
				index = trackIndex;
				loadTrack(index);
			}
			else
			{
				// Get the intent info
				Intent intent = getIntent();
				if (intent != null)
				{
					// Get the track to load
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						loadTrack(index);
				}
			}
		}
		
		// Determine how we want to initiate playback
		playMode = PodcastPreferences.getPlayMode(this);
		
		// Connect to the audio player service
		if ((!audioConnected) && (!audioBindRequested))
		{
			// Bind to the service
			audioBindRequested = true;
			// The audio service is bound here without startService. It is started explicitly only
			// when playback is requested, through startAndBindAudio.
			Intent serviceIntent = new Intent("net.rendavo.mohamedelfaid.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Start the audio cache service and connect to it
		if ((!cacheBound) && (!cacheBindRequested))
		{
			cacheBindRequested = true;
			// The cache service is started before binding so it keeps running after onStop
			// unbinds.
			Intent serviceIntent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Start the service before binding to it
			startService(serviceIntent);
			// BIND_IMPORTANT raises the service's importance to that of this client.
			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if ((cacheBound) && (cacheService != null))
		{
			// Specify the cache files to use
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast31141_cache.dat");
		}
		
		// Register the audio service receiver
		if (audioReceiver == null)
		{
			// Receivers are registered here and unregistered in onStop. The null checks keep a
			// repeated onStart from registering a second copy.
			IntentFilter filter = new IntentFilter("net.rendavo.mohamedelfaid.broadcast.STATE_CHANGED");
			filter.addAction("net.rendavo.mohamedelfaid.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.rendavo.mohamedelfaid.broadcast.POSITION_CHANGED");
			filter.addAction("net.rendavo.mohamedelfaid.broadcast.TRACK_CHANGED");
			filter.addAction("net.rendavo.mohamedelfaid.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		// Register the download receiver
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.rendavo.mohamedelfaid.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.rendavo.mohamedelfaid.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.rendavo.mohamedelfaid.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.rendavo.mohamedelfaid.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		// Register the audio cache service receiver
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.rendavo.mohamedelfaid.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.DELETED");
			filter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.CANCELLED");
			filter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.ERROR");
			filter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.LOADED");
			filter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		
		// Update the UI
		updateSeekBar();
	}
	
	/**
	 * onPause
	 */
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * onResume
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * onStop
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Save the cache
		AudioCacheService.saveCache(this, cacheService);
		
		// Unbind from services, also from a bind that is still pending or whose service was lost
		if (audioConnected || audioBindRequested)
		{
			unbindService(audioConnection);
			// The request flags are reset together with the connection, so the next onStart binds
			// again.
			audioConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		
		// Unregister broadcast receivers
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Clear references
		statusText = null;
		seekBar = null;
	}
	
	/**
	 * onDestroy
	 */
	@Override
	public void onDestroy()
	{
		blinkHelper.stop();
		super.onDestroy();
	}
	
	/**
	 * onBackPressed
	 *
	 * Handle the "Back" button
	*/
	@Override
	public void onBackPressed()
	{
		// Finish the activity
		finish();
		
		// Continue processing the "Back" button
		super.onBackPressed();
	}
	
	/**
	 * onNewIntent
	 *
	 * Handle receipt of a new intent
	*/
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		// Save the new intent
		setIntent(intent);
		
		// Get the current playlist
		Playlist newPlaylist = Podcast31141_PlaylistManager.getCurrentPlaylist();
		// The playlist is replaced only when the manager has one. A TRACK_INDEX of -1 keeps the
		// track already shown.
		if (newPlaylist != null) 
			playlist = newPlaylist;
		int index = intent.getIntExtra("TRACK_INDEX", -1);
		
		// If a track is identified...
		if (index != -1)
		{
			// Update the UI with information from that track
			loadTrack(index);
		}
	}
	
	/**
	 * onRestoreInstanceState
	*/
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * onSaveInstanceState
	 *
	 * Saves the current track number
	*/
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// This is read back in onCreate; the track itself is loaded in onStart once a playlist is
		// present.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	/**
	 * loadTrack
	 *
	 * Fetches all the information about a specific track, and displays it
	 * in the UI.
	*/
	private void loadTrack(int index)
	{
		// If playlist is identified
		if (playlist != null)
		{
			// Get audio item for the specified track
			AudioItem trackItem = playlist.getItem(index);
			if (trackItem != null)
			{
				// Save track index
				trackIndex = index;
				
				// Fetch details about the current track
				String trackTitle = trackItem.title;
				String description = trackItem.description;
				String trackArtist = "";
				String trackDate = "";
				{
					Date date = null;
					String dateString = trackItem.pubDate;
					
					// If the date string was identified...
					if ((dateString != null) && (dateString.length() > 0))
					{
						// convert date string
						date = DateParser.parse(dateString);
						if (date != null)
						{
							// Save the date as a relative format string
							Date currentTime = new Date();
							// The minimum resolution is one minute (60 × 1000 ms), so a date 30
							// seconds ago reads as 0 minutes ago.
							trackDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentTime.getTime(), 60*1000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
						}
						else
						{
							// Save the date as the string we received
							trackDate = dateString;
						}
					}
				}
				
				TextView tv = null;
				
				// Episode title
				tv = (TextView)findViewById(R.id.title_text);
				if (tv != null)
					tv.setText(trackTitle);
				
				// Track x of y
				tv = (TextView)findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null))
				{
					// Positions are 1-based for display. Index 0 in a 12-item playlist passes 1
					// and 12 to the x_of_y string.
					String trackPlaylistPosition = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
					if (tv != null)
					{
						tv.setText(trackPlaylistPosition);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide playlist position
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				
				// Episode date
				tv = (TextView)findViewById(R.id.date_text);
				if ((trackDate != null) && (trackDate.length() > 0))
				{
					if (tv != null)
					{
						tv.setText(trackDate);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide the date
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				
				// Description
				tv = (TextView)findViewById(R.id.description_text);
				if (tv != null)
				{
					// Only a null description is replaced; an empty one is shown as it is.
					if (description == null)
						description = getString(R.string.no_description);
					tv.setText(description);
				}
				
				// Artist
				TextView heading = (TextView)findViewById(R.id.artist_heading);
				View view = findViewById(R.id.artist_line);
				tv = (TextView)findViewById(R.id.artist_text);
				if (trackArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				
				// Update the download status text
				updateStatusFor(trackItem.uri);
				
				// If the track is not being downloaded, hide the download progress
				if (getCacheState(trackItem.uri) != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}
				
				// Restore playback position
				restoreProgress(trackItem.uri);
				
				// Display track length
				if (trackItem.duration > 0)
				{
					// The duration is in seconds and the seek bar works in milliseconds, so 90 s
					// gives a maximum of 90000. With no positive duration, the previous total and
					// maximum stay until updateSeekBar reads them from the service.
					setTotalTime(TimeFormatter.formatSeconds(trackItem.duration));
					
					// Set seek bar maximum
					if (getSeekBar() != null)
						seekBar.setMax(trackItem.duration * 1000);
				}
				
				// Update the menu
				updateGotoTrackItem();
				updateMenuItems();
				
				// Update any information that may have changed on the playback service
				refreshFromService();
				
				String title = getActivityTitleForAnalytics();
				String pageTitle = "Podcast "; 
				pageTitle += "(" + AppHelper.getAnalyticsName(this, sourceId) + ")";
			}
		}
	}
	
	/**
	 * getSeekBar
	 *
	 * Locates the seek bar, if needed
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * isPlaylistActive
	 */
	private boolean isPlaylistActive()
	{
		// Determine whether this playlist is the active playlist in the playback service
		
		return ((audioService != null)
				&& (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
	}
	
	/**
	 * isPlayingCurrentTrack
	 */
	private boolean isPlayingCurrentTrack()
	{
		// Return whether the track currently loaded in the UI is the service's track
		
		return ((audioService != null)
				&& (playlist != null)
				&& (playlist.isSameAs(audioService.getPlaylist()))
				&& (audioService.currentTrackIndex == trackIndex));
	}
	
	/**
	 * isCurrentTrack
	 */
	private boolean isCurrentTrack()
	{
		// Return whether the displayed track is the playlist's current track
		
		return ((playlist != null)
				&& (playlist.getCurrentIndex() == trackIndex));
	}
	
	/**
	 * getCurrentFile
	 *
	 * Get the file for the current track
	 */
	private String getCurrentFile()
	{
		// The result is empty when there is no playlist or no item at trackIndex.
		String file = "";
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				file = item.uri;
		}
		return file;
	}
	
	/**
	 * isCurrentFile
	 *
	 * Determine whether the specified file is the file of the displayed track
	 */
	private boolean isCurrentFile(String file)
	{
		// A null or empty file never counts as the displayed one, even when no track is loaded.
		return ((file != null) && (file.length() > 0) && (file.equals(getCurrentFile())));
	}
	
	/**
	 * getSeekPosition
	 *
	 * Gets the seek bar position
	 */
	private int getSeekPosition()
	{
		// Without a seek bar, playback starts from 0.
		if (getSeekBar() != null)
			return seekBar.getProgress();
		else
			return 0;
	}
	
	/**
	 * stopBlink
	 */
	private void stopBlink()
	{
		if (blinkHelper != null)
			blinkHelper.stop();
	}
	
	/**
	 * startBlink
	 */
	private void startBlink()
	{
		if ((blinkHelper != null) && (timeCurrent != null))
		{
			// The text is forced visible when the timer starts; the following ticks toggle it from
			// blinkOn.
			blinkHelper.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * setStatusText
	 */
	private void setStatusText(String text)
	{
		// Set the value of the status UI element
		
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(text);
	}
	
	/**
	 * updateStatusFor
	 */
	private void updateStatusFor(String filename)
	{
		// Show the cache state of the file
		if (cacheService != null)
		{
			CacheItem.CacheState state = cacheService.getStatus(filename);
			updateStatusState(state);
		}
	}
	
	/**
	 * updateStatusState
	 */
	private void updateStatusState(CacheItem.CacheState state)
	{
		// Set the status text for the given cache state
		
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			// STOPPED and READY show no message. The text is set empty rather than hidden, so the
			// row keeps its height.
			if ((state == CacheItem.CacheState.STOPPED)
					|| (state == CacheItem.CacheState.READY))
			{
				// Clear the message, but keep its place on the UI
				statusText.setText("");
			}
			else
			{
				statusText.setText(state.getLabel(this));
			}
		}
	}
	
	/**
	 * hideDownloadProgress
	 *
	 * Hides the download progress bar in the UI
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * updateDownloadProgress
	 *
	 * Shows the download progress bar while the download is incomplete
	 */
	private void updateDownloadProgress(int progress, int max)
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			// The bar is hidden once progress reaches max: 50 of 100 shows it, 100 of 100 hides
			// it.
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * restoreProgress
	 */
	private void restoreProgress(String filename)
	{
		if (cacheService != null)
		{
			// Position the seek bar to the saved position for this file, if available
			int position = cacheService.getProgress(filename);
			// A position of 0 or less means nothing is saved, and the seek bar is left as it is.
			if (position > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
			}
		}
	}
	
	
	/**
	 * updateGotoTrackItem
	 */
	private void updateGotoTrackItem()
	{
		// Update the visibility of the 'goto current track' menu item
		if (gotoTrackItem != null)
		{
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean canDisplay = ((audioService != null)
					&& (trackIndex != -1)
					&& (isPlaylistActive())
					&& (!isCurrentTrack()));  // The playlist is active AND the track being displayed is not the current track
			// The menu is invalidated only when visibility actually changes, since each
			// invalidation rebuilds it through onPrepareOptionsMenu.
			if (wasVisible != canDisplay)
			{
				gotoTrackItem.setVisible(canDisplay);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * updateMenuItems
	 */
	private void updateMenuItems()
	{
		if (cacheService != null && playlist != null)
		{
			// Get the URI of the displayed file
			String localCurrentFile = getCurrentFile();
			
			// Show "download", "cancel download" and "delete" items, as appropriate
			AudioItem trackItem = playlist.getItem(trackIndex);
			boolean mayDisplay = ((trackItem != null) && (trackItem.isRemote()) && (!cacheService.isCached(localCurrentFile)));
			
			// This records whether any item changed, so the menu is invalidated at most once per
			// call.
			boolean changed = false;
			
			// "Download" item
			if (downloadItem != null)
			{
				boolean lastState = downloadItem.isVisible();
				boolean available = (mayDisplay && canDownload(localCurrentFile));
						
				if (lastState != available)
				{
					downloadItem.setVisible(available);
					changed = true;
				}
			}
			
			// "Cancel download" item
			if (cancelDownloadItem != null)
			{
				boolean lastState = cancelDownloadItem.isVisible();
				boolean available = (mayDisplay && isDownloading(localCurrentFile));
				
				if (lastState != available)
				{
					cancelDownloadItem.setVisible(available);
					changed = true;
				}
			}
			
			// "Delete" item
			if (deleteItem != null)
			{
				boolean lastState = deleteItem.isVisible();
				boolean available = ((trackItem != null) && trackItem.isRemote() && cacheService.isCached(getCurrentFile()));
				
				if (lastState != available)
				{
					deleteItem.setVisible(available);
					changed = true;
				}
			}
			
			// If the visibility of one of the items has changed, redraw the menu
			if (changed)
			{
				supportInvalidateOptionsMenu();
			}
		}
		else
		{
			// Without a cache service and playlist, nothing can be downloaded
			boolean changed = false;
			
			// "Download" item
			if ((downloadItem != null) && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				changed = true;
			}
			
			// "Cancel download" item
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			
			// "Delete" item
			if ((deleteItem != null)
					&& (deleteItem.isVisible()))
			{
				deleteItem.setVisible(false);
				changed = true;
			}
			
			// If the visibility of one of the items has changed, redraw the menu
			if (changed)
			{
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * canDownload
	 *
	 * Determine if file can be downloaded
	 */
	private boolean canDownload(String filename)
	{
		if (cacheService == null)
			return false;
		else
		{
			CacheItem.CacheState state = cacheService.getStatus(filename);
			// A file that is queued, downloading, downloaded or playing cannot be downloaded
			// again. Any other state, including NONE, allows it, and an unbound cache service
			// allows nothing.
			if ((state != CacheItem.CacheState.QUEUED)
					&& (state != CacheItem.CacheState.DOWNLOADING)
					&& (state != CacheItem.CacheState.DOWNLOADED)
					&& (state != CacheItem.CacheState.PLAYING))
			{
				return true;
			}
			else
				return false;
		}
	}
	
	/**
	 * isQueuedOrDownloading
	 *
	 * Whether the file is in the download queue or currently downloading
	 */
	private boolean isQueuedOrDownloading(String filename)
	{
		if (cacheService == null)
			return false;
		else
		{
			CacheItem.CacheState state = cacheService.getStatus(filename);
			if ((state == CacheItem.CacheState.QUEUED)
					|| (state == CacheItem.CacheState.DOWNLOADING))
			{
				return true;
			}
			else
				return false;
		}
	}
	
	/**
	 * isDownloading
	 *
	 * Whether the file is currently downloading
	 */
	private boolean isDownloading(String filename)
	{
		if (cacheService == null)
			return false;
		else if (cacheService.getStatus(filename) == CacheItem.CacheState.DOWNLOADING)
			return true;
		else
			return false;
	}
	
	/**
	 * getCacheState
	 *
	 * Gets the cache state of the specified file
	 */
	private CacheItem.CacheState getCacheState(String filename)
	{
		// NONE stands for an unknown state while the cache service is not bound.
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (cacheService != null)
			state = cacheService.getStatus(filename);
		return state;
	}
	
	/**
	 * startPlayback
	 *
	 * Play the track
	 */
	private void startPlayback(PlayMode playMode)
	{
		// Identify the track to play -- the playlist must be loaded
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(trackIndex))
			return;
		
		// Send playlist to player service
		if (audioService != null)
		{
			// The playlist goes to the service before the PLAY intents below. Those intents carry
			// only a track index into this playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setNotificationEnabled(true);
		}
		
		// Play the current track and set playback position
		AudioItem trackItem = playlist.getItem(trackIndex);
		if (trackItem != null)
		{
			// Local files and resources skip the cache and are played directly.
			if ((!trackItem.isLocalFile()) && (!trackItem.isAsset()))
			{
				// Network files may be played from the cache, streamed or downloaded
				if ((!trackItem.type.isLiveStream()) && (trackItem.isRemote()))
				{
					if (cacheService != null)
					{
						if (cacheService.isCached(trackItem.uri))
						{
							// Play the cached file
							Intent serviceIntent = new Intent("net.rendavo.mohamedelfaid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 2);
							
							// Send the playback position to the player service and save it in the cache
							int position = getSeekPosition();
							serviceIntent.putExtra("net.rendavo.mohamedelfaid.extra.SEEK_TO", position);
							// The same position goes to the service as SEEK_TO and into the cache,
							// so both start from the seek bar's value.
							cacheService.setProgress(trackItem.uri, position);
							
							// Set the status text
							CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
							// The status shows PLAYING unless the service is already streaming
							// this same file.
							if ((audioService != null)
									&& (isCurrentFile(audioService.getCurrentItem().uri))
									&& (audioService.isStreaming()))
								state = CacheItem.CacheState.STREAMING;
							updateStatusState(state);
							
							// Bind to the playback service and request play
							startAndBindAudio(serviceIntent);
							return;
						}
						
						if (playMode == PlayMode.STREAM)
						{
							// Stream the file
							Intent serviceIntent = new Intent("net.rendavo.mohamedelfaid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 2);
							
							// Send the playback position to the player service and save it in the cache
							int position = getSeekPosition();
							serviceIntent.putExtra("net.rendavo.mohamedelfaid.extra.SEEK_TO", position);
							cacheService.setProgress(trackItem.uri, position);
							
							// Set the status text
							CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
							// The status shows STREAMING unless the service is already playing
							// this same file from the cache.
							if ((audioService != null)
									&& (isCurrentFile(audioService.getCurrentItem().uri))
									&& (audioService.isPlayingFromCache()))
								state = CacheItem.CacheState.PLAYING;
							updateStatusState(state);
							
							// Bind to the playback service and request play
							startAndBindAudio(serviceIntent);
							return;
						}
						
						// Download the file and play it
						if (canDownload(trackItem.uri))
						{
							// In this third path the file is downloaded first. The play intent
							// handed over is sent once the download finishes, as for the
							// context menu's download-and-play.
							String fromUri = trackItem.uri;
							if ((fromUri != null) && (fromUri.length() > 0))
							{
								// Verify that external storage is available
								if (CacheSettings.isStorageAvailable())
								{
									// Save the playback position in the cache
									cacheService.setProgress(trackItem.uri, getSeekPosition());
									
									// Start the download and play
									if (!cacheService.startDownload(fromUri, false, true, Podcast31141.createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, RequestCodes.next())))
									{
										// A false result means the download did not start, so the
										// user is told.
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									return;
								}
								
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
							return;
						}
					}
					else
					{
						// We cannot access the cache service
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				// Local file -- play it directly
				Intent serviceIntent = new Intent("net.rendavo.mohamedelfaid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				serviceIntent.putExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 2);
				
				// Send the playback position to the player service and save it in the cache
				int position = getSeekPosition();
				serviceIntent.putExtra("net.rendavo.mohamedelfaid.extra.SEEK_TO", position);
				if (cacheService != null)
					cacheService.setProgress(trackItem.uri, position);
				
				// Set the status text
				updateStatusState(CacheItem.CacheState.PLAYING);
				
				// Bind to the playback service and request play
				startAndBindAudio(serviceIntent);
			}
		}
	}
	
	/**
	 * pausePlayback
	 *
	 * Pause the current playback
	**/
	private void pausePlayback()
	{
		// If a playlist is active and this is the current track
		if ((audioService != null)
				&& (playlist != null)
				&& (playlist.isSameAs(audioService.getPlaylist()))
				&& (audioService.currentTrackIndex == trackIndex))
		{
			// Save the paused state to the cache
			if (cacheService != null)
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			
			// Request pause
			Intent serviceIntent = new Intent("net.rendavo.mohamedelfaid.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			// PAUSED is written to the cache before the pause is requested. Only the track the
			// service holds from this playlist can be paused from here.
			startService(serviceIntent);
		}
	}
	
	/**
	 * refreshFromService
	 *
	 * Update UI elements from the playback service
	 */
	private void refreshFromService()
	{
		if (audioService != null)
		{
			// Set 'play' and 'pause' button visibility
			updatePlayPauseButtons(audioService.isPlaying());
			
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			CacheItem.CacheState state;
			// Only Paused stops the blink; Playing and Stopped both start it. Preparing shows
			// "buffering" for uncached network files and returns without setting a status state.
			if (playbackState == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				startBlink();
				
				// Set the text for the corresponding cache state
				state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
			}
			else if (playbackState == AudioService.PlaybackState.Paused)
			{
				stopBlink();
				state = CacheItem.CacheState.PAUSED;
			}
			else if (playbackState == AudioService.PlaybackState.Stopped)
			{
				// Reset UI values
				resetProgress();
				startBlink();
				
				// Set the text for the corresponding cache state
				state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
			}
			else
			{
				if (playbackState == AudioService.PlaybackState.Preparing)
				{
					startBlink();
					showBufferingIfStreaming();
				}
				return;
			}
			updateStatusState(state);
		}
	}
	
	/**
	 * updatePlaybackState
	 *
	 * Update UI elements for a playback state reported by the service
	 */
	private void updatePlaybackState(AudioService.PlaybackState playbackState)
	{
		// Set the buttons to display based on play or pause state
		updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
		
		CacheItem.CacheState state;
		// This mirrors refreshFromService but takes the state from a broadcast rather than
		// querying the service. Keep the two in step.
		if (playbackState == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			startBlink();
			state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
		}
		else if (playbackState == AudioService.PlaybackState.Paused)
		{
			stopBlink();
			state = CacheItem.CacheState.PAUSED;
		}
		else if (playbackState == AudioService.PlaybackState.Stopped)
		{
			resetProgress();
			startBlink();
			state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
		}
		else
		{
			if (playbackState == AudioService.PlaybackState.Preparing)
			{
				startBlink();
				showBufferingIfStreaming();
			}
			return;
		}
		updateStatusState(state);
	}
	
	/**
	 * showBufferingIfStreaming
	 *
	 * Displays "buffering" while a network file that isn't cached is being prepared
	 */
	private void showBufferingIfStreaming()
	{
		if (playlist != null)
		{
			AudioItem trackItem = playlist.getItem(trackIndex);
			// "Buffering" is shown only for a network file that is not in the cache, or when the
			// cache service is not bound.
			if ((trackItem != null) && (trackItem.isRemote())
					&& ((cacheService == null) || (!cacheService.isCached(trackItem.uri))))
			{
				setStatusText(getString(R.string.buffering));
			}
		}
	}
	
	private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState currentState)
	{
		// Use the cache state of the file when the cache knows it
		
		CacheItem.CacheState cacheState;
		if (cacheService != null)
			cacheState = cacheService.getStatus(filename);
		else
			cacheState = CacheItem.CacheState.NONE;
		
		// NONE means the cache has no entry, so the caller's state is used. A file the cache
		// knows, for example one that is DOWNLOADED, shows its cache state even while playing.
		if (cacheState != CacheItem.CacheState.NONE)
			return cacheState;
		return currentState;
	}
	
	/**
	 * resetProgress
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * updateSeekBar
	 */
	private void updateSeekBar()
	{
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		// Each call looks the seek bar up again, because onStop drops the reference. Each call
		// also installs a new change listener. That listener acts only on user drags, so the
		// setProgress calls made here and by progressUpdater never seek the service.
		if ((seekBar != null) && (audioService != null))
		{
			// Determine if this is the track loaded in the service
			boolean seekMatchesPlayingTrack = false;
			if ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))
					&& (audioService.currentTrackIndex == trackIndex))
			{
				seekMatchesPlayingTrack = true;
			}
			
			// Live service values are used only when the service is prepared and holds this very
			// track. Otherwise the position saved in the cache for the displayed item is shown.
			if ((audioService.isPrepared()) && (seekMatchesPlayingTrack))
			{
				// Set the seek bar to the current position in the service's playback
				seekBar.setMax(audioService.getDuration());
				
				String currentTime;
				int position = audioService.getCurrentPosition();
				if (position > 0)
				{
					seekBar.setProgress(position);
					currentTime = TimeFormatter.formatTime(position);
				}
				else
				{
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTime(currentTime);
				
				int length = audioService.getDuration();
				String totalTime = "0:00";
				if (length > 0)
				{
					totalTime = TimeFormatter.formatTime(length);
				}
				setTotalTime(totalTime);
				
				// Only if the track is playing do I want to update the position
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				// Get audio item
				AudioItem item = null;
				if (playlist != null)
					item = playlist.getItem(trackIndex);
				
				// Set the seek bar to the position saved in the cache
				if ((cacheService != null) && (item != null))
				{
					int position = cacheService.getProgress(item.uri);
					
					String currentTime;
					if (position > 0)
					{
						seekBar.setProgress(position);
						currentTime = TimeFormatter.formatTime(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
				}
				else
					seekBar.setProgress(0);
			}
			
			// Set a listener to catch seek bar changes by the user, to update the audio playback accordingly
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				/**
				 * onProgressChanged
				 */
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// If the user changed the position and the audio service is available
					if (fromUser && (audioService != null))
					{
						// Set playback position if this is the track loaded in the service
						if ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))
								&& (audioService.currentTrackIndex == trackIndex))
							audioService.seekTo(progress);
						
						// Update the "current time" text
						setCurrentTime(TimeFormatter.formatTime(progress));
						
						// Save new position to file cache
						if (cacheService != null)
							cacheService.setProgress(getCurrentFile(), progress);
					}
				}
				
				/**
				 * onStartTrackingTouch
				 */
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{}
				
				/**
				 * onStopTrackingTouch
				 */
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{}
			});
			
			// Determine if the play or pause button should be displayed
			boolean desiredPlayState;
			// Pause is shown only when the service is playing this very track. Any other track
			// playing leaves Play visible here.
			if ((seekMatchesPlayingTrack) && (audioService.isPlaying()))
				desiredPlayState = true;
			else
				desiredPlayState = false;
			updatePlayPauseButtons(desiredPlayState);
		}
	}
	
	/**
	 * setTotalTime
	 */
	private void setTotalTime(String value)
	{
		if (timeTotal == null)
			timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setText(value);
	}
	
	/**
	 * setCurrentTime
	 */
	private void setCurrentTime(String value)
	{
		if (timeCurrent == null)
			timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setText(value);
	}
	
	/**
	 * progressUpdater
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// This reposts itself every 1000 ms while the service plays. Once playback pauses, it
			// makes one last update and the loop ends; updateSeekBar starts it again.
			if ((seekBar != null) && (audioService != null)
					&& ((audioService.isPlaying() || (audioService.isPaused()))))
			{
				// If this is the track loaded in the service, show its position
				if ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))
						&& (audioService.currentTrackIndex == trackIndex))
				{
					int newPosition = audioService.getCurrentPosition();
					if (newPosition > 0)
					{
						seekBar.setProgress(newPosition);
						setCurrentTime(TimeFormatter.formatTime(newPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				// Continue updating the seek bar while playing
				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000);
			}
		}
	};
	
	/**
	 * updatePlayPauseButtons
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Identify the buttons, if needed
		if (this.playButton == null)
			this.playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
		{
			// Clicking the button area pauses while playing, and plays otherwise
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			// Display the "play" button if the service is NOT playing
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			// Display the "pause" button if the service IS playing
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * AudioServiceReceiver
	 *
	 * Receives playback broadcasts from the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the intent action
			String action = intent.getAction();
			
			// If the playback state has changed...
			if ("net.rendavo.mohamedelfaid.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the state of the player service
				String playerState = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.STATE");
				
				// Get the player type and current item
				int playerType = intent.getIntExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 0);
				// Updates apply only under four conditions: the player type is 2, the playlist's
				// current index is the track on screen, the broadcast item is that same item, and
				// a playlist is loaded. Any other broadcast resets this screen to its idle look.
				AudioItem currentItem = intent.getParcelableExtra("net.rendavo.mohamedelfaid.extra.CURRENT_ITEM");
				
				// If the service is playing the displayed track of this playlist...
				if ((playerType == 2)
						&& (playlist != null) && (currentItem != null)
						&& (playlist.getCurrentIndex() == trackIndex)
						&& (currentItem.isSameAs(playlist.getCurrentItem())))
				{
					// playerState must be the exact name of a PlaybackState constant; valueOf
					// throws otherwise.
					updatePlaybackState(AudioService.PlaybackState.valueOf(playerState));
					if (AudioService.PlaybackState.valueOf(playerState) == AudioService.PlaybackState.Playing)
						updateGotoTrackItem();
				}
				else
				{
					// Another track is playing -- reset the UI
					resetProgress();
					updatePlayPauseButtons(false);
					startBlink();
				}
			}
			// If the playback position has changed...
			else if ("net.rendavo.mohamedelfaid.broadcast.POSITION_CHANGED".equals(action))
			{
				String currentPlayingTrack = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FILE");
				
				// If this is the same file...
				if (isCurrentFile(currentPlayingTrack))
				{
					// Get the new position
					int position = intent.getIntExtra("net.rendavo.mohamedelfaid.extra.SEEK_POSITION", 0);
					
					// Update the seek bar
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					
					// Save the position in the file cache
					if (cacheService != null)
					{
						cacheService.setProgress(currentPlayingTrack, position);
					}
				}
			}
			// If the track has changed to a different one in the playlist...
			else if ("net.rendavo.mohamedelfaid.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX", -1);
				// A change to the track already shown is ignored. Otherwise the screen follows the
				// service to the new track.
				if (newTrackIndex != trackIndex)
				{
					loadTrack(newTrackIndex);
				}
			}
			// If a playback error has occurred
			else if ("net.rendavo.mohamedelfaid.broadcast.ERROR".equals(action))
			{
				// A playback error is shown only while the audio service is bound.
				if (audioService != null)
				{
					updateStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * AudioCacheServiceReceiver
	 *
	 * Receives status messages about files in the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the intent action
			String action = intent.getAction();
			
			// If a cache file has been loaded
			if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FILENAME");
				
				// Update menu items, if this is one of our cache files
				if ((fileName != null)
						&& ((fileName.equals("audio_cache.dat"))
								|| (fileName.equals("Podcast31141_cache.dat"))))
				{
					updateMenuItems();
				}
			}
			// If a download has been started
			else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
				
				if ((fromUri != null)
						&& (fromUri.length() > 0)
						&& (fromUri.equals(getCurrentFile())))
				{
					updateMenuItems();
				}
			}
			// If a download has completed
			else if (("net.rendavo.mohamedelfaid.AudioCache.broadcast.DOWNLOADED".equals(action))
					|| ("net.rendavo.mohamedelfaid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
			{
				String fromUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
				
				// Broadcasts for other files are ignored. Empty URIs are rejected first, so
				// nothing matches while no track is loaded.
				if ((fromUri != null)
						&& (fromUri.length() > 0)
						&& (fromUri.equals(getCurrentFile())))
				{
					hideDownloadProgress();
					updateMenuItems();
					updateStatusState(CacheItem.CacheState.DOWNLOADED);
					
					// Save the downloaded state, with the playback position if known
					if ((cacheService != null) && (playlist != null))
					{
						// -1 marks an unknown position while the audio service is not on this
						// track. In that case only the DOWNLOADED status is saved.
						int seekPosition = -1;
						if (isPlayingCurrentTrack())
						{
							seekPosition = audioService.getCurrentPosition();
						}
						if (seekPosition != -1)
						{
							cacheService.setProgress(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
						}
						else
						{
							cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
				if ((fromUri != null)
						&& (fromUri.length() > 0)
						&& (fromUri.equals(getCurrentFile())))
				{
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						// The "deleted" text stays for 4500 ms. Then the real state replaces it:
						// PLAYING or PAUSED from the service, otherwise the cache status of the
						// displayed file.
						handler.postDelayed(new Runnable() { public void run()
							{
								// After 4.5 seconds, change the status text to its correct state
								if ((audioService != null) && (audioService.isPlaying()))
								{
									updateStatusState(CacheItem.CacheState.PLAYING);
								}
								else if ((audioService != null) && (audioService.isPaused()))
								{
									updateStatusState(CacheItem.CacheState.PAUSED);
								}
								else if ((cacheService != null))
								{
									updateStatusState(cacheService.getStatus(getCurrentFile()));
								}
								
								// Update menu items
								updateMenuItems();
							}
						}, 4500L);
					}
					
					Toast.makeText(Podcast31141_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			// If a download was cancelled
			else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
				
				if ((fromUri != null)
						&& (fromUri.length() > 0)
						&& (fromUri.equals(getCurrentFile())))
				{
					updateStatusState(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
				
				if ((fromUri != null)
						&& (fromUri.length() > 0)
						&& (fromUri.equals(getCurrentFile())))
				{
					// Display the error
					String errorMessage = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0))
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						updateStatusState(CacheItem.CacheState.ERROR);
					
					updateMenuItems();
				}
			}
			// If the cache status of a file has changed
			else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FILE");
				
				if ((fromUri != null)
					&& (fromUri.length() > 0)
					&& (fromUri.equals(getCurrentFile())))
				{
					String stateString = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.STATUS");
					if (stateString != null)
					{
						// stateString must be the exact name of a CacheState constant; valueOf
						// throws otherwise.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateString);
						updateStatusState(state);
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * FileDownloaderReceiver
	 *
	 * Propagates download progress to the UI
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the intent action
			String action = intent.getAction();
			
			// If this is an update to the download's progress...
			if ("net.rendavo.mohamedelfaid.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
				
				// If the intent references the currently-loaded file
				if ((fromUri != null)
						&& (fromUri.length() > 0)
						&& (fromUri.equals(getCurrentFile())))
				{
					// A TOTAL_BYTES of 0 means the length is unknown. In that case only the byte
					// count is shown and the progress bar is left as it is.
					long progressBytes = intent.getLongExtra("net.rendavo.mohamedelfaid.extra.PROGRESS_BYTES", 0);
					long fileLengthBytes = intent.getLongExtra("net.rendavo.mohamedelfaid.extra.TOTAL_BYTES", 0);
					
					// If the file length is known
					if (fileLengthBytes > 0)
					{
						String status = TimeFormatter.formatDownloadProgress(context, progressBytes, fileLengthBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(status);
						// Byte counts go through toProgressValue because ProgressBar takes int
						// values.
						updateDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(fileLengthBytes));
					}
					else
					{
						String status = TimeFormatter.formatDownloadSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusText(status);
					}
					
					// Update menu items
					updateMenuItems();
				}
			}
			else if ("net.rendavo.mohamedelfaid.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
				
				if ((fromUri != null)
						&& (fromUri.length() > 0)
						&& (fromUri.equals(getCurrentFile())))
				{
					updateStatusState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("net.rendavo.mohamedelfaid.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");
				
				if ((fromUri != null)
						&& (fromUri.length() > 0)
						&& (fromUri.equals(getCurrentFile())))
				{
					// Display the error
					String errorMessage = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0))
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						updateStatusState(CacheItem.CacheState.ERROR);
					
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
}
