/*
 * Handles the HTTP reply for a stream's master playlist and turns it into a list of variant URLs
 * plus quality labels, which QualityDialogTask then shows on the main thread. Video uses
 * ExoPlayer's HlsPlaylistParser; audio-only uses the app's PlaylistParser. The labels live on
 * MainActivity and are replaced with a fresh list on each reply, so they never pile up across
 * requests. A timeout clears OkHttp's connection pool and, if the network is up, repeats the
 * request with the same mode and URL.
 */
package org.telnovik.view.activity;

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

import app.core.hls.PlaylistParser;
import app.net.api.HttpRequests;
import app.ui.theme.NetworkUtils;

public class PlaylistCallback implements Callback {

    final MainActivity activity;
    final boolean audioOnly;
    final String playlistUrl;

    public PlaylistCallback(MainActivity activity, boolean audioOnly, String playlistUrl) {
        this.activity = activity;
        this.audioOnly = audioOnly;
        this.playlistUrl = playlistUrl;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (e instanceof SocketTimeoutException) {
            HttpRequests.httpClient.connectionPool().evictAll();
            if (NetworkUtils.isNetworkAvailable(activity)) {
                activity.requestPlaylist(audioOnly, playlistUrl);
            }
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response != null) {
            try {
                final InputStream stream = response.body().byteStream();
                ArrayList<String> urlList = new ArrayList<>();

                if (!audioOnly) {

                    HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) new HlsPlaylistParser().parse(Uri.parse(playlistUrl), stream);
                    // The list must be set before the loop, because the loop appends through
                    // getQualityLabels.
                    MainActivity.setQualityLabels(activity, new ArrayList());

                    if (masterPlaylist.variants.size() > 0) {
                        for (HlsMasterPlaylist.Variant s : masterPlaylist.variants) {
                            // Only variants with a height above 0 add a URL and a label, so a
                            // picked label's index is its URL's index.
                            if (s.format.height > 0) {
                                urlList.add(s.url.toString());
                                try {
                                    // Integer division truncates. For a variant 720 high and 1280
                                    // wide, 2,500,000 bps gives mbps 2 and the label "720x1280
                                    // 2Mb/s". 800,000 bps gives mbps 0 and the label "720x1280
                                    // 800Kb/s". Height comes before width in the label.
                                    int bitrate = s.format.bitrate / 1000;
                                    int mbps = s.format.bitrate / (1000 * 1000);
                                    if (mbps == 0) {
                                        MainActivity.getQualityLabels(activity).add(s.format.height + "x" + s.format.width + " " + bitrate + "Kb/s");
                                    } else {
                                        MainActivity.getQualityLabels(activity).add(s.format.height + "x" + s.format.width + " " + mbps + "Mb/s");
                                    }
                                } catch (Exception x) {
                                    MainActivity.getQualityLabels(activity).add(s.format.height + "x" + s.format.width);
                                }
                            }
                        }
                    }
                } else {

                    HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) new PlaylistParser().parse(Uri.parse(playlistUrl), stream);
                    MainActivity.setQualityLabels(activity, new ArrayList());

                    if (masterPlaylist.variants.size() > 0) {
                        for (HlsMasterPlaylist.Variant s : masterPlaylist.variants) {
                            // Here every variant's URL is kept but only variants with a known
                            // height get a label, so the two lists can differ in length.
                            // QualityDialogTask shows no list in audio-only mode, so these labels
                            // are never picked from.
                            urlList.add(s.url.toString());
                            if (s.format.height > 0) {
                                try {
                                    int bitrate = s.format.bitrate / 1000;
                                    int mbps = s.format.bitrate / (1000 * 1000);
                                    if (mbps == 0) {
                                        MainActivity.getQualityLabels(activity).add(s.format.height + "x" + s.format.width + " " + bitrate + "Kb/s");
                                    } else {
                                        MainActivity.getQualityLabels(activity).add(s.format.height + "x" + s.format.width + " " + mbps + "Mb/s");
                                    }
                                } catch (Exception x) {
                                    MainActivity.getQualityLabels(activity).add(s.format.height + "x" + s.format.width);
                                }
                            }
                        }
                    }
                }

                // urlList is handed over even when empty; in video mode the dialog then has no
                // items.
                AppExecutors.mainThread().execute(new QualityDialogTask(this, urlList));

                response.close();

            } catch (Exception e) {
            }
        }
    }
}
