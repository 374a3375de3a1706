// Stand-in for Google Cast's com.google.android.gms.cast.framework.IntroductoryOverlay (Cast needs Play services on a device): an overlay that is shown (once when single-time) and removed, with no drawing.
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.view.MenuItem;

import java.util.HashSet;
import java.util.Set;

public class IntroductoryOverlay {
    private static final Set<String> shownOnce = new HashSet<>();

    private final Builder builder;
    private boolean showing;

    private IntroductoryOverlay(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        // Single-time is remembered per title text for this process only; Cast stores it in shared
        // preferences so it lasts across launches.
        if (builder.singleTime && !shownOnce.add(String.valueOf(builder.titleText))) {
            return;
        }
        // Nothing is drawn here; Cast lays its overlay over the activity.
        showing = true;
    }

    public void remove() {
        if (showing) {
            showing = false;
            if (builder.listener != null) {
                builder.listener.onOverlayDismissed();
            }
        }
    }

    public interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    public static class Builder {
        private final Activity activity;
        private final MenuItem menuItem;
        private String titleText;
        private boolean singleTime;
        private OnOverlayDismissedListener listener;

        public Builder(Activity activity, MenuItem menuItem) {
            this.activity = activity;
            this.menuItem = menuItem;
        }

        public Builder setTitleText(String titleText) {
            this.titleText = titleText;
            return this;
        }

        public Builder setSingleTime() {
            this.singleTime = true;
            return this;
        }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            this.listener = listener;
            return this;
        }

        public IntroductoryOverlay build() {
            return new IntroductoryOverlay(this);
        }
    }
}
