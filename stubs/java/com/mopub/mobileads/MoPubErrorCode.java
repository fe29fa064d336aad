// Stand-in for the ad service's banner error codes (not rebuilt): the stand-in only ever reports NO_FILL.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
