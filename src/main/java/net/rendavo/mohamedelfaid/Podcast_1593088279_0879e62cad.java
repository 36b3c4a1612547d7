/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloads through a bound
 * AudioService and a bound AudioCacheService. onStart binds both services and registers four local
 * broadcast receivers. onStop saves state, cancels the cache sync, unbinds the services and
 * unregisters the receivers, so the service references are usable only between those two calls.
 * The playlist is either built from resource arrays at once or, when expandable, obtained from the
 * playlist manager service, whose broadcasts replace it, match it to the playing track and rebind
 * the adapter. Context-menu picks, buttons and options become service calls or intents, and saving
 * a track as a sound runs through a permission chain kept in permissionRequestType and
 * permissionTrackIndex.
 */
package net.rendavo.mohamedelfaid;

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
import android.support.v4.content.ContextCompat;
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
 * bindAdapter hands this activity to PlaylistAdapter as its listeners, so row taps come back
 * through onEpisodeSelected and long presses through populateContextMenu and
 * onContextItemSelected.
 */
public class Podcast_1593088279_0879e62cad extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.EpisodeClickListener,
	PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so all instances share one helper; isParentReachable is its only user here.
	 */
	private static AndromoActivity.AndromoActivityHelper navigationHelper = new AndromoActivity.AndromoActivityHelper();
	/**
	 * Gates the download and download-and-play entries in populateContextMenu; being static, one
	 * value holds for every instance.
	 */
	private static boolean downloadEnabled;

	/**
	 * Last text given to setTrackTitle, kept even when the title view cannot be found, so
	 * onSaveInstanceState can store it and onCreate can show it again after recreation.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy, but broadcasts, clicks and menu builds
	 * can arrive before binding finishes, so every use checks it for null first.
	 */
	private AudioService audioService;

	// Receivers
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * At most one sync runs at a time: each place that starts a task cancels the previous one
	 * first, and onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheSyncTask;

	// Instance properties
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * -1 means not yet resolved; onCreate replaces it with the accent colour, which is then passed
	 * when the app name is used in share text.
	 */
	int themeColor = -1;

	/**
	 * Pending save type (1 ringtone, 2 notification, 3 alarm) and its track index while a
	 * permission is being asked for; -1 in both means nothing is pending. They must outlive the
	 * rationale dialog and the settings screen so the result callbacks can finish the save.
	 */
	private int permissionRequestType = -1;
	private int permissionTrackIndex = -1;
	/**
	 * True when the track resource arrays need the playlist manager to expand them; it decides
	 * between loading and building in onCreate, and whether onRestart and onStop talk to the
	 * manager. It is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Read by onServiceConnected and bindAdapter, which play track 0 when it is set and then clear
	 * it.
	 */
	private boolean autoPlayPending;

	@SuppressWarnings("unused")
	private boolean configurationRetained;

	/**
	 * Held only while the refresh action is in the menu; startRefreshProgress and
	 * stopRefreshProgress expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh that began while refreshMenuItem was still null, so onCreateOptionsMenu
	 * can start the progress view once the item exists.
	 */
	private boolean refreshInProgress;
	/**
	 * Keeps the refresh item in the options menu; it is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean refreshActionNeeded;

	private Playlist playlist;
	private AudioCacheApi cacheSnapshot;
	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Created once and reused by setRepeatMode, so a quick run of repeat changes updates one
	 * toast's text instead of queuing a new toast each time.
	 */
	private Toast toast = null;
	@SuppressWarnings("unused")
	private int cachedPosition = -536870913;
	@SuppressWarnings("unused")
	private int cachedDuration = -536870913;
	@SuppressWarnings("unused")
	private int toolbarSwatch;
	/**
	 * serviceBinding marks a bindService call not yet answered; together the two flags keep
	 * onStart from binding twice and tell onStop whether unbindService is needed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Built with no looper argument while the activity is constructed, so its runnables run on the
	 * main thread; dialog changes from the info tasks are posted through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stores the type and track index first, so every later callback (rationale dialog, permission
	 * result) can find them. Without storage permission it either explains first or asks at once,
	 * using the type as the request code; with the permission it saves straight away. Example:
	 * type 2 with the permission held calls setTrackAsSound with the notification type, then
	 * resets both fields to -1.
	 */
	private void handleSaveRequest(int type, int trackIndex) {
		permissionRequestType = type;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							"android.permission.WRITE_EXTERNAL_STORAGE")) {
				// The rationale dialog passes one click listener for both buttons; only the
				// positive button goes on to the system request.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int id) {
								// Only the positive button keeps the pending type and index,
								// because the permission result still needs them.
								switch (id) {
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestType = -1;
									permissionTrackIndex = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE:
									// The pending type doubles as the request code, so
									// onRequestPermissionsResult can map the answer back to a
									// sound type; the track index stays stored for it.
									ActivityCompat.requestPermissions(Podcast_1593088279_0879e62cad.this,
											new String[] {
												"android.permission.WRITE_EXTERNAL_STORAGE"
											},
											permissionRequestType);
									return;
								default:
									permissionRequestType = -1;
									permissionTrackIndex = -1;
									return;
								}

							}
						}, new DialogInterface.OnCancelListener() {
							// Cancelling the dialog without pressing a button counts as declining
							// and drops the pending save.
							public final void onCancel(DialogInterface dialog) {
								permissionRequestType = -1;
								permissionTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed: ask straight away with the type as request code, leaving
				// the pending fields set for the result callback.
				ActivityCompat.requestPermissions(
						this,
						new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			// Save types 1, 2 and 3 map to the ringtone, notification and alarm sound types.
			switch (type) {
			case 1:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// The save has been handed on, so nothing remains pending.
			permissionRequestType = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load this screen's playlist file, passing the oldest
	 * age it will accept. The answer arrives in PlaylistManagerReceiver: LOADED adopts the
	 * playlist, NOT_LOADED makes the screen expand the playlist from resources instead.
	 */
	private void loadPlaylistIfStale(long maxAgeMs) {
		Intent intent = new Intent(
				"net.rendavo.mohamedelfaid.Podcast_1593088279_0879e62cad.PlaylistManager.action.LOAD");
		intent.setClass(this, Podcast_1593088279_0879e62cad_PlaylistManager.class);
		intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.FILENAME", "Podcast_1593088279_0879e62cad_playlist.json");
		intent.putExtra(
			"net.rendavo.mohamedelfaid.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMs);
		startService(intent);
	}

	/**
	 * Both buttons get the same listener, which tells them apart by the button id it receives; the
	 * cancel listener covers a dismissal with no button pressed.
	 */
	private void showPermissionDialog(String messageStr, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(messageStr)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create().show();
	}

	/**
	 * The info fetch running for the track-info dialog; the progress dialog's cancel listener and
	 * onDestroy cancel it, and showTrackInfoDialog clears it when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Track whose info is being fetched. onPrepareDialog for dialog 3 starts the fetch from it,
	 * and it is saved in onSaveInstanceState so onCreate can tell a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Restored in onCreate, saved in onSaveInstanceState, and compared against a URI by
	 * isNewBadHtml.
	 */
	volatile String lastBadHtml;

	/**
	 * Receives fetched metadata once the fetch is over, so the task and pending item are cleared
	 * before anything else. The dialog work is posted to the handler: it removes progress dialog
	 * 3, fills the trackInfo fields and shows dialog 2, whose onPrepareDialog copies those fields
	 * into the views.
	 */
	void showTrackInfoDialog(final AudioItem trackItem, final StreamInfo metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);

					String separator = System.getProperty("line.separator");

					// A status block is built only for real metadata, not for StreamInfo.empty().
					// With a song title the dialog title becomes the track title, a blank line and
					// the song title; example: title Ep 5 and song Intro give Ep 5, two line
					// separators, then Intro.
					if ((metadata != null) && (metadata != StreamInfo.empty())) {
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? trackItem.title + separator + separator + metadata.getSongTitle() : trackItem.title;

						StringBuilder sb = new StringBuilder();

						// Any non-zero onlineStatus counts as online.
						int statusStringId = metadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						sb.append(getString(statusStringId));
						sb.append(separator);
						sb.append(getString(R.string.metadata_current_listeners, new Object[] {Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}));
						sb.append(separator);
						sb.append(getString(R.string.metadata_peak_listeners, new Object[] {Integer.valueOf(metadata.peakListeners)}));
						sb.append(separator);
						sb.append(getString(R.string.metadata_max_listeners, new Object[] {Integer.valueOf(metadata.maxListeners)}));
						sb.append(separator);
						sb.append(getString(R.string.metadata_bitrate, new Object[] {Integer.valueOf(metadata.bitrate)}));
						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked here, so onPrepareDialog hides those
					// rows; only title, status block and description can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;

					// New contents open scrolled to the top, and trackInfoShowing lets
					// onPrepareDialog fill the views and survives recreation.
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);

					isNewBadHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * A finished fetch is no longer in progress, so a later save must not record it; the same
	 * first step as showTrackInfoDialog.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/** New track-info contents open at the top of the dialog. */
	void updateTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, any
	 * non-null URI counts as new, and a null URI never does.
	 */
	private boolean isNewBadHtml(String htmlUrl) {
		return (htmlUrl != null) && (!htmlUrl.equals(lastBadHtml));
	}

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
	 * onServiceConnected or bindAdapter can act on it first does so and resets it, so it is
	 * handled once; onCreate reads it only on a fresh start.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Used when the system-settings write permission is missing. It stores the pending save as
	 * handleSaveRequest does and, on OK, opens the system page with request code 50;
	 * onActivityResult then checks the permission again and resumes through handleSaveRequest,
	 * which may still ask for storage permission.
	 */
	private void requestWriteSettingsPermission(final int type, int trackIndex) {
		permissionRequestType = type;
		permissionTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int id) {
				switch (id){
				case DialogInterface.BUTTON_NEGATIVE:
					Podcast_1593088279_0879e62cad.this.permissionRequestType = -1;
					Podcast_1593088279_0879e62cad.this.permissionTrackIndex = -1;
					return;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package URI makes the settings page open on this app's own entry.
					intent.setData(Uri.parse("package:net.rendavo.mohamedelfaid"));
					startActivityForResult(intent, 50);
					return;
				default:
					permissionRequestType = -1;
					permissionTrackIndex = -1;
					return;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * shareEnabled gates the per-row share entry and its handler; shareMenuVisible separately
	 * decides the toolbar share item in onCreateOptionsMenu.
	 */
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;
	/**
	 * True while the track-info dialog is up; its OK button and cancel clear it. It is saved
	 * across recreation, and when true at onCreate it forces a playlist load with maximum age 0.
	 */
	boolean trackInfoShowing;
	/**
	 * The text is stored in statusText even when no view is found, so it can be saved and shown
	 * again; the view is looked up lazily because onStop and playTrackAt drop the reference.
	 */
	private void setTrackTitle(String titleString) {
		statusText = titleString;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleString);
		}
	}

	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time view: blinkVisible holds the visibility this tick applies
	 * and is then inverted for the next tick. Nothing happens while the view reference is null.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = (!blinkVisible);
			}
		}
	});
	/**
	 * Copies the service's playback position into the seek bar and time label, then reposts itself
	 * one second later only while the service is playing, so the loop ends by itself on pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					// -1 from the service means no position; the label then reads 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
						}
					} else {
						seekBar.setProgress(seekPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					// Posted on the seek bar, so the next tick runs on the main thread after the
					// delay.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Inner classes
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED both adopt the
		 * manager's current playlist, match its current track to what the service plays, hand it
		 * to the service and rebind the adapter; LOADED also saves it, EXPANDED also ends the
		 * refresh progress. NOT_LOADED falls back to expanding, and an ERROR whose status is
		 * ERROR_EXPANDING ends the progress.
		 */
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			String action = intent.getAction();
			if ("net.rendavo.mohamedelfaid.Podcast_1593088279_0879e62cad.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Worked out against the old list before playlist is replaced: true when the
				// service has no playlist or holds the one this screen showed.
				boolean playPending = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

				// The adopted list gets repeat OFF and the order from getShuffleMode, whatever the
				// loaded data says.
				Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder previousShuffleMode = getShuffleMode();

				// Read through the manager's static getter; null means nothing to adopt and the
				// broadcast changes nothing.
				Playlist savedPlaylist = Podcast_1593088279_0879e62cad_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.playbackOrder = previousShuffleMode;

					if ((audioService != null) && (savedPlaylist != null)) {
						Playlist currentPlaylist = audioService.getPlaylist();
						if (currentPlaylist != null) {
							Playlist.prepare();

							// When the service's list fails isSamePlaylist it must still pass
							// isSameAs, or the handler returns here without rebinding, saving or
							// refreshing the menu.
							if (!currentPlaylist.isSamePlaylist(playlist)) {
								if (!currentPlaylist.isSameAs(savedPlaylist)) {
									return;
								}

								// The service list's index is trusted only when it holds the item
								// the service is playing; otherwise the playing item is looked up
								// in the new list, first with indexOf and then by URI. Example:
								// index 3 holding some other item falls back to the lookups, and
								// -1 from both leaves the new list's index unchanged.
								int pendingTrack = currentPlaylist.getCurrentIndex();
								if ((pendingTrack == -1) || (!AudioItem.areSameTrack(currentPlaylist.getItem(pendingTrack), audioService.getCurrentItem()))) {

									AudioItem currentItem = audioService.getCurrentItem();
									pendingTrack = -1;
									if (currentItem != null) {

										pendingTrack = savedPlaylist.indexOf(currentItem);
										if (pendingTrack == -1)
										{
											pendingTrack = savedPlaylist.indexOfUri(currentItem.uri);
										}
									}
								}

								if (savedPlaylist.isValidIndex(pendingTrack)) {
									savedPlaylist.setCurrentIndex(pendingTrack);
								}
							}

							// The new list takes the service's playback state, which
							// populateContextMenu and saveListPosition read from the playlist.
							savedPlaylist.playerState = audioService.getPlaybackState();
						}

						audioService.setPlaylist(savedPlaylist);
						audioService.playerType = 2;
					}

					// bindAdapter may also start a waiting auto-play track; savePlaylist then
					// hands the list to the manager and asks it to write the file.
					bindAdapter();
					savePlaylist();

					if (playPending)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Rebuilds the menu so the go-to-current-track item follows the new list.
					supportInvalidateOptionsMenu();
				}

			} else if ("net.rendavo.mohamedelfaid.Podcast_1593088279_0879e62cad.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No usable saved file: rebuild the playlist from the resource arrays through the
				// manager.
				expandPlaylist();

			} else if ("net.rendavo.mohamedelfaid.Podcast_1593088279_0879e62cad.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same adoption as for LOADED but without saving here, because expandPlaylist
				// already asked the manager to save after expanding.
				boolean playPending = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder previousShuffleMode = getShuffleMode();

				Playlist savedPlaylist = Podcast_1593088279_0879e62cad_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.playbackOrder = previousShuffleMode;

					if ((audioService != null) && (savedPlaylist != null)) {
						Playlist currentPlaylist = audioService.getPlaylist();
						if (currentPlaylist != null) {
							Playlist.prepare();

							if (!currentPlaylist.isSamePlaylist(playlist)) {
								if (!currentPlaylist.isSameAs(savedPlaylist)) {
									return;
								}

								int pendingTrack = currentPlaylist.getCurrentIndex();
								if ((pendingTrack == -1) || (!AudioItem.areSameTrack(currentPlaylist.getItem(pendingTrack), audioService.getCurrentItem()))) {

									AudioItem currentItem = audioService.getCurrentItem();
									pendingTrack = -1;
									if (currentItem != null) {

										pendingTrack = savedPlaylist.indexOf(currentItem);
										if (pendingTrack == -1)
										{
											pendingTrack = savedPlaylist.indexOfUri(currentItem.uri);
										}
									}
								}

								if (savedPlaylist.isValidIndex(pendingTrack)) {
									savedPlaylist.setCurrentIndex(pendingTrack);
								}
							}

							savedPlaylist.playerState = audioService.getPlaybackState();
						}

						audioService.setPlaylist(savedPlaylist);
						audioService.playerType = 2;
					}

					bindAdapter();

					if (playPending)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// Ends the refresh progress that expandPlaylist started.
				stopRefreshProgress();

			} else if ("net.rendavo.mohamedelfaid.Podcast_1593088279_0879e62cad.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("net.rendavo.mohamedelfaid.Podcast_1593088279_0879e62cad.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The extra holds a PlaylistStatus constant name; valueOf throws on any other
				// non-null string.
				String playlistStatus = intent.getStringExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.STATUS");

				if (playlistStatus != null) {
					switch (PlaylistStatus.valueOf(playlistStatus)) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Reacts to cache service broadcasts: a status change redraws the rows, a deletion of one
		 * of this playlist's files shows a toast, an error shows its message, and a reload of
		 * either cache file this screen uses restarts the sync task and redraws.
		 */
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			String action = intent.getAction();
			if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.rendavo.mohamedelfaid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String downloadUriString = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");

				if ((downloadUriString != null) && (downloadUriString.length() > 0) && (playlist != null)) {
					playlist.indexOfUri(downloadUriString);
				}
			} else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				// recyclerView is set in onCreate and the receiver is registered only from onStart
				// to onStop, so it is present here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.DELETED".equals(action)) {
				String deletedCacheItemUriString = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FROM_URI");

				if ((deletedCacheItemUriString != null) && (deletedCacheItemUriString.length() > 0) && (playlist != null) && (playlist.indexOfUri(deletedCacheItemUriString) != -1)) {

					Toast.makeText(Podcast_1593088279_0879e62cad.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}

			} else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.LOADED".equals(action)) {

				String loadedFilename = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.FILENAME");

				// Only the two cache files this screen selects and merges react; loads of other
				// files are ignored.
				if ((loadedFilename != null) && ((loadedFilename.equals("audio_cache.dat")) || (loadedFilename.equals("Podcast_1593088279_0879e62cad_cache.dat")))) {

					// The reload makes earlier sync results stale, so any running task is
					// cancelled and a new one reads the reloaded cache.
					if (cacheSyncTask != null) {
						cacheSyncTask.cancel(true);
					}
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute(new Void[0]);
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}

			} else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("net.rendavo.mohamedelfaid.AudioCache.broadcast.ERROR".equals(action)) {

				String errorMessage = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.ERROR_MESSAGE");

				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					Toast.makeText(Podcast_1593088279_0879e62cad.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored while the service holds another playlist. Otherwise a state
		 * change redraws the rows, a position change moves the seek bar and time label, and an
		 * error text replaces the track title.
		 */
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("net.rendavo.mohamedelfaid.broadcast.STATE_CHANGED".equals(action)) {

				intent.getStringExtra("net.rendavo.mohamedelfaid.extra.STATE");
				intent.getIntExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else {

				if ("net.rendavo.mohamedelfaid.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null) {
						// A missing position extra counts as 0.
						int seekPosition = intent.getIntExtra("net.rendavo.mohamedelfaid.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
						}
					}
				} else if ("net.rendavo.mohamedelfaid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("net.rendavo.mohamedelfaid.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("net.rendavo.mohamedelfaid.broadcast.ERROR".equals(action)) {

					String errorMessage = intent.getStringExtra("net.rendavo.mohamedelfaid.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						// The error text goes through setTrackTitle, so it is also kept in
						// statusText and survives recreation.
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			String action = intent.getAction();
			if (!"net.rendavo.mohamedelfaid.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.rendavo.mohamedelfaid.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files on disk and the current playback.
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {}

		/**
		 * Runs on a background thread and returns whether any cache state changed. For each track
		 * with a cache entry, a downloaded flag whose file is gone, or whose storage is
		 * unavailable, is cleared; a DOWNLOADED state gets its flag set when the file exists or
		 * falls back to NONE. With the audio service bound it also starts queued auto-downloads
		 * and sets the current track's state from the service. Cancelling stops the loop before
		 * the next track.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean playlistChanged = false;

			if ((playlist != null) && (cacheService != null)) {

				boolean cacheEnabled = CacheSettings.isStorageAvailable();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					// Outside the service's playlist the comparison track is AudioItem.empty(),
					// which decides isCurrentTrack for every row.
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

					AudioItem currentTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = playlist.size();
					for (int trackIndex = 0; (trackIndex < trackCount) && (!isCancelled()); trackIndex++)
					{
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							String trackUri = trackItem.uri;
							boolean isCurrentTrack = trackItem.isSameAs(currentTrack);
							if (cacheService.isAvailable(trackUri)) {
								CacheItem cacheItem = cacheService.getItem(trackUri);
								if (cacheItem.downloaded) {
									// Example: storage unavailable, or the file missing, with
									// downloaded true gives setDownloaded(false) and a redraw.
									if (!(cacheEnabled && isCacheFilePresent(cacheItem.fileName))) {
										cacheService.setDownloaded(trackUri, false);
										playlistChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && isCacheFilePresent(cacheItem.fileName)) {
										cacheService.setDownloaded(trackUri, true);
									} else {
										cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}

									playlistChanged = true;
								}

								CacheItem.CacheState trackState = cacheItem.state;
								// Queued tracks download only with auto-download on, and only
								// remote items that are not live streams.
								if ((autoDownloadEnabled) && (trackState == CacheItem.CacheState.QUEUED))
								{
									if ((trackItem.isRemote()) && (!trackItem.type.isLiveStream())) {
										cacheService.download(trackItem.uri, false);
									}
								}
								else if (((trackState == CacheItem.CacheState.PLAYING) || (trackState == CacheItem.CacheState.STREAMING)) && ((!(isCurrentPlaylist)) || (!(isCurrentTrack))))
								{
									// A PLAYING or STREAMING state left on a track that is no
									// longer the service's current one becomes STOPPED.
									cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							// The current track's state is set from the service last, so it
							// overrides the checks above; a service that is neither playing nor
							// paused leaves it as it is.
							if ((isCurrentPlaylist) && (isCurrentTrack)) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
									}

									playlistChanged = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}

							}

						}
					}

				} else {
					// Without the service only the file checks run; playback states are left
					// alone.
					int trackCount = playlist.size();
					for (int trackIndex = 0; (trackIndex < trackCount) && (!isCancelled()); trackIndex++)
					{
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							String trackUri = trackItem.uri;
							if (cacheService.isAvailable(trackUri)) {
								CacheItem cacheItem = cacheService.getItem(trackUri);
								if (cacheItem.downloaded) {
									if (cacheEnabled && isCacheFilePresent(cacheItem.fileName)) {
										// Flag and file agree, so nothing changes for this track.
										continue;
									}
									cacheService.setDownloaded(trackUri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && isCacheFilePresent(cacheItem.fileName)) {
										cacheService.setDownloaded(trackUri, true);
									} else {
										cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
								}

								// Reached only after one of the corrections above.
								playlistChanged = true;
							}
						}
					}
				}

			}
			else if (playlist != null) {
				AudioCacheService service = cacheService;
			}

			return Boolean.valueOf(playlistChanged);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean playlistChanged = (Boolean)result;
			if ((!(isCancelled())) && (playlistChanged) && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Stores the service and marks it bound. A service with no tracks receives this playlist;
		// one holding the same playlist lends its instance to the screen so both share one current
		// index and state; another playlist in the service is left untouched. Then a fresh cache
		// sync starts and any auto-play request is carried out.
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			serviceBound = true;

			if ((playlist != null) && (audioService != null)) {
				Playlist savedPlaylist = audioService.getPlaylist();

				if ((savedPlaylist == null) || (savedPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setNotificationEnabled(true);
				} else if (playlist.isSameAs(savedPlaylist))
				{
					// The service's copy replaces the screen's, and the adapter is switched to it
					// as well, so rows show the service's state.
					playlist = savedPlaylist;
					audioService.playerType = 2;
					audioService.setNotificationEnabled(true);

					PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(savedPlaylist);
					}

				}

				// The service's playback state affects the sync, so a new task runs now that it is
				// known.
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute(new Void[0]);
				}

				// A track from the intent wins over the first-track request; both are cleared so
				// auto-play runs once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}

			}

			// Rebuilds the menu, since the go-to-current-track item depends on the service being
			// known.
			supportInvalidateOptionsMenu();
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheService cacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Calls selectCache with the shared cache file and loadAndMerge with this screen's file,
		// the same pair onStart repeats when already bound, then gives the adapter the cache API
		// and restarts the sync task so the rows reflect the cache.
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			cacheServiceBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast_1593088279_0879e62cad_cache.dat");

			// Notifications are switched on only when the service holds this playlist.
			if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())))
			{
				audioService.setNotificationEnabled(true);
			}

			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setCacheApi(cacheService);
			}

			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute(new Void[0]);
			}
		}

		// The adapter loses the cache API at once; cacheService itself is cleared only in onStop.
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheSnapshot = null;

			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setCacheApi(null);
		}
	};
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Inherited methods
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
		// Request code 50 is the settings page opened by requestWriteSettingsPermission. With the
		// permission now held, a stored save resumes through handleSaveRequest; without it the
		// pending save is dropped. Other codes only reach the base class.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((permissionRequestType != -1) && (permissionTrackIndex != -1))
				{
					handleSaveRequest(permissionRequestType, permissionTrackIndex);
				}
			}
			else {
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, dataIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean trackInfoPending = false;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1593088279_0879e62cad_activity_title);

		// The linear layout manager kept here is the one saveListPosition and restoreListPosition
		// use.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1){
			themeColor = AppHelper.getAccentColor(this);
		}

		// Restores the track-info dialog contents, the status text and the refresh flags; a saved
		// pendingTrackItem means a fetch was under way when the screen went away.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A screen made again (after a rotation, say) has played its auto-play track already.
		Intent intent = getIntent();
		if ((intent != null) && (savedInstanceState == null)) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist to the receiver.
		boolean isPlaylistLoading = Podcast_1593088279_0879e62cad_PlaylistManager.isLoadingOrExpanding(this);
		if (!(isPlaylistLoading)) {

			// Worked out from the track type and track file resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1593088279_0879e62cad_track_types, R.array.Podcast_1593088279_0879e62cad_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// A pending or showing track-info dialog forces a maximum age of 0. Otherwise a
				// saved playlist may be up to one day old.
				long maxAgeMs = ((trackInfoShowing) || (trackInfoPending)) ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylistIfStale(maxAgeMs);
			} else {

				// A plain resource list is built on the spot with the same id, order, repeat mode
				// and detail class that expandPlaylist uses, then bound at once.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Podcast_1593088279_0879e62cad/podcast_playlist_2";
				playlistBuilder.loadFromResources(this,
						R.array.Podcast_1593088279_0879e62cad_track_files,
						R.array.Podcast_1593088279_0879e62cad_track_titles,
						R.array.Podcast_1593088279_0879e62cad_track_descriptions,
						R.array.Podcast_1593088279_0879e62cad_track_types);

				playlistBuilder.type = Playlist.PlaylistType.MANUAL;
				playlistBuilder.playbackOrder = getShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.detailActivityClassName = "net.rendavo.mohamedelfaid.Podcast_1593088279_0879e62cad_Episode";

				playlist = playlistBuilder.build();
				bindAdapter();
			}

		} else {
			// After recreation the restored flags stand; on a fresh start they are worked out here
			// so the refresh item can appear.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1593088279_0879e62cad_track_types, R.array.Podcast_1593088279_0879e62cad_track_files);

				refreshActionNeeded = playlistExpandable;
			}

			// Shows progress for an expansion still running; with no menu item yet,
			// startRefreshProgress only records it for onCreateOptionsMenu.
			if (Podcast_1593088279_0879e62cad_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}

		}

		// The volume keys control media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads an ad into the content ad layout; onDelayedAdLoad repeats the same call.
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}


	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialog ids: 2 is the track-info dialog built from audio_track_info, 3 the
		// indeterminate progress shown while info is fetched; any other id goes to the base class.
		Dialog dialog = null;

		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// rows and scroll view.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// Closing by OK or by cancel clears trackInfoShowing, so onPrepareDialog stops
				// filling the view and a recreated screen does not reopen it.
				public void onClick(DialogInterface dialog, int whichButton) {
					trackInfoShowing = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					trackInfoShowing = false;
				}
			})
			.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			// Cancelling stops the fetch and drops the pending item; removeDialog discards the
			// dialog so a later showDialog(3) builds a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;

						removeDialog(3);
					}
				}
			});

			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		// Share and refresh are removed from the menu when not needed rather than hidden.
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept for later progress toggling; a refresh that started before the
		// menu existed shows its progress now.
		if (refreshActionNeeded){
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress)
			{
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}


	@Override
	public void onDestroy() {
		// Stops any running fetch and drops the service reference; the binding itself was released
		// in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Items not handled here, or handled as false, fall through to the base class.
		boolean handled = false;
		Intent intent;
		switch (menuItem.getItemId()) {
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
		// Refresh stores the list position first, then rebuilds the playlist through the manager,
		// which also starts the progress view.
		case R.id.refresh:{
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.share:
			// Share text prefers the service's now-playing text plus the playing item's URI.
			// Example: now-playing Ep 5 and URI u give listening_to formatted with Ep 5, a space,
			// then u. Without a service track it describes the playlist's current item; with
			// nothing at all it names the app.
			String shareText = "";

			if ((audioService != null) && (audioService.hasNowPlaying()))
			{
				String trackTitle = audioService.getNowPlayingText();

				// The service's no_track text is not shared.
				if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}

				AudioItem item = audioService.getCurrentItem();
				if (item != null) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + item.uri;
				}

			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppHelper.getAppName(this, themeColor));
			}

			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.goto_current_track:

			// Opens the episode screen only for this playlist's current track while the service
			// holds this playlist; every other case ends in the no-current-track toast.
			if ((playlist != null) && (audioService != null)) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();

				if ((isCurrentPlaylist) && (currentTrackIndex != -1)) {
					intent = new Intent(this, Podcast_1593088279_0879e62cad_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrackIndex);
					// The playlist is handed to the manager before the episode screen starts, as
					// onEpisodeSelected does.
					Podcast_1593088279_0879e62cad_PlaylistManager.setCurrentPlaylist(playlist);

					startActivity(intent);
					handled = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.stop:

			if (audioService != null) {
				// Stop is sent to the service as an intent carrying its stop action.
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.shuffle_mode_on: {
			Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
			break;
		}

		case R.id.shuffle_mode_off: {
			Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
			break;
		}

		// Repeat items act only with a playlist; without one they fall through to the base class.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			} else {
				handled = false;
				break;
			}
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			} else {
				handled = false;
				break;
			}
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			} else {
				handled = false;
				break;
			}
		default:
			break;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(menuItem);
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause so restoreListPosition can scroll back after the adapter is bound
		// again.
		saveListPosition();
		configurationRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 3 starts the info fetch for pendingTrackItem, and without one it is removed again
		// at once. Dialog 2, while trackInfoShowing, copies the trackInfo fields into its view.
		super.onPrepareDialog(id, dialog);
		if (id != 2) {
			if (id == 3) {
				AudioItem mediaItem = pendingTrackItem;
				if (mediaItem != null) {
					// Live streams are fetched by URL with UrlInfoTask only when isNewBadHtml
					// accepts the URI; otherwise the dialog opens with empty metadata. Other items
					// use AssetInfoTask for assets and StreamInfoTask for the rest.
					if (mediaItem.type.isLiveStream()) {
						if (isNewBadHtml(mediaItem.uri))
						{
							pendingTrackItem = mediaItem;
							// The listener hands the result to showTrackInfoDialog, which clears
							// the task and pending item and swaps the progress dialog for the info
							// dialog.
							TrackInfoListener trackInfoTaskListener = new TrackInfoListener() {
								@Override
								public void onTrackInfo(StreamInfo metadata) {
									Podcast_1593088279_0879e62cad.this.showTrackInfoDialog(mediaItem, metadata);
								}
							};

							UrlInfoTask urlInfoTask = new UrlInfoTask(trackInfoTaskListener);
							trackInfoTask = urlInfoTask;

							urlInfoTask.execute(new String[] { mediaItem.uri });
						} else {
							showTrackInfoDialog(mediaItem, StreamInfo.empty());
						}
					}
					else
					{
						pendingTrackItem = mediaItem;
						TrackInfoListener trackInfoTaskListener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(StreamInfo metadata) {
								Podcast_1593088279_0879e62cad.this.showTrackInfoDialog(mediaItem, metadata);
							}
						};

						if (mediaItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(trackInfoTaskListener);
							trackInfoTask = assetTask;
							try {
								String uri = mediaItem.uri;

								// Asset paths are relative to the playlist folder when it is set.
								// Example: folder audio and URI ep1.mp3 open audio/ep1.mp3.
								String audioFolder = playlist.folder;
								if ((audioFolder != null) && (!"".equals(audioFolder))) {
									uri = audioFolder + "/" + uri;
								}

								AssetFileDescriptor afd = getAssets().openFd(uri);
								assetTask.execute(new AssetFileDescriptor[] { afd });

							} catch (IOException ex) {
								// An asset that cannot be opened still ends in the info dialog,
								// with empty metadata; the posted runnable removes the progress
								// dialog first.
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public final void run() {
											Podcast_1593088279_0879e62cad.this.removeDialog(3);
											Podcast_1593088279_0879e62cad.this.showTrackInfoDialog(mediaItem, StreamInfo.empty());
										}
									});
								}
							}

						} else {

							StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoTaskListener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { mediaItem.uri });
						}
					}
				} else if (handler != null) {
					// Nothing to fetch: the progress dialog is removed, posted so the removal runs
					// after this prepare call returns.
					handler.post(new Runnable(){
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		} else if ((trackInfoShowing) && (trackInfoView != null)) {
			// Each row (heading, divider line, text) shows only when its field is non-empty and is
			// hidden with GONE otherwise; an empty title falls back to track_has_no_title.
			TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}


			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}


			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}


			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}


			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after layout, when the ScrollView knows its
					// content height; it restores trackInfoScrollY.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}

		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visible only when the service holds this playlist and the playlist has a current index,
		// the same test onOptionsItemSelected uses before opening the episode.
		MenuItem currentPlaylistMenuItem = menu.findItem(R.id.goto_current_track);
		if (currentPlaylistMenuItem != null) {
			boolean visible = false;
			if ((playlist != null) && (audioService != null))
			{
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();

				if ((isCurrentPlaylist) && (currentTrackIndex != -1)) {
					visible = true;
				}
			}

			currentPlaylistMenuItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes here are the save types from handleSaveRequest, and type 3 maps to the alarm
	 * type. grantResults can be empty when the request is interrupted, so the length check comes
	 * first. Pending state is cleared for every code, including ones passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// The stored track index is used, since the result carries only the request code.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		permissionRequestType = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Back from the background, an expandable playlist is brought up to date: EXPANDED status
		// starts a fresh expansion, SAVED a load that accepts a file up to one day old; other
		// statuses do nothing.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus playlistStatus = Podcast_1593088279_0879e62cad_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only when set, so its absence on restore means no fetch was running.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		// The scroll position is read from the live view only while the dialog shows; otherwise no
		// scroll key is written and onCreate falls back to 0.
		if ((trackInfoShowing) && (trackInfoView != null)) {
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

		// Lets a recreated screen start the progress view again once its menu exists.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Bindings and receivers set up here are all released in onStop.
		playMode = PodcastPreferences.getPlayMode(this);

		// serviceBinding blocks a second bind while the first is still unanswered.
		if ((!(serviceBound)) && (!(serviceBinding))) {
			serviceBinding = true;

			Intent intent = new Intent("net.rendavo.mohamedelfaid.audio.action.START");
			intent.setClass(this, AudioService.class);
			intent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 2);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if ((!(cacheServiceBound)) && (!(cacheServiceBinding))) {
			cacheServiceBinding = true;

			// The cache service is started as well as bound, so unbinding in onStop does not by
			// itself end it.
			Intent cacheIntent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.START");
			cacheIntent.setClass(getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound) {
			if (cacheService != null) {
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast_1593088279_0879e62cad_cache.dat");
			}
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and clears them, so each start registers every receiver once.
		if (cacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.rendavo.mohamedelfaid.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.DELETED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.LOADED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.AudioCache.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.rendavo.mohamedelfaid.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.rendavo.mohamedelfaid.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.rendavo.mohamedelfaid.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.rendavo.mohamedelfaid.Podcast_1593088279_0879e62cad.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.Podcast_1593088279_0879e62cad.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.Podcast_1593088279_0879e62cad.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.Podcast_1593088279_0879e62cad.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.rendavo.mohamedelfaid.Podcast_1593088279_0879e62cad.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if ((playlistExpandable) && (!(Podcast_1593088279_0879e62cad_PlaylistManager.isSavingOrExpanding(this))))
		{
			savePlaylist();
		}

		// Cancelled before cacheService is cleared below, because the task reads that field for
		// every track.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The adapter loses the cache API before the cache service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheApi(null);
		}

		// The cache is saved while cacheService is still set; the field is cleared after
		// unbinding.
		AudioCacheService.saveCache(this, cacheService);

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}

		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View references are dropped; setTrackTitle and the position handlers look the views up
		// again when needed.
		trackTitleView = null;
		seekBar = null;

		// Also resets refreshInProgress, so the progress view is not restarted on the next menu
		// build.
		stopRefreshProgress();

	}

	@Override
	protected void onToolbarSwatchReady(int defaultSwatchColor, int textColor) {
		// -1 means no swatch colour, and the stored one is kept.
		if (defaultSwatchColor != -1) {
			toolbarSwatch = defaultSwatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Overridden methods
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast_1593088279_0879e62cad_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Override methods in AndromoActivity
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}


	/**
	 * Gate the save-as-alarm, notification and ringtone groups in onContextItemSelected; each
	 * starts false.
	 */
	private boolean alarmEnabled = false;
	private boolean notificationEnabled = false;
	private boolean ringtoneEnabled = false;

	// Static methods
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String metadataTitle, int requestCode) {
		// PendingIntents that differ only in extras match each other, so the caller's request code
		// keeps this one from replacing another track's play intent.
		Intent intent = createPlayIntent(context, playlist, trackIndex, metadataTitle);
		return PendingIntent.getService(context, requestCode, intent, 0);

	}
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String metadataTitle)
	{
		// The intent carries the track index, the playlist id when there is a playlist, the
		// manager's action prefix, an optional title, and a PendingIntent wrapping the manager's
		// load intent for this screen's playlist file, built with a fresh code from
		// RequestCodes.next.
		Intent intent = new Intent("net.rendavo.mohamedelfaid.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			intent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1593088279_0879e62cad_PlaylistManager.getActionPrefix());

		if ((metadataTitle != null) && (!metadataTitle.isEmpty())) {
			intent.putExtra("net.rendavo.mohamedelfaid.extra.TITLE", metadataTitle);
		}

		Intent loadPlaylistIntent = Podcast_1593088279_0879e62cad_PlaylistManager.createLoadIntent(
				context, "Podcast_1593088279_0879e62cad_playlist.json");

		intent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0));

		return intent;
	}

	private String buildNowPlayingText(AudioItem audioItem) {

		// Builds the title, then album, artist and date in parentheses where present, then the
		// URI, and formats the result into listening_to. Example: title Ep 1, artist Host, no
		// album or date and URI u give Ep 1 (Host) u. An item with no title uses its URI alone; no
		// item gives an empty title.
		String trackTitle = "";
		if (audioItem != null) {
			trackTitle = audioItem.title;
			if ((trackTitle == null) || (trackTitle.length() <= 0)) {
				String trackUri = audioItem.uri;
				if ((trackUri != null) && (trackUri.length() > 0)) {
					trackTitle = audioItem.uri;
				} else {
					trackTitle = "";
				}
			} else {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.pubDate;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if ((hasAlbum) || (hasArtist) || (hasYear)) {
					trackTitle = trackTitle + " (";

					if (hasAlbum) {
						trackTitle = trackTitle + album;

						if (hasArtist) {
							trackTitle = trackTitle + ", " + artist;
						}

						if (hasYear) {
							// The date is shown as an abbreviated date without time of day.
							Date trackDate = DateParser.parse(year);
							trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}

					} else if (hasArtist) {
						trackTitle = trackTitle + artist;

						if (hasYear) {
							Date trackDate = DateParser.parse(year);
							trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date trackDate = DateParser.parse(year);
						trackTitle = trackTitle + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					trackTitle = trackTitle + ")";
				}
				// The title was non-empty on this path, so a space always separates it from the
				// URI.
				if (trackTitle.length() > 0) {
					trackTitle = trackTitle + " ";
				}
				trackTitle = trackTitle + audioItem.uri;
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * False without a cache service or a non-empty file name; otherwise checks whether the path
	 * the service gives for that name exists.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private static boolean isExternalStorageMounted() {
		// Only the fully mounted state counts; read-only or shared storage returns false.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			return true;
		}

		return false;
	}

	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean result = false;
		if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) {
			result = true;
		}

		return result;
	}

	/**
	 * Before Android 6.0 the settings permission is granted at install time, so it counts as held.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private boolean isVoiceCapable() {
		// A device with no telephony manager counts as voice capable.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE marks a device without a phone radio.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String messageString) {
		// Applies the mode to the service and the playlist, stores its name under REPEAT_MODE, and
		// shows messageString in the reused toast when one is given; the menu items pass null and
		// show nothing.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getSharedPreferences("net.rendavo.mohamedelfaid.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously on the calling thread.
				editor.commit();
			}
		}

		if ((messageString != null) && (messageString.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(messageString);
				toast.show();
			}
		}
	}

	private Playlist.PlaybackOrder getShuffleMode() {

		Playlist.PlaybackOrder result = Playlist.PlaybackOrder.SEQUENTIAL;
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.playbackOrder;
			} else if (audioService != null)
			{
				result = audioService.getPlaybackOrder();
			} else  {
				result = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return result;
	}

	private void restoreListPosition()
	{
		// Reads the index saveListPosition stored in this activity's private preferences; 0 when
		// none was stored.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}

		}

	}

	private void saveListPosition() {
		if (layoutManager != null){
			// The first fully visible row is stored; -1, as with no row fully visible, becomes 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// With a playlist, its player state name and current index are stored as
						// well.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void bindAdapter() {
		// Creates the adapter once and afterwards only swaps its playlist and, when bound, its
		// cache API, so the RecyclerView keeps one adapter. It then restores the scroll position
		// and, with the service bound, handles any waiting auto-play request.
		if (recyclerView != null){

			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this, playlist, cacheService, R.layout.podcast_list_row_podcast_1593088279_0879e62cad));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (cacheService != null) {
						adapter.setCacheApi(cacheService);
					}

				}

			}

			restoreListPosition();

			if ((playlist != null) && (audioService != null)) {
				if (autoPlayTrack >= 0) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

					// Auto-play does not override active playback: it plays only when the service
					// is stopped, or paused on another playlist. In every case the request is
					// cleared so it is not retried.
					if ((audioService.isStopped()) || ((audioService.isPaused()) && (!(isCurrentPlaylist)))) {
						playTrackAt(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

					if ((audioService.isStopped()) || ((audioService.isPaused()) && (!(isCurrentPlaylist)))) {
						playTrackAt(0);
					}

					autoPlayPending = false;
				}
			}
		}
	}


	private void savePlaylist() {
		// The manager gets the playlist through its static setter before the SAVE request starts,
		// and is told to write it to this screen's JSON file.
		Intent intent = new Intent("net.rendavo.mohamedelfaid.Podcast_1593088279_0879e62cad.PlaylistManager.action.SAVE");
		intent.setClass(this, Podcast_1593088279_0879e62cad_PlaylistManager.class);
		intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.FILENAME", "Podcast_1593088279_0879e62cad_playlist.json");
		Podcast_1593088279_0879e62cad_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void expandPlaylist() {
		// Registers with the manager a playlist built with the same id, order, repeat mode and
		// detail class as onCreate uses, without calling loadFromResources, then sends the four
		// resource array ids so the manager can fill it. The EXPANDED broadcast brings the result
		// back and ends the progress started here.
		Intent intent = new Intent("net.rendavo.mohamedelfaid.Podcast_1593088279_0879e62cad.PlaylistManager.action.EXPAND");
		intent.setClass(getApplicationContext(), Podcast_1593088279_0879e62cad_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Podcast_1593088279_0879e62cad/podcast_playlist_2";
		playlistBuilder.type = Playlist.PlaylistType.MANUAL;
		playlistBuilder.playbackOrder = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.detailActivityClassName = "net.rendavo.mohamedelfaid.Podcast_1593088279_0879e62cad_Episode";

		Podcast_1593088279_0879e62cad_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1593088279_0879e62cad_track_files);

		intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1593088279_0879e62cad_track_titles);

		intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1593088279_0879e62cad_track_descriptions);

		intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1593088279_0879e62cad_track_types);

		intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.FILENAME", "Podcast_1593088279_0879e62cad_playlist.json");
		// Asks the manager to write the expanded list too, which is why the EXPANDED handler does
		// not save it.
		intent.putExtra("net.rendavo.mohamedelfaid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshProgress();
	}

	private void startRefreshProgress() {
		// With the menu item present its action view expands at once; without it,
		// refreshInProgress is set so onCreateOptionsMenu starts the view later. Example: a call
		// from onCreate before the menu exists leaves refreshInProgress true.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}

		refreshInProgress = (refreshMenuItem == null);
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshInProgress = false;
	}

	@Override
	public final void onEpisodeSelected(int index) {

		// Negative indexes such as -1 are ignored.
		if (index < 0)
			return;

		Intent intent = new Intent(this, Podcast_1593088279_0879e62cad_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		// The playlist is handed to the manager before the launch, which runs through
		// AdLoader.showInterstitial with an ActivityLauncher for the intent.
		Podcast_1593088279_0879e62cad_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * The current index is set before the item is looked up through the adapter. Nothing is sent
	 * without an item and a service. SEEK_TO is added only for a saved position of 0 or more,
	 * which resumes a partly played track.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(index);
		}

		if ((audioItem != null) && (audioService != null)) {
			// The service is switched to this playlist before the play intent is sent, so
			// TRACK_INDEX refers to it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setNotificationEnabled(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX", index);

			if (cacheService != null) {
				// A negative saved progress sends no SEEK_TO, and playback starts from the
				// beginning.
				int seekTo = cacheService.getProgress(audioItem.uri);

				if (seekTo >= 0)
				{
					intent.putExtra("net.rendavo.mohamedelfaid.extra.SEEK_TO", seekTo);
				}
			}

			startService(intent);

			// When unbound, the play intent is also used to bind, and serviceBinding stops onStart
			// from binding a second time.
			trackTitleView = null;
			if (!(serviceBound)) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}

		}

	}

	/**
	 * Checked in order: external storage, playlist, valid item, not a live stream. A ringtone
	 * also needs a voice-capable device; the notification and alarm types do not.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					if (!(audioItem.type.isLiveStream())) {
						if ((isVoiceCapable()) || (soundType != RingtoneManager.TYPE_RINGTONE)) {
							// The item, the playlist folder and the sound type go to
							// SetRingtoneService; its RINGTONE_SET and ERROR broadcasts are the
							// ones SetRingtoneReceiver is registered for.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.rendavo.mohamedelfaid.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("net.rendavo.mohamedelfaid.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.rendavo.mohamedelfaid.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private String soundTypeName(int soundType) {
		// Gives the display name placed in the live-stream and no-storage toasts.
		String string = null;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			string = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			string = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			string = getString(R.string.alarm_sound);
			break;
		default:
			// Only these three types are valid; the callers here pass only these.
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return string;
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int trackIndex) {
		// Builds the long-press menu for one row. Each entry uses the track index as item id and a
		// group id as the command for onContextItemSelected: 11 download and play, 12 download, 13
		// cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share.
		// Local copies keep one playlist and cache service through the method.
		Playlist playlist = this.playlist;
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			AudioCacheService cacheService = this.cacheService;
			if (cacheService != null) {
				// Remote, non-local items not yet cached get the download and stream entries; all
				// others get play, pause, stop, rewind and delete.
				if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.isLocalFile()) && (!cacheService.isCached(audioItem.uri)))
				{
					if (downloadEnabled) {
						boolean downloadAllowed = true;
						CacheItem.CacheState cacheState = null;

						if (cacheService != null)
						{
							cacheState = cacheService.getStatus(audioItem.uri);
						}

						// Download is offered unless the item is queued, downloading, downloaded
						// or playing; download-and-play is also left out while it streams.
						if ((cacheState != CacheItem.CacheState.QUEUED) && (cacheState != CacheItem.CacheState.DOWNLOADING) && (cacheState != CacheItem.CacheState.DOWNLOADED)
								&& (cacheState != CacheItem.CacheState.PLAYING)) {
							downloadAllowed = true;
						}
						else {
							downloadAllowed = false;
						}

						if (downloadAllowed) {
							if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}

					// Cancel is offered only while a download is running.
					boolean downloading = false;

					if (cacheService != null)
					{
						downloading = cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
					}

					if (downloading) {
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheState cacheState = null;
					if (cacheService != null) {
						cacheState = cacheService.getStatus(audioItem.uri);
					}

					boolean allowStream = true;
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					if ((cacheState != CacheItem.CacheState.STREAMING) && (cacheState != CacheItem.CacheState.DOWNLOADING) && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING)) {
						allowStream = true;
					}
					else {
						allowStream = false;
					}

					if (allowStream) {
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}

					// A row counts as playing when the service holds this playlist and the row is
					// its current index. Rewind shows for such a row with a position above 0, or
					// for another row with saved cache progress above 0.
					boolean playing = (audioService != null) && (playlist.isSameAs(audioService.getPlaylist()));

					playing = (playing) && (playlist.isCurrentIndex(trackIndex));

					if ((playing) && (audioService.isPlaying())) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}

					if ((playing) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

						if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}

				} else {

					boolean playing = (audioService != null) && (playlist.isSameAs(audioService.getPlaylist()));

					playing = (playing) && (playlist.isCurrentIndex(trackIndex));

					AudioService.PlaybackState playerState = playlist.playerState;

					// Here the state comes from the playlist's playerState. Play is offered unless
					// this row is current and Playing; pause covers Playing and Preparing; stop
					// covers any state but Stopped.
					if ((!(playing)) || (playerState != AudioService.PlaybackState.Playing)) {
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}

					if (playing) {
						if ((playerState == AudioService.PlaybackState.Playing) || (playerState == AudioService.PlaybackState.Preparing)) {
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}

						if (playerState != AudioService.PlaybackState.Stopped) {
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null) {
							int position = audioService.getCurrentPosition();
							if (position > 0) {
								menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
							}
						}

					} else {
						int position = cacheService.getProgress(audioItem.uri);
						if (position > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}

					}

					// Delete is offered only for cached items.
					if ((audioItem != null) && (cacheService.isCached(audioItem.uri)))
					{
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added for any valid row, whichever branch ran.
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in populateContextMenu; -1 goes to the base class.
		// Groups 1 to 3 save as a sound, 4 shares, 6 fetches track info, and 11 to 19 drive
		// downloads and playback.
		int trackIndex = item.getItemId();
		boolean result;
		if (trackIndex != -1) {

			Playlist playlist = this.playlist;

			Intent intent = null;
			boolean analyticsEvent = false;
			AudioItem audioItem;
			PendingIntent pendingIntent;
			switch (item.getGroupId()) {
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// pendingTrackItem must be set before showDialog(3), since onPrepareDialog
						// for that dialog starts the fetch from it.
						pendingTrackItem = audioItem;

						showDialog(3);
					}
				}

				break;

			case (1):{
				// Each save type needs the settings write permission first; when it is missing the
				// settings page opens and onActivityResult resumes through handleSaveRequest.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						handleSaveRequest(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			}

			case (2):{
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleSaveRequest(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			}

			case (3):{
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleSaveRequest(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			}

			case (4):{
				if (shareEnabled) {
					// Builds the same listening_to text as the toolbar share, for the picked row
					// instead of the playing item.
					String shareText = "";

					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							shareText = buildNowPlayingText(audioItem);

							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppHelper.getAppName(this, themeColor));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);

						} else {

							Toast.makeText(Podcast_1593088279_0879e62cad.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}

					} else {
						Toast.makeText(Podcast_1593088279_0879e62cad.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}

				}
				break;

			}

			case (14):
			case (15):

				// Stream and play both go through playTrackAt; analyticsEvent marks the pick for
				// the analytics calls after the switch.
				playTrackAt(trackIndex);

				analyticsEvent = true;
				break;

			case (11):
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
						// A fresh request code keeps this PendingIntent from replacing an earlier
						// one. Without a bound cache service the download goes as an intent
						// carrying the same play PendingIntent under AUTOPLAY_INTENT.
						int requestCode = RequestCodes.next();
						pendingIntent = getPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (pendingIntent != null) {
							if (cacheService == null)
							{
								intent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY", true);
								intent.putExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							} else
							{
								cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							}

							analyticsEvent = true;
						} else {

							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}

				}
				break;

			case (12):
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
						// Without a bound cache service the download request goes as an intent
						// that starts the service, with AUTOPLAY false.
						if (cacheService == null) {
							intent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.rendavo.mohamedelfaid.extra.AUTOPLAY", false);
							startService(intent);
						} else
						{
							cacheService.download(audioItem.uri, false);
						}
					}

				}
				break;

			case (13):
				// Cancelling needs the bound cache service; without it the pick does nothing.
				if ((playlist != null) && (cacheService != null)) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}

				}
				break;

			case (16):
				// Pause, stop and rewind act on the service only for the row that is the service's
				// current track in this playlist; other rows are ignored, except that rewind still
				// resets their saved progress.
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist;

					if (isCurrentTrack) {
						isCurrentTrack = playlist.isCurrentIndex(trackIndex);
					}

					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setNotificationEnabled(true);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;

			case (17):
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist;

					if (isCurrentTrack) {
						isCurrentTrack = playlist.isCurrentIndex(trackIndex);
					}

					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setNotificationEnabled(true);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;

			case (18):
				boolean isCurrentPlaylist;
				boolean isCurrentTrack;
				if ((audioService != null) && (playlist != null))
				{
					boolean handled = false;
					isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					isCurrentTrack = isCurrentPlaylist;

					if (isCurrentTrack) {
						isCurrentTrack = playlist.isCurrentIndex(trackIndex);
					}

					// For the current row, rewind seeks the service to 0 and resets saved
					// progress; for other rows only the saved progress is reset. The rows are
					// redrawn only when one of these ran.
					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setNotificationEnabled(true);

						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						handled = true;

					} else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(trackIndex), 0);

						handled = true;
					}

					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					}
				}

				break;

			case (19):
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Without a bound cache service the deletion goes as a DELETE intent that
						// starts the service with the URI.
						if (cacheService == null)
						{
							intent = new Intent("net.rendavo.mohamedelfaid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.rendavo.mohamedelfaid.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}

					}
				}
				break;

			default:
				result = super.onContextItemSelected(item);
				return result;
			}

			if (analyticsEvent)
			{
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}

			// Every handled group returns true even when it did nothing, so the base class never
			// sees those items.
			return true;
		}

		result = super.onContextItemSelected(item);
		return result;
	}

	@Override
	public void onClick(View v) {
		// Buttons are told apart by view id; a null view is ignored.
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// Starts the playlist's current index, or 0 without a playlist; a playlist
					// with no current index sends -1.
					int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("net.rendavo.mohamedelfaid.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("net.rendavo.mohamedelfaid.extra.PLAYER_TYPE", 2);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only when it holds this playlist; otherwise
				// only the playlist's own index moves and the rows are redrawn, and without a
				// playlist a toast shows.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast_1593088279_0879e62cad.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast_1593088279_0879e62cad.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else {

				if (id == R.id.indicator_shuffle) {
					Playlist.PlaybackOrder currentMode = getShuffleMode();
					if (currentMode == Playlist.PlaybackOrder.SEQUENTIAL) {
						Playlist.PlaybackOrder newMode = Playlist.PlaybackOrder.SHUFFLE;
						getString(R.string.audio_shuffle_is_on);
					} else {
						Playlist.PlaybackOrder newMode = Playlist.PlaybackOrder.SEQUENTIAL;
						getString(R.string.audio_shuffle_is_off);
					}

				} else if (id == R.id.indicator_repeat) {
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
					// at each step; without a playlist the cycle starts from OFF.
					Playlist.RepeatMode currentMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (currentMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
					}

				}

			}
		}

	}

	private static String getAnalyticsEventName() {
		// Lower-cases the activity type and appends _event, giving podcast_event.
		String activityType = "Podcast".toLowerCase();
		return activityType + "_event";
	}

}
