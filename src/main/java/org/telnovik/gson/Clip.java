/*
 * Gson model of a clip, with nested objects mapped to Thumbnails and User. views is a boxed Long
 * that stays null when absent, while duration is a primitive that reads 0, and created_at stays an
 * unparsed string.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Clip {

    @Expose
    @SerializedName("title")
    public String title;
    @Expose
    @SerializedName("game")
    public String game;
    @Expose
    @SerializedName("views")
    public Long views;
    @Expose
    @SerializedName("duration")
    public long duration;
    @Expose
    @SerializedName("created_at")
    public String createdAt;
    @Expose
    @SerializedName("thumbnails")
    public Thumbnails thumbnails;
    @Expose
    @SerializedName("broadcaster")
    public User broadcaster;
}
