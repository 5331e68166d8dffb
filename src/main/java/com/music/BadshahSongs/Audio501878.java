package com.music.BadshahSongs;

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
import android.content.res.Resources;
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
import android.view.SubMenu;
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
import java.util.ArrayList;

/**
 * The activity is itself the click listener for every transport button and indicator, and the
 * adapter calls back into it for row taps (onItemSelected) and for building a row's context menu
 * (populateContextMenu).
 */
public class Audio501878 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemSelectedListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Set while the activity retains its state across a configuration change
     */
    private boolean retaining;

    /**
     * Whether the ringtone action should be shown
     */
    private boolean ringtoneEnabled = true;

    /**
     * Whether the notification action should be shown
     */
    private boolean notificationEnabled = true;

    /**
     * Whether the alarm action should be shown
     */
    private boolean alarmEnabled = true;

    /**
     * Whether the context menu share action should be shown
     */
    private boolean shareEnabled = true;

    /**
     * Whether the share options menu item should be shown
     */
    private boolean shareActionEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the current theme matches
     * "material" before allowing navigation to the parent.
     */
    private final static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    private static boolean firstLaunch = true;

    /**
     * Maximum age passed to loadPlaylist when the saved playlist file may be reused: 86400000 ms,
     * which is 24 hours. onCreate passes 0 instead when the track info dialog is showing or a
     * lookup was pending before recreation.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Display rotation read in onCreate; stays -1 if the default display could not be obtained.
     */
    private int rotation = -1;

    /**
     * True while the track info dialog should show its contents. The lookup callbacks set it, the
     * dialog's OK button and cancel listener clear it, and it is saved in the instance state so
     * onPrepareDialog can refill a dialog restored after recreation.
     */
    boolean showingTrackInfo;

    // Track Info dialog state

    String trackInfoTitle;

    /**
     * These strings, together with trackInfoTitle, are the text of the track info dialog.
     * ResponseCallback or showTrackInfo fill them, onPrepareDialog reads them, and they are saved
     * and restored across recreation. A null or empty value hides that section's heading, divider
     * line and text in the dialog.
     */
    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Holds the multi-line status block built for live streams in showTrackInfo; tag lookups for
     * files always set it to an empty string, which hides that section.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Vertical scroll offset of the description's ScrollView. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it with a posted scrollTo; each new lookup resets it to 0 so a
     * fresh dialog opens at the top.
     */
    int trackInfoScrollY;

    /**
     * Inflated once in onCreateDialog and then queried by onPrepareDialog and onSaveInstanceState;
     * null until the track info dialog has been created.
     */
    private View trackInfoView;

    /**
     * Track whose details are being fetched. It is set before showDialog(PROGRESS_DIALOG_ID), read
     * by onPrepareDialog to start the lookup, cleared when the lookup ends or is cancelled, and
     * saved as a Parcelable so a rotation during the lookup restarts it.
     */
    AudioItem pendingItem;

    /**
     * The running detail lookup (asset, stream or metadata task); cancelled in onDestroy and when
     * the user cancels the progress dialog.
     */
    InfoTask infoTask;

    /**
     * Compared against a live stream's uri by hasNewHtml to decide whether a fresh metadata
     * request is needed. It is volatile because it may be touched off the main thread, and it is
     * saved and restored with the instance state.
     */
    volatile String lastHtml;

    /**
     * Last usable toolbar swatch color, painted as the background of the music controls bar.
     */
    private int swatchColor;

    /**
     * Last text passed to setStatusText, kept even when no title view exists. Other methods
     * compare it with the no-track string to decide whether to overwrite it, and it is saved in
     * the instance state.
     */
    private String statusText;

    /**
     * Created in onCreate; onStart and onStop register and unregister the three receivers through
     * it, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True between cacheConnection.onServiceConnected and either onServiceDisconnected or onStop;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers one only when the field is null, and onStop unregisters it and nulls the
     * field, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Result of Playlist.isExpandable. When true the playlist goes through the manager service: it
     * is loaded at creation, saved in onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;

    private boolean autoPlayPending;

    /**
     * Looked up in onCreate and used without null checks in several places, so the audio_main
     * layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;

    /**
     * Linear layout manager whose first fully visible row is saved as "listIndex" and scrolled
     * back to by restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * Null until the menu is created, and also null when the refresh item was removed; show and
     * hide requests check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to show the refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu replays it, and it is saved in the instance state so the request
     * survives a rotation.
     */
    private boolean progressPending;

    /**
     * Cached control views, looked up lazily on first use. onStop nulls seekBar and titleView so
     * they are found again after a restart.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * The playlist shown in the list. After the service connects it may be replaced by the
     * service's own Playlist object when both are the same playlist, so later index and shuffle
     * changes act on one shared instance.
     */
    private Playlist playlist;

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; null before the first
     * bind completes, so every use is guarded.
     */
    private AudioService audioService;

    /**
     * Cache service instance obtained from the binder; the context menu cache actions fall back to
     * sending intents when it is null.
     */
    private AudioCacheService cacheService;

    private AudioCacheApi loader;

    /**
     * Sync pass started each time the cache service connects; the reference is kept only so onStop
     * can cancel it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Player type read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Initial color used until applyThemeColors runs in onCreate. accentColor marks the active
     * state of the controls, and accentTint the inactive state of the shuffle and repeat
     * indicators.
     */
    private int accentColor = -536870913;

    private int accentTint = -536870913;

    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which contains the controls stub, the recycler and the
        // ad container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the theme checker reports the "material" theme.
        return themeChecker.matchesTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int toolbarBodyTextColor) {
        // -1 means no swatch was found; the bar then keeps its current background and only the
        // text color step runs.
        if (toolbarSwatchColor != -1) {
            swatchColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        // The body text color doubles as the accent for the controls. If it is -1,
        // applyThemeColors derives the accent from the toolbar theme instead.
        applyThemeColors(toolbarBodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        final Resources res = getResources();
        // The same array of activity class names is used in onCreate to work out activityIndex.
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns the activity title for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio501878_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEventName() {
        // Lowercases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only a device that reports
        // PHONE_TYPE_NONE gets false, which hides the ringtone menu entry and blocks setting a
        // ringtone in setAsSound.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to the localized name used in error toasts. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException, so callers must pass one of
     * those three.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * First step of the set-as-sound chain on devices where canWriteSettings is false. The request
     * code and track index are stored before the dialog opens. OK opens the system write-settings
     * screen, and its result returns through onActivityResult with WRITE_SETTINGS, which resumes
     * the chain. Cancel, any other button or dismissing the dialog clears both pending fields to
     * -1, so a stale request cannot be resumed later.
     */
    private void requestWriteSettingsThen(final int requestCode, final int index) {
        final Dialog.OnClickListener clickListener = new Dialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open this app's own entry.
                        intent.setData(Uri.parse("package:com.music.BadshahSongs"));
                        startActivityForResult(intent, WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        // Stored before the dialog is shown so that the listener and onActivityResult see the
        // values whichever way the user answers.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no write-settings permission to check, so it always counts as
        // granted there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * -1 means no set-as-sound request is in progress. The code says which sound type was asked
     * for (SET_SOUND_*), and the index says which playlist track.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * Second step of the chain: makes sure storage write permission is held before setAsSound
     * runs. Without it, the method either shows a rationale dialog whose OK asks for the
     * permission, or asks directly. The grant then arrives in onRequestPermissionsResult, which
     * reads pendingTrackIndex, so the pending fields stay set on those paths. With the permission
     * already held, the request code is mapped to a ringtone type and acted on right away.
     */
    private void setAsSoundWithPermission(final int requestCode, final int index) {
        // Kept in a local because inside the anonymous listener "this" is the listener, while
        // requestPermissions needs the activity.
        final Audio501878 context = this;
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // True when the user has denied the permission before without choosing never to be
            // asked again; an explanation is shown first in that case.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final Dialog.OnClickListener clickListener = new Dialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(context,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returning here leaves pendingRequestCode and pendingTrackIndex set; the dialog
                // listener or onRequestPermissionsResult clears them later.
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }

        // Permission has already been granted
        switch (requestCode) {
            // Request code to sound type: SET_SOUND_RINGTONE gives TYPE_RINGTONE,
            // SET_SOUND_NOTIFICATION gives TYPE_NOTIFICATION and SET_SOUND_ALARM gives TYPE_ALARM.
            // Any other code does nothing.
            case SET_SOUND_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_SOUND_NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_SOUND_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The work ran synchronously, so the request is finished and the pending state can be
        // cleared.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Rebuilds the playlist through the manager service. A PlaylistExpander in AUTOMATIC mode is
     * configured with the current shuffle and repeat modes and this class name, and its result is
     * placed in the manager's static slot. The EXPAND intent then carries the resource ids of the
     * four track arrays and the JSON filename, and asks the manager to save after expanding. The
     * answer arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which hides the
     * refresh progress shown here.
     */
    private void expandPlaylist() {
        // Addressed to the application context so the intent is not tied to this activity
        // instance.
        final Intent managerIntent =
                new Intent("com.music.BadshahSongs.Audio501878.PlaylistManager.action.EXPAND",
                        null,
                        this.getApplicationContext(),
                        Audio501878_PlaylistManager.class);

        // Create a playlist generator and set the mode.
        final Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        // Get the relative path to the directory containing the files in the playlist.
        final String folder = "Audio501878/playlist_0";

        // Set the desired PlaylistExpander properties.
        expander.folder = folder;
        // Modes are read through getShuffleMode and getRepeatMode, so the stored preferences win
        // over the current playlist's modes.
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();

        // Pass the built playlist to the PlaylistManager via a static setter.
        Audio501878_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager receives resource ids rather than the arrays themselves and resolves them on
        // its own side.
        managerIntent.putExtra("com.music.BadshahSongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio501878_track_files);
        managerIntent.putExtra("com.music.BadshahSongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio501878_track_titles);
        managerIntent.putExtra("com.music.BadshahSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio501878_track_descriptions);
        managerIntent.putExtra("com.music.BadshahSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio501878_track_types);
        managerIntent.putExtra("com.music.BadshahSongs.PlaylistManager.extra.FILENAME", "Audio501878_playlist.json");

        // Save the playlist after it has been expanded
        managerIntent.putExtra("com.music.BadshahSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        // Shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it. If
        // the menu does not exist yet, the request is deferred through progressPending.
        showRefreshAction();
    }

    /**
     * Puts the current playlist into the manager's static slot and asks it to write the JSON file.
     * Runs after each successful load and in onStop while the playlist is expandable and the
     * manager is idle.
     */
    private void savePlaylist() {
        final Intent serviceIntent =
                new Intent("com.music.BadshahSongs.Audio501878.PlaylistManager.action.SAVE", null, this,
                        Audio501878_PlaylistManager.class);
        serviceIntent.putExtra("com.music.BadshahSongs.PlaylistManager.extra.FILENAME", "Audio501878_playlist.json");
        // Set before the service is started, so the playlist is already in place when the SAVE
        // intent is delivered.
        Audio501878_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing the allowed age in milliseconds.
     * The answer is PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED, which
     * makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        final Intent managerIntent =
                new Intent("com.music.BadshahSongs.Audio501878.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio501878_PlaylistManager.class);
        managerIntent.putExtra("com.music.BadshahSongs.PlaylistManager.extra.FILENAME", "Audio501878_playlist.json");
        managerIntent.putExtra("com.music.BadshahSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(managerIntent);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in progressPending, and onCreateOptionsMenu calls this method again once the item is
     * found. For example, onCreate during an expansion runs before the menu exists, so the
     * progress appears only when the menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when no menu item exists, so a deferred show request is not replayed after
        // the work has finished.
        progressPending = false;
    }

    /**
     * Scrolls to the "listIndex" row saved by saveListState, or to row 0 if none was saved.
     * refreshAdapter calls it after every adapter update.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs;
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, together with the
     * player state name and the current track index. Nothing is written while layoutManager is
     * null. commit() writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveListState() {
        int firstPosition;
        SharedPreferences prefs;

        if (layoutManager != null) {
            firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0
            // so the restore scrolls to the top.
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode loadRepeatPref() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            // Reads "REPEAT_MODE" with OFF as the default. valueOf throws IllegalArgumentException
            // if the stored string is not a RepeatMode constant name. The result is null only when
            // the preferences object is null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            // Same as loadRepeatPref but for the "PLAYLIST_MODE" key, with SEQUENTIAL as the
            // default.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // Named preferences file for the shuffle and repeat modes, separate from the per-activity
        // getPreferences file that holds the list position and player state.
        return this.getSharedPreferences("com.music.BadshahSongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because the stored value falls back to SEQUENTIAL, the chain of
     * local playlist, then service, then SEQUENTIAL is used only when the preferences object is
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same resolution order as getShuffleMode: preference first, then the local playlist, the
     * service and finally OFF, with the fallbacks reached only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and to the local playlist, redraws the indicator and
     * persists the mode. The message is shown as a toast only when it is non-empty; menu callers
     * pass null to stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist, reshuffling it when turning shuffle on, and then on the
     * service's playlist so that both follow the same order where possible. Afterwards it redraws
     * the indicator, persists the mode and shows the message if one was given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                                final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Copy this activity's shuffle order to the service playlist
                boolean copied = false;

                if (playlist != null) {
                    // The local order is copied only when it exists and fits the service playlist,
                    // that is when the service list is empty or has the same item count. For
                    // example, a 5-entry order and a 5-item service list gives a copy; a 7-item
                    // service list makes the service shuffle on its own instead.
                    if (playlist.shuffleOrder != null &&
                            (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0 ||
                                    playlist.shuffleOrder.size() == audioServicePlaylist.items.size())) {
                        // A new list, so later reshuffles of one playlist do not change the
                        // other's order.
                        audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copied = true;
                    }
                }

                if (!copied) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with accentColor. SEQUENTIAL and any other mode
     * reset the icon and use accentTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in accentTint, ONE_TRACK shows the repeat-one icon in
     * accentColor, and ALL_TRACKS shows the plain icon whose final filter is accentColor. Anything
     * else falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        // Only a read-write mount counts, so MEDIA_MOUNTED_READ_ONLY returns false and setAsSound
        // refuses with a no-storage toast.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Cancels the blinker and forces the time label visible, so a blink stopped halfway through
     * never leaves the time hidden.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.cancel();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the current time unless it is already blinking
    private void blinkCurrentTime() {
        // The blinker's running flag prevents a second posting while a blink cycle is already
        // scheduled.
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Runs on every start. It refreshes the player type, binds AudioService unless it is bound or
     * a bind is already pending, binds the cache service, and registers the three receivers for
     * their broadcast actions. updateControls then shows the idle state until the service
     * connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind while the first connection is still outstanding; onStop
        // resets both flags after unbinding.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            final Intent serviceIntent =
                    new Intent("com.music.BadshahSongs.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            serviceIntent.putExtra("com.music.BadshahSongs.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // Each connection to the cache service starts a fresh CacheSyncTask in
            // onServiceConnected.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.music.BadshahSongs.broadcast.STATE_CHANGED");
            filter.addAction("com.music.BadshahSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.music.BadshahSongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.music.BadshahSongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.music.BadshahSongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.music.BadshahSongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.music.BadshahSongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.music.BadshahSongs.Audio501878.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.music.BadshahSongs.Audio501878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.music.BadshahSongs.Audio501878.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.music.BadshahSongs.Audio501878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.music.BadshahSongs.Audio501878.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before any service has connected on a first start, so the controls start out
        // disabled and showing the no-track text.
        updateControls();
    }

    /**
     * Updates the controls i.e. play button, pause button and seek bar
     * based on the current player state
     */
    private void updateControls() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The controls go live only when the service holds this same playlist. While the
            // service plays another playlist, this screen stays in its idle state.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The status text is replaced only when no title view is cached, no text is
                    // stored yet, or the stored text is the no-track placeholder. This keeps
                    // now-playing or error text set by broadcasts; playTrack nulls titleView to
                    // force a refresh.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    final int seekTo = audioService.getCurrentPosition();
                    final String duration;
                    // A position of -1 means unknown and is shown as 0:00 with the thumb at the
                    // start.
                    if (seekTo != -1) {
                        seekBar.setProgress(seekTo);
                        duration = TimeFormatter.format(seekTo);
                    } else {
                        seekBar.setProgress(0);
                        duration = "0:00";
                    }
                    setCurrentTime(duration);

                    final int totalTime = audioService.getDuration();
                    final String total;
                    if (totalTime != -1) {
                        total = TimeFormatter.format(totalTime);
                    } else {
                        total = "0:00";
                    }
                    setTotalTime(total);

                    if (audioService.isPlaying()) {
                        // Schedules progressUpdater one second ahead; the updater reposts itself
                        // for as long as the service reports that it is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags count. The service seeks only when it holds this playlist, while
                // the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // no-op
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // no-op
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: disabled bar, both times at 0:00, the no-track text, no blinking,
                // and a list refresh so rows drop any playing marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Keeps the text even when no view is found, so it can still be saved and compared later.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The current-time label is looked up lazily and cached; onStop does not clear it.
     */
    private void setCurrentTime(final String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * The total-time label is looked up lazily and cached for later calls.
     */
    private void setTotalTime(final String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private Toast toast = null;

    /**
     * Reuses one Toast, so quickly toggling shuffle or repeat replaces the visible message instead
     * of queueing several toasts.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the accent and tint colors and paints the controls with them. -1 means the accent
     * should come from the toolbar theme; any other value is used as given. The tint starts equal
     * to the accent and is then derived from the toolbar theme when one is set. Buttons, title and
     * times get accentColor, while the shuffle and repeat indicators get accentTint until their
     * update methods pick a mode color.
     */
    private void applyThemeColors(int newAccentColor) {
        if (newAccentColor == -1) {
            final int toolbarThemeResID =
                    ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme resource id of 0 means the attribute is not set, and the accent keeps its
            // previous value.
            if (toolbarThemeResID != 0) {
                accentColor =
                        ThemeUtils.getAccentColor(ThemeUtils.getThemeContext(this, toolbarThemeResID));
            }
        } else {
            accentColor = newAccentColor;
        }

        accentTint = accentColor;

        final int toolbarThemeResID =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResID != 0) {
            accentTint = ThemeUtils.getTintColor(ThemeUtils.getThemeContext(this, toolbarThemeResID), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTitle = (TextView) findViewById(R.id.time_total);
        if (totalTimeTitle != null) {
            totalTimeTitle.setTextColor(accentColor);
        }
    }

    /**
     * Once a second while the service is playing, copies the playback position into the seek bar
     * and the time label. It stops rescheduling as soon as playback stops, and updateControls
     * starts it again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The pause button shows only when the service is playing and holds this playlist; otherwise
     * the play button shows. For example, if the service is playing another playlist, this screen
     * still offers play.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean showPause = (isPlaying && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPause) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Despite its name, this is true whenever the service holds a playlist that isSameAs this one,
     * whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. refreshAdapter
     * or the service connection uses it once and then resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Makes the given row current and starts it in the service. Playback starts only when the
     * adapter has an item at that index and the service is connected; otherwise only the
     * playlist's current index changes. The service gets this playlist with autoplay off and a
     * play intent carrying the index. If the service is not bound, it is bound again with that
     * intent and updateControls runs later from onServiceConnected.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedAudioItem = null;

        if (recyclerViewAdapter != null) {
            selectedAudioItem = recyclerViewAdapter.getItem(index);
        }

        if (selectedAudioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            final Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.music.BadshahSongs.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clear the title view so updateControls refreshes the status text
            titleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible; used while playback is
     * paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Position of this class in the activity classes array, found once in onCreate; -1 if it is
     * not listed. It names the activity in the fallback share text.
     */
    int activityIndex = -1;
    /**
     * serviceBound is set by onServiceConnected; bindPending marks a requested bind that has not
     * connected yet. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;

    private boolean bindPending = false;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service from the reference held by the binder. It may come back null,
            // which every later check allows for.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            updateControls();
            // Resumes the blinking time if the service is paused on this same playlist.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkCurrentTime();
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // Reconciles the two playlists. A non-empty service playlist that is the same
                // playlist replaces the local object so both share one instance, and the adapter
                // is pointed at it. An empty or missing service playlist is given the local one. A
                // different non-empty service playlist is left alone.
                if (audioServicePlaylist != null &&
                        audioServicePlaylist.size() != 0) {
                    // Use the service's playlist if it matches this one
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit autoplay track wins over autoPlayPending, and both are consumed here
                // so they do not fire again from refreshAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the indicators based on the current state.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is switched to the shared "audio_cache.dat" file. With no
     * cache map loaded it switches with false. With a map but no current file it switches with
     * true. With another file open it saves and closes that file first. Then this activity's own
     * cache file is merged into it and the sync task starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            // Switch the service to the shared cache file
            final AudioCacheService sharedCacheService = cacheService;
            final String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                if (sharedCacheService.audioCacheMap != null) {
                    if (!cacheFilename.equals(sharedCacheService.currentFile)) {
                        if (sharedCacheService.currentFile == null || sharedCacheService.currentFile.length() <= 0) {
                            sharedCacheService.switchToFile(cacheFilename, true);
                        } else {
                            sharedCacheService.saveCache(sharedCacheService.currentFile);
                            sharedCacheService.closeCache(sharedCacheService.currentFile);
                            sharedCacheService.switchToFile(cacheFilename, false);
                        }
                    }
                } else {
                    sharedCacheService.switchToFile(cacheFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            final AudioCacheService mergingCacheService = cacheService;
            final String activityCacheFilename = "Audio501878_cache.dat";
            // The per-activity cache is merged and deleted only if it has not been marked as not
            // found and is not the file currently open, so a missing or already merged file is not
            // requested again.
            if (activityCacheFilename.length() > 0
                    && !AudioCacheService.hasNotFoundMarker(mergingCacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(mergingCacheService.currentFile)) {
                Intent intent = new Intent(mergingCacheService, AudioCacheLoader.class);
                intent.putExtra("com.music.BadshahSongs.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.music.BadshahSongs.extra.MERGE_AND_DELETE", true);
                mergingCacheService.startService(intent);
            }

            // A new task for each connection, stored so onStop can cancel it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio501878.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader is dropped along with the connection.
            loader = null;
        }
    };

    /**
     * Hands the playlist to the audio service, keeping the service's current
     * track when the playlists match
     */
    private void updateServicePlaylist(final Playlist newPlaylist) {
        // Installs newPlaylist in the service. When the service already holds a playlist and the
        // local playlist differs from it field by field, newPlaylist is used only if it isSameAs
        // the service's playlist; otherwise the method returns early and the service keeps its
        // own. The current track is carried over to the new playlist, the service's player state
        // is copied into it, and the service receives it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                boolean samePlaylist = true;
                if (playlist != servicePlaylist) {
                    // The instanceof test fails only when the playlist field is null, which also
                    // counts as a different playlist.
                    if (playlist instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.name, playlist.name)
                                || !ObjectUtils.equal(servicePlaylist.id, playlist.id)
                                || !ObjectUtils.equal(servicePlaylist.source, playlist.source)
                                || !ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.expandMode, playlist.expandMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.updated, playlist.updated)
                                || !ObjectUtils.equal(servicePlaylist.items, playlist.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }

                if (!samePlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // Returning here also skips setPlaylist, so the service keeps playing its
                        // own, different playlist.
                        return;
                    }

                    // The service's current index is kept if its item is what the service is
                    // actually playing. Otherwise the new playlist is searched, first for an equal
                    // item and then for a uri that matches ignoring case. For example, a service
                    // at index 3 playing "Song.mp3" gets index 5 if item 5's uri is "song.mp3".
                    int newTrack = servicePlaylist.getCurrentIndex();

                    // Verify the current track before changing it
                    if (newTrack == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(newTrack), audioService.getCurrentItem())) {
                        // Start at the current track
                        AudioItem currentItem = audioService.getCurrentItem();
                        newTrack = -1;

                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int count = newPlaylist.items.size();

                                for (int i = 0; i < count; ++i) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        newTrack = i;
                                        break;
                                    }
                                }
                            }

                            if (newTrack == -1) {
                                String pathName = currentItem.uri;

                                if (newPlaylist.items != null && pathName != null) {
                                    int count = newPlaylist.items.size();

                                    for (int i = 0; i < count; ++i) {
                                        if (pathName.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            newTrack = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // -1 or any index out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newTrack)) {
                        newPlaylist.setCurrentIndex(newTrack);
                    }
                }

                // Always save the player state
                newPlaylist.playerState = audioService.getState();
            }

            // Player type 0 is set each time this activity hands a playlist to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Background pass that reconciles cache entries with the files on storage and with the live
     * playback state. The activity field must be set before execute(). doInBackground returns a
     * Boolean saying whether any entry changed, and onPostExecute refreshes the list only in that
     * case. Cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio501878 activity;

        @Override
        protected Object doInBackground(final Object[] params) {
            // Nothing to reconcile until both the playlist and the cache service exist, for
            // example while the manager is still loading.
            if (activity.playlist == null || activity.cacheService == null) {
                return Boolean.valueOf(false);
            }

            String state = Environment.getExternalStorageState();
            // A read-only mount counts as available here, since this pass only checks whether
            // files exist.
            boolean sdCardAvailable = (Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));

            boolean networkAvailable = NetworkChecker.isConnected();

            boolean notify = false;

            if (activity.audioService != null) {
                // isPlaying means the service holds this playlist, not that audio is playing;
                // otherwise an empty item stands in as the current one.
                boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = (isPlaying ?
                        activity.audioService.getCurrentItem() : AudioItem.empty());

                int count = activity.playlist.size();

                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;

                        // isCurrentItem marks the item the service is playing. URIs are compared
                        // after normalizeUri and without regard to case.
                        boolean isCurrentItem =
                                (currentItem != null &&
                                        item.uri != null &&
                                        currentItem.uri != null &&
                                        AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                                AudioItem.normalizeUri(currentItem.uri)));

                        // Only entries the cache map already knows are reconciled; unknown uris
                        // are skipped.
                        if (activity.cacheService.isItemLoaded(url)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(url);

                            // If the cached file is missing, update the entry

                            if (cacheItem.merged) {
                                // A merged entry whose file is missing, or whose storage is
                                // unavailable, is marked unmerged.
                                boolean haveCacheFile = (sdCardAvailable &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(
                                                activity.cacheService.getItemPath(url)).exists()));
                                if (!haveCacheFile) {
                                    activity.cacheService.setItemMerged(url, false);
                                    notify = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // A downloaded entry becomes merged when its file exists and goes
                                // back to NONE when it does not; either way the list needs a
                                // refresh.
                                boolean haveCacheFile = (sdCardAvailable &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(
                                                activity.cacheService.getItemPath(url))).exists());

                                if (haveCacheFile) {
                                    activity.cacheService.setItemMerged(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                notify = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;

                            // Queued items are handed back to the download queue while the network
                            // is up, but only when cacheable and not a live stream.
                            if (networkAvailable &&
                                    status == CacheItem.CacheStatus.QUEUED) {
                                // Only download items that can be cached
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) {
                                // A PLAYING or STREAMING mark on any item that is not the
                                // service's current item is stale and becomes STOPPED.
                                if (!isPlaying || !isCurrentItem) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    notify = true;
                                }
                            }
                        }

                        // Update the status of the item that is currently playing

                        if (isPlaying && isCurrentItem) {
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // status as it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
                                }
                                notify = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                                notify = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service, only the file checks run, since no playback state can be
                // compared.
                int count = activity.playlist.size();

                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;

                        if (activity.cacheService.isItemLoaded(url)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(url);

                            // If the cached file is missing, update the entry

                            if (cacheItem.merged) {
                                boolean haveCacheFile = (sdCardAvailable &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(
                                                activity.cacheService.getItemPath(url)).exists()));
                                if (!haveCacheFile) {
                                    activity.cacheService.setItemMerged(url, false);
                                    notify = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean haveCacheFile = (sdCardAvailable &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(
                                                activity.cacheService.getItemPath(url))).exists());

                                if (haveCacheFile) {
                                    activity.cacheService.setItemMerged(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                notify = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(notify);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold.
            final Boolean notify = (Boolean) result;
            if (!this.isCancelled() && notify && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the controls from the player's broadcasts. Every broadcast is ignored unless the
     * service holds this playlist, so events from another playlist never change this screen.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure the playlist is loaded or we might try to show it
            // before the playlist manager finishes loading it

            if (!(isCurrentPlaylistPlaying())) {
                return;
            }

            if ("com.music.BadshahSongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.music.BadshahSongs.extra.STATE");
                intent.getIntExtra("com.music.BadshahSongs.extra.PLAYER_TYPE", 0);

                // valueOf needs the extra to hold a PlaybackState constant name; a null extra
                // throws NullPointerException and an unknown name throws IllegalArgumentException.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                switch (state) {

                    // While preparing, the pause button shows as if playing and the position
                    // resets to zero.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // seekBar is looked up again because onStop may have nulled it. The status
                    // text is cleared unless it is the no-track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    // updateControls reloads the duration and position and restarts the
                    // once-a-second progress updates.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Shows the play button and starts the blinking time that marks a paused
                    // track.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkCurrentTime();
                        break;
                    default:
                        break;
                }

                // Every state change refreshes the rows so their playing and paused marks follow
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.music.BadshahSongs.broadcast.POSITION_CHANGED".equals(action)) {
                // Show the current position in the progress bar

                if (seekBar != null) {
                    // Defaults to 0 if the broadcast has no position.
                    int seekPosition = intent.getIntExtra("com.music.BadshahSongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.music.BadshahSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Display the current track name/info

                String nowPlayingText = intent.getStringExtra("com.music.BadshahSongs.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no-track placeholder. When the service is stopped, a
                // real text is blanked instead, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setStatusText(nowPlayingText);
            } else if (!"com.music.BadshahSongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.music.BadshahSongs.broadcast.ERROR".equals(action)) {
                // Only ERROR is handled in this branch; a null message leaves the current text as
                // it is.
                final String errorMessage = intent.getStringExtra("com.music.BadshahSongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.music.BadshahSongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.music.BadshahSongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED installs the manager's playlist, syncs it
     * with the service and UI, and saves it. NOT_LOADED starts an expansion. EXPANDED installs the
     * result and hides the refresh progress. ERROR with status ERROR_EXPANDING also hides the
     * progress, and SAVED is ignored.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.music.BadshahSongs.Audio501878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. It is false only when
                // the service holds a non-null playlist that is not the same as the old local one.
                boolean playlistPlaying = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves its result in a static slot; null leaves the current playlist
                // untouched.
                Playlist newPlaylist = Audio501878_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Stored preferences override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Update the adapter before updateControls() is called.

                    refreshAdapter();

                    // Update the shuffle and repeat indicator so the
                    // right colors are displayed

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded playlist, now carrying the current modes, is written back
                    // straight away.
                    savePlaylist();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Runs after refreshAdapter so the adapter already shows the new playlist when
                    // the controls read it.
                    updateControls();

                    // If playback is paused, show the status in the UI.

                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkCurrentTime();
                    }
                }
            } else if ("com.music.BadshahSongs.Audio501878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Create a new playlist

                expandPlaylist();
            } else if ("com.music.BadshahSongs.Audio501878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio501878_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.music.BadshahSongs.Audio501878.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.music.BadshahSongs.Audio501878.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String playlistStatusString =
                        intent.getStringExtra("com.music.BadshahSongs.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus = null;

                if (playlistStatusString != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus constant name.
                    playlistStatus = PlaylistStatus.valueOf(playlistStatusString);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Sets up the controls and list, restores the saved state, then chooses where the playlist
     * comes from. If the manager is already loading or expanding, the activity waits for its
     * broadcast. If the playlist is expandable, it asks the manager to load the saved file.
     * Otherwise it builds the playlist synchronously from the resource arrays. Volume keys, the
     * ad, the rotation and the theme colors are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onStart, which registers the receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio501878_activity_title);
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Inflate the music controls

            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id given in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden so it takes no space.
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button gets this activity as its click listener; onClick tells them apart by view
        // id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not change its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's index in the activity classes array

        if (this.activityIndex == -1) {
            // Matches this class name against the package name plus each array entry. For example,
            // an entry "Audio501878" matches when the class name is the package name, a dot and
            // "Audio501878", and its position becomes activityIndex.
            final Resources res = getResources();
            final String[] activityClasses =
                    res.getStringArray(R.array.activity_000_classes);
            final String baseName = this.getClass().getName();
            final String prefix = getPackageName() + ".";
            int index = -1; // Index into the array
            int length = activityClasses.length;

            for (int i = 0; i < length; ++i) {
                if (baseName.equals(prefix + activityClasses[i])) {
                    index = i;
                    break;
                }
            }

            this.activityIndex = index;
        }

        // Restore values if saved

        boolean trackInfoPending = false;

        // Restores the dialog and refresh state. A pending lookup item also counts as a pending
        // dialog, which makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            trackInfoPending =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastHtml =
                    savedInstanceState.getString("LastBad7Html");

            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");

            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");

            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = this.getIntent();
        if (intent != null) {
            // Consumed once the service and playlist are both ready, by refreshAdapter or
            // onServiceConnected.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // Starts out meaning "the manager is already busy" and is then reused to mean "go through
        // the manager".
        boolean loadPlaylist = Audio501878_PlaylistManager.isLoadingOrExpanding(this);

        if (!loadPlaylist) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                loadPlaylist = true;
                refreshNeeded = true;
            }

            if (loadPlaylist) {
                // Uses the 24-hour maximum age unless the track info dialog is showing or pending,
                // in which case 0 is passed.
                loadPlaylist(
                        ((!showingTrackInfo && !trackInfoPending) ?
                                PLAYLIST_MAX_AGE_MILLISECS : 0));
            } else {
                // Just read the static arrays into the playlist and move on

                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                // Get the relative path to the directory containing the files in the playlist.
                final String folder = "Audio501878/playlist_0";

                // Set the desired PlaylistExpander properties.
                expander.folder = folder;
                // The expander is told its tracks come from resources, and setTracks then gives it
                // the four parallel arrays of files, titles, descriptions and types.
                expander.state = Playlist.PlaylistExpander.ExpanderState.RESOURCES;

                // Get the audio file info
                final Resources res = getResources();

                expander.setTracks(res.getStringArray(R.array.Audio501878_track_files),
                        res.getStringArray(R.array.Audio501878_track_titles),
                        res.getStringArray(R.array.Audio501878_track_descriptions),
                        res.getStringArray(R.array.Audio501878_track_types));
                expander.expandMode =
                        Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                // The playlist exists right away here, so the adapter is built now instead of
                // waiting for a broadcast.
                refreshAdapter();
            }
        } else {
            // With no saved state these flags are recomputed; after recreation they already came
            // from the bundle.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }

            if (Audio501878_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Let the volume keys control the music stream

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)
                findViewById(R.id.contentAdLayout);

        // The same ad load runs again in onDelayedAdLoad.
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 makes the accent come from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyThemeColors(-1);
    }

    /**
     * For an expandable playlist, reloads the ad and reads the manager's last status. EXPANDED
     * runs a new expansion, SAVED reloads the file with the 24-hour limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reload();
            PlaylistStatus playlistStatus = Audio501878_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)
                findViewById(R.id.contentAdLayout);

        // Reloads the ad into the same container used in onCreate.
        AdManager.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the service reference dropped before the base teardown, so
        // late callbacks find no task to report for.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Creates the adapter on the first call, with this activity as row-tap and context-menu
     * listener, and later just swaps its playlist; the saved scroll position is restored each
     * time. With a playlist and a connected service, an explicit autoplay track is played only if
     * the service is stopped, or paused on another playlist, and the request is consumed either
     * way. For example, AutoPlayTrack 2 while the service is paused on this playlist is dropped
     * without playing.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Play the requested track if the player is idle

            if (autoPlayTrack >= 0) {
                boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track and no pending autoplay, the method ends here.
                if (!autoPlayPending) {
                    return;
                }

                boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Ids for the managed dialogs: the track info dialog and the progress dialog shown during a
     * lookup.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;

    static final int PROGRESS_DIALOG_ID = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The view is inflated once and filled later in onPrepareDialog; both OK and cancel
            // clear showingTrackInfo so a recreated dialog is not refilled.
            case TRACK_INFO_DIALOG_ID:
                // Inflate the view; populate in onPrepareDialog
                final LayoutInflater viewInflater = LayoutInflater.from(this);
                trackInfoView = viewInflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        showingTrackInfo = false;
                                    }

                                })

                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            // Indeterminate progress shown while a lookup runs. Cancelling it cancels the task,
            // drops the pending item and discards the managed dialog.
            case PROGRESS_DIALOG_ID:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The track info branch fills each section of the dialog from the trackInfo fields. The
     * progress branch starts the lookup for pendingItem. If no item is pending, as when a progress
     * dialog is restored after the item was cleared, it posts ClearPendingRunnable to close the
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID && showingTrackInfo && trackInfoView != null) {
            TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (trackTitle != null) {
                // An empty or null title falls back to the "no title" string, so the title line is
                // never blank.
                String dialogTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
                trackTitle.setText(dialogTitle);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // A section's heading, divider line and text are shown together or hidden together.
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
            } else {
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
            } else {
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
            } else {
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

            if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {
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
            } else {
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

            if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the scroll position after the ScrollView is refreshed

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new description has been laid out.
                        // For example, an offset of 240 saved before a rotation is applied again
                        // here.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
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
        } else if (id == PROGRESS_DIALOG_ID) {
            AudioItem item = pendingItem;
            if (item != null) {
                // Files get a tag lookup. Assets are opened from the playlist folder, and other
                // uris are read by StreamInfoTask. Live streams get a metadata lookup instead.
                if (!item.type.isLiveStream()) {
                    pendingItem = item;
                    ResponseCallback callback = new ResponseCallback(this, item);
                    if (item.isAsset()) {

                        infoTask = new AssetInfoTask(callback);
                        try {
                            String uriString = item.uri;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "Audio501878/playlist_0" and uri "a.mp3" open
                            // "Audio501878/playlist_0/a.mp3". A null or empty folder, as while
                            // the playlist is still loading, leaves the uri unchanged.
                            final String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                uriString = folder + "/" + uriString;
                            }

                            final AssetFileDescriptor afd =
                                    this.getAssets().openFd(uriString);
                            ((AssetInfoTask) infoTask).execute(afd);
                        } catch (IOException e) {
                            // Reached when the asset cannot be opened; pending state is cleared
                            // and a fallback shows only the playlist's title and description.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                // Posted to the handler, so the fallback dialog is shown after
                                // onPrepareDialog returns.
                                handler.post(new FallbackRunnable(this, item));
                            }
                        }
                    } else {
                        infoTask = new StreamInfoTask(callback);
                        ((StreamInfoTask) infoTask).execute(item.uri);
                    }
                } else {
                    // A new metadata request is made only when the uri differs from lastHtml;
                    // otherwise the dialog opens with TrackInfo.empty(), which showTrackInfo
                    // treats as having no status.
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataCallback callback = new MetadataCallback(this, item);
                        infoTask = new MetadataTask(callback);
                        ((MetadataTask) infoTask).execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new ClearPendingRunnable(this));
                }
            }
        }
    }

    private boolean hasNewHtml(final String html) {
        // True for any non-null value that differs from lastHtml; null always gives false.
        return (html != null && !(html.equals(lastHtml)));
    }

    /**
     * Play gives the service this playlist and starts its current track (index 0 without a
     * playlist). Pause and stop are sent only when a service exists. Next and previous go through
     * the service when it holds this playlist; otherwise they move the local index and redraw the
     * rows, or toast when there is no playlist. Shuffle toggles the mode, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    final Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.music.BadshahSongs.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.music.BadshahSongs.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    final Intent nextIntent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    final Intent prevIntent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The share item is either forced onto the bar with its icon or removed. The refresh item is
     * kept only when refreshNeeded, and a progress request made before the menu existed is
     * replayed now that the item has been found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Get refresh action menu item from the menu, then decide whether to show it.

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes. An unrecognized repeat mode leaves
     * the "off" entry checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle mode
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = shuffleMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the repeat mode
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu commands. Refresh saves the list position first and then re-expands the playlist. The
     * repeat entries act only when a playlist exists. Stop reports the item as handled even
     * without a service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all: // Play -> Repeat -> All
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The share text comes from the service's now-playing text when it is prepared and the
            // text is not the placeholder, with the uri of link items appended. Otherwise it is
            // built from the playlist's current item, and as a last resort it names this activity.
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null &&
                            nowPlayingText.length() > 0 &&
                            !(nowPlayingText.equals(this.getString(
                                    R.string.no_track)))) {
                        listeningTo = getString(R.string.listening_to,
                                nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLink()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }

                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningToText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = this.getString(R.string.listening_to,
                            ActivityNames.getName(this, this.activityIndex));
                }
                final Intent sharingIntent =
                        new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT,
                        listeningTo);
                startActivity(sharingIntent);
                handled = true;
                break;
            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Formats an item as title plus details in parentheses. For example, title "T", album "A" and
     * year "Y" without an artist give "T (A, Y)", and an artist "R" alone gives "T (R)". Link
     * items append their uri. An item with no title uses its uri alone. The result is always
     * passed through the listening_to format string.
     */
    private String buildListeningToText(final AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                listeningTo = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    listeningTo += " (";
                    if (hasAlbum) {
                        listeningTo += album;
                        if (hasArtist) {
                            listeningTo += ", " + artist;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            listeningTo += artist;
                            if (hasYear) {
                                listeningTo += ", " + year;
                            }
                        } else if (hasYear) {
                            listeningTo += year;
                        }
                    }
                    listeningTo += ")";
                }

                if (item.isLink()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, a non-live item and, for
     * ringtones, phone service, with a toast for each failure. On success SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(final int positionIndex, final int type) {

        // Check the conditions where setting the sound is disabled

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                // Verify that the index is valid

                if (playlist.isValidIndex(positionIndex)) {
                    item = playlist.getItem(positionIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent setIntent = new Intent(this,
                                SetRingtoneService.class);
                        setIntent.putExtra("com.music.BadshahSongs.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.music.BadshahSongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.music.BadshahSongs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog calls the cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   final Dialog.OnClickListener onClickListener,
                                   final Dialog.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);

        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public final void onItemSelected(final int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and player state each time the activity leaves the foreground.
        saveListState();
        this.retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code for the system write-settings screen. It is kept apart from the SET_SOUND_*
     * codes 1 to 3 used for permission requests.
     */
    static final int WRITE_SETTINGS = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, the chain resumes only if the setting is now granted
        // and a request is still pending; otherwise the pending state is cleared.
        if (requestCode == WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code says which sound type was asked for, and pendingTrackIndex, saved
        // before the request, says which track. Empty result arrays, which a cancelled request
        // gives, fall through without action. The pending state is cleared for every request code.
        switch (requestCode) {
            case SET_SOUND_RINGTONE: {
                // If the permission request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case SET_SOUND_NOTIFICATION: {
                // If the permission request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case SET_SOUND_ALARM: {
                // If the permission request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Each entry uses its group id for the action and its item id for the track index, which
     * onContextItemSelected reads back. The ringtone entry also needs phone service.
     */
    @Override
    public final void populateContextMenu(final ContextMenu contextMenu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_GROUP_TYPE_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(MENU_GROUP_TYPE_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(MENU_GROUP_TYPE_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(MENU_GROUP_TYPE_ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(MENU_GROUP_TYPE_TEXT, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Context menu group ids. They are a separate namespace from the SET_SOUND_* request codes
     * even where the numbers are equal.
     */
    private static final int MENU_GROUP_TYPE_RINGTONE = 1;

    private static final int MENU_GROUP_TYPE_NOTIFICATION = 2;

    private static final int MENU_GROUP_TYPE_ALARM = 3;

    private static final int MENU_GROUP_TYPE_TEXT = 4;

    private static final int MENU_GROUP_TYPE_TRACK_INFO = 6;

    /**
     * Further group ids that onContextItemSelected dispatches for caching and player commands.
     */
    private static final int CACHE_AND_PLAY = 11;

    private static final int CACHE_ADD = 12;

    private static final int CACHE_CANCEL = 13;

    private static final int PLAYER_START = 14;

    private static final int PLAY_TRACK = 15;

    private static final int PLAYER_PAUSE = 16;

    private static final int PLAYER_STOP = 17;

    private static final int PLAYER_RESET = 18;

    private static final int CACHE_DELETE = 19;

    /**
     * Used both as permission request codes and as pendingRequestCode values.
     */
    static final int SET_SOUND_RINGTONE = 1;

    static final int SET_SOUND_NOTIFICATION = 2;

    static final int SET_SOUND_ALARM = 3;

    /**
     * The item id carries the track index, and -1 goes to the base class. The sound groups go to
     * the storage-permission step when settings can be written and to the write-settings step
     * otherwise. The text group shares the track. Track info sets pendingItem and shows the
     * progress dialog, whose onPrepareDialog starts the lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_TYPE_RINGTONE:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(SET_SOUND_RINGTONE, index);
                        } else {
                            requestWriteSettingsThen(SET_SOUND_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_GROUP_TYPE_NOTIFICATION:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(SET_SOUND_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsThen(SET_SOUND_NOTIFICATION, index);
                        }
                    }
                    break;
                case MENU_GROUP_TYPE_ALARM:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(SET_SOUND_ALARM, index);
                        } else {
                            requestWriteSettingsThen(SET_SOUND_ALARM, index);
                        }
                    }
                    break;
                case MENU_GROUP_TYPE_TEXT:
                    if (this.shareEnabled) {
                        Intent sharingIntent = null;
                        int toastRes = -1;

                        if (this.playlist != null) {
                            AudioItem audioItem =
                                    this.playlist.getItem(index);

                            if (audioItem != null) {
                                String listeningTo =
                                        buildListeningToText(audioItem);

                                if (listeningTo.length() == 0) {
                                    listeningTo = this.getString(R.string.listening_to,
                                            ActivityNames.getName(this, this.activityIndex));
                                }

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                toastRes = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            toastRes = R.string.error_no_playlist;
                        }

                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        } else if (toastRes != -1) {
                            Toast.makeText(this,
                                    toastRes,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case MENU_GROUP_TYPE_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                case CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes for the play and load PendingIntents, so one
                            // does not replace the other as the same service intent.
                            final int requestCode = RequestCodes.next();
                            final String title = audioItem.title;

                            // Intent that starts playback once the item is cached
                            final Intent playIntent = new Intent("com.music.BadshahSongs.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.music.BadshahSongs.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.music.BadshahSongs.extra.PLAYER_TYPE", 0);
                            playIntent.putExtra("com.music.BadshahSongs.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.music.BadshahSongs.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio501878_PlaylistManager.actionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.music.BadshahSongs.extra.TITLE", title);
                            }
                            // A PendingIntent that reloads this playlist file travels with the
                            // play intent, along with the playlist id and the manager prefix.
                            final Intent loadIntent = Audio501878_PlaylistManager.createLoadIntent(this,
                                    "Audio501878_playlist.json");
                            playIntent.putExtra("com.music.BadshahSongs.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            final PendingIntent pendingIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service downloads directly with the play intent
                                // attached; otherwise a DOWNLOAD intent with autoplay set is sent
                                // to start the service.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent cacheIntent =
                                            new Intent("com.music.BadshahSongs.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheIntent.putExtra("com.music.BadshahSongs.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.music.BadshahSongs.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.music.BadshahSongs.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CACHE_ADD:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(index);

                        // Live streams and non-cacheable items are never queued.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService == null) {
                                final Intent cacheIntent =
                                        new Intent("com.music.BadshahSongs.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.music.BadshahSongs.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.music.BadshahSongs.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                this.cacheService.queueDownload(
                                        audioItem.uri);
                            }
                        }
                    }
                    break;
                case CACHE_CANCEL:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null) {
                            final AudioCacheService service = cacheService;
                            final String uri = audioItem.uri;
                            // A cancel is sent only for items that are queued or downloading. It
                            // carries the uri, the current time and the open cache filename.
                            if (service.audioCacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheStatus status = service.audioCacheMap.getStatus(uri);
                                if (status == CacheItem.CacheStatus.QUEUED
                                        || status == CacheItem.CacheStatus.DOWNLOADING) {
                                    final Intent cancelIntent =
                                            new Intent("com.music.BadshahSongs.FileDownloader.action.CANCEL",
                                                    null,
                                                    service.getApplicationContext(),
                                                    FileDownloader.class);
                                    cancelIntent.putExtra("com.music.BadshahSongs.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.music.BadshahSongs.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.music.BadshahSongs.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFile);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                case PLAYER_START:
                case PLAY_TRACK:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the service's current track of this same playlist.
                case PLAYER_PAUSE:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case PLAYER_STOP:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent =
                                new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Rewinds to 0: the player and the cache entry when the track is current,
                // otherwise the cache entry alone. The rows are redrawn only if something changed.
                case PLAYER_RESET:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                String uri = playlist.getUri(index);
                                cacheService.setItemPosition(uri, 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            String uri = playlist.getUri(index);
                            cacheService.setItemPosition(uri, 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null) {
                            // Without a bound cache service, the delete is sent as an intent that
                            // starts it.
                            if (this.cacheService == null) {
                                final Intent cacheIntent =
                                        new Intent(
                                                "com.music.BadshahSongs.AudioCache.action.DELETE",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.music.BadshahSongs.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheIntent);
                            } else {
                                this.cacheService.deleteCachedFile(
                                        audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Every handled group with a valid index reports the item as consumed.
        return true;
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is busy, cancels the
     * sync task, unbinds both services, unregisters the receivers, drops the cached title and seek
     * views and hides the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio501878_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets the flag that onPause clears again.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys that onCreate reads back. The scroll offset is captured only while the dialog
     * is showing, and otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);

        outState.putString("TrackInfoAlbum", trackInfoAlbum);

        outState.putString("TrackInfoArtist", trackInfoArtist);

        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Receives the tag information read from a file or stream
     */
    class ResponseCallback {

        /**
         * Item being looked up, whose title and description fill the gaps in the tags.
         */
        AudioItem item;

        AndromoActivity activity;

        public ResponseCallback(final AndromoActivity activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Clears the pending lookup, closes the progress dialog and fills the dialog fields. An
         * empty tag title falls back to the item's title, the status section is emptied and the
         * description comes from the item. The owning activity must be an Audio501878 for the
         * cast.
         */
        public void notifyOnPostExecute(final String title, final String album,
                                        final String artist, final String year) {
            if (this.activity != null) {
                final Audio501878 audio = (Audio501878) activity;
                audio.infoTask = null;
                audio.pendingItem = null;
                audio.removeDialog(PROGRESS_DIALOG_ID);
                audio.trackInfoTitle = (title != null && title.length() > 0 ? title : item.title);
                audio.trackInfoAlbum = album;
                audio.trackInfoArtist = artist;
                audio.trackInfoYear = year;
                audio.trackInfoShoutcast = "";
                audio.trackInfoDescription = item.description;
                audio.trackInfoScrollY = 0;
                audio.showingTrackInfo = true;
                audio.showDialog(TRACK_INFO_DIALOG_ID);
            }
        }
    }

    /**
     * Receives the status information of a live stream
     */
    class MetadataCallback {

        AudioItem item;

        AndromoActivity activity;

        public MetadataCallback(final AndromoActivity activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Hands the stream metadata to showTrackInfo, which moves the dialog work onto the
         * handler.
         */
        public void notifyOnPostExecute(final TrackInfo result) {
            if (this.activity != null) {
                ((Audio501878) activity).showTrackInfo(this.item, result);
            }
        }
    }

    /**
     * Clears the pending lookup at once, then on the handler removes the progress dialog and fills
     * the fields. A real result puts the song title below the item title after two line
     * separators, for example "Radio", blank line, "Tune", and builds a status block listing
     * online state, current and unique listeners, peak, maximum and bitrate. A null or empty
     * result leaves only the item title. Artist, album and year are blanked before the dialog is
     * shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);

                    String status;
                    if (result != null && result != TrackInfo.empty()) {
                        String crlf = System.getProperty("line.separator");

                        trackInfoTitle = (result.getSongTitle().length() > 0 ?
                                item.title + crlf + crlf + result.getSongTitle() : item.title);

                        // A nonzero status selects the online string; zero selects offline.
                        status = getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + crlf
                                + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + crlf
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + crlf
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + crlf
                                + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        status = "";
                    }

                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item; clears the item and
     * discards the dialog.
     */
    class ClearPendingRunnable implements Runnable {

        AndromoActivity outerActivity;

        public ClearPendingRunnable(AndromoActivity outerActivity) {
            this.outerActivity = outerActivity;
        }

        @Override
        public void run() {
            if (this.outerActivity != null) {
                ((Audio501878) this.outerActivity).pendingItem = null;
                ((Audio501878) this.outerActivity).removeDialog(PROGRESS_DIALOG_ID);
            }
        }
    }

    /**
     * Shows the basic track information when the asset could not be read
     */
    class FallbackRunnable implements Runnable {

        /**
         * The item whose asset could not be opened.
         */
        AudioItem item;

        AndromoActivity outerActivity;

        public FallbackRunnable(AndromoActivity outerActivity, AudioItem item) {
            this.outerActivity = outerActivity;
            this.item = item;
        }

        @Override
        public void run() {
            // A null result makes showTrackInfo show only the item's title and description.
            if (this.outerActivity != null) {
                ((Audio501878) this.outerActivity).showTrackInfo(item, null);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        // The toolbar is always enabled for this screen.
        return true;
    }
}
