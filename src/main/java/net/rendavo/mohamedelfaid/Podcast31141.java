/*
 * Shows a podcast's episodes in a RecyclerView, plays them through a bound AudioService and
 * downloads them through a bound AudioCacheService. The playlist is built straight from resource
 * arrays, or, when expandable, is obtained from Podcast31141_PlaylistManager, which loads or
 * expands it in the background and answers with local broadcasts that PlaylistManagerReceiver
 * handles. onStart binds both services and registers four receivers, and onStop undoes each of
 * those steps. Whenever either service connects, or a cache file finishes loading, a CacheSyncTask
 * checks every episode's cache record against the file system and the player. Context menu
 * entries, options menu items and player buttons become intents or direct calls on the two
 * services.
 */
package net.rendavo.mohamedelfaid;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Receives row taps and row long presses from PlaylistAdapter, so opening an episode and filling
 * its context menu are both handled in this class.
 */
public class Podcast31141 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Dialog ids for showDialog and onCreateDialog: the progress dialog (3) starts the metadata
	 * lookup in onPrepareDialog, and the info dialog (2) shows the result.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * The cache service selects CACHE_FILENAME and then merges CACHE_MANAGER_FILENAME into it; a
	 * LOADED broadcast naming either file restarts the cache sync.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Every load, expand and save request sent to the playlist manager names this file.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast31141_playlist.json";
	private static final String CACHE_MANAGER_FILENAME = "Podcast31141_cache.dat";

	/**
	 * Unless this is true, populateContextMenu adds no Download or Download and play entries.
	 */
	private static boolean cacheMenuEnabled = false;

	/**
	 * These values become context menu group ids, and the item id holds the track index, so
	 * onContextItemSelected reads the action from getGroupId and the track from getItemId.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
	private static final int MENU_TRACK_INFO = 6;

	/**
	 * These equal MENU_RINGTONE, MENU_NOTIFICATION and MENU_ALARM because
	 * saveWithStoragePermission uses the menu type as the permission request code; for example, a
	 * ringtone request with code 1 comes back as RINGTONE_PERMISSION_REQUEST.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Request code for the system write settings screen; onActivityResult matches on it.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
	private static final String SAVE_EVENT_CATEGORY = "Podcast";

	private static AndromoActivity.AndromoActivityHelper navigationHelper = new AndromoActivity.AndromoActivityHelper();
	/**
	 * The menu action and the track index waiting on a permission or settings round trip; -1 means
	 * nothing is pending, and every outcome sets both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestItem = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Text for the track info dialog; onSaveInstanceState stores these fields and onCreate
	 * restores them, so an open dialog keeps its content when the activity is recreated.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	private String statusText;
	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	String trackInfoDescription;
	private Playlist playlist;
	private Toast toast = null;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private CacheSyncTask cacheSyncTask;
	private int seekPositionSentinel = -536870913;
	private int durationSentinel = -536870913;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Bound is set in the connection callback, while requested is set before bindService; onStart
	 * checks both so it does not bind twice before the callback arrives, and onStop unbinds if
	 * either one is set.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;
	private boolean audioCacheBound;
	private boolean audioCacheBindRequested;
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareActionVisible = false;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress is asked for before the options menu exists; onCreateOptionsMenu
	 * shows the progress once it has the refresh item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item.
	 */
	private boolean needRefreshAction;
	private boolean timeVisible = false;
	/**
	 * True when the playlist is built by the manager and not directly from resources; onRestart
	 * and onStop act only in that case.
	 */
	private boolean playlistExpandable;
	private final Handler uiHandler = new Handler();
	AudioItem pendingTrackItem;
	int trackInfoScrollY;
	/**
	 * Track to start once both a playlist and the audio service are available; -1 means none.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean autoPlayPending;
	private AudioCacheApi trackInfoStore;
	private int displayRotation = -1;
	/**
	 * True while the info dialog is open; the dialog's OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	private int toolbarColorSwatch;
	int themeColor = -1;
	private boolean configChanging;
	/**
	 * isNewBadHtml compares a uri with this value, which is saved and restored under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * Each run flips the current time view between visible and hidden; timeVisible starts false,
	 * so the first run hides the time and the second shows it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Copies the service's position into the seek bar and the time label, then schedules itself
	 * again one second later only while the service is playing, so the updates end once playback
	 * pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int currentPos = audioService.getCurrentPosition();

				// A position of -1 means the service has none, so the label shows 0:00.
				if (currentPos != -1) {
					seekBar.setProgress(currentPos);
					setCurrentTime(TimeFormatter.formatTime(currentPos));
				}
				else {
					seekBar.setProgress(currentPos);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Wraps the play intent for the cache service to fire after a download. PendingIntent identity
	 * ignores extras, so each track needs a distinct request code; with flags 0, a reused code
	 * would return the earlier PendingIntent with the earlier track index.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int pendingIntentRequestCode) {
		Intent intent = createPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, pendingIntentRequestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
	 * when there is a playlist, the manager's action prefix, and a title only when it is
	 * non-empty.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent result = new Intent("net.rendavo.mohamedelfaid.audio.action.PLAY", null, context, AudioService.class);
		result.putExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX", trackIndex);
		result.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			result.putExtra("net.rendavo.mohamedelfaid.extra.PLAYLIST_ID", playlist.id);
		}

		result.putExtra("net.rendavo.mohamedelfaid.extra.PLAYLIST_MANAGER_PREFIX", Podcast31141_PlaylistManager.getActionPrefix());

		if (title != null && !title.isEmpty()) {
			result.putExtra("net.rendavo.mohamedelfaid.extra.TITLE", title);
		}

		// The load intent for the playlist file travels as a PendingIntent extra, so the service
		// receives the means to start that load.
		Intent loadIntent = Podcast31141_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		// A fresh request code keeps this PendingIntent separate from others built on the same
		// load intent.
		final int requestCode = RequestCodes.next();

		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, loadIntent, 0);
		result.putExtra("net.rendavo.mohamedelfaid.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return result;
	}

	/**
	 * Once the service connects, this decides which playlist wins, restarts the cache sync and
	 * runs any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no tracks takes this screen's playlist.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setNotificationEnabled(true);
				}
				else {
					// When both hold the same playlist, the screen adopts the service's copy,
					// keeping its current index and state, and passes it to the adapter; a
					// different playlist leaves the service untouched.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setNotificationEnabled(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Cancels any running sync first, so only one task walks the playlist at a time.
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();

				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// An explicit track index takes priority over the pending flag, and both are
				// cleared so a later reconnect does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else {
					if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}

			// Rebuilds the menu so the go-to-current-track item reflects the newly connected
			// service.
			supportInvalidateOptionsMenu();
		}

		// Clears only the bound flag; the audioService reference is kept.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	/**
	 * Once connected, the cache service selects and merges the two cache files, is given to the
	 * adapter so rows can show download state, and triggers a new sync.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			audioCacheBound = true;
			// Same order onStart uses when the service is already bound: select the cache file
			// first, then merge the manager file.
			audioCacheService.selectCache(CACHE_FILENAME);
			audioCacheService.loadAndMerge(CACHE_MANAGER_FILENAME);

			// Notifications are turned on again when the player already owns this playlist.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setNotificationEnabled(true);
			}

			// Relies on recyclerView having been created in onCreate.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setCacheApi(audioCacheService);
			}

			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();

			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		// Drops every reference to the lost cache service, including the adapter's, so rows stop
		// querying it.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			trackInfoStore = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setCacheApi(null);
			}
		}
	};

	/**
	 * Builds the text to share, "Title (album, artist, date) uri", and wraps it in the
	 * listening_to string. For example, title "Ep1", artist "Show" and no album or date give "Ep1
	 * (Show) " followed by the uri. Without a title only the uri is used, and a null item gives an
	 * empty string before wrapping.
	 */
	private String describeTrack(AudioItem item) {
		String result = "";

		if (item != null && item.title != null && item.title.length() > 0) {
			String trackText = item.title;
			String trackAlbum = item.album;
			String trackArtist = item.artist;
			String trackYear = item.pubDate;

			boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
			boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
			boolean hasYear = trackYear != null && trackYear.length() > 0;

			// Parentheses are added only when at least one of album, artist or date is present.
			if (hasAlbum || hasArtist || hasYear) {
				trackText = trackText + " (";

				if (hasAlbum) {
					trackText = trackText + trackAlbum;

					if (hasArtist) {
						trackText = trackText + ", " + trackArtist;
					}

					if (hasYear) {
						// pubDate is parsed and then formatted as an abbreviated date in the
						// device's locale.
						Date date = DateParser.parse(trackYear);
						trackText = trackText + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				}
				else if (hasArtist) {
					trackText = trackText + trackArtist;

					if (hasYear) {
						Date date = DateParser.parse(trackYear);
						trackText = trackText + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				}
				else if (hasYear) {
					Date date = DateParser.parse(trackYear);
					trackText = trackText + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}

				trackText = trackText + ")";
			}

			if (trackText.length() > 0) {
				result = result + trackText + " ";
			}

			result = result + item.uri;
		}
		else {
			// An item with no title falls back to its uri alone, and only when that uri is
			// non-empty.
			if (item != null && item.uri != null && item.uri.length() > 0) {
				result = result + item.uri;
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Returns false only when the TelephonyManager reports PHONE_TYPE_NONE; if no manager is
	 * returned, the device counts as phone capable.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null) {
			int phoneType = tm.getPhoneType();

			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}

		return true;
	}

	/**
	 * saveToStorage checks this first and shows a toast without trying to save when storage is not
	 * mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Records the pending action, then asks for WRITE_EXTERNAL_STORAGE if it is missing and
	 * returns, so onRequestPermissionsResult finishes the job. With the permission already
	 * granted, it saves at once and clears the pending pair.
	 */
	private void saveWithStoragePermission(int type, final int trackIndex) {
		pendingRequestCode = type;
		pendingRequestItem = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The platform says when a rationale should come first; the request then waits until
			// the user presses OK in the dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String description = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode equals the menu type here, so the result
								// arrives under the matching *_PERMISSION_REQUEST code.
								ActivityCompat.requestPermissions(Podcast31141.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							// Any answer other than OK drops the pending action, so a later result
							// cannot act on a stale track.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestItem = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestItem = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestItem = -1;
					}
				};

				showPermissionRationale(description, onClickListener, onCancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}

			// Returns without clearing the pending pair, because the permission callback still
			// needs it.
			return;
		}

		// Maps the menu type to a RingtoneManager type, for example MENU_ALARM (3) to TYPE_ALARM;
		// other types save nothing.
		switch (type) {
			case MENU_RINGTONE:
				saveToStorage(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case MENU_NOTIFICATION:
				saveToStorage(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case MENU_ALARM:
				saveToStorage(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingRequestCode = -1;
		pendingRequestItem = -1;
	}

	/**
	 * From Android M on, changing system sounds needs an explicit grant; earlier versions always
	 * return true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Stores the pending pair and shows a rationale. OK opens the system write settings page for
	 * this package, and onActivityResult then continues into saveWithStoragePermission, so one
	 * ringtone can need two grants in turn.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingRequestCode = type;
		pendingRequestItem = trackIndex;
        String description = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri targets this app's own entry on the settings page.
                        intent.setData(Uri.parse("package:net.rendavo.mohamedelfaid"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        };

        // Cancel and back both clear the pending pair through the listeners.
        showPermissionRationale(description, onClickListener, onCancelListener);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 */
	private void showPermissionRationale(String description, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(description).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create();

		dialog.show();
	}

	/**
	 * Moves the playlist to the track, then starts the service on it, but only when the adapter
	 * returns an item for that index and the service reference exists.
	 */
	private void playTrackAt(int trackIndex) {
		PlaylistAdapter adapter = null;
		AudioItem item = null;

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null) {
			// The item comes from the adapter, not from the playlist, so a row must exist for the
			// index.
			item = (AudioItem) adapter.getItem(trackIndex);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setNotificationEnabled(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, Podcast31141.this, audioService.getClass());
			intent.putExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX", trackIndex);

			// Resumes from the progress the cache service has stored; for example, progress 0
			// sends SEEK_TO 0, while -1 sends no seek extra.
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(item.uri);

				if (progress >= 0) {
					intent.putExtra("net.rendavo.mohamedelfaid.extra.SEEK_TO", progress);
				}
			}

			// Starting the service as well as binding it lets playback continue after onStop
			// unbinds.
			startService(intent);
			// Cleared so that showStatusText looks the view up again the next time it runs.
			trackTitleView = null;

			// Binds with the same play intent when no connection exists yet.
			if (!audioServiceBound) {
				audioServiceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAge as the MAX_AGE_MILLISECS
	 * extra; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("net.rendavo.mohamedelfaid.Podcast31141.PlaylistManager.action.LOAD", null, Podcast31141.this, Podcast31141_PlaylistManager.class);
		intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Keeps the list and seek bar in line with the player's broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignores every broadcast unless the service owns this playlist, so a player working
			// on another playlist does not change this screen.
			if (!isPlaylistPlaying()) {
				return;
			}

			// Any state change redraws all rows, because the play state shows on each row.
			if ("net.rendavo.mohamedelfaid.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.STATE");
				int playerType = intent.getIntExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.rendavo.mohamedelfaid.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only while a seek bar is attached; onStop clears it.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("net.rendavo.mohamedelfaid.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}

					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
			}
			else if ("net.rendavo.mohamedelfaid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("net.rendavo.mohamedelfaid.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("net.rendavo.mohamedelfaid.broadcast.ERROR".equals(action)) {
				// Only a non-null error message is shown, in the track title view.
				String error = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.ERROR_MESSAGE");

				if (error != null) {
					showStatusText(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.rendavo.mohamedelfaid.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("net.rendavo.mohamedelfaid.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the manager's results and installs the new playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.rendavo.mohamedelfaid.Podcast31141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: the service takes the new list only
				// if it has none or held this screen's previous list.
				boolean addAsPlayer = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				// The loaded playlist's modes are overridden: repeat becomes OFF and the order
				// comes from getPlaybackOrder.
				Playlist.RepeatMode saveRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder savePlaybackOrder = getPlaybackOrder();

				// The manager passes its result through a static current playlist, not through the
				// broadcast.
				Playlist loadedPlaylist = Podcast31141_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = saveRepeatMode;
					playlist.playbackOrder = savePlaybackOrder;
					// Merging comes before refreshEpisodeList, so the autoplay checks there see
					// the service already holding this list.
					mergePlaylists(playlist);
					refreshEpisodeList();
					// The loaded list, with its modes reset, is written back to PLAYLIST_FILENAME.
					savePlaylistFile();

					if (addAsPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("net.rendavo.mohamedelfaid.Podcast31141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file exists, so the list is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("net.rendavo.mohamedelfaid.Podcast31141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except that nothing is saved here, because expandPlaylist
				// already asked the manager to save after expanding.
				boolean addAsPlayer = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode saveRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder savePlaybackOrder = getPlaybackOrder();
				Playlist loadedPlaylist = Podcast31141_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = saveRepeatMode;
					playlist.playbackOrder = savePlaybackOrder;
					mergePlaylists(playlist);
					refreshEpisodeList();

					if (addAsPlayer) {

						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// Progress is hidden whether or not a playlist arrived.
				hideRefreshProgress();
			}
			else if ("net.rendavo.mohamedelfaid.Podcast31141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("net.rendavo.mohamedelfaid.Podcast31141.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// The status travels as an enum name; a name that PlaylistStatus does not
					// define makes valueOf throw IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Seeds the manager with an empty manual playlist, hands it the four resource arrays, asks it
	 * to save when done and shows refresh progress; the result arrives as PLAYLIST_EXPANDED or
	 * ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.rendavo.mohamedelfaid.Podcast31141.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast31141_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		// The same id onCreate gives the playlist built from resources, so both kinds of list
		// share one id.
		builder.id = "Podcast31141/podcast_playlist_0";
		builder.type = Playlist.PlaylistType.MANUAL;
		builder.playbackOrder = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "net.rendavo.mohamedelfaid.Podcast31141_Episode";

		// The manager reads its starting playlist from this static slot.
		Podcast31141_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31141_track_files);
		intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31141_track_titles);
		intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31141_track_descriptions);
		intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31141_track_types);
		intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter once, and after that only swaps its playlist and cache service, so rows
	 * are not rebuilt on each refresh.
	 */
	private void refreshEpisodeList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast31141);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);

				if (audioCacheService != null) {
					adapter.setCacheApi(audioCacheService);
				}
			}
		}

		// Scrolls back to the row index saved by saveListPosition.
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// This is parsed as isStopped() || (isPaused() && !playingThisPlaylist). For
				// example, a service paused on this same playlist does not start the track, while
				// one paused on another playlist does.
				boolean shouldPlayTrack = audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist;

				if (shouldPlayTrack) {
					playTrackAt(autoPlayTrackIndex);
				}

				// Cleared whether or not playback started, so a later refresh does not repeat the
				// request.
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else {
				if (autoPlayPending) {
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean shouldPlayTrack = audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist;

					if (shouldPlayTrack) {
						playTrackAt(0);
					}

					autoPlayPending = false;
				}
			}
		}
	}

	// Hands the playlist to the audio service, keeping the service's current track where possible
	private void mergePlaylists(Playlist newPlaylist) {
		// Callers pass the field playlist itself, so newPlaylist and playlist are the same object here. With
		// a different service playlist that is not isSameAs newPlaylist, it returns before handing anything
		// over.
		if (audioService != null && newPlaylist != null) {
			// Both the early return and the index search need the service's current playlist.
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				if (!servicePlaylist.isSamePlaylist(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Find the current track in the new playlist
					int currentTrackIndex = servicePlaylist.getCurrentIndex();

					// The service's own index is trusted only when it is set and still points at
					// the item the service is playing; otherwise the track is searched for in the
					// new list.
					if (currentTrackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();

						if (serviceTrack != null) {
							// Try to find the track by AudioItem
							currentTrackIndex = newPlaylist.indexOf(serviceTrack);

							// Falling back to the uri finds the track when the item itself does
							// not match, for example after the list was rebuilt.
							if (currentTrackIndex == -1) {
								// Try to find the track by URI
								currentTrackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
							}
						}
						else {
							// With no current item in the service, -1 means no position is carried
							// over.
							currentTrackIndex = -1;
						}
					}

					// An index of -1 is rejected here, so the new list keeps its own current
					// index.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}

				// Copies the player's state so that rows and the context menu read it from the
				// playlist.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// Also reached when the service has no playlist, which then simply takes the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The result starts as SEQUENTIAL, and that is the order returned; builders, the loader and
	 * the shuffle indicator all take the order from here.
	 */
	private Playlist.PlaybackOrder getPlaybackOrder() {
		Playlist.PlaybackOrder result = Playlist.PlaybackOrder.SEQUENTIAL;

		if (result == null) {
			if (playlist != null) {
				result = playlist.playbackOrder;
			}
			else
			if (audioService != null) {
				result = audioService.getPlaybackOrder();
			}
			else {
				result = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Applies the mode to the service and to the playlist, saves it, and optionally shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Saved as REPEAT_MODE in the shared preferences file that this name selects; commit
		// writes synchronously.
		SharedPreferences prefs = getSharedPreferences("net.rendavo.mohamedelfaid.SoundBoardActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			// One Toast is reused, so quick taps replace its text instead of queuing several
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastMsg);
				toast.show();
			}
		}
	}

	/**
	 * Saves the first fully visible row together with the playlist's player state and current
	 * track in this activity's private preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 means no row is fully visible (an empty list, for example), so 0 is saved.
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The saved index defaults to 0 when nothing was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * True only when both references exist and the service holds this same playlist; it shows
	 * ownership, not that audio is playing.
	 */
	private boolean isPlaylistPlaying() {
		if (audioService != null && playlist != null) {
			return playlist.isSameAs(audioService.getPlaylist());
		}

		return false;
	}

	/**
	 * The SAVE intent carries only the file name; the playlist itself goes through
	 * setCurrentPlaylist, which runs before the service is started.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("net.rendavo.mohamedelfaid.Podcast31141.PlaylistManager.action.SAVE", null, Podcast31141.this, Podcast31141_PlaylistManager.class);
		intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast31141_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Returns the label for a RingtoneManager type; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		int resId = -1;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream and, for ringtones, that the device has a phone. It then hands the item,
	 * its folder and the type to SetRingtoneService, and each failed check shows a toast.
	 */
	private void saveToStorage(int trackIndex, int type) {
		Intent intent = null;

		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					// A live stream has no file that could be set as a sound.
					if (item.type.isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					else {
						// Only the ringtone type needs phone capability; notification and alarm
						// sounds skip this check.
						if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
							String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						}
						else {
							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.rendavo.mohamedelfaid.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("net.rendavo.mohamedelfaid.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.rendavo.mohamedelfaid.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True when the cache service is bound, the string is non-empty and the path the service gives
	 * for it exists on disk.
	 */
	private boolean canAccessCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Opens the episode screen for the tapped row; negative indexes are ignored.
	 */
	@Override
	public final void onEpisodeSelected(final int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		Intent intent = new Intent(Podcast31141.this, Podcast31141_Episode.class);
		// CLEAR_TOP brings back an episode screen already on the stack and does not stack another
		// one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		// The episode screen receives the playlist through the manager's static slot.
		Podcast31141_PlaylistManager.setCurrentPlaylist(playlist);

		ActivityLauncher launcher = new ActivityLauncher(Podcast31141.this, intent);
		// The launcher is passed to the interstitial helper, which starts the episode screen.
		AdLoader.showInterstitial(Podcast31141.this, launcher);
	}

	/**
	 * Every entry's group id is the action and its item id the track index. Remote episodes that
	 * are not cached get download and stream entries based on cache state; local or cached ones
	 * get play controls based on the playlist's player state. Without a cache service only Share
	 * can appear.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);

		if (item != null) {
			menu.setHeaderTitle(item.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCacheService != null) {
			// Means the service owns this playlist; the next line narrows it to this track being
			// the current one.
			boolean isCurrentTrack = (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
			boolean isThisTrackCurrent = isCurrentTrack && playlist.isCurrentIndex(trackIndex);

			// This branch covers remote episodes that are neither a local file nor cached.
			if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
				if (cacheMenuEnabled) {
					CacheItem.CacheState state = audioCacheService.getStatus(item.uri);

					// Offer downloading when the item is not queued, downloading, downloaded or playing
					if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
						// If item is not currently streaming, add a Download and Play option
						if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(MENU_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
						}

						menu.add(MENU_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
					}
				}

				// Cancel is offered only during a download, even when the download entries are
				// turned off.
				if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
					menu.add(MENU_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}

				{
					CacheItem.CacheState state = audioCacheService.getStatus(item.uri);

					// For example, a QUEUED or STOPPED episode gets Stream, while one already
					// streaming or downloaded does not.
					if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
						// If item is not currently playing or downloading, add a Stream option
						menu.add(MENU_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
					}
				}

				// Pause and stop in this branch use the live service state.
				if (isThisTrackCurrent && audioService.isPlaying()) {
					menu.add(MENU_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
				}

				if (isThisTrackCurrent && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(MENU_STOP, trackIndex, 0, R.string.audio_context_menu_stop);

					// Rewind appears for the current track when its position is past 0, and for
					// any other track when its saved progress is above 0.
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
			}
			else {
				// This branch reads the state that mergePlaylists copied onto the playlist.
				AudioService.PlaybackState state = playlist.playerState;

				// Play is offered unless this exact track is the current one and playing.
				if (!isThisTrackCurrent ||
						state != AudioService.PlaybackState.Playing) {
					menu.add(MENU_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
				}

				// Pause covers Preparing too, so a track that is still loading can be paused.
				if (isThisTrackCurrent) {
					if (state == AudioService.PlaybackState.Playing || state ==
							AudioService.PlaybackState.Preparing) {
						menu.add(MENU_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
					}

					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(MENU_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
					}

					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}

				// Delete is offered only for a file held in the cache.
				if (item != null && audioCacheService.isCached(item.uri)) {
					menu.add(MENU_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Share can be added whatever the cache state.
		if (shareAllowed) {
			menu.add(MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Handles the toolbar items; repeat items with no playlist, the shuffle items and unknown
	 * items fall through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		Intent intent;

		switch (itemId) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				this.startActivity(intent);
				return (true);

			case R.id.share:
				String announcement = "";

				// Prefers the player's now-playing text, leaving out the no_track placeholder,
				// followed by the current item's uri.
				if (audioService != null && audioService.hasNowPlaying()) {
					String currentTrack = audioService.getNowPlayingText();

					if (currentTrack != null && currentTrack.length() > 0 &&
							!currentTrack.equals(getString(R.string.no_track))) {
						announcement = getString(R.string.listening_to, currentTrack);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null) {
						if (announcement.length() > 0) {
							announcement = announcement + " ";
						}

						announcement = announcement + currentItem.uri;
					}
				}
				else {
					// With nothing playing, the playlist's own current track is described instead.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						announcement = describeTrack(playlist.getCurrentItem());
					}
				}

				// The app name is the last fallback, so the shared text is never empty.
				if (announcement.length() == 0) {
					announcement = getString(R.string.listening_to, AppHelper.getAppName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, announcement);
				startActivity(shareIntent);
				return (true);

			case R.id.refresh:
				// Saves the scroll position before expanding, so refreshEpisodeList can return to
				// it.
				saveListPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				return (true);

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return (true);
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return (true);
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return (true);
				}

				break;

			// The playback order is not changed from the menu
			case R.id.shuffle_mode_on:
				break;

			case R.id.shuffle_mode_off:
				break;

			// Shows a toast and stays on this screen unless the service owns this playlist and it
			// has a current index.
			case R.id.goto_current_track:
				if ((playlist == null || audioService == null) || (!playlist.isSameAs(audioService.getPlaylist())
						|| playlist.getCurrentIndex() == -1)) {
					String msg = getString(R.string.no_current_track);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					return (true);
				}

				// Go to current track
				int trackIndex = playlist.getCurrentIndex();

				intent = new Intent(Podcast31141.this, Podcast31141_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", trackIndex);
				// The episode screen reads this playlist from the manager's static slot.
				Podcast31141_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
				return (true);

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, Podcast31141.this,
							audioService.getClass());
					startService(intent);
				}

				return (true);
		}

		return (super.onOptionsItemSelected(item));
	}

	/**
	 * Removes Share and Refresh when their flags are off, and keeps the refresh item so progress
	 * can be shown on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				if (shareActionVisible) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}

				if (shareActionVisible) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Shows progress that was requested before the menu existed.
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			// Without this item, showRefreshProgress can only set the deferred flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Go-to-current-track is visible only when the service owns this playlist and a track is
	 * selected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		item = menu.findItem(R.id.goto_current_track);

		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean trackSelected = playlist.getCurrentIndex() != -1;

				if (playingCurrentPlaylist && trackSelected) {
					visible = true;
				}
			}

			item.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Carries out a context menu entry; the group id chooses the action and the item id is the
	 * track index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex;
		trackIndex = item.getItemId();

		// An item id of -1 marks an entry that did not come from populateContextMenu.
		if (trackIndex == -1) {
			return (super.onContextItemSelected(item));
		}

		int menuAction = item.getGroupId();

		switch (menuAction) {
			case MENU_RINGTONE:
				if (ringtoneAllowed) {
					// Write settings comes first; the storage permission follows in
					// saveWithStoragePermission, directly or after the settings screen returns.
					if (canWriteSettings()) {
						saveWithStoragePermission(MENU_RINGTONE, trackIndex);
					}
					else {
						requestWriteSettingsPermission(MENU_RINGTONE, trackIndex);
					}
				}

				break;

			case MENU_NOTIFICATION:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						saveWithStoragePermission(MENU_NOTIFICATION, trackIndex);
					}
					else {
						requestWriteSettingsPermission(MENU_NOTIFICATION, trackIndex);
					}
				}

				break;

			case MENU_ALARM:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						saveWithStoragePermission(MENU_ALARM, trackIndex);
					}
					else {
						requestWriteSettingsPermission(MENU_ALARM, trackIndex);
					}
				}

				break;

			case MENU_SHARE:
				if (shareAllowed) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null) {
							String title = describeTrack(audioItem);

							// describeTrack always wraps its text, so this fallback to the app
							// name comes into play only if the wrapped string is empty.
							if (title.length() == 0) {
								title = getString(R.string.listening_to, AppHelper.getAppName(this, themeColor));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				break;

			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					// Downloads are offered only for remote episodes that are not live streams.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A fresh code keeps this PendingIntent from replacing one made for
						// another track.
						int requestCode = RequestCodes.next();
						PendingIntent intent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

						if (intent != null) {
							// A bound service is called directly; otherwise a DOWNLOAD intent
							// starts the service with AUTOPLAY and the play intent as extras.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, intent);
							}
							else {
								Intent downloadIntent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY_INTENT", intent);
								startService(downloadIntent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;

			case MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Same split as above, with autoplay turned off.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false);
						}
						else {
							Intent intent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				break;

			// Cancelling needs a bound cache service; there is no intent route for it.
			case MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				break;

			// Pause and stop act only when the service owns this playlist and this track is the
			// current one.
			case MENU_PAUSE:
				// If current audio service is playing the current playlist, then pause the audio
				// service too
				if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex))) {
					audioService.playerType = 2;
					audioService.setNotificationEnabled(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, Podcast31141.this,
							audioService.getClass());
					startService(intent);
				}

				break;

			case MENU_STOP:
				// If current audio service is playing the current playlist, then stop the audio
				// service too
				if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex))) {
					audioService.playerType = 2;
					audioService.setNotificationEnabled(true);
					Intent intent = new Intent(audioService.getStopAction(), null, Podcast31141.this,
							audioService.getClass());
					startService(intent);
				}

				break;

			// Stream and Play share one path; the player decides how the item is played.
			case MENU_STREAM:
			case MENU_PLAY:
				playTrackAt(trackIndex);
				buildEventName();
				getActivityTitleForAnalytics();
				break;

			// For the current track this seeks the player to 0 and clears the saved progress; for
			// any other track it clears only the saved progress. Rows are then redrawn.
			case MENU_REWIND: { // Rewind
				if (audioService != null && playlist != null) {
					boolean needRefresh = false;

					// If current audio service is in control of this playlist, then rewind the audio
					// player
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setNotificationEnabled(true);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}

						needRefresh = true;
					}
					else {
						// Find corresponding item in cache manager
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							needRefresh = true;
						}
					}

					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			// Deletes the cached file directly when bound, or through a DELETE intent otherwise.
			case MENU_DELETE: { // Delete downloaded audio
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent intent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
			}
			break;

			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						// The item is stored first because onPrepareDialog of the progress dialog
						// reads it to start the lookup.
						pendingTrackItem = audioItem;
						showDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
					}
				}

				break;

			default:
				return (super.onContextItemSelected(item));
		}

		return (true);
	}

	/**
	 * Returning from the write settings screen checks the grant again and then moves on to the
	 * storage permission with the pending action.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_PERMISSION_REQUEST:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestItem != -1) {
						saveWithStoragePermission(pendingRequestCode,
								pendingRequestItem);
					}
				}
				else {
					// Without the grant the pending action is dropped.
					pendingRequestCode = -1;
					pendingRequestItem = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the menu type (1, 2 or 3); a granted result saves the pending track with
	 * the matching sound type, and a denial saves nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveToStorage(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveToStorage(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveToStorage(pendingRequestItem, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared after every result, including denials and codes passed on to the base class.
		pendingRequestCode = -1;
		pendingRequestItem = -1;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The parent screens' class names come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31141_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * -1 means no swatch color, and the previous value is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColorSwatch = swatchColor;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player bar buttons and the repeat indicator.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, Podcast31141.this, audioService.getClass());
					// Plays the playlist's current index, or 0 when there is no playlist.
					intent.putExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 2);
					startService(intent);
					buildEventName();
					String title = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Podcast31141.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Podcast31141.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service owns this playlist it moves tracks; otherwise only the local
				// index moves and rows are redrawn.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast31141.this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Podcast31141.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Podcast31141.this,
							audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Podcast31141.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Only the message is looked up; the playback order itself is left unchanged
				boolean shuffleOn = (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL);
				int stringId = shuffleOn ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off;
				getString(stringId);
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, tapping
				// while on ONE_TRACK sets ALL_TRACKS and shows repeating_all_songs.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				int stringId = -1;

				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						stringId = R.string.repeating_current_song;
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						stringId = R.string.repeating_all_songs;
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						stringId = R.string.repeat_is_off;
						break;

					default:
						break;
				}

				String toastMsg = getString(stringId);
				setRepeatMode(repeatMode, toastMsg);
			}
		}
	}

	/**
	 * Lower-cases the category and appends a suffix: "Podcast" gives "podcast_event".
	 */
	private static String buildEventName() {
		return (SAVE_EVENT_CATEGORY.toLowerCase() + "_event");
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * For an expandable playlist, reads the manager's saved status: EXPANDED expands again, SAVED
	 * loads the file if it is no older than 24 hours (86,400,000 ms), and any other status changes
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast31141_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Set when the activity is kept across a configuration change; onPause sets it back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending info item, the dialog fields and scroll offset, the refresh flags and the
	 * status text; onCreate reads the same keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is read from the live dialog view, so it is saved only while the
			// dialog is showing.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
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

	/**
	 * Cancelling the lookup means AsyncTask skips onPostExecute, so no result reaches this
	 * finished activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves the scroll position and player state on every pause, so restoreListPosition has fresh
	 * values.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Refreshes the play mode, binds both services unless a bind is already under way, and
	 * registers each receiver that is not registered yet.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playMode = PodcastPreferences.getPlayMode(this);

		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			// The START action binds without asking the player to play anything.
			Intent intent2 = new Intent("net.rendavo.mohamedelfaid.audio.action.START", null, Podcast31141.this, AudioService.class);
			intent2.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 2);
			bindService(intent2, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheBindRequested) {
			audioCacheBindRequested = true;
			Intent intent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the cache service as well as binding it keeps it running after onStop
			// unbinds.
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null) {
			// An already bound service reselects and merges the cache files, just as a fresh
			// connection does.
			audioCacheService.selectCache(CACHE_FILENAME);
			audioCacheService.loadAndMerge(CACHE_MANAGER_FILENAME);
		}

		// Each receiver is registered only while its field is null; onStop clears the fields, so
		// registrations are never doubled.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("net.rendavo.mohamedelfaid.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.DELETED");
			filter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.LOADED");
			filter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.CANCELLED");
			filter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.rendavo.mohamedelfaid.broadcast.STATE_CHANGED");
			filter.addAction("net.rendavo.mohamedelfaid.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.rendavo.mohamedelfaid.broadcast.POSITION_CHANGED");
			filter.addAction("net.rendavo.mohamedelfaid.broadcast.TRACK_CHANGED");
			filter.addAction("net.rendavo.mohamedelfaid.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.rendavo.mohamedelfaid.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.rendavo.mohamedelfaid.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.rendavo.mohamedelfaid.Podcast31141.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.rendavo.mohamedelfaid.Podcast31141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.rendavo.mohamedelfaid.Podcast31141.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.rendavo.mohamedelfaid.Podcast31141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.rendavo.mohamedelfaid.Podcast31141.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves the playlist, cancels the sync, unbinds both services, unregisters all four receivers
	 * and drops view references.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the expandable playlist unless the manager is already saving or expanding it
		if (playlistExpandable && !Podcast31141_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when only a bind was requested, so a connection that is still pending is
		// released as well.
		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}

		{
			// The adapter lets go of the cache service before it is unbound.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setCacheApi(null);
			}
		}

		// The cache is saved while the service reference is still set; it is cleared a few lines
		// further on.
		AudioCacheService.saveCache(this, audioCacheService);

		if (audioCacheBound || audioCacheBindRequested) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these makes their lookups and updates start again from scratch after the next
		// onStart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Sets up the list, restores saved state, records any autoplay track from the intent, and then
	 * either starts the playlist load or builds the playlist straight from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		super.setToolbarTitle(R.string.Podcast31141_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the accent color has not been read yet.
		if (themeColor == -1) {
			themeColor = AppHelper.getAccentColor(this);
		}

		// True when the info dialog was showing or a lookup was pending before recreation.
		boolean trackInfoActive = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoActive = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null) {
				trackInfoActive = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Shows the restored status text in the track title view again.
			if (statusText != null) {
				showStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get parameters from the intent
		Intent intent = getIntent();

		/*
		 * Skip the notification list and go directly to playing a track
		 */
		if ((intent != null) && (savedInstanceState == null)) {
			// -1 means no track was requested; any index is played once a service and playlist are
			// present. A screen made again (after a rotation, say) has played it already.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Only autoPlayTrackIndex can start playback after creation, because this flag begins
		// cleared.
		autoPlayPending = false;

		// When the manager is busy, its broadcasts will deliver the playlist, so no new request is
		// sent.
		if (!Podcast31141_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31141_track_types, R.array.Podcast31141_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAge is 0 when track info was active; otherwise it is 24 hours, 24*60*60*1000
				// = 86,400,000 ms, which still fits in an int.
				final long maxAge = (trackInfoActive || showingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast31141/podcast_playlist_0";

				// Reads files, titles, descriptions and types from four parallel resource arrays.
				Playlist.PlaylistBuilder tracksBuilder = builder.loadFromResources(this, R.array.Podcast31141_track_files, R.array.Podcast31141_track_titles, R.array.Podcast31141_track_descriptions, R.array.Podcast31141_track_types);
				tracksBuilder.type = Playlist.PlaylistType.MANUAL;
				tracksBuilder.playbackOrder = getPlaybackOrder();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.detailActivityClassName = "net.rendavo.mohamedelfaid.Podcast31141_Episode";
				playlist = tracksBuilder.build();

				refreshEpisodeList();
			}
		}
		else {
			// A new screen has no saved flags, so it finds out here whether the playlist is
			// expandable.
			if (savedInstanceState == null) // First time
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31141_track_types, R.array.Podcast31141_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Keeps showing progress for an expansion that is still running.
			if (Podcast31141_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			// The rotation is recorded once, at creation.
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the two dialogs by id; any other id goes to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case GETTING_TRACK_INFO_PROGRESS_DIALOG: {
				ProgressDialog pd;
				dialog = pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the dialog cancels the task
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the lookup and removes the dialog,
						// so the next showDialog builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
			}
			break;

			case TRACK_INFO_DIALOG:
				// Inflated once and kept, so onPrepareDialog and onSaveInstanceState can find its
				// child views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int whichButton) {
						// Either button or cancelling clears showingTrackInfo, so the dialog is
						// not marked as open after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, fills the five sections and restores the scroll. For the progress
	 * dialog, starts the metadata lookup matching the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					// An empty title is replaced by the track_has_no_title string.
					String titleContent = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleText.setText(titleContent);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Each section's heading, line and text are shown only when its value is non-empty
				// and are removed from layout (GONE) otherwise; album, year, the listener stats
				// and description below follow the same rule.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						/*
						 * Scroll dialog to last saved
						 * location
						 */
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the scroll happens after the description has been laid
							// out.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_PROGRESS_DIALOG) {
			if (pendingTrackItem != null) {
				final AudioItem item = pendingTrackItem;

				// A live stream whose uri differs from lastBadHtml is looked up with UrlInfoTask;
				// one that matches gets the dialog at once with empty info.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						TrackInfoListener handler = new TrackInfoListener() {
							@Override
							public void onTrackInfo(StreamInfo result) {
								showTrackInfoDialog(item, result);
							}
						};
						UrlInfoTask task = new UrlInfoTask(handler);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else {
						showTrackInfoDialog(item, StreamInfo.empty());
					}
				}
				else {
					pendingTrackItem = item;
					TrackInfoListener infoHandler = new TrackInfoListener() {
						@Override
						public void onTrackInfo(StreamInfo result) {
							showTrackInfoDialog(item, result);
						}
					};

					// An asset is opened through the AssetManager and its descriptor is passed to
					// AssetInfoTask; every other item's uri goes to StreamInfoTask.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(infoHandler);
						trackInfoTask = task;

						try {
							String assetPath = item.uri;
							String playlistFolder = playlist.folder;

							// A non-empty playlist folder prefixes the path; for example, folder
							// "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								assetPath = playlistFolder + "/" + assetPath;
							}

							AssetFileDescriptor afd = getAssets().openFd(assetPath);

							task.execute(afd);
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still appears, with only
							// the item's own title and description.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									public final void run() {
										showTrackInfoDialog(item, StreamInfo.empty());
									}
								});
							}
						}
					}
					else {
						StreamInfoTask task = new StreamInfoTask(infoHandler);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else {
				// With no pending item there is nothing to look up, so the progress dialog is
				// removed after this prepare call returns.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						public final void run() {
							removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
						}
					});
				}
			}
		}
	}

	/**
	 * Clears the task and pending item at once, then on the UI thread swaps the progress dialog
	 * for the info dialog.
	 */
	private void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);

					// Any non-null info other than the StreamInfo.empty() value fills the stream
					// stats; otherwise only the item's title is shown.
					if (info != null && info != StreamInfo.empty()) {
						StringBuilder shoutcastInfoSb = new StringBuilder();
						String newLine = System.getProperty("line.separator");
						// A non-empty song title goes under the episode title after a blank line;
						// for example "Live", a blank line, then "Tune".
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newLine +
								newLine + info.getSongTitle() : item.title;
						// An onlineStatus other than 0 reads as online.
						boolean active = info.onlineStatus != 0;
						shoutcastInfoSb.append(getString(active ? R.string.metadata_status_online
								: R.string.metadata_status_offline));
						shoutcastInfoSb.append(newLine);
						shoutcastInfoSb.append(getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners));
						shoutcastInfoSb.append(newLine);
						shoutcastInfoSb.append(getString(R.string.metadata_peak_listeners,
								info.peakListeners));
						shoutcastInfoSb.append(newLine);
						shoutcastInfoSb.append(getString(R.string.metadata_max_listeners,
								info.maxListeners));
						shoutcastInfoSb.append(newLine);
						shoutcastInfoSb.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = shoutcastInfoSb.toString();
						// A stream result has no artist, album or year, so those sections are
						// hidden.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
					}
					else {
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoTitle = item.title;
					}

					trackInfoDescription = item.description;
					// Each new dialog opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; for example, "a" against a null
	 * lastBadHtml gives true, and a null uri always gives false.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Keeps the text for onSaveInstanceState and finds the view lazily, because onStop and
	 * playTrackAt clear it.
	 */
	private void showStatusText(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Before the menu exists, only the flag is set; otherwise the refresh item's action view is
	 * expanded and the flag cleared.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem == null) {
			startProgressWhenReady = true;
		}
		else {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
	}

	/**
	 * Also clears the deferred flag, so a menu built later does not show stale progress.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The view is looked up once and kept.
	 */
	private void setCurrentTime(String timeDisplay) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeDisplay);
		}
	}

	/**
	 * Runs on a background thread through the playlist, correcting each item's cache record
	 * against the file system and the player; it returns TRUE when anything changed, and
	 * onPostExecute then redraws.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean result = false;

			if (playlist != null && audioCacheService != null) {
				// Both settings are read once per run, not once per item.
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean interruptedDownloads = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, the empty item stands in, so no episode
					// here counts as the service's item.
					AudioItem serviceAudioItem = playingCurrentPlaylist ? audioService.getCurrentItem() :
							AudioItem.empty();
					int count = playlist.size();

					result = false;

					// The count is fixed at the start, and the loop ends early once the task is
					// cancelled.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean isServiceItem = item.isSameAs(serviceAudioItem);

							if (audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);

								// A record marked downloaded loses the mark when storage is gone
								// or the file no longer exists. A DOWNLOADED state without the
								// mark gains it if the file exists, and is reset to NONE if it
								// does not.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && canAccessCachedFile(cacheItem.fileName))) {
										audioCacheService.setDownloaded(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && canAccessCachedFile(cacheItem.fileName)) {
										audioCacheService.setDownloaded(uri, true);
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									result = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// With auto download on, a QUEUED remote episode that is not a
								// live stream is downloaded again.
								if (interruptedDownloads && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote()) {
										if (!item.type.isLiveStream()) {
											audioCacheService.download(item.uri, false);
										}
									}
								}
								else {
									// PLAYING or STREAMING on any episode other than the service's
									// current one is stale and becomes STOPPED.
									if ((state == CacheItem.CacheState.PLAYING || state ==
											CacheItem.CacheState.STREAMING)) {
										if (!playingCurrentPlaylist || !isServiceItem) {
											audioCacheService.setStatus(uri,
													CacheItem.CacheState.STOPPED);
											result = true;
										}
									}
								}
							}

							// The service's current episode gets its live state: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playingCurrentPlaylist && isServiceItem) {
								if (audioService.isPlaying()) {
									CacheItem.CacheState state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									audioCacheService.setStatus(uri, state);
									result = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without a player only the file checks run; playback states are left as they
					// are.
					int count = playlist.size();

					result = false;

					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.downloaded) {
									if (!(storageAvailable && canAccessCachedFile(cacheItem.fileName))) {
										audioCacheService.setDownloaded(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && canAccessCachedFile(cacheItem.fileName)) {
										audioCacheService.setDownloaded(uri, true);
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									result = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null) {
				if (audioCacheService != null) {
				}
			}

			return Boolean.valueOf(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean refreshRequired = (Boolean) result;

			// A cancelled task or a FALSE result skips the redraw.
			if (!isCancelled() && refreshRequired && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Updates the list from cache service broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"net.rendavo.mohamedelfaid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			}
			else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");

				// The toast appears only for a uri that belongs to this playlist.
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						int trackIndex = playlist.indexOfUri(fromUri);

						if (trackIndex != -1) {
							String deletedMsg = getString(R.string.downloaded_file_deleted);
							Toast.makeText(Podcast31141.this, deletedMsg, Toast.LENGTH_LONG).
									show();
						}
					}
				}
			}
			else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FILENAME");

				if (filename != null) {
					// Either cache file loading restarts the sync, so records are checked against
					// the merged data.
					if (filename.equals(CACHE_FILENAME) || filename.equals(CACHE_MANAGER_FILENAME)) {
						if (cacheSyncTask != null) {
							cacheSyncTask.cancel(true);
						}
						cacheSyncTask = new CacheSyncTask();

						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Intentionally blank
			}
			else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.ERROR".equals(action)) {
				// Only a non-empty error message is shown.
				String error = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.ERROR_MESSAGE");

				if (error != null && error.length() > 0) {
					Toast.makeText(Podcast31141.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
