/*
 * Maps a JSON object's url and id keys to strings, both marked @Expose.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Vod {

    @SerializedName("url")
    @Expose
    public String url;
    @Expose
    @SerializedName("id")
    public String id;


}
