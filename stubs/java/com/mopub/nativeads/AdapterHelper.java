// Stand-in for the ad service's native ad view helper (not rebuilt). No ad is ever loaded, so
// getAdView is never reached; it gives an empty view.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class AdapterHelper {
    private final Context context;

    public AdapterHelper(Context context, int start, int interval) {
        this.context = context;
    }

    public View getAdView(View convertView, ViewGroup parent, NativeAd nativeAd, ViewBinder viewBinder) {
        return convertView != null ? convertView : new View(context);
    }
}
