/*
 * Plays a video either in a local VideoView or on a Cast receiver, and moves playback between the
 * two as cast sessions start and end. onCreate reads the launch intent to choose a streaming URL
 * or a downloaded file path, restores the last saved position from DBController by hash, and
 * starts local playback; onPause writes the position back. mPlaybackState and mLocation are shared
 * by the click, touch, player and cast callbacks, which change them and then redraw the controls
 * through updatePlayButton and updatePlaybackLocation. Two java.util.Timer instances drive the
 * overlay: one hides the controls five seconds after the last interaction and one refreshes the
 * seek bar every second, and both post their work to the main thread through mHandler. Vertical
 * swipes over the player change window brightness on the left half and music volume on the right
 * half.
 */
package com.mireren.onplay.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mireren.onplay.MainActivity;
import com.mireren.onplay.R;
import com.mireren.onplay.common.Common;
import com.mireren.onplay.db.DBController;
import com.mireren.onplay.db.VideoInfo;
import com.mireren.onplay.video.cast.server.LocalServer;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.util.Timer;
import java.util.TimerTask;

/**
 * onCreate wires everything in a fixed order: setView must find the views before clickListener,
 * videoListener and setupActionBar use them, and setupCastListener must create
 * mSessionManagerListener before onResume registers it.
 */
public class VideoPlayerActivity extends AppCompatActivity {
    private final String TAG = "VideoPlayerActivity";
    private CastContext mCastContext;
    /**
     * Fetched in onCreate and replaced when a session starts or resumes; the remote branches of
     * the click handlers check it for null and isConnected before they use it.
     */
    private CastSession mCastSession;
    /**
     * Registered in onResume and removed in onPause, so session events reach this activity only
     * while it is in the foreground.
     */
    private SessionManagerListener<CastSession> mSessionManagerListener;

    // player

    View video_player_view, video_controller_view, video_play_btn, video_sub_actionbar;
    /**
     * Local player; onCreate clears its media controller so that only the custom overlay controls
     * playback.
     */
    VideoView video_player;
    ProgressBar video_loading;
    private MenuItem mediaRouteMenuItem;
    ImageView video_screen_icon, video_start_pause, video_lock_icon;
    TextView video_current_time, video_running_time;
    View video_lock_btn, video_10_sec_btn, video_back_10_btn, video_forward_10_btn, video_screen_btn, side_control_view, light_seekbar_veiw, sound_seekbar_view;
    SeekBar video_seek_bar;
    AudioManager audioManager;
    ProgressBar light_progressbar, sound_progressbar;
    ImageView video_thumbnail;
    /**
     * mControllerTimer hides the controls after 5000 ms and mSeekbarTimer refreshes the seek bar
     * every 1000 ms. A cancelled Timer cannot be scheduled again, so the start methods always
     * create a new instance.
     */
    Timer mControllerTimer, mSeekbarTimer;
    Activity activity;
    Toolbar toolbar;

    // flag
    String mVideo_url = "", mTitle = "";
    /**
     * nType is 1 for streaming, 2 for a downloaded file and 0 when the intent named neither;
     * buildMediaInfo switches on it. Positions and durations are in milliseconds, and
     * current_position holds the restored start point before playback and the last remote progress
     * during casting.
     */
    int nType = 0, maxVol = 0, currentVol = 0, currentBright = 0, current_position = 0, duration_position = 0;
    /**
     * Key under which DBController stores the resume position; when it is empty, onPause saves
     * nothing.
     */
    String mHash = "";
    /**
     * status_h is the status bar height in pixels, used to place the toolbar and to ignore swipes
     * that start near the top or bottom edge. start_side_bar is 0 when no swipe is active, 1 while
     * adjusting brightness and 2 while adjusting volume.
     */
    int status_h = 0, start_side_bar = 0;
    /**
     * Y coordinate where the current swipe started; 0 means no swipe is armed.
     */
    float start_side_pos = 0;
    /**
     * side_unit is the pixels per step of the current swipe.
     */
    int side_unit = 200;
    /**
     * Set once a swipe commits, so the click delivered when the finger lifts is swallowed by the
     * player view's click listener, which then clears it.
     */
    boolean side_flag = false;
    /**
     * While true, swipe gestures and the back key do nothing and a tap only shows or hides the
     * lock bar.
     */
    boolean video_lock = false;
    /**
     * Passed as autoPlay to loadRemoteMedia in onResume. onSaveInstanceState clears it when the
     * receiver is already playing or paused, so coming back only reattaches listeners instead of
     * loading the media again.
     */
    boolean auto_flag = false;

    // 상태
    Handler mHandler;
    /**
     * Drives the play button and spinner through updatePlayButton and selects what the start/pause
     * button does next.
     */
    private PlaybackState mPlaybackState;
    private PlaybackLocation mLocation;
    private RemoteMediaClient.ProgressListener mProgressListener;
    private RemoteMediaClient.Callback mRemoteCallback;
    /**
     * Ten seconds in milliseconds, used both as the skip step and as the near-end threshold when
     * saving the position.
     */
    int SECOND_10 = 10000;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState() 호출");
        // getRemoteMediaClient is only called once the session is known to be connected, because
        // the && chain stops at the first false test.
        if (mCastSession != null && mCastSession.isConnected() && (mCastSession.getRemoteMediaClient().isPlaying() || mCastSession.getRemoteMediaClient().isPaused())) {
            auto_flag = false;
        } else {
            auto_flag = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_video_player);
        activity = this;

        // getIdentifier returns 0 when the platform dimension is not found, and the next line then
        // keeps status_h at 0 instead of asking for a pixel size with resource id 0.
        status_h = getResources().getIdentifier("status_bar_height", "dimen", "android");
        status_h = status_h > 0 ? activity.getResources().getDimensionPixelSize(status_h) : 0;
        Log.d(TAG, "status_h : " + status_h);

        // Starts local; onResume switches to remote if a session is already connected when the
        // activity appears.
        mLocation = PlaybackLocation.LOCAL;
        setView();
        clickListener();
        videoListener();
        setupActionBar();
        setupCastListener();
        mCastContext = CastContext.getSharedInstance(this);
        // A session may already exist when the player opens; onResume checks this value to decide
        // between local and remote playback.
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        mPlaybackState = PlaybackState.IDLE;
        // Applies the layout for the starting orientation, since onConfigurationChanged only
        // reports later changes.
        onChangeCheckView(getResources().getConfiguration());

        mHandler = new Handler();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The volume bar uses the stream's own step count as its maximum, so one bar unit equals
        // one volume step.
        maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        sound_progressbar.setMax(maxVol);
        sound_progressbar.setProgress(currentVol);
        int brightness = 90;
        try {
            // The system setting runs from 0 to 255 and is scaled to the 0 to 100 range of
            // light_progressbar, for example 128 * 100 / 255 = 50 in integer math.
            brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) * 100 / 255;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            // Falls back to 90 percent when the setting cannot be read.
            brightness = 90;
        }
        currentBright = brightness;
        Log.d(TAG, "현재 밝기 : " + currentBright);
        light_progressbar.setMax(100);
        light_progressbar.setProgress(currentBright);

        video_player.setMediaController(null);

        Intent intent = getIntent();
        if (intent != null) {
            // The type extra selects the branch; the media location itself is stored under an
            // extra keyed by the schema string of that type.
            String type = intent.getStringExtra(MainActivity.Companion.getTYPE());
            Log.d(TAG, "type : " + type);
            if (type != null && type != "") {
                if (type == MainActivity.Companion.getSCHEMA_STREMING() || type.equals(MainActivity.Companion.getSCHEMA_STREMING())) {
                    Log.d(TAG, "스트리밍");
                    nType = 1;
                    auto_flag = true;
                    // The streaming URL still carries the schema prefix here; it is stripped only
                    // when handed to the player, and the prefixed form is what the later
                    // startsWith checks rely on.
                    mVideo_url = intent.getStringExtra(MainActivity.Companion.getSCHEMA_STREMING());
                    Log.d(TAG, "video_url : " + mVideo_url);
                    // The hash is derived from the URL, so reopening the same stream finds the
                    // same saved position.
                    mHash = Common.Companion.getStreamingHash(mVideo_url);
                    Log.d(TAG, "mHash : " + mHash);

                    // The saved position is not applied here; onPrepared seeks to it once the
                    // player knows the duration.
                    current_position = DBController.Companion.selectVideoInfo(mHash);
                    Log.d(TAG, "current_position : " + current_position);

                    mTitle = "온플레이";

                    video_player.setVideoURI(Uri.parse(mVideo_url.replace(MainActivity.Companion.getSCHEMA_STREMING(), "")));
                    video_player.start();

                    // 비디오 시작 시 버튼 세팅
                    mPlaybackState = PlaybackState.BUFFERING;
                } else if (type == MainActivity.Companion.getSCHEMA_DOWNLOAD() || type.equals(MainActivity.Companion.getSCHEMA_DOWNLOAD())) {
                    Log.d(TAG, "다운로드 파일");
                    nType = 2;
                    auto_flag = true;
                    mVideo_url = intent.getStringExtra(MainActivity.Companion.getSCHEMA_DOWNLOAD());
                    Log.d(TAG, "video_url : " + mVideo_url);
                    // For downloads the value after the schema prefix is a file path rather than a
                    // URI.
                    video_player.setVideoPath(mVideo_url.replace(MainActivity.Companion.getSCHEMA_DOWNLOAD(), ""));

                    mTitle = intent.getStringExtra(MainActivity.Companion.getTITLE());
                    mHash = intent.getStringExtra(MainActivity.Companion.getHASH());
                    Log.d(TAG, "title : " + mTitle);
                    Log.d(TAG, "mHash : " + mHash);
                    // The position is only looked up when the intent supplied a non-empty hash;
                    // otherwise playback starts from 0.
                    if (mHash != null && mHash != "" && !mHash.equals("")) {
                        current_position = DBController.Companion.selectVideoInfo(mHash);
                    }
                    Log.d(TAG, "current_position : " + current_position);
                    getSupportActionBar().setTitle(mTitle);
                    video_player.start();
                    // 비디오 시작 시 버튼 세팅
                    mPlaybackState = PlaybackState.BUFFERING;
                } else {
                    Log.d(TAG, "타입이 확인되지 않음");
                }
            } else {
                // Without a type the activity was opened while casting; mVideo_url stays empty, so
                // when the session ends onApplicationDisconnected finishes the activity.
                Log.d(TAG, "타입이 확인안됨 // 크롬캐스트 연결된상태에서 호출된경우");
            }
        } else {
            Log.d(TAG, "intent null");

        }

        // Draws the initial controls and starts the five-second hide countdown together with the
        // seek bar refresh.
        updatePlayButton(mPlaybackState);
        startControllerTimer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies player sizing and system bar flags for the new orientation.
        onChangeCheckView(newConfig);
    }

    @Override
    protected void onResume() {
        // The listener is attached before the session is inspected, so session changes after
        // resuming are heard.
        mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
        // Receiver states are mapped onto local ones: unknown, idle, buffering and loading become
        // IDLE so the play button offers to load, while paused or playing reattach listeners
        // through loadRemoteMedia, which loads media again only when auto_flag is true.
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
            int playState = mCastSession.getRemoteMediaClient().getPlayerState();
            switch (playState) {
                case MediaStatus.PLAYER_STATE_UNKNOWN:
                case MediaStatus.PLAYER_STATE_IDLE:
                case MediaStatus.PLAYER_STATE_BUFFERING:
                case MediaStatus.PLAYER_STATE_LOADING:
                    mPlaybackState = PlaybackState.IDLE;
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    mPlaybackState = PlaybackState.PAUSED;
                    loadRemoteMedia(0, auto_flag);
                    break;
                case MediaStatus.PLAYER_STATE_PLAYING:
                    mPlaybackState = PlaybackState.PLAYING;
                    loadRemoteMedia(0, auto_flag);
                    break;
            }
            updatePlayButton(mPlaybackState);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only local playback is paused and saved here; a receiver keeps playing while the
        // activity is in the background.
        if (mLocation == PlaybackLocation.LOCAL) {
            // Both timers are cancelled so their tasks stop posting while the activity is not
            // visible.
            if (mSeekbarTimer != null) {
                mSeekbarTimer.cancel();
                mSeekbarTimer = null;
            }

            if (mControllerTimer != null) {
                mControllerTimer.cancel();
            }

            // Captured before pause so the saved value reflects the moment the user left.
            current_position = video_player.getCurrentPosition();
            duration_position = video_player.getDuration();
            if (mHash != null && mHash != "" && !mHash.equals("")) {
                if (duration_position != 0 || duration_position > 0) {
                    // Within ten seconds of the end the saved position resets to 0, so the next
                    // opening starts from the beginning; for example with a duration of 600000 and
                    // a position of 591000, 600000 <= 601000 and 0 is stored.
                    if (duration_position <= current_position + SECOND_10) {
                        current_position = 0;
                    }
                }

                // One row per hash holds both the position and the duration.
                VideoInfo info = new VideoInfo();
                info.setCurrent_pos(current_position);
                info.setDuration_pos(duration_position);
                info.setHash(mHash);
                DBController.Companion.insertVideoInfo(info);
            }
            video_player.pause();
            mPlaybackState = PlaybackState.PAUSED;
            updatePlayButton(PlaybackState.PAUSED);
        }
        // The session listener is removed last, after local state has been saved.
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    @Override
    protected void onDestroy() {
        // Both timers are stopped, and the receiver's listener and callback are removed, so that
        // nothing keeps posting to views of a destroyed activity.
        stopControllerTimer();
        stopSeekBarTimer();
        // Cleanup is only needed when loadRemoteMedia installed a listener, and the listener and
        // callback were registered together, so they are removed together.
        if (mProgressListener != null && mCastSession != null && mCastSession.getRemoteMediaClient() != null) {
            mCastSession.getRemoteMediaClient().removeProgressListener(mProgressListener);
            mCastSession.getRemoteMediaClient().unregisterCallback(mRemoteCallback);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While locked, back is consumed with no action; the user has to unlock first.
        if (video_lock){

        } else {
            // In landscape, back first returns to portrait by clicking the screen button, which
            // requests sensor portrait, and resets the icon and layout; only in portrait does it
            // close the activity.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                video_screen_btn.performClick();
                video_screen_icon.setImageDrawable(getResources().getDrawable(R.drawable.video_full_icon));
                setVideoViewPortrait();
            } else {
                finish();
            }
        }
    }

    /**
     * Shows the icon for the opposite mode, so the button always offers the switch, and resizes
     * the player for the given orientation.
     */
    private void onChangeCheckView(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            video_screen_icon.setImageDrawable(getResources().getDrawable(R.drawable.video_small_icon));
            setVideoViewLandscape();
        } else {
            video_screen_icon.setImageDrawable(getResources().getDrawable(R.drawable.video_full_icon));
            setVideoViewPortrait();
        }
    }

    /**
     * The player fills the height with a wrapped width, then system bars are hidden and setDisplay
     * scales it to the screen.
     */
    public void setVideoViewLandscape() {
        RelativeLayout.LayoutParams paramsLand = (RelativeLayout.LayoutParams) video_player.getLayoutParams();
        paramsLand.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        paramsLand.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        video_player.setLayoutParams(paramsLand);
        setNavigationBar();
        setDisplay();
    }

    /**
     * The player fills the width with a wrapped height, and the portrait branch of
     * setNavigationBar clears the immersive flags.
     */
    public void setVideoViewPortrait() {
        RelativeLayout.LayoutParams paramsPort = (RelativeLayout.LayoutParams) video_player.getLayoutParams();
        paramsPort.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        paramsPort.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        video_player.setLayoutParams(paramsPort);
        setNavigationBar();
        setDisplay();
    }

    /**
     * Works from the size measured in the previous layout pass, so it does nothing before the
     * first measure, as during onCreate. It scales the player up to the screen height while
     * keeping its aspect ratio, and scales to the screen width instead when that would overflow.
     */
    public void setDisplay() {
        if (video_player.getMeasuredWidth() > 0 && video_player.getMeasuredHeight() > 0) {
            final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            Log.d(TAG, "전체화면 w : " + video_player.getMeasuredWidth() + " / h : " + video_player.getMeasuredHeight());

            // Only scales up; a player already as tall as the screen keeps its parameters.
            if (video_player.getMeasuredHeight() < displayMetrics.heightPixels) {
                float rate = (float) displayMetrics.heightPixels / video_player.getMeasuredHeight();
                Log.d(TAG, "set 전체화면 w : " + video_player.getMeasuredWidth() * rate + " / h : " + displayMetrics.heightPixels + " / rate : " + rate);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) video_player.getLayoutParams();
                // Example on a 2340 x 1080 landscape screen with the player measured at 1440 x
                // 810: rate = 1080 / 810 ≈ 1.333, 1440 * 1.333 = 1920 fits within 2340, so the
                // else branch sets 1920 x 1080.
                if (video_player.getMeasuredWidth() * rate > displayMetrics.widthPixels) {
                    rate = (float) displayMetrics.widthPixels / video_player.getMeasuredWidth();
                    params.width = displayMetrics.widthPixels;
                    params.height = (int) (video_player.getMeasuredHeight() * rate);
                } else {
                    params.width = (int) (video_player.getMeasuredWidth() * rate);
                    params.height = displayMetrics.heightPixels;
                }
                Log.d(TAG, "result 전체화면 w : " + params.width + " / h : " + params.height);
                video_player.setLayoutParams(params);
                Log.d(TAG, "result 전체화면 w : " + video_player.getMeasuredWidth() + " / h : " + video_player.getMeasuredHeight());
            }
        }
    }

    private void setupActionBar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setY(status_h);
        setSupportActionBar(toolbar);

        // The up arrow uses a custom drawable, and its presses reach onBackPressed through
        // onOptionsItemSelected.
        getSupportActionBar().setHomeAsUpIndicator(activity.getResources().getDrawable(R.drawable.actionbar_back_icon));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setY(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Routing home through onBackPressed makes the up arrow follow the same lock and landscape
        // rules as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.cast, menu);
        // Places the cast button in the media_route_menu_item slot; the session callbacks call
        // invalidateOptionsMenu so the menu is rebuilt when the connection changes.
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        return true;
    }

    private void clickListener() {
        video_start_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mLocation) {
                    case LOCAL:
                        Log.d(TAG, "video_start_pause : " + String.valueOf(mPlaybackState) + " / " + String.valueOf(mLocation));
                        // PAUSED and BUFFERING both resume with start; IDLE, at first launch or
                        // after completion or an error, sets the source again by its schema
                        // prefix; PLAYING pauses.
                        switch (mPlaybackState) {
                            case PAUSED:
                            case BUFFERING:
                                mPlaybackState = PlaybackState.PLAYING;
                                video_player.start();
                                video_start_pause.setImageDrawable(getResources().getDrawable(R.drawable.video_stop));
                                break;
                            case IDLE:
                                // The prefix identifies the source type, because nType is not
                                // consulted on this path.
                                if (mVideo_url != null && mVideo_url != "" && mVideo_url.startsWith(MainActivity.Companion.getSCHEMA_STREMING())) {
                                    Log.d(TAG, "video_url : " + mVideo_url);
                                    video_player.setVisibility(View.VISIBLE);
                                    video_player.setVideoURI(Uri.parse(mVideo_url.replace(MainActivity.Companion.getSCHEMA_STREMING(), "")));
                                    video_player.start();
                                    video_start_pause.setImageDrawable(getResources().getDrawable(R.drawable.video_stop));

                                    // 비디오 시작 시 버튼 세팅
                                    mPlaybackState = PlaybackState.BUFFERING;
                                } else if (mVideo_url != null && mVideo_url != "" && mVideo_url.startsWith(MainActivity.Companion.getSCHEMA_DOWNLOAD())) {
                                    Log.d(TAG, "video_url : " + mVideo_url);
                                    video_player.setVideoPath(mVideo_url.replace(MainActivity.Companion.getSCHEMA_DOWNLOAD(), ""));
                                    Log.d(TAG, "mTitle : " + mTitle);
                                    getSupportActionBar().setTitle(mTitle);
                                    video_player.start();
                                    // 비디오 시작 시 버튼 세팅
                                    mPlaybackState = PlaybackState.BUFFERING;
                                    Log.d(TAG, "video_player local start");
                                }
                                break;
                            case PLAYING:
                                mPlaybackState = PlaybackState.PAUSED;
                                video_player.pause();
                                video_start_pause.setImageDrawable(getResources().getDrawable(R.drawable.video_start));
                                break;
                            default:
                                break;
                        }

                        // Redraws from the updated state and restarts the hide countdown after
                        // every local press.
                        updatePlayButton(mPlaybackState);
                        startControllerTimer();
                        break;
                    case REMOTE:
                        // An unknown, idle or buffering receiver gets the media loaded from the
                        // seek bar position with autoplay; a paused one resumes and a playing one
                        // pauses. Any other receiver state leaves everything unchanged.
                        if (mCastSession != null && mCastSession.isConnected()) {
                            int playState = mCastSession.getRemoteMediaClient().getPlayerState();
                            switch (playState) {
                                case MediaStatus.PLAYER_STATE_UNKNOWN:
                                case MediaStatus.PLAYER_STATE_IDLE:
                                case MediaStatus.PLAYER_STATE_BUFFERING:
                                    Log.d(TAG, "크롬캐스트 로드 후 시작");
                                    mPlaybackState = PlaybackState.PLAYING;
                                    video_start_pause.setImageDrawable(getResources().getDrawable(R.drawable.video_stop));
                                    // Seek bar progress is in milliseconds and serves as the load
                                    // start time.
                                    loadRemoteMedia(video_seek_bar.getProgress(), true);
                                    break;
                                case MediaStatus.PLAYER_STATE_PAUSED:
                                    Log.d(TAG, "크롬캐스트 중지");
                                    mCastSession.getRemoteMediaClient().play();
                                    mPlaybackState = PlaybackState.PLAYING;
                                    video_start_pause.setImageDrawable(getResources().getDrawable(R.drawable.video_stop));
                                    break;
                                case MediaStatus.PLAYER_STATE_PLAYING:
                                    Log.d(TAG, "크롬캐스트 시작");
                                    mCastSession.getRemoteMediaClient().pause();
                                    mPlaybackState = PlaybackState.PAUSED;
                                    video_start_pause.setImageDrawable(getResources().getDrawable(R.drawable.video_start));
                                    break;
                            }
                        }
                        break;
                }
                // Reapplies the location; in REMOTE this keeps the cover art shown and the timers
                // stopped.
                updatePlaybackLocation(mLocation);
            }
        });

        video_screen_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sensor variants let the device use either side of the requested orientation.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                // The hide countdown only runs for local playback, since remote playback keeps its
                // controls on screen.
                if (mLocation == PlaybackLocation.LOCAL) {
                    startControllerTimer();
                }
            }
        });

        video_lock_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "잠금버튼 클릭 : " + String.valueOf(mLocation) + " / " + String.valueOf(mPlaybackState) + " / " + video_lock);
                // Locking is only possible during local playing or paused; in every other case the
                // button unlocks.
                if (mLocation == PlaybackLocation.LOCAL && (mPlaybackState == PlaybackState.PLAYING || mPlaybackState == PlaybackState.PAUSED)) {
                    if (video_lock) {
                        video_lock = false;
                        showLockView(video_lock);
                    } else {
                        video_lock = true;
                        showLockView(video_lock);
                    }
                } else {
                    video_lock = false;
                    showLockView(video_lock);
                }
            }
        });

        video_back_10_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pos stays 0 when the current position is negative; a target below 0, for example
                // 4000 - 10000 = -6000, skips the seek and only restarts the countdown, so the
                // first ten seconds cannot be skipped backward.
                int pos = 0;
                switch (mLocation) {
                    case LOCAL:
                        if (video_player.getCurrentPosition() >= 0)
                            pos = video_player.getCurrentPosition() - SECOND_10;

                        if (pos >= 0) {
                            startControllerTimer();
                            Log.d(TAG, "pos : " + pos);
                            video_player.seekTo(pos);
                        } else {
                            startControllerTimer();
                        }
                        break;
                    case REMOTE:
                        if (mCastSession != null && mCastSession.isConnected()) {
                            // The remote position is read from the seek bar, which the progress
                            // listener keeps in step with the receiver.
                            if (video_seek_bar.getProgress() >= 0)
                                pos = video_seek_bar.getProgress() - SECOND_10;

                            mCastSession.getRemoteMediaClient().seek(pos);
                        }
                        break;
                }
            }
        });

        video_forward_10_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = 0;
                switch (mLocation) {
                    case LOCAL:
                        if (video_player.getCurrentPosition() >= 0)
                            pos = video_player.getCurrentPosition() + SECOND_10;

                        // With a non-negative current position the target is never negative, so a
                        // forward skip always seeks; targets past the end are passed to the
                        // VideoView as they are.
                        if (pos >= 0) {
                            startControllerTimer();
                            Log.d(TAG, "pos : " + pos);
                            video_player.seekTo(pos);
                        } else {
                            startControllerTimer();
                        }
                        break;
                    case REMOTE:
                        if (mCastSession != null && mCastSession.isConnected()) {
                            if (video_seek_bar.getProgress() >= 0)
                                pos = video_seek_bar.getProgress() + SECOND_10;

                            mCastSession.getRemoteMediaClient().seek(pos);
                        }
                        break;
                }
            }
        });


        video_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update the label here; the refresh task sets it itself during
                // playback.
                if (fromUser) {
                    video_current_time.setText(Common.Companion.setPlayTimeString(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStartTrackingTouch : ");
                // Stopping the refresh keeps the timer from moving the thumb under the finger; the
                // local player is paused and the hide countdown stopped while dragging.
                stopSeekBarTimer();
                video_player.pause();
                stopControllerTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStopTrackingTouch : " + String.valueOf(mPlaybackState) + " / " + video_seek_bar.getProgress());
                // On release, PLAYING seeks and resumes through play, PAUSED or BUFFERING only
                // seek, and IDLE ignores the drop.
                if (mPlaybackState == PlaybackState.PLAYING) {
                    play(video_seek_bar.getProgress());
                } else if (mPlaybackState != PlaybackState.IDLE) {
                    if (mLocation == PlaybackLocation.REMOTE) {
                        mCastSession.getRemoteMediaClient().seek(seekBar.getProgress());
                    } else {
                        video_player.seekTo(seekBar.getProgress());
                    }
                    video_seek_bar.setProgress(seekBar.getProgress());
                }
                if (mLocation == PlaybackLocation.LOCAL) {
                    // startControllerTimer also restarts the seek bar refresh that was stopped
                    // when the drag began.
                    startControllerTimer();
                }

            }
        });

        video_player_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "비디오뷰 클릭");
                switch (mLocation) {
                    case LOCAL:
                        // A tap that ends a swipe is swallowed here and only clears the flag.
                        if (!side_flag) {
                            updatePlayButton(mPlaybackState);
                            // Syncs the bar and label at once instead of waiting up to a second
                            // for the next refresh.
                            video_seek_bar.setProgress(video_player.getCurrentPosition());
                            video_current_time.setText(Common.Companion.setPlayTimeString(video_player.getCurrentPosition()));

                            // Unlocked taps toggle the play controls, sub bar and toolbar
                            // together; the hide countdown starts only while playing, so controls
                            // stay up when paused.
                            if (!video_lock) {
                                if (video_play_btn.getVisibility() == View.VISIBLE) {
                                    video_play_btn.setVisibility(View.INVISIBLE);
                                    video_sub_actionbar.setVisibility(View.INVISIBLE);
                                    toolbar.setVisibility(View.INVISIBLE);
                                } else {
                                    video_play_btn.setVisibility(View.VISIBLE);
                                    video_sub_actionbar.setVisibility(View.VISIBLE);
                                    toolbar.setVisibility(View.VISIBLE);
                                    if (video_player.isPlaying()) {
                                        startControllerTimer();
                                    }
                                }
                            } else {
                                // Locked taps only toggle the lock bar, and its countdown hides it
                                // again.
                                if (video_sub_actionbar.getVisibility() == View.VISIBLE) {
                                    video_sub_actionbar.setVisibility(View.INVISIBLE);
                                } else {
                                    showLockView(video_lock);
                                    startControllerTimer();
                                }
                            }
                            // Reapplied because changing view visibility can bring back the system
                            // bars in landscape.
                            setNavigationBar();
                        } else {
                            side_flag = false;
                        }


                        break;
                    case REMOTE:
                        // During casting the controls stay visible and any lock is cleared.
                        video_play_btn.setVisibility(View.VISIBLE);
                        toolbar.setVisibility(View.VISIBLE);
                        video_lock = false;
                        video_sub_actionbar.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        });

        video_player_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d(TAG, "onTouch : " + motionEvent.getX() + " / " + motionEvent.getY() + " / " + motionEvent.getAction());
                // Gestures work only for unlocked local playback; anything else resets the swipe
                // state and hides the overlay.
                if (!video_lock && mLocation == PlaybackLocation.LOCAL) {
                    int action = motionEvent.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                            // A swipe is armed only when it starts more than 1.5 times the status
                            // bar height from both the top and the bottom; with status_h 72 on a
                            // 1920 pixel screen, Y must be between 108 and 1812.
                            if (motionEvent.getY() > status_h * 1.5 && motionEvent.getY() < displayMetrics.heightPixels - status_h * 1.5) {
                                start_side_pos = motionEvent.getY();
                            } else {
                                start_side_pos = 0;
                                start_side_bar = 0;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            displayMetrics = activity.getResources().getDisplayMetrics();
                            Log.d(TAG, "조절 단위 : " + (displayMetrics.heightPixels / side_unit) + " / pos 움직임 : " + Math.abs(start_side_pos - motionEvent.getY()));
                            if (start_side_pos > 0 & start_side_bar == 0) {
                                // The gesture commits only after the finger travels heightPixels /
                                // 200 pixels (1920 / 200 = 9 px on a 1920 px screen).
                                if (Math.abs(start_side_pos - motionEvent.getY()) >= displayMetrics.heightPixels / 200) {
                                    side_flag = true;
                                    side_control_view.setVisibility(View.VISIBLE);
                                    if (displayMetrics.widthPixels / 2 < motionEvent.getX()) {
                                        sound_seekbar_view.setVisibility(View.VISIBLE);
                                        start_side_bar = 2;
                                        currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        // Volume steps span half the screen: for example 1920 /
                                        // (15 * 2) = 64 pixels per step, so a 960 pixel swipe
                                        // covers the whole range.
                                        side_unit = displayMetrics.heightPixels / (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 2);
                                    } else {
                                        light_seekbar_veiw.setVisibility(View.VISIBLE);
                                        start_side_bar = 1;
                                        Log.d(TAG, "밝기 : " + currentBright);
                                        // Brightness moves one percent per heightPixels / 200
                                        // pixels, for example 1920 / 200 = 9 pixels.
                                        side_unit = displayMetrics.heightPixels / 200;
                                    }
                                }
                            }
                            if (start_side_bar == 1) {

                                // Moving up gives a positive value; starting at 1000 and now at
                                // 910 with side_unit 9 gives 90 / 9 = 10, so brightness 50 becomes
                                // 60.
                                int value = (int) (start_side_pos - motionEvent.getY()) / side_unit;
                                // The progress bar clamps the value to 0 to 100, and the window
                                // brightness is then read back from the clamped bar, so it stays
                                // within 0.0 to 1.0.
                                light_progressbar.setProgress(currentBright + value);
                                WindowManager.LayoutParams layout = getWindow().getAttributes();
                                layout.screenBrightness = (light_progressbar.getProgress() * 0.01f);
                                getWindow().setAttributes(layout);
                                Log.d(TAG, "light_progressbar : " + light_progressbar.getProgress());
                                Log.d(TAG, "현재 밝기 : " + getWindow().getAttributes().screenBrightness);
                                // When the swipe runs past the range, the start point moves to the
                                // current finger position, so reversing direction responds at once
                                // instead of first covering the overshoot.
                                if (currentBright + value < 0 || currentBright + value > 100) {
                                    start_side_pos = motionEvent.getY();
                                    currentBright = (int) getWindow().getAttributes().screenBrightness * 100;
                                }
                            } else if (start_side_bar == 2) {
                                int value = (int) (start_side_pos - motionEvent.getY()) / side_unit;
                                // Volume is set from the clamped bar value, and flag 0 changes it
                                // without showing the system volume UI.
                                sound_progressbar.setProgress(currentVol + value);
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, sound_progressbar.getProgress(), 0);
                                // Out-of-range swipes re-anchor at the current finger position and
                                // at the volume actually applied, in the same way as for
                                // brightness.
                                if (currentVol + value < audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC) || currentVol + value > audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                                    start_side_pos = motionEvent.getY();
                                    currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // Lifting the finger ends the swipe and hides the overlays; side_flag
                            // stays set until the click listener consumes it.
                            start_side_pos = 0;
                            start_side_bar = 0;
                            side_control_view.setVisibility(View.GONE);
                            light_seekbar_veiw.setVisibility(View.GONE);
                            sound_seekbar_view.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    start_side_pos = 0;
                    start_side_bar = 0;
                    side_control_view.setVisibility(View.GONE);
                }
                // Returning false lets the tap still reach the click listener.
                return false;
            }
        });
    }

    /**
     * The lock bar stays visible in both states; the play controls and toolbar are hidden only
     * while locked.
     */
    private void showLockView(boolean video_lock) {
        if (video_lock) {
            video_lock_icon.setImageDrawable(getResources().getDrawable(R.drawable.video_lock_on_icon));
            video_sub_actionbar.setVisibility(View.VISIBLE);
            video_play_btn.setVisibility(View.INVISIBLE);
            toolbar.setVisibility(View.INVISIBLE);
        } else {
            video_lock_icon.setImageDrawable(getResources().getDrawable(R.drawable.video_lock_off_icon));
            video_sub_actionbar.setVisibility(View.VISIBLE);
            video_play_btn.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Local playback seeks, starts and restarts the countdown; remote playback shows the spinner
     * and seeks, and the receiver's status callback then redraws the button.
     */
    private void play(int position) {
        switch (mLocation) {
            case LOCAL:
                startControllerTimer();
                Log.d(TAG, "LOCAL 위치 이동 : " + position);
                video_player.seekTo(position);
                video_player.start();
                break;
            case REMOTE:
                Log.d(TAG, "REMOTE 위치 이동 : " + position);
                mPlaybackState = PlaybackState.BUFFERING;
                updatePlayButton(mPlaybackState);
                mCastSession.getRemoteMediaClient().seek(position);
                break;
        }
    }

    private void setNavigationBar() {
        int visible = 0;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Flag value 0 clears every system UI flag, bringing back the status and navigation
            // bars.
            visible = 0;
        } else {
            // immersive full screen in landscape
            visible = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        getWindow().getDecorView().setSystemUiVisibility(visible);
    }

    private void setupCastListener() {
        // Started and resumed sessions switch to the receiver, while ended and failed ones fall
        // back to local; the remaining callbacks only log, except starting.
        mSessionManagerListener = new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionEnded(CastSession session, int error) {
                Log.d(TAG, "onSessionEnded");
                onApplicationDisconnected();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                Log.d(TAG, "onSessionResumed");
                onApplicationConnected(session);
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                Log.d(TAG, "onSessionResumeFailed");
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                Log.d(TAG, "onSessionStarted");
                onApplicationConnected(session);
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                Log.d(TAG, "onSessionStartFailed");
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarting(CastSession session) {
                Log.d(TAG, "onSessionStarting");
                // The location switches as soon as connecting begins, so presses during the
                // handshake take the remote branch while the spinner is shown.
                mLocation = PlaybackLocation.REMOTE;
                video_play_btn.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                updatePlayButton(PlaybackState.BUFFERING);
            }

            @Override
            public void onSessionEnding(CastSession session) {
                Log.d(TAG, "onSessionEnding");
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
                Log.d(TAG, "onSessionResuming");
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
                Log.d(TAG, "onSessionSuspended");
            }

            private void onApplicationConnected(CastSession castSession) {
                Log.d(TAG, "onApplicationConnected : " + mVideo_url);
                mCastSession = castSession;
                mLocation = PlaybackLocation.REMOTE;
                video_play_btn.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);

                // Local media is only handed to the receiver when the URL carries one of the two
                // schema prefixes.
                if (mVideo_url != null && (mVideo_url.startsWith(MainActivity.Companion.getSCHEMA_STREMING()) || mVideo_url.startsWith(MainActivity.Companion.getSCHEMA_DOWNLOAD()))) {
                    // If the video was playing, local playback stops and the receiver loads it at
                    // the seek bar position with autoplay; otherwise the receiver waits in IDLE
                    // until play is pressed.
                    if (mPlaybackState == PlaybackState.PLAYING) {
                        Log.d(TAG, "onApplicationConnected : 플레이중 크롬캐스트로 전환");
                        video_player.stopPlayback();
                        loadRemoteMedia(video_seek_bar.getProgress(), true);
                    } else {
                        Log.d(TAG, "onApplicationConnected : 크롬캐스트로 전환");
                        mPlaybackState = PlaybackState.IDLE;
                        updatePlaybackLocation(PlaybackLocation.REMOTE);
                    }

                }

                updatePlayButton(mPlaybackState);
                // For REMOTE this shows the cover art and stops both timers.
                updatePlaybackLocation(mLocation);
                invalidateOptionsMenu();
            }

            private void onApplicationDisconnected() {
                Log.d(TAG, "onApplicationDisconnected");
                // The local state comes from the VideoView, which may still be playing if it was
                // never stopped.
                if (video_player.isPlaying()){
                    mPlaybackState = PlaybackState.PLAYING;
                } else {
                    mPlaybackState = PlaybackState.IDLE;
                }
                mLocation = PlaybackLocation.LOCAL;
                updatePlayButton(mPlaybackState);
                invalidateOptionsMenu();
                Log.d(TAG, "current_position : " + current_position + " / duration_position : " + duration_position);
                // The seek bar shows the last remote progress; within one second of the end it
                // resets to 0, for example 599500 > 600000 - 1000.
                if (duration_position > 0){
                    if (current_position > duration_position - 1000){
                        current_position = 0;
                    }
                    updateRemoteSeekbar(current_position, duration_position);
                }

                // With no local source to fall back to, as when opened without a type, the
                // activity closes.
                if (mVideo_url == null || mVideo_url == ""){
                    finish();
                }
            }
        };
    }

    /**
     * Attaches a progress listener that fires every 1000 ms and a status callback to the session's
     * RemoteMediaClient and, only when autoPlay is true, loads buildMediaInfo starting at position
     * milliseconds. With autoPlay false it only reattaches listeners to media already on the
     * receiver.
     */
    private void loadRemoteMedia(int position, boolean autoPlay) {
        Log.d(TAG, "loadRemoteMedia");
        if (mCastSession == null) {
            Log.d(TAG, "mCastSession null");
            return;
        }
        // Without a prefixed URL there is nothing to send, so a toast is shown and nothing is
        // attached.
        if (autoPlay && (mVideo_url == null || !(mVideo_url.startsWith(MainActivity.Companion.getSCHEMA_STREMING()) || mVideo_url.startsWith(MainActivity.Companion.getSCHEMA_DOWNLOAD())))) {
            Log.d(TAG, "스트리밍 데이터 없음");
            Toast.makeText(activity, "미리보기는 크롬캐스트 기능을 지원하지 않습니다.", Toast.LENGTH_LONG).show();
            return;
        }

        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            Log.d(TAG, "remoteMediaClient null");
            return;
        }
        // The listener and callback of an earlier call are replaced, so they do not pile up.
        if (mProgressListener != null) {
            remoteMediaClient.removeProgressListener(mProgressListener);
            remoteMediaClient.unregisterCallback(mRemoteCallback);
        }
        // 재생바 업데이트 콜백추가
        remoteMediaClient.addProgressListener(mProgressListener = new RemoteMediaClient.ProgressListener() {
            @Override
            public void onProgressUpdated(long progressMs, long durationMs) {
                if (durationMs > 0) { // 유효한 값이라면 값을 업데이트
                    // Progress is narrowed to int milliseconds, matching the seek bar and the
                    // position fields.
                    current_position = (int) progressMs;
                    duration_position = (int) durationMs;
                    updateRemoteSeekbar(current_position, duration_position);
                } else { // 유효한 값이 아니라면 버퍼링상태로 업데이트
                    // The button is not redrawn here; the next status callback redraws it.
                    mPlaybackState = PlaybackState.BUFFERING;
                }
            }
        }, 1000);

        // 플레이 상태 감시 콜백 추가
        remoteMediaClient.registerCallback(mRemoteCallback = new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {
                Log.d(TAG, "onStatusUpdated : " + mCastSession.getRemoteMediaClient().getPlayerState());
                // States not listed, such as idle or unknown, leave mPlaybackState as it was
                // before redrawing.
                switch (mCastSession.getRemoteMediaClient().getPlayerState()) {
                    case MediaStatus.PLAYER_STATE_BUFFERING:
                    case MediaStatus.PLAYER_STATE_LOADING:
                        mPlaybackState = PlaybackState.BUFFERING;
                        break;
                    case MediaStatus.PLAYER_STATE_PAUSED:
                        mPlaybackState = PlaybackState.PAUSED;
                        break;
                    case MediaStatus.PLAYER_STATE_PLAYING:
                        mPlaybackState = PlaybackState.PLAYING;
                        break;
                }
                updatePlayButton(mPlaybackState);
            }

            @Override
            public void onPreloadStatusUpdated() {
                Log.d(TAG, "onPreloadStatusUpdated : " + mCastSession.getRemoteMediaClient().getPlayerState());
            }
        });

        if (autoPlay) {
            Log.d(TAG, "loadRemoteMedia cast load");
            // setCurrentTime takes the start position in milliseconds, the same unit as the seek
            // bar.
            remoteMediaClient.load(new MediaLoadRequestData.Builder().setMediaInfo(buildMediaInfo()).setAutoplay(autoPlay).setCurrentTime(position).build());
        }
    }

    /**
     * Builds the receiver's content description. Streams use the URL without its prefix; downloads
     * remove the prefix and every occurrence of mTitle from the path, then pass the rest with the
     * title to LocalServer.getLocalFileServer and use the returned string as the content URL. With
     * nType 0 the URL stays empty.
     */
    private MediaInfo buildMediaInfo() {
        Log.d(TAG, "buildMediaInfo : " + mVideo_url);
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        String cast_video_url = "";
        switch (nType) {
            case 1:
                cast_video_url = mVideo_url.replace(MainActivity.Companion.getSCHEMA_STREMING(), "");
                break;

            case 2:
                cast_video_url = mVideo_url.replace(MainActivity.Companion.getSCHEMA_DOWNLOAD(), "").replace(mTitle, "");
                Log.d(TAG, "cast_video_url : " + cast_video_url);
                Log.d(TAG, "mTitle : " + mTitle);
                cast_video_url = LocalServer.getLocalFileServer(activity, cast_video_url, mTitle);
                break;
        }

        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, "");
        // The title and cover images are what the receiver shows alongside the video.
        movieMetadata.putString(MediaMetadata.KEY_TITLE, mTitle);
        movieMetadata.addImage(new WebImage(Uri.parse("https://cdn.example/_static/down/cast/splash.png")));
        movieMetadata.addImage(new WebImage(Uri.parse("https://cdn.example/_static/down/cast/splash.png")));
        Log.d(TAG, "cast_video_url : " + cast_video_url);
        // The stream type is buffered and the content type is fixed at video/mp4 for every source.
        return new MediaInfo.Builder(cast_video_url).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setContentType("video/mp4").setMetadata(movieMetadata).build();
    }

    /**
     * PLAYING shows the pause icon and BUFFERING the spinner, while PAUSED and IDLE show the play
     * icon; IDLE also means the next play press must set the source locally or load it remotely.
     */
    public enum PlaybackState {
        PLAYING, PAUSED, BUFFERING, IDLE
    }

    /**
     * Where playback happens; the click, touch and seek handlers branch on it.
     */
    public enum PlaybackLocation {
        LOCAL, REMOTE
    }


    /**
     * Locally, the player is shown and the countdown runs while playing or buffering and stops
     * otherwise; remotely, cover art replaces the player and the timers stop.
     */
    private void updatePlaybackLocation(PlaybackLocation location) {
        mLocation = location;
        Log.d(TAG, "updatePlaybackLocation :" + location);
        if (location == PlaybackLocation.LOCAL) {
            if (mPlaybackState == PlaybackState.PLAYING
                    || mPlaybackState == PlaybackState.BUFFERING) {
                setCoverArtStatus(null);
                startControllerTimer();
            } else {
                stopControllerTimer();
                setCoverArtStatus(null);
            }
        } else {
            stopControllerTimer();
            setCoverArtStatus("VISIBLE");
            video_player.setVisibility(View.INVISIBLE);
            updateControllersVisibility(false);
        }
    }

    /**
     * Any non-null status shows the thumbnail over a hidden player; null does the reverse.
     */
    private void setCoverArtStatus(String status) {
        if (status != null) {
            Log.d(TAG, "크롬캐스트 화면");
            video_thumbnail.setVisibility(View.VISIBLE);
            video_player.setVisibility(View.INVISIBLE);
        } else {
            video_thumbnail.setVisibility(View.GONE);
            video_player.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The false branch stops both timers so the controls stay on screen, keeping the play button
     * and toolbar visible and hiding the lock bar.
     */
    private void updateControllersVisibility(boolean show) {
        if (show) {
            toolbar.setVisibility(View.VISIBLE);
            video_play_btn.setVisibility(View.VISIBLE);
        } else {
            stopControllerTimer();
            stopSeekBarTimer();
            video_play_btn.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            video_sub_actionbar.setVisibility(View.INVISIBLE);
        }
    }

    private void updatePlayButton(PlaybackState state) {
        // Connected or connecting sessions force the controls visible before the state decides
        // between the spinner and the button.
        boolean isConnected = (mCastSession != null && (mCastSession.isConnected() || mCastSession.isConnecting()));
        Log.d(TAG, "Controls: PlayBackState: " + state + " isConnected : " + isConnected);
        if (isConnected) {
            video_controller_view.setVisibility(View.VISIBLE);
            video_play_btn.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
        }
        switch (state) {
            case PLAYING:
                video_loading.setVisibility(View.GONE);
                video_start_pause.setVisibility(View.VISIBLE);
                // While playing, the button shows the stop image because a press pauses.
                video_start_pause.setImageResource(R.drawable.video_stop);
                break;
            case BUFFERING:
                video_loading.setVisibility(View.VISIBLE);
                video_start_pause.setVisibility(View.GONE);
                break;
            case PAUSED:
                video_loading.setVisibility(View.GONE);
                video_start_pause.setVisibility(View.VISIBLE);
                video_start_pause.setImageResource(R.drawable.video_start);
                break;
            case IDLE:
                video_loading.setVisibility(View.GONE);
                video_start_pause.setVisibility(View.VISIBLE);
                video_start_pause.setImageResource(R.drawable.video_start);
                break;
        }
    }

    private void updateRemoteSeekbar(int current, int total) {
        // The maximum is set before the progress because ProgressBar clamps progress to the
        // current maximum, and a value above the old maximum would otherwise be cut short.
        video_seek_bar.setMax(total);
        video_seek_bar.setProgress(current);
        video_current_time.setText(Common.Companion.setPlayTimeString(current));
        video_running_time.setText(" / " + Common.Companion.setPlayTimeString(total));
    }

    private void videoListener() {
        video_player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.d(TAG, "setOnInfoListener");
                mPlaybackState = PlaybackState.PLAYING;
                updatePlayButton(mPlaybackState);
                if (!video_player.isPlaying()) {
                    Log.d(TAG, "비디오 플레이어 재시작");
                    video_player.start();
                }
                startControllerTimer();
                return false;
            }
        });

        video_player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d(TAG, "setOnPreparedListener");
                video_loading.setVisibility(View.GONE);
                Log.d(TAG, "재생준비 완료");
                mPlaybackState = PlaybackState.BUFFERING;
                video_seek_bar.setMax(mp.getDuration());
                video_seek_bar.setProgress(current_position);
                video_player.seekTo(current_position);
                video_running_time.setText(" / " + Common.Companion.setPlayTimeString(mp.getDuration()));
                updatePlayButton(mPlaybackState);
            }
        });

        video_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "onCompletion");
                mPlaybackState = PlaybackState.IDLE;
                updatePlayButton(mPlaybackState);
            }
        });

        video_player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "OnErrorListener.onError(): VideoView encountered an " +
                        "error, what: " + what + ", extra: " + extra);
                String message;

                if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                    message = getString(R.string.video_error_media_load_timeout);
                } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    message = getString(R.string.video_error_server_unaccessible);
                } else {
                    message = getString(R.string.video_error_unknown_error);
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                video_player.stopPlayback();
                mPlaybackState = PlaybackState.IDLE;
                updatePlayButton(mPlaybackState);
                return true;
            }
        });
    }

    /**
     * Runs once on the timer thread and posts to the main thread; it also stops the seek bar
     * refresh, since hidden controls need no updates, and reapplies the system bar flags.
     */
    private class HideControllerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    video_play_btn.setVisibility(View.INVISIBLE);
                    video_sub_actionbar.setVisibility(View.INVISIBLE);
                    toolbar.setVisibility(View.INVISIBLE);
                    stopSeekBarTimer();
                    setNavigationBar();
                }
            });
        }
    }

    /**
     * Only updates during local playback and only while playing; remote progress arrives through
     * the progress listener instead.
     */
    private class UpdateSeekBarTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (mLocation) {
                        case LOCAL:
                            if (video_player != null && video_player.isPlaying()) {
                                video_seek_bar.setProgress(video_player.getCurrentPosition());
                                video_current_time.setText(Common.Companion.setPlayTimeString(video_player.getCurrentPosition()));
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Each call cancels the pending hide, restarts the seek bar refresh and schedules a new hide
     * in 5000 ms, so every interaction resets the five-second countdown.
     */
    public void startControllerTimer() {
        stopControllerTimer();
        startSeekBarTimer();
        mControllerTimer = new Timer();
        mControllerTimer.schedule(new HideControllerTask(), 5000);
    }

    public void stopControllerTimer() {
        // The field keeps the cancelled timer; the start methods replace it with a new one rather
        // than reusing it.
        if (mControllerTimer != null) {
            mControllerTimer.cancel();
        }
    }

    public void startSeekBarTimer() {
        stopSeekBarTimer();
        mSeekbarTimer = new Timer();
        // First refresh after 100 ms, then every 1000 ms at a fixed rate.
        mSeekbarTimer.scheduleAtFixedRate(new UpdateSeekBarTask(), 100, 1000);
    }

    public void stopSeekBarTimer() {
        if (mSeekbarTimer != null) {
            mSeekbarTimer.cancel();
        }
    }

    /**
     * Must run right after setContentView and before any listener setup, because the other methods
     * use these fields without null checks.
     */
    private void setView() {
        Log.d(TAG, "setView");

        video_player_view = findViewById(R.id.video_player_view);
        video_player = findViewById(R.id.video_player);
        video_thumbnail = findViewById(R.id.video_thumbnail);
        video_controller_view = findViewById(R.id.video_controller_view);

        video_sub_actionbar = findViewById(R.id.video_sub_actionbar);
        video_lock_btn = findViewById(R.id.video_lock_btn);
        video_lock_icon = findViewById(R.id.video_lock_icon);
        video_play_btn = findViewById(R.id.video_play_btn);
        video_start_pause = findViewById(R.id.video_start_pause);
        video_loading = findViewById(R.id.video_loading);
        video_10_sec_btn = findViewById(R.id.video_10_sec_btn);
        video_forward_10_btn = findViewById(R.id.video_forward_10_btn);
        video_back_10_btn = findViewById(R.id.video_back_10_btn);
        video_current_time = findViewById(R.id.video_current_time);
        video_running_time = findViewById(R.id.video_running_time);
        video_screen_btn = findViewById(R.id.video_screen_btn);
        video_screen_icon = findViewById(R.id.video_screen_icon);
        video_seek_bar = findViewById(R.id.video_seek_bar);
        side_control_view = findViewById(R.id.side_control_view);
        light_seekbar_veiw = findViewById(R.id.light_seekbar_veiw);
        light_progressbar = findViewById(R.id.light_progressbar);
        sound_seekbar_view = findViewById(R.id.sound_seekbar_view);
        sound_progressbar = findViewById(R.id.sound_progressbar);
    }
}
