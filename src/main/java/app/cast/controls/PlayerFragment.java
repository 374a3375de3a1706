/*
 * Hosts a VLC video view in a fragment, with a spinning loading overlay and an info overlay, and
 * reacts to playback events from the player. onCreateView inflates the layout, registers this
 * fragment as the video view's media listener, inflates both overlay stubs and hides them.
 * playVideo stops the current playback, picks a mobile or regular URI, starts playback and shows
 * the spinner. startLoading and stopLoading share the loading flag, so a second start or a second
 * stop returns at once. The host activity must be a PlayerActivity, because onCreateView and
 * eventPlay cast getActivity() to it.
 */
package app.cast.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.vlc.lib.VlcVideoView;

import java.util.Objects;

import app.player.vlc.MediaRateController;
import app.player.vlc.listener.FragmentCallback;
import kr.co.belrator.lib.R;
import kr.co.belrator.lib.player.LogUtils;
import kr.co.belrator.lib.player.PlayerActivity;
import kr.co.belrator.lib.player.PlayerItem;

public class PlayerFragment extends Fragment implements FragmentCallback {
    /**
     * Set true by startLoading and false by stopLoading; both check it first, so the animation is
     * never started twice or cleared twice in a row.
     */
    public boolean loading = false;
    public VlcVideoView videoView;
    public View loadingLayer;
    public ImageView loadingOverlay;
    public View infoLayer;
    public TextView debugText;
    public TextView infoText;
    public TextView loadingText;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d("mPlayerFragment", "onCreate");

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.d("mPlayerFragment", "onCreateView");
        final View v = inflater.inflate(R.layout.fragment_player, container, false);
        videoView = v.findViewById(R.id.vlcVideoView);
        videoView.setKeepScreenOn(true);
        // Registers this fragment as the FragmentCallback that receives eventPlay from the video
        // view.
        videoView.setMediaListenerEvent(this);
        videoView.setLoop(false);

        // Setup loading view
        ViewStub stub_loading = v.findViewById(R.id.stub_loading);
        if (stub_loading != null) {
            LogUtils.d("mPlayerFragment", "init_loadingView~~~~~~~~~~~~~~~~");
            // The overlay views are looked up only after inflate(), because they exist in the
            // hierarchy only once the stub has been replaced by its layout.
            stub_loading.inflate();
            loadingLayer = v.findViewById(R.id.player_loading_layer);
            loadingOverlay = v.findViewById(R.id.player_overlay_loading);
            loadingText = v.findViewById(R.id.player_overlay_loading_text);
            // Kept hidden until startLoading shows it.
            loadingLayer.setVisibility(View.INVISIBLE);
        }
        ViewStub stub_info = v.findViewById(R.id.stub_info);
        if (stub_info != null) {
            LogUtils.d("mPlayerFragment", "init_infoView : OK");
            stub_info.inflate();
            infoLayer = v.findViewById(R.id.player_overlay_info);
            infoText = v.findViewById(R.id.player_overlay_textinfo);
            // The info overlay is hidden here and shown nowhere else in this class.
            infoLayer.setVisibility(View.INVISIBLE);

        }

        debugText = v.findViewById(R.id.debug_textView);
        // requireNonNull throws if the fragment is not attached, and the cast fails unless the
        // host is a PlayerActivity; the debug text is visible only when that activity's
        // logFileExists is true.
        if (((PlayerActivity) Objects.requireNonNull(getActivity())).logFileExists) {
            debugText.setVisibility(View.VISIBLE);
        } else {
            debugText.setVisibility(View.INVISIBLE);
        }


        LogUtils.i("mPlayerFragment", "oncreate2222222");


        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.d("mPlayerFragment", "onPause");

    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.d("mPlayerFragment", "onResume");

    }

    @Override
    public void onStop() {
        LogUtils.d("mPlayerFragment", "onStop");
        super.onStop();

    }

    @Override
    public void onDestroy() {

        // Relies on onCreateView having assigned videoView; playback is stopped before the
        // superclass teardown.
        videoView.playback.stopPlayback();
        super.onDestroy();
    }

    /**
     * With playing true, this checks the video codec, then the audio codec, then the frame
     * size. The first failure hands off to scheduleMobileContent and skips the seek message. With
     * playing false, nothing happens beyond logging.
     */
    @Override
    public void eventPlay(boolean playing) {
        LogUtils.d("mPlayerFragment", "eventPlay ", playing);

        // Set by the first check that fails; each later check runs only while it is still false.
        boolean isMobileFlag = false;
        if (playing) {

            MediaRateController controller = videoView.getVlcPlayer();
            String codec = controller.videoCodec;
            // A codec passes only if it is non-empty and contains none of the five listed
            // substrings, and the empty branch is the pass case. For example "H264" passes, while
            // "Windows Media Video 9" or "" fails.
            if (codec.isEmpty() == false && codec.contains("RealVideo") == false && codec.contains("VP7") == false && codec.contains("Indeo") == false
                    && codec.contains("Windows Media") == false && codec.contains("Flash") == false) {
            } else {
                LogUtils.e("RedirectMobile Video", "checkVideoCodec", codec);
                isMobileFlag = true;
            }
            if (isMobileFlag == false) {
                // The same variable and the same list of substrings are reused for the audio
                // codec.
                codec = controller.audioCodec;
                if (codec.isEmpty() == false && codec.contains("RealVideo") == false && codec.contains("VP7") == false && codec.contains("Indeo") == false
                        && codec.contains("Windows Media") == false && codec.contains("Flash") == false) {
                } else {
                    LogUtils.e("RedirectMobile Audio", "checkAudioCodec", codec);
                    isMobileFlag = true;
                }
            }
            if (isMobileFlag == false) {
                // Either dimension being zero fails the check, so a reported 1920 by 0 frame
                // counts as a failure.
                if (controller.videoWidth == 0 || controller.videoHeight == 0) {

                    LogUtils.e("RedirectMobile W X H", "checkVideoCodec " + controller.videoWidth + " " + controller.videoHeight);
                    isMobileFlag = true;
                }
            }

            if (isMobileFlag) {

                ((PlayerActivity) Objects.requireNonNull(getActivity())).scheduleMobileContent();
                return;
            }
        }
        if (playing) {
            ((PlayerActivity) Objects.requireNonNull(getActivity())).sendSeekMessage();
        }

    }

    /**
     * Starts playback of the item, choosing the mobile URI when isHost is true and otherwise the
     * video URI plus any subtitle.
     */
    public void playVideo(PlayerItem item, boolean isHost) {
        LogUtils.d("mPlayerFragment", "playVideo", item.toString());
        String url;

        // An item already marked IsChangeMobile is not played again; the host branch below sets
        // this flag, so a second call with the same item returns here.
        if (item.IsChangeMobile) {

            return;
        }

        if (videoView.isPlaying() == true) {
        }

        // The previous playback is stopped before the new path is set.
        videoView.playback.stopPlayback();
        if (isHost) {
            item.IsChangeMobile = true;
            url = item.getMobileURI();
            videoView.setPath(url);
        } else {
            url = item.getVideoURI();
            // A subtitle is attached as a slave only when its URI is non-null and non-empty, and
            // this happens before setPath.
            if (item.getSubtitleURI() != null && !item.getSubtitleURI().isEmpty() ) {
                videoView.setAddSlave(item.getSubtitleURI());
            }

            videoView.setPath(url);

        }
        videoView.playback.startPlayback();
        // The spinner is shown without its text; it stays until stopLoading is called.
        startLoading(false);


    }

    public void stopLoading() {
        LogUtils.d("mPlayerFragment", "stopLoading", "@@@@@@@@@ stop Loading @@@@@@@@@@");
        try {
            // Returns at once when no loading is shown, so repeated calls do nothing.
            if (loading == false) {
                return;
            }
            loading = false;
            loadingLayer.setVisibility(View.INVISIBLE);
            loadingOverlay.clearAnimation();
        } catch (Exception ex) {
            LogUtils.e("mPlayerFragment", "stopLoading:" + ex.getMessage());
        }

    }


    /**
     * Moves the position by delta milliseconds, positive or negative, and does nothing when the
     * view is missing, not playing, or reports a duration of 0 or less.
     */
    public void seek(long delta) {
        if (videoView == null) {
            return;
        }

        if (videoView.isPlaying() == false) {
            return;
        }

        long length = videoView.getDuration();
        if (length <= 0) {
            return;
        }
        try {
            long time = videoView.getCurrentPosition() + delta;
            // A negative target is clamped to 0, one past the length to the length. For example,
            // position 3000 ms with delta -5000 seeks to 0.
            if (time < 0) {
                time = 0;
            }
            // For example, with length 60000, position 58000 and delta 5000 the target 63000 is
            // replaced by a seek to 60000.
            if (time >= length) {
                videoView.seekTo(length);
            } else {
                videoView.seekTo(time);
            }
        } catch (Exception ex) {

        }
    }


    /**
     * showLoadingText only toggles the loading text; the spinner is the same either way.
     */
    public void startLoading(boolean showLoadingText) {
        LogUtils.d("mPlayerFragment", "startLoading", "@@@@@@@@@ startLoading @@@@@@@@@@");
        // When a spinner is already running, the text visibility is left as it was and no second
        // animation is started.
        if (loading) {
            LogUtils.d("mPlayerFragment", "startLoading", "load out~~");
            return;
        }
        if (showLoadingText) {
            loadingText.setVisibility(View.VISIBLE);

        } else {
            loadingText.setVisibility(View.INVISIBLE);
        }

        loading = true;
        final AnimationSet animationSet = new AnimationSet(true);
        // One full turn around the centre of the view, measured relative to its own size.
        RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1 * 1000);
        rotation.setInterpolator(new DecelerateInterpolator());
        // Each turn takes 1000 ms, slows toward its end, and repeats until stopLoading clears the
        // animation.
        rotation.setRepeatCount(RotateAnimation.INFINITE);
        animationSet.addAnimation(rotation);
        loadingLayer.setVisibility(View.VISIBLE);
        loadingOverlay.startAnimation(animationSet);
    }
}
