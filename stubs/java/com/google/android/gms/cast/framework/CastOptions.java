// Stand-in for Google Cast's com.google.android.gms.cast.framework.CastOptions (Cast needs Play services on a device): what its Builder was given.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {
    private String receiverApplicationId;
    private CastMediaOptions castMediaOptions;

    private CastOptions() {
    }

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public CastMediaOptions getCastMediaOptions() {
        return castMediaOptions;
    }

    public static final class Builder {
        private final CastOptions options = new CastOptions();

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            options.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            options.castMediaOptions = castMediaOptions;
            return this;
        }

        public CastOptions build() {
            return options;
        }
    }
}
