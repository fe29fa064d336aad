// Stand-in for the ad service's static native renderer (not rebuilt); renders nothing, as no ad loads.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer {
    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
    }
}
