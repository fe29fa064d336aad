/*
 * Gson model of a page of videos: the "_total" count plus a "videos" list of Video.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChannelVideos {

    @Expose
    @SerializedName("_total")
    public Long total;
    @Expose
    @SerializedName("videos")
    public List<Video> videos;
}
