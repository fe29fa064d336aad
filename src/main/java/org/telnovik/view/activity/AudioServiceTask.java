/*
 * Main-thread step after AudioPlaylistCallback: puts the last variant's URL into the callback's
 * intent as "audioURL", starts the service with it, binds to it, and listens for "UNBIND".
 */
package org.telnovik.view.activity;

import android.content.Context;
import android.content.IntentFilter;

import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;

import java.util.ArrayList;

public class AudioServiceTask implements Runnable {

    private final AudioPlaylistCallback callback;
    private final ArrayList streamUrls;

    public AudioServiceTask(AudioPlaylistCallback callback, ArrayList streamUrns) {
        this.callback = callback;
        this.streamUrls = streamUrns;
    }

    @Override
    public void run() {

        // At least one variant is required here; with the listed order kept, the last one is
        // chosen.
        String audioUrl = ((HlsMasterPlaylist.Variant) streamUrls.get(streamUrls.size() - 1)).url.toString();

        callback.intent.putExtra("audioURL", audioUrl);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            callback.activity.startForegroundService(callback.intent);
        } else {
            callback.activity.startService(callback.intent);
        }
        // The started service outlives this binding, so releasing the binding later does not stop
        // playback.
        callback.activity.bindService(callback.intent, MainActivity.getServiceConnection(callback.activity), Context.BIND_AUTO_CREATE);
        callback.activity.registerReceiver(MainActivity.getUnbindReceiver(callback.activity), new IntentFilter("UNBIND"));
    }
}
