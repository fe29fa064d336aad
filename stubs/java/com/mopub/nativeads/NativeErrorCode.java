// Stand-in for the ad service's native error codes (not rebuilt): the stand-in only ever reports NETWORK_NO_FILL.
package com.mopub.nativeads;

public enum NativeErrorCode {
    NETWORK_NO_FILL
}
