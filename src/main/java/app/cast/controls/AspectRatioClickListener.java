/*
 * Cycles the video scaling mode on each tap of the size button and applies it to the VLC player
 * held by the shared PlayerControlFragment. The mode index lives in the fragment's scaleMode
 * field, which initializeControls resets to 0, so it persists between taps. Each mode becomes a
 * pair of setScale and setAspectRatio calls, computed from the current video track and the view
 * size. The size button icon and an overlay caption are then updated to match.
 */
package app.cast.controls;

import android.view.View;

import com.vlc.lib.VlcVideoView;

import java.util.Objects;

import kr.co.belrator.lib.R;
import kr.co.belrator.lib.player.PlayerActivity;

import org.videolan.libvlc.interfaces.IMedia;

public class AspectRatioClickListener implements View.OnClickListener {
    /**
     * Fragment whose player, scaleMode and sizeButton fields this listener reads and writes.
     */
    public final PlayerControlFragment fragment;

    public AspectRatioClickListener(PlayerControlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // With no player there is nothing to scale, and scaleMode is left unchanged.
        if (fragment.player == null)
            return;
        ((PlayerActivity) Objects.requireNonNull(fragment.getActivity())).resetOverlayTimer();
        // Cycles through 0 = best fit, 1 = fit screen (crop), 2 = full (stretched to the view)
        if (fragment.scaleMode < 2) {
            fragment.scaleMode += 1;
        } else {
            fragment.scaleMode = 0;
        }

        VlcVideoView player = fragment.player;
        int mode = fragment.scaleMode;
        // If the media player or its current video track is missing, the mode still advances and
        // the icon still changes, but nothing is applied to the player.
        if (player.getMediaPlayer() != null) {
            IMedia.VideoTrack videoTrack = player.getMediaPlayer().getCurrentVideoTrack();
            if (videoTrack != null) {
                int width = videoTrack.width;
                int height = videoTrack.height;
                // Orientations 5 and 6 are turned by 90 degrees
                boolean rotated = videoTrack.orientation == 5 || videoTrack.orientation == 6;
                switch (mode) {
                    case 0:
                        // A null ratio and a zero scale hand sizing back to VLC, which fits the
                        // whole picture inside the view.
                        player.getMediaPlayer().setAspectRatio(null);
                        player.getMediaPlayer().setScale(0.0f);
                        break;
                    case 1: {
                        // For a rotated track the displayed width is the stored height, so the two
                        // are swapped before the ratio is taken.
                        if (rotated) {
                            int swap = height;
                            height = width;
                            width = swap;
                        }
                        int sarNum = videoTrack.sarNum;
                        int sarDen = videoTrack.sarDen;
                        // The sample aspect ratio widens or narrows the stored width. This is int
                        // arithmetic, so 720 * 16 / 11 gives 1047 and the fraction is dropped.
                        float videoWidth = sarNum != sarDen ? width * sarNum / sarDen : width;
                        float videoHeight = height;
                        float videoRatio = videoWidth / videoHeight;
                        // Scale so that the video covers the whole view
                        float scale = (float) player.getWidth() / player.getHeight() >= videoRatio
                                ? player.getWidth() / videoWidth
                                : player.getHeight() / videoHeight;
                        // Example: a 1920x1080 view (ratio 1.78) with a 640x480 track (ratio 1.33)
                        // takes the width branch, so the scale is 1920 / 640 = 3.0 and the picture
                        // is 1440 high, with its top and bottom cut off.
                        player.getMediaPlayer().setScale(scale);
                        player.getMediaPlayer().setAspectRatio(null);
                        break;
                    }
                    case 2:
                        // Stretching forces the view's own width:height as the ratio, for example
                        // "1080:1920", with scale 0 so VLC fills the view. For rotated tracks the
                        // pair is swapped to match the track's axes.
                        player.getMediaPlayer().setScale(0.0f);
                        if (!rotated) {
                            player.getMediaPlayer().setAspectRatio("" + player.getWidth() + ":" + player.getHeight());
                        } else {
                            player.getMediaPlayer().setAspectRatio("" + player.getHeight() + ":" + player.getWidth());
                        }
                        break;
                    case 3:
                        player.getMediaPlayer().setAspectRatio("16:9");
                        player.getMediaPlayer().setScale(0.0f);
                        break;
                    case 4:
                        player.getMediaPlayer().setAspectRatio("4:3");
                        player.getMediaPlayer().setScale(0.0f);
                        break;
                    case 5:
                        player.getMediaPlayer().setAspectRatio(null);
                        player.getMediaPlayer().setScale(1.0f);
                        break;
                }
            }
        }

        // The icon and caption follow the new scaleMode even when the player settings above were
        // skipped.
        switch (fragment.scaleMode) {
            case 0:
                fragment.sizeButton.setImageResource(R.drawable.ic_play_control_screen_fit);
                ((PlayerActivity) Objects.requireNonNull(fragment.getActivity())).showOverlayText(fragment.getString(R.string.surface_best_fit));
                break;
            case 1:
                fragment.sizeButton.setImageResource(R.drawable.ic_play_control_screen_crop);
                ((PlayerActivity) Objects.requireNonNull(fragment.getActivity())).showOverlayText(fragment.getString(R.string.surface_fit_screen));
                break;
            case 2:
                fragment.sizeButton.setImageResource(R.drawable.ic_play_control_screen_full);
                ((PlayerActivity) Objects.requireNonNull(fragment.getActivity())).showOverlayText(fragment.getString(R.string.surface_full));
                break;
        }
    }
}
