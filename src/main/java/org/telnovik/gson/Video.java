/*
 * Maps one video record, nesting Fps, Resolutions, Thumbnails, Preview and Channel objects around
 * plain string and Long fields.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Video {

    @SerializedName("broadcast_id")
    public Long broadcastId;
    @SerializedName("broadcast_type")
    public String broadcastType;
    @SerializedName("language")
    public String language;
    @SerializedName("fps")
    public Fps fps;
    @SerializedName("tag_list")
    public String tagList;
    @SerializedName("description_html")
    public String descriptionHtml;
    @SerializedName("resolutions")
    public Resolutions resolutions;
    @SerializedName("thumbnails")
    public Thumbnails thumbnails;
    @SerializedName("description")
    @Expose
    public String description;


    /**
     * _id is read as a String here, while Stream reads its own _id as a Long.
     */
    @Expose
    @SerializedName("_id")
    public String id;
    @Expose
    @SerializedName("url")
    public String url;
    @Expose
    @SerializedName("game")
    public String game;
    @Expose
    @SerializedName("length")
    public Long length;

    @Expose
    @SerializedName("preview")
    public Preview preview;
    @Expose
    @SerializedName("title")
    public String title;
    @Expose
    @SerializedName("created_at")
    public String createdAt;
    @Expose
    @SerializedName("published_at")
    public String publishedAt;
    @Expose
    @SerializedName("status")
    public String status;
    @Expose
    @SerializedName("views")
    public Long views;
    @SerializedName("viewable")
    public String viewable;
    /**
     * Typed Object, so Gson stores whatever JSON value arrives: null, a string, a number as
     * Double, or a map.
     */
    @SerializedName("viewable_at")
    public Object viewableAt;
    @SerializedName("channel")
    public Channel channel;

}
