// Stand-in for Google Cast's com.google.android.gms.cast.TextTrackStyle (Cast needs Play services on a device): keeps the style values set.
package com.google.android.gms.cast;

import android.content.Context;
import android.view.accessibility.CaptioningManager;

public final class TextTrackStyle {
    public static final int EDGE_TYPE_DROP_SHADOW = 2;
    public static final int WINDOW_TYPE_ROUNDED_CORNERS = 2;

    private float fontScale = 1.0f;
    private int foregroundColor;
    private int backgroundColor;
    private int edgeType;
    private int windowType;
    private int windowColor;

    /** Starts from the device's caption font scale. */
    public static TextTrackStyle fromSystemSettings(Context context) {
        // Only the font scale is read here; Cast's fromSystemSettings also takes the user's
        // caption colours and edge type.
        TextTrackStyle style = new TextTrackStyle();
        CaptioningManager captioning = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
        if (captioning != null) {
            style.fontScale = captioning.getFontScale();
        }
        return style;
    }

    public void setFontScale(float fontScale) {
        this.fontScale = fontScale;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setEdgeType(int edgeType) {
        this.edgeType = edgeType;
    }

    public void setWindowType(int windowType) {
        this.windowType = windowType;
    }

    public void setWindowColor(int windowColor) {
        this.windowColor = windowColor;
    }
}
