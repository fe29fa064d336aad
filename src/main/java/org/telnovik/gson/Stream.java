/*
 * Describes one stream read from JSON, nesting its Preview and Channel. It adds two boolean flags
 * that have no JSON key of their own.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Stream {
    /**
     * No args constructor for use in serialization
     *
     */
    public Stream() {
    }

    @SerializedName("is_playlist")
    public Boolean isPlaylist;
    @SerializedName("delay")
    public Long delay;
    @Expose
    @SerializedName("_id")
    public Long id;
    @Expose
    @SerializedName("game")
    public String game;
    @Expose
    @SerializedName("viewers")
    public Long viewers;
    @Expose
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("video_height")
    public Long videoHeight;
    @SerializedName("average_fps")
    public Long averageFps;
    @Expose
    @SerializedName("preview")
    public Preview preview;
    @Expose
    @SerializedName("channel")
    public Channel channel;
    /**
     * The no-args constructor runs these initializers, so both flags start false; Gson still
     * matches them by field name if the JSON has such keys.
     */
    public boolean isOffline = false;
    public boolean isFollowed = false;

}
