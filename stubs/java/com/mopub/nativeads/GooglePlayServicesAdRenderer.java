// Stand-in for the ad service's renderer for a second ad network (not rebuilt); renders nothing, as no ad loads.
package com.mopub.nativeads;

public class GooglePlayServicesAdRenderer implements MoPubAdRenderer {
    public GooglePlayServicesAdRenderer(MediaViewBinder viewBinder) {
    }
}
