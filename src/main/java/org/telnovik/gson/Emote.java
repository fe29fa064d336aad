/*
 * Gson model of an emote. The id stays a string, and the "imageType" key is already camel-case in
 * the JSON.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Emote {

    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("code")
    public String code;
    @Expose
    @SerializedName("imageType")
    public String imageType;
}
