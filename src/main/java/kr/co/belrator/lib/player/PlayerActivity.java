/*
 * Full-screen video player screen that hosts a playback fragment and a control fragment, starts
 * playback from a plain media item or a grid file description carried in its launching intent, and
 * turns touch gestures into seeking, brightness and volume changes. onCreate sets up the window,
 * adds or restores the two fragments and registers the call-state listener. onPostCreate then
 * reads the intent extras, so playback starts only after the fragments exist. Delayed UI work goes
 * through the shared handler as numbered messages. Lifecycle callbacks save the resume position,
 * pause or resume the grid stream, and release the playback controller on destroy or when stopped
 * in picture-in-picture.
 */
package kr.co.belrator.lib.player;

import app.cast.controls.BackKeyListener;
import app.cast.controls.CallStateListener;
import app.cast.controls.PlayerControlFragment;
import app.cast.controls.PlayerFragment;
import app.cast.controls.PlayerHandler;
import app.cast.controls.PlayerPreference;
import app.cast.controls.RestartClickListener;
import app.cast.controls.ResumeClickListener;
import app.stream.grid.GridPlayHelper;
import app.stream.grid.StreamingThread;
import app.player.vlc.MediaRateController;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import java.io.File;

import kr.co.belrator.lib.R;
import kr.co.belrator.lib.grid.GridFileInfo;
import kr.co.belrator.mstreamgrid.Streaming;

/**
 * The activity is its own click, gesture and double-tap listener, so onCreate passes this to the
 * gesture detector and to both buttons.
 */
public class PlayerActivity extends AppCompatActivity implements View.OnClickListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    private static final String TAG = "mPlayerActivity";

    /**
     * Set in onCreate only when the layout has the player_layout container, either newly created
     * or taken back from the fragment manager; onPause, onResume, onStop, onDestroy and the
     * gesture handlers read it without a null check.
     */
    public PlayerFragment playerFragment;

    /**
     * startPlaying writes the video view, item and title into it; the gesture handlers read its
     * unlockButton visibility and its visible flag.
     */
    public PlayerControlFragment controllerFragment;

    /**
     * Set in onCreate so PlayerIntentService can finish the current player before it starts a new
     * one; cleared in onDestroy.
     */
    public static Context activeContext;

    /**
     * Stays null until onPostCreate or playItem sets it; saveResumePosition returns early while it
     * is null.
     */
    public PlayerItem playerItem = null;

    public View containerView;

    //그리드 관련 ---------
    public GridFileInfo gridFileInfo = null;
    /**
     * Created only in onPostCreate when the intent carries a grid extra. onStop sets its isRunning
     * flag and onResume resumes the stream only while that flag is set, clearing it first.
     */
    public GridPlayHelper gridPlayHelper = null;

    /**
     * Fed by onTouchEvent; calls back into this activity's onDown, onScroll and tap methods.
     */
    public GestureDetectorCompat gestureDetector;
    /**
     * Chosen on the first scroll step that moves on both axes and kept until ACTION_UP resets it
     * to 0, so one drag cannot switch between seeking and brightness or volume.
     */
    public int scrollMode = 0;
    /**
     * Sum of the negated horizontal scroll deltas in pixels; each pixel counts as 100 ms, so a
     * drag 50 pixels to the right means +5000 ms.
     */
    public long scrollOffset = 0;
    /**
     * Set by onDown and read in the vertical scroll branch to pick brightness or volume; ACTION_UP
     * resets it to 0, which selects neither.
     */
    public int touchSide = 0;
    /**
     * Cleared to null in onDestroy and in the picture-in-picture branch of onStop.
     */
    public AudioManager audioManager;
    /**
     * Maximum music-stream volume, read once in onCreate; adjustVolume clamps to it and divides by
     * it for the percentage.
     */
    public int maxVolume;
    /**
     * Throttle counter for adjustVolume: starting from 6, the calls raise it to 7, 8, 9 and 10, so
     * only every fourth call changes the volume before it is set back to 6.
     */
    public int volumeTick = 6;
    /**
     * True until the first adjustBrightness call seeds the window brightness from the system
     * setting.
     */
    public boolean needsBrightnessInit = true;
    /**
     * Set to false in the constructor and toggled by onPictureInPictureModeChanged; while true,
     * onPause keeps playing and onStop tears playback down and finishes.
     */
    public Boolean inPip;

    /**
     * Records whether mgrid.log existed in the app's external files directory when onCreate ran.
     */
    public boolean logFileExists = false;

    /**
     * Handles delayed UI messages.
     */
    @SuppressLint("HandlerLeak")
    public final Handler handler = new PlayerHandler(this, Looper.getMainLooper());

    /**
     * Stays null if the lookup in onCreate throws; onDestroy unregisters the listener only when it
     * is non-null.
     */
    public TelephonyManager telephonyManager;
    public PhoneStateListener phoneStateListener;

    public PlayerActivity() {
        this.inPip = false;
        // Created in the constructor so the listener already exists when onCreate registers it.
        this.phoneStateListener = new CallStateListener(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature and attributes are set before super.onCreate and setContentView,
        // because a feature request made after the content is set throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.black_overlay));
            getWindow().setNavigationBarColor((getResources().getColor(R.color.black_overlay)));
        }
        // On Android P and later the content may extend into a display cutout on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(layoutParams);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);
        File myExternalFile = new File(getApplication().getExternalFilesDir(null).getPath() + File.separator + "mgrid.log");

        LogUtils.i(TAG, "oncreate", myExternalFile.getPath());
        logFileExists = myExternalFile.exists();

        containerView = findViewById(R.id.container);
        activeContext = this;

        // The handler messages are only queued here; the main looper handles them after onCreate
        // returns.
        showOverlayControls(true);

        gestureDetector = new GestureDetectorCompat(this, this);
        gestureDetector.setOnDoubleTapListener(this);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Only the music stream is read and changed by the volume gesture.
        this.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // button2 replays the current item through onClick; button3 only logs.
        findViewById(R.id.button2).setOnClickListener(this);
        findViewById(R.id.button3).setOnClickListener(this);
        LogUtils.d(TAG, "onCreate");
        // Both fragments go into the same player_layout container, and the control fragment is
        // added second, so its view comes after the player's.
        if (findViewById(R.id.player_layout) != null) {
            // After a restore the fragment manager brings both fragments back, so adding them
            // again would stack duplicates: the fields take the restored ones.
            if (savedInstanceState != null) {
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof PlayerFragment) this.playerFragment = (PlayerFragment) fragment;
                    if (fragment instanceof PlayerControlFragment) this.controllerFragment = (PlayerControlFragment) fragment;
                }
            } else {
                this.playerFragment = new PlayerFragment();
                // Both fragments receive the launching intent's extras as their arguments.
                this.playerFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.player_layout, this.playerFragment)
                        .commit();

                this.controllerFragment = new PlayerControlFragment();
                this.controllerFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.player_layout, this.controllerFragment)
                        .commit();
            }
        }

        // Any exception while registering for call-state events, such as a missing permission, is
        // only logged, and playback goes on without those events.
        try {
            this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            LogUtils.e(TAG, "telLestener:" + e.getMessage());
        }
    }

    /**
     * Calling removeMessages before the new delayed message means that rapid calls during a drag
     * keep pushing message 11 back, so the text stays up while updates keep arriving.
     */
    public void showOverlayText(String text) {
        this.playerFragment.infoLayer.setVisibility(View.VISIBLE);
        this.playerFragment.infoText.setText(text);
        // hide the overlay text shortly afterwards
        this.handler.removeMessages(11);
        this.handler.sendEmptyMessageDelayed(11, 200);
    }

    /**
     * Looks for a resume position saved by saveResumePosition as "position,timestamp" and parses
     * the part before the comma as milliseconds; for example, a stored "125000,..." gives 125000.
     * With a positive position a dialog lets the resume and restart listeners decide; otherwise
     * playback starts at once.
     */
    public void playItem(PlayerItem item) {
        if (item == null) return;
        this.playerItem = item;

        PlayerPreference playerPreference = new PlayerPreference(this, item.Title);
        String saved_pos = playerPreference.preferences.getString(playerPreference.hashedKey, "");
        // An empty or missing entry gives 0, which skips the dialog.
        long start_play_pos = saved_pos.isEmpty() ? 0 : Long.parseLong(saved_pos.substring(0, saved_pos.indexOf(",")));
        item.StartPlayPos = start_play_pos;

        if (start_play_pos > 0) {
            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
            alert_confirm.setTitle(R.string.dialog_title_guide);
            alert_confirm.setMessage(R.string.dialog_saved_resume_position);
            // The dialog cannot be dismissed by touching outside it; the back key goes to
            // BackKeyListener.
            alert_confirm.setCancelable(false);
            alert_confirm.setPositiveButton(R.string.dialog_saved_resume_position_y, new ResumeClickListener(this));
            alert_confirm.setNegativeButton(R.string.dialog_saved_resume_position_n, new RestartClickListener(this));
            alert_confirm.setOnKeyListener(new BackKeyListener(this));
            alert_confirm.show();
        } else {
            startPlaying(item);
            item.StartTime = System.currentTimeMillis();
        }
    }

    /**
     * Hands the player fragment's video view and the item to the control fragment, hides its cast
     * menu item when the item disallows cast, then starts playback with the flag false (onClick
     * passes true).
     */
    public void startPlaying(PlayerItem item) {
        if (item == null) return;

        PlayerControlFragment controllerFragment = this.controllerFragment;
        controllerFragment.player = this.playerFragment.videoView;
        controllerFragment.item = item;
        controllerFragment.titleText.setText(item.Title);
        // mediaRouteMenuItem stays null until the controller's menu exists, hence the check.
        if (!controllerFragment.item.getUseCast() && controllerFragment.mediaRouteMenuItem != null) {
            LogUtils.i("mPlayerController", "mCastSession button not visible 33");
            controllerFragment.mediaRouteMenuItem.setVisible(false);
        }
        this.playerFragment.playVideo(item, false);

        // Recorded after playVideo is called; PlayerItem.passTime measures elapsed seconds from
        // this value.
        item.StartTime = System.currentTimeMillis();
    }

    /**
     * Posts message 900 after 200 ms only while the item has not yet been switched to its mobile
     * URI; playerItem must be non-null here.
     */
    public void scheduleMobileContent() {
        if (!this.playerItem.IsChangeMobile) {
            LogUtils.i(TAG, "MobileContentPlay()", this.playerItem.getMobileURI());
            this.handler.sendEmptyMessageDelayed(900, 200);
        }
    }

    /**
     * To show, it cancels any pending message 1, posts message 2 at once and a fresh message 1
     * after 3000 ms, so an older timer cannot cut the new period short. To hide, it replaces any
     * pending message 1 with one sent immediately.
     */
    public void showOverlayControls(boolean visible) {
        LogUtils.d(TAG, "showOverlayControls:" + visible);
        if (visible) {
            this.handler.removeMessages(1);
            final Message newMessageA = this.handler.obtainMessage(2);
            this.handler.sendMessageDelayed(newMessageA, 0);
            Message newMessageB = this.handler.obtainMessage(1);
            this.handler.sendMessageDelayed(newMessageB, 3000);
        } else {
            this.handler.removeMessages(1);
            final Message newMessage = this.handler.obtainMessage(1);
            this.handler.sendMessageDelayed(newMessage, 0);
        }
    }

    /**
     * The first call seeds the window brightness from the system setting scaled from 0–255 to 0–1
     * (128 gives about 0.502), or 0.01 if the setting is missing. Without this step it would start
     * from the window default of -1, which means no override. After that, each call moves 0.015 in
     * the direction of factor's sign only, clamped to 0.01–1; for example, 0.5 with a negative
     * factor becomes 0.485 and shows as 48%.
     */
    public final void adjustBrightness(float factor) {
        if (this.needsBrightnessInit) {
            int defaultBrightness;
            float defaultBrightnessFloat;

            try {
                defaultBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                defaultBrightnessFloat = (float) defaultBrightness / 255;
            } catch (Settings.SettingNotFoundException e) {
                defaultBrightnessFloat = 0.01f;
                e.printStackTrace();
            }

            final WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.screenBrightness = defaultBrightnessFloat;
            getWindow().setAttributes(layout);
            this.needsBrightnessInit = false;
        }

        final WindowManager.LayoutParams layout = getWindow().getAttributes();
        float brightness = layout.screenBrightness;
        if (factor < 0)
            brightness = brightness - 0.015f;
        else
            brightness = brightness + 0.015f;
        brightness = Math.min(Math.max(brightness, 0.01f), 1);
        layout.screenBrightness = brightness;


        getWindow().setAttributes(layout);


        LogUtils.d(TAG, "brightness::" + layout.screenBrightness);
        int brightInt = (int) (layout.screenBrightness * 100);
        showOverlayText(getString(R.string.brightness) + '\n' + brightInt + '%');
    }

    /**
     * Only every fourth call changes the volume, by one step in the direction of factor's sign,
     * clamped to 0–maxVolume. The percentage is truncated; for example, 8 of 15 shows 53%.
     */
    public final void adjustVolume(float factor) {
        if (++volumeTick % 10 != 0) return;
        volumeTick = 6;

        int volumes = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Adjust vol
        if (factor < 0) volumes--;
        else volumes++;
        if (volumes <= 0) volumes = 0;
        if (volumes >= this.maxVolume) {
            volumes = this.maxVolume;
        }

        if (volumes >= 0) {
            // Flag 0 keeps the system volume panel hidden; the overlay text shows the level
            // instead.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumes, 0);
            LogUtils.d(TAG, "doVolumeTouch  vol= " + volumes + " max=" + this.maxVolume);
            int volInt = (int) (((float) volumes / (float) maxVolume) * 100);
            showOverlayText(getString(R.string.volume) + '\n' + volInt + '%');
        }
    }

    /**
     * On Lollipop and later the activity's task is removed from the recents list as well as
     * finished.
     */
    @Override
    public void finish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LogUtils.i(TAG, "finishAndRemoveTask OK");
            super.finishAndRemoveTask();
        } else {
            LogUtils.i(TAG, "finishAndRemoveTask VERSION");
            super.finish();
        }
    }

    /**
     * button2 stops any grid player and then replays the current item with the flag true.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button2) {
            if (this.gridPlayHelper != null) {
                this.gridPlayHelper.stopPlayer();
            }
            this.playerFragment.playVideo(this.playerItem, true);
        } else if (id == R.id.button3) {
            LogUtils.d("mPlayerActivity", "3333333");
        }
    }

    /**
     * The position is saved before the picture-in-picture check, so it is kept in both modes; in
     * picture-in-picture, playback is not paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveResumePosition();

        if (inPip) return;
        LogUtils.i(TAG, "onPause");
        this.playerFragment.videoView.pause();

    }

    /**
     * The grid stream is resumed only when onStop marked the helper as running, and the flag is
     * cleared first, so a repeated onResume does not resume it twice. Stream errors are only
     * logged, and the video view is started on every resume, including the first.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.gridPlayHelper != null && this.gridPlayHelper.isRunning) {
            this.gridPlayHelper.isRunning = false;
            if (GridPlayHelper.downloadThread != null) {
                try {
                    LogUtils.d("GridPlayHelper", "pauseGrid  is OK");
                    StreamingThread streamingThread = GridPlayHelper.downloadThread;
                    Streaming streaming = StreamingThread.streaming;
                    if (streaming != null) {
                        streaming.resumeStreaming();
                        streamingThread.paused = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                LogUtils.w("GridPlayHelper", "pauseGrid  is null");
            }
        }

        this.playerFragment.videoView.start();
        LogUtils.i(TAG, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Mirrors onResume: it marks the grid helper, pauses the stream and saves the position. When
     * stopped while in picture-in-picture, it also stops the grid player, releases the playback
     * controller and finishes the activity instead of staying in the background.
     */
    @Override
    public void onStop() {
        super.onStop();

        LogUtils.i(TAG, "onStop");
        if (this.gridPlayHelper != null) {
            this.gridPlayHelper.isRunning = true;
            if (GridPlayHelper.downloadThread != null) {
                try {
                    LogUtils.d("GridPlayHelper", "pauseGrid  is OK");
                    StreamingThread streamingThread = GridPlayHelper.downloadThread;
                    Streaming streaming = StreamingThread.streaming;
                    if (streaming != null) {
                        streaming.pauseStreaming();
                        streamingThread.paused = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                LogUtils.w("GridPlayHelper", "pauseGrid  is null");
            }
        }
        saveResumePosition();

        if (inPip) {
            LogUtils.i(TAG, "PIP onStop");
            if (this.gridPlayHelper != null) {
                this.gridPlayHelper.stopPlayer();
            }
            MediaRateController mediaController = this.playerFragment.videoView.playback;
            if (mediaController != null) {
                mediaController.release();
            }
            audioManager = null;
            finish();
        }
    }

    /**
     * Stops the grid player, releases the playback controller, unregisters the call-state listener
     * and clears activeContext only if it still points here; finish runs before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        LogUtils.i(TAG, "onDestroy~~~111");
        if (this.gridPlayHelper != null) {
            this.gridPlayHelper.stopPlayer();
        }

        MediaRateController mediaController = this.playerFragment.videoView.playback;
        if (mediaController != null) {
            mediaController.release();
        }
        audioManager = null;
        if (this.telephonyManager != null) {
            this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // A newer player may already have taken the field.
        if (activeContext == this) {
            activeContext = null;
        }
        finish();
        super.onDestroy();
        LogUtils.i(TAG, "onDestroy~~~222");
    }

    //------------- PIP ----------------------------//
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        if (isInPictureInPictureMode) {
            LogUtils.d(TAG, "onStart PIP");
            this.inPip = true;
        } else {
            LogUtils.d(TAG, "onStart NOT PIP");
            this.inPip = false;
            showOverlayControls(true);
        }
    }

    @Override
    public void onUserLeaveHint() {
    }

    /**
     * A grid extra takes precedence over a play extra; any failure while reading or starting, such
     * as a failed cast, is only logged.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        LogUtils.i(TAG, "post create", "start");
        //현재 액티비티가 클레이 객채로 실행 되었는지 파악해서 마이심해야 함.
        try {
            Intent intent = getIntent();
            if (intent.getSerializableExtra(PlayerIntentService.EXTRA_GRID) != null) {
                this.gridFileInfo = ((GridFileInfo) intent.getSerializableExtra(PlayerIntentService.EXTRA_GRID));
                // The helper is created and started only when none exists yet.
                if (this.gridPlayHelper == null) {
                    LogUtils.i(TAG, "post create", "grid_object");
                    this.gridPlayHelper = new GridPlayHelper(this, this.gridFileInfo);
                    this.gridPlayHelper.startPlayer();
                }
            } else if (intent.getSerializableExtra(PlayerIntentService.EXTRA_PLAY) != null) {
                LogUtils.i(TAG, "post create", "play_object");
                this.playerItem = (PlayerItem) intent.getSerializableExtra(PlayerIntentService.EXTRA_PLAY);
                this.playItem(this.playerItem);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Saves only when the playback controller is ready. Positions over 1 s and more than 3 s
     * before the end are stored 200 ms earlier as "position,timestamp"; any other position removes
     * the entry, so the next playItem starts at 0 without asking.
     */
    public final void saveResumePosition() {
        // No item when the grid player failed to start (e.g. without its engine library).
        if (playerItem == null) return;
        PlayerPreference playerPreference = new PlayerPreference(this, playerItem.Title);
        MediaRateController mediaController = this.playerFragment.videoView.playback;
        if (mediaController != null && mediaController.isReady()) {
            long curr_pos = this.playerFragment.videoView.getCurrentPosition();
            // For example, with a 600000 ms duration and position 120000, the stored value is
            // "119800,<current time in ms>"; at position 598000 the entry is removed.
            if (curr_pos > 1000 && curr_pos < this.playerFragment.videoView.getDuration() - 3000) {
                curr_pos = curr_pos - 200;
                if (curr_pos <= 0) {
                    try {
                        SharedPreferences.Editor settings_editor = playerPreference.preferences.edit();
                        settings_editor.remove(playerPreference.hashedKey);
                        settings_editor.apply();
                    } catch (Exception ignored) {
                    }
                }
                SharedPreferences.Editor settings_editor = playerPreference.preferences.edit();
                String sync_pos_time = String.format("%s,%s", curr_pos, System.currentTimeMillis());
                settings_editor.putString(playerPreference.hashedKey, sync_pos_time);
                settings_editor.apply();
            } else {
                try {
                    SharedPreferences.Editor settings_editor = playerPreference.preferences.edit();
                    settings_editor.remove(playerPreference.hashedKey);
                    settings_editor.apply();
                } catch (Exception ignored) {
                }
            }
        }
    }

    //////Gesture//////
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onDoubleTapEvent, onSingleTapUp and onFling all return false, so the detector does not
        // report ACTION_UP as handled and it reaches the switch below.
        if (this.gestureDetector.onTouchEvent(event))
            return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                LogUtils.d(TAG, "ACTION_UP");
                // 1: horizontal scrolling (seek)
                if (this.scrollMode == 1) {
                    // The seek uses the same offset the preview in onScroll added to the current
                    // position, and the offset is reset so the next drag starts from zero.
                    this.playerFragment.seek(this.scrollOffset * 100);
                    this.scrollOffset = 0;
                }

                this.scrollMode = 0;
                this.touchSide = 0;
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Cancels pending messages 1 and 2 and restarts the 3000 ms countdown of message 1 without
     * posting message 2 again.
     */
    public void resetOverlayTimer() {
        this.handler.removeMessages(1);
        this.handler.removeMessages(2);
        final Message newMessage = this.handler.obtainMessage(1);
        this.handler.sendMessageDelayed(newMessage, 3000);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        LogUtils.d(TAG, "onDown: ");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Integer half of the screen width; on a 1080-pixel-wide screen, x = 539 counts as left
        // and x = 540 as right.
        boolean isLeft = event.getX() < displayMetrics.widthPixels / 2;
        // 1: left half, 2: right half
        if (isLeft)
            this.touchSide = 1;
        else
            this.touchSide = 2;

        return true; // tell android we are interested in this event
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    /**
     * Does nothing and returns false while the unlock button is visible, while the video is not
     * playing, or when the drag began within 20 px of the top or 40 px of the left or right edge.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (this.controllerFragment.unlockButton.getVisibility() == View.VISIBLE) {
            return false;
        }
        if (!this.playerFragment.videoView.isPlaying()) return false;

        if (e1.getY() < 20) return false;
        if (e1.getX() < 40) return false;
        if (e1.getX() > getWindow().getDecorView().getWidth() - 40)
            return false;
        try {
            int FLING_MIN_DISTANCE = 1;
            int FLING_MIN_VELOCITY = 1;
            float dy = e2.getY() - e1.getY();
            float dx = e2.getX() - e1.getX();
            LogUtils.d(TAG, "onScroll: " + dx + " : " + dy);
            // dx and dy are measured from the start of the gesture; an axis is chosen only once
            // both have moved at least 1 px, so a purely horizontal drag picks no mode yet.
            if (Math.abs(dx) < FLING_MIN_DISTANCE || Math.abs(dy) < FLING_MIN_VELOCITY) {
            } else {
                // 0: none, 1: horizontal, 2: vertical
                if (this.scrollMode == 0) {
                    if (Math.abs(dx) > Math.abs(dy)) {
                        this.scrollMode = 1;
                    } else {
                        this.scrollMode = 2;
                    }
                }
            }

            if (this.scrollMode == 1) {
                // distanceX is the previous x minus the current x, so subtracting it adds
                // rightward movement: 30 px to the right gives +30, shown as +3000 ms.
                this.scrollOffset -= (long) distanceX;

                long newPos = this.playerFragment.videoView.getCurrentPosition() + this.scrollOffset * 100;
                // The new position shows as "00:00" once it would fall below zero, and the offset
                // gets a "+" sign only when it is not negative.
                String action = String.format("%s\n[%s%s]",
                        newPos >= 0 ? PlayerUtils.millisToString(newPos) : "00:00",
                        this.scrollOffset * 100 >= 0 ? "+" : "",
                        newPos >= 0 ? PlayerUtils.millisToString(this.scrollOffset * 100) : "00:00");

                showOverlayText(action);

                LogUtils.d(TAG, "onScroll: SCROLLING_HORIZONTAL <---> " + this.scrollOffset);
            } else if (this.scrollMode == 2) {
                // Both branches pass the signed distanceY on, and the adjust methods use only its
                // sign; a zero distanceY changes nothing.
                if (distanceY > 0) {
                    if (this.touchSide == 1) {
                        adjustBrightness(distanceY);
                    } else if (this.touchSide == 2) {
                        adjustVolume(distanceY);
                    }
                } else if (distanceY < 0) {
                    if (this.touchSide == 1) {
                        adjustBrightness(distanceY);
                    } else if (this.touchSide == 2) {
                        adjustVolume(distanceY);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while scrolling is only logged, and the event is reported as
            // unhandled.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // The confirmed callback fires only when no second tap follows, so a double-tap seek does
        // not also toggle the controls.
        if (this.controllerFragment.visible) {
            showOverlayControls(false);
        } else {
            showOverlayControls(true);
        }

        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        LogUtils.d(TAG, "onDoubleTap: ");
        // While locked, the double tap is consumed without seeking.
        if (this.controllerFragment.unlockButton.getVisibility() == View.VISIBLE) {
            return true;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        boolean isLeft = event.getX() < displayMetrics.widthPixels / 2;
        // Seeks back 10 s from the left half of the screen and forward 10 s from the right half,
        // using the same half-width split as onDown.
        playerFragment.seek(isLeft ? -10 * 1000 : 10 * 1000);

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    public void sendSeekMessage() {
        // Posts message 12 after 50 ms only when the current item has a positive start position.
        if (this.playerItem != null && this.playerItem.StartPlayPos > 0) {
            final Message newMessage = this.handler.obtainMessage(12);
            this.handler.sendMessageDelayed(newMessage, 50);
        }
    }
}
