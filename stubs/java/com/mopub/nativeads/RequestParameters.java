// Stand-in for the ad service's native ad request parameters (not rebuilt): only what the app calls.
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters {
    public enum NativeAdAsset {
        TITLE, TEXT, CALL_TO_ACTION_TEXT, ICON_IMAGE, STAR_RATING
    }

    private RequestParameters() {
    }

    public static class Builder {
        /**
         * The assets are ignored here, unlike in the real builder.
         */
        public Builder desiredAssets(EnumSet<NativeAdAsset> assets) {
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}
