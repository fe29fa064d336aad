// Stand-in for the ad service's loaded native ad (not rebuilt): the stand-in loads none, so nothing
// is ever made of this type.
package com.mopub.nativeads;

public class NativeAd {
}
