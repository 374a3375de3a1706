// Stand-in for Google Cast's com.google.android.gms.common.images.WebImage (Cast needs Play services on a device).
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
