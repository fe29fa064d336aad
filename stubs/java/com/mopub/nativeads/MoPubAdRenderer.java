// Stand-in for the ad service's renderer type (not rebuilt): what MoPubNative.registerAdRenderer takes.
package com.mopub.nativeads;

/**
 * This is empty here, while the real interface declares methods to create and render ad views.
 */
public interface MoPubAdRenderer {
}
