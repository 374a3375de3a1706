/*
 * Hosts the on-screen player controls and the cast integration for the player activity. Its public
 * fields (player, buttons, scaleMode, speeds, castContext, introOverlay) are shared state, read
 * and written by the separate listener classes created in the field initializers. Those listeners
 * are attached to the views in initializeControls, after onCreateView inflates the layout. Casting
 * follows a fixed order: onCreate ends any session that is already connected, onResume and onPause
 * add and remove the session and state listeners, buildMediaInfo describes the current item for a
 * receiver, and onActivityResult brings playback back from the expanded cast controls to the local
 * player.
 */
package app.cast.controls;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.vlc.lib.VlcVideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kr.co.belrator.lib.R;
import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;
import kr.co.belrator.lib.player.PlayerItem;
import kr.co.belrator.lib.player.PlayerUtils;

public class PlayerControlFragment extends Fragment {
    /**
     * The inflated layout, set in onCreateView and used by initializeControls and by the
     * orientation listener.
     */
    public View rootView;

    public ImageButton playButton;
    public ImageButton speedButton;
    public ImageButton sizeButton;
    public TextView timeText;
    public TextView lengthText;
    public SeekBar seekBar;

    public ImageButton unlockButton;
    public View headerView;
    public View controlsView;
    /**
     * Set to false by hideControls; nothing here sets it back to true.
     */
    public Boolean visible = true;
    public Toolbar toolbar;
    public TextView titleText;
    /**
     * Every listener here returns early while this is null, so the controls do nothing until a
     * player is assigned.
     */
    public VlcVideoView player;
    /**
     * Scaling mode index from 0 to 2, advanced by AspectRatioClickListener and reset to 0 whenever
     * the controls are initialized.
     */
    public int scaleMode;

    /**
     * Request code used both by ExpandedLaunchCallback when it starts the expanded controls and by
     * onActivityResult when it takes the result.
     */
    static final int REQUEST_CODE_VIDEO_PLAYER = 100;
    public CastContext castContext;
    public MenuItem mediaRouteMenuItem;
    public SessionManagerListener sessionListener;
    public CastStateListener castStateListener;
    /**
     * Current cast session captured in initCast and read again in onActivityResult.
     */
    public CastSession castSession;
    /**
     * Set by IntroOverlayTask and cleared by OverlayDismissListener, so it is non-null only from
     * when the intro overlay is built until it is dismissed.
     */
    public IntroductoryOverlay introOverlay;
    /**
     * Must stay sorted ascending for the binary search in PlaybackSpeedClickListener, and its six
     * entries line up with that listener's six icon cases.
     */
    public float[] speeds = {0.5f, 1.0f, 1.2f, 1.4f, 1.6f, 2.0f};
    /**
     * Item to play. buildMediaInfo needs it set, and onCreateOptionsMenu hides the cast button
     * when the item disallows casting.
     */
    public PlayerItem item = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.i("mPlayerController", "mCastSession initCast() ");
        if (item != null) {
            LogUtils.i("mPlayerController", "mCastSession ############ ");
        }
        // initCast needs the activity, which the fragment already has by onCreate.
        initCast();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtils.i("mPlayerController", "onCreateView");
        rootView = inflater.inflate(R.layout.fragment_player_control, container, false);
        // Without this call, the options menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);
        // initializeControls looks up views in rootView, so it must come after the inflate.
        initializeControls();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.media_PIP) {

            PlayerActivity playerActivity = (PlayerActivity) Objects.requireNonNull(getActivity());
            LogUtils.d("mPlayerActivity", "pictureInPictureMode");

            // Picture-in-picture needs API 26. Below that, onCreateOptionsMenu hides this menu
            // item.
            if (Build.VERSION.SDK_INT >= 26) {
                playerActivity.inPip = true;
                // The window's ratio follows the video view's size, so a 1920 by 1080 view gives
                // 1920/1080.
                Rational rational = new Rational(playerActivity.playerFragment.videoView.getWidth(), playerActivity.playerFragment.videoView.getHeight());
                PictureInPictureParams.Builder pictureInPictureParamsBuilder = new PictureInPictureParams.Builder();
                pictureInPictureParamsBuilder.setAspectRatio(rational).build();
                playerActivity.enterPictureInPictureMode(pictureInPictureParamsBuilder.build());

                if (playerActivity.handler.hasMessages(2)) {
                    playerActivity.handler.removeMessages(2);
                }
                if (playerActivity.handler.hasMessages(1)) {
                    playerActivity.handler.removeMessages(1);
                }
                playerActivity.controllerFragment.hideControls();
            }
        }
        // true is returned for every item, so selections are always consumed here.
        return true;
    }

    /**
     * These listeners are created in field initializers, before onCreate, and each keeps this
     * fragment so it can read the fragment's fields at click time.
     */
    public final SeekBar.OnSeekBarChangeListener seekListener = new SeekBarListener(this);
    public final View.OnClickListener rotateClickListener = new OrientationClickListener(this);
    public View.OnClickListener playClickListener = new PlayPauseClickListener(this);

    public final View.OnClickListener sizeClickListener = new AspectRatioClickListener(this);

    public View.OnClickListener speedClickListener = new PlaybackSpeedClickListener(this);

    public View.OnClickListener lockClickListener = new LockClickListener(this);

    /**
     * Reverses LockClickListener by hiding the unlock button and showing the header and controls
     * again.
     */
    public View.OnClickListener unlockClickListener = view -> {
        if (player == null)
            return;
        unlockButton.setVisibility(View.INVISIBLE);
        headerView.setVisibility(View.VISIBLE);
        controlsView.setVisibility(View.VISIBLE);

        ((PlayerActivity) getActivity()).resetOverlayTimer();
        ((PlayerActivity) getActivity()).showOverlayText(getString(R.string.unlocked));
    };

    private void initializeControls() {
        View v = rootView;
        // scaleMode restarts at best fit each time the view is recreated.
        scaleMode = 0;
        seekBar = v.findViewById(R.id.player_overlay_seekbar);
        seekBar.setOnSeekBarChangeListener(seekListener);
        timeText = v.findViewById(R.id.player_overlay_time);
        lengthText = v.findViewById(R.id.player_overlay_length);
        ImageButton rotateButton = v.findViewById(R.id.player_overlay_rotate);
        rotateButton.setOnClickListener(rotateClickListener);
        playButton = v.findViewById(R.id.player_overlay_play);
        playButton.setOnClickListener(playClickListener);
        sizeButton = v.findViewById(R.id.player_overlay_size);
        sizeButton.setOnClickListener(sizeClickListener);
        speedButton = v.findViewById(R.id.player_overlay_speed);
        speedButton.setOnClickListener(speedClickListener);
        ImageButton lockButton = v.findViewById(R.id.lock_overlay_button);
        lockButton.setOnClickListener(lockClickListener);
        unlockButton = v.findViewById(R.id.unlock_overlay_button);
        unlockButton.setOnClickListener(unlockClickListener);
        // The unlock button stays hidden until LockClickListener shows it.
        unlockButton.setVisibility(View.INVISIBLE);
        headerView = v.findViewById(R.id.player_overlay_header);
        controlsView = v.findViewById(R.id.view_content_controls);
        titleText = v.findViewById(R.id.player_overlay_title);
        toolbar = v.findViewById(R.id.toolbar2);
        // The title is cleared so the action bar shows no text. The toolbar then becomes the
        // support action bar that carries the cast and picture-in-picture menu items.
        toolbar.setTitle("");
        ((AppCompatActivity) Objects.requireNonNull(getActivity())).setSupportActionBar(toolbar);
    }

    private void initCast() {
        // The session listener is created outside the try, so it exists even if getting the cast
        // context fails.
        sessionListener = new CastSessionListener(this);
        try {
            castStateListener = new CastStateChangeListener(this);
            // getSharedInstance can throw when cast is unavailable. castContext then stays null,
            // and onResume and onPause skip listener registration.
            castContext = CastContext.getSharedInstance(Objects.requireNonNull(getActivity()));
            castSession = castContext.getSessionManager().getCurrentCastSession();
            // A session still connected from before is stopped and ended with casting stopped too,
            // so playback starts on the device.
            if (castSession != null) {
                if (castSession.isConnected()) {
                    RemoteMediaClient client = castSession.getRemoteMediaClient();
                    if (client != null) {
                        LogUtils.i("mPlayerController", "mCastSession disconnect..");
                        client.stop();
                        castContext.getSessionManager().endCurrentSession(true);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e("mPlayerController", "mCastSession " + e.getMessage());
        }
    }

    /**
     * Describes the current item as a buffered MP4 movie with its title. With is_subtitle true it
     * also attaches a single subtitle text track and a text style. item must be set before this is
     * called.
     */
    public final MediaInfo buildMediaInfo(boolean is_subtitle) {
        LogUtils.i("mPlayerController", "buildMediaInfo getSubtitleURI", item.getSubtitleURI());

        MediaInfo.Builder builder;
        if (is_subtitle) {
            LogUtils.i("mPlayerController", "buildMediaInfo getSubtitleURI", item.getSubtitleURI());
            MediaMetadata metadata  = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, item.Title);

            String myip = PlayerUtils.getIpAddr(getActivity());

            // The cast device cannot reach the loopback address, so the local address is used
            // Every occurrence of the loopback text is replaced. A null address would make replace
            // throw.
            String url      = item.getSubtitleURI().replace("127.0.0.1", myip);
            LogUtils.i("mPlayerController","myip",url);

            // The subtitle URL becomes the content id of the only track in the list, and the
            // language is fixed to Korean.
            MediaTrack subtitleTrack = new MediaTrack.Builder(
                    1, MediaTrack.TYPE_TEXT)
                    .setName(item.Title)
                    .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                    .setContentId(url)
                    .setLanguage("ko-KR")
                    .build();
            // Starts from the device's caption settings and then overrides them: alpha 0 makes the
            // background fully transparent, the text is white with a drop shadow, the window is
            // rounded and transparent, and fonts are 1.2 times size.
            TextTrackStyle  style = TextTrackStyle.fromSystemSettings(getActivity().getApplicationContext());

            style.setBackgroundColor(Color.argb(0, 255, 255, 255));
            style.setForegroundColor(Color.WHITE);
            style.setEdgeType(TextTrackStyle.EDGE_TYPE_DROP_SHADOW);
            style.setWindowColor(Color.TRANSPARENT);
            style.setWindowType(TextTrackStyle.WINDOW_TYPE_ROUNDED_CORNERS);
            style.setFontScale(1.2f);

            List<MediaTrack> tracks_list = new ArrayList<>();
            tracks_list.add(subtitleTrack);

            builder = new MediaInfo.Builder(item.getCastVideoURI())
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType("video/mp4")
                    .setMetadata(metadata)
                    .setStreamDuration(0)
                    .setMediaTracks(tracks_list)
                    .setTextTrackStyle(style);
        }
        else {
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, item.Title);
            builder = new MediaInfo.Builder(item.getCastVideoURI())
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType("video/mp4")
                    .setMetadata(metadata)
                    .setStreamDuration(0);
        }
        return builder.build();
    }

    /**
     * Fades out the whole fragment view and hides it, and visible records that the controls are
     * now hidden.
     */
    public void hideControls() {
        LogUtils.i("mPlayerController","hideControls");
        if (player == null)
            return;
        Objects.requireNonNull(getView()).startAnimation(AnimationUtils.loadAnimation(getView().getContext(), android.R.anim.fade_out));
        getView().setVisibility(View.INVISIBLE);
        visible = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.i("mPlayerController", "onActivityResult" + requestCode + "  " + resultCode);
        if (requestCode == REQUEST_CODE_VIDEO_PLAYER) {
            // This result comes from the expanded controls launched by ExpandedLaunchCallback, and
            // castSession must be set at this point.
            RemoteMediaClient client = castSession.getRemoteMediaClient();
            if (client == null) {
                return;
            }
            // The receiver's estimated position, in milliseconds, is where the local player
            // resumes; for example, 90000 seeks to 1:30.
            long time = client.getApproximateStreamPosition();
            LogUtils.i("mPlayerController", "onActivityResult time:" +  time);
            item.initTime();
            player.seekTo(time);
            // After playback is handed back, the remote media is stopped and the session is ended
            // with casting stopped.
            client.stop();
            castContext.getSessionManager().endCurrentSession(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.browse, menu);
        // Sets up the cast button in the menu and keeps its item for IntroOverlayTask to anchor
        // on.
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(PlayerActivity.activeContext.getApplicationContext(), menu, R.id.media_route_menu_item);
        if (Build.VERSION.SDK_INT < 26) {
            menu.findItem(R.id.media_PIP).setVisible(false);
        }
        // With no item the cast button stays visible; it is hidden only when the item disallows
        // casting.
        if(item!=null) {
            if(!item.getUseCast()) {
                LogUtils.i("mPlayerController","mCastSession button not visible 22");
                mediaRouteMenuItem.setVisible(false);
            }
        }
    }

    @Override
    public void onPause() {
        LogUtils.i("mPlayerController", "onPause");
        // Listeners are registered only between onResume and onPause, so cast events arrive only
        // while the fragment is resumed.
        if (castContext != null) {
            castContext.getSessionManager()
                    .removeSessionManagerListener(sessionListener, CastSession.class);
            castContext.removeCastStateListener(castStateListener);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        LogUtils.i("mPlayerController", "onResume");
        if (castContext != null) {
            castContext.getSessionManager()
                    .addSessionManagerListener(sessionListener, CastSession.class);
            castContext.addCastStateListener(castStateListener);
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
