/*
 * Gson model of a channel object, whose id comes from the JSON key "_id". followers is a boxed
 * Long, so it stays null when the key is absent rather than reading 0.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Channel {

    @Expose
    @SerializedName("_id")
    public String id;
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("display_name")
    public String displayName;
    @Expose
    @SerializedName("status")
    public String status;
    @Expose
    @SerializedName("logo")
    public String logo;
    @Expose
    @SerializedName("followers")
    public Long followers;
}
