// Stand-in for the ad service's MediaViewBinder (not rebuilt): holds the view ids the app names for an ad
// layout; no ad is ever bound to them.
package com.mopub.nativeads;

public class MediaViewBinder {
    public final int layoutId;

    private MediaViewBinder(int layoutId) {
        this.layoutId = layoutId;
    }

    public static class Builder {
        private final int layoutId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        /**
         * These id setters drop their ids, while the real builder stores each one for binding ad
         * views.
         */
        public Builder iconImageId(int id) {
            return this;
        }

        public Builder titleId(int id) {
            return this;
        }

        public Builder textId(int id) {
            return this;
        }

        public Builder callToActionId(int id) {
            return this;
        }

        public Builder privacyInformationIconImageId(int id) {
            return this;
        }

        public MediaViewBinder build() {
            return new MediaViewBinder(layoutId);
        }
    }
}
