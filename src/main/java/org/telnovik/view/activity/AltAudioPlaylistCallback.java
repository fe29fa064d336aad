/*
 * Handles the HTTP reply for the audio master playlist. The body is parsed as an HLS master
 * playlist and its variants are copied into a list. An AltAudioServiceTask built from that list
 * then starts and binds the audio service on the main thread. A timeout clears OkHttp's connection
 * pool and, if the network is up, asks the activity to request the playlist again; other failures
 * do nothing.
 */
package org.telnovik.view.activity;

import android.content.Intent;
import android.net.Uri;

import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;

import executor.AppExecutors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import app.net.api.HttpRequests;
import app.ui.theme.NetworkUtils;

public class AltAudioPlaylistCallback implements Callback {

    final MainActivity activity;
    final Intent intent;

    public AltAudioPlaylistCallback(MainActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Evicting pooled connections makes the retry open a fresh connection instead of reusing
        // one that just timed out.
        if (e instanceof SocketTimeoutException) {
            HttpRequests.httpClient.connectionPool().evictAll();
            if (NetworkUtils.isNetworkAvailable(activity)) {
                activity.requestAudioPlaylist();
            }
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response != null) {
            try {
                final InputStream stream = response.body().byteStream();
                // The current stream's playlist URL is the base against which relative variant
                // URIs in the body are resolved.
                HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) new HlsPlaylistParser().parse(Uri.parse(MainActivity.getCurrentStream(activity).getPlaylistUrl()), stream);
                ArrayList<HlsMasterPlaylist.Variant> urlList = new ArrayList<>();

                if (masterPlaylist.variants.size() > 0) {
                    urlList.addAll(masterPlaylist.variants);
                }

                AppExecutors.mainThread().execute(new AltAudioServiceTask(this, urlList));
                response.close();
            } catch (Exception e) {
            }
        }
    }

}
