/*
 * Gson model of an emoticon. Unlike Emote, its id is numeric (a boxed Long), with links held in
 * Urls.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Emoticon {

    @Expose
    @SerializedName("id")
    public Long id;
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("urls")
    public Urls urls;
}
