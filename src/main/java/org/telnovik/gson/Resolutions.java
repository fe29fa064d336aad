/*
 * Keeps one string for each named variant (chunked, high, medium, low and mobile), each left null
 * when its key is missing from the JSON.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Resolutions {

    @SerializedName("chunked")
    @Expose
    public String chunked;
    @SerializedName("high")
    @Expose
    public String high;
    @SerializedName("medium")
    @Expose
    public String medium;
    @SerializedName("low")
    @Expose
    public String low;
    @SerializedName("mobile")
    @Expose
    public String mobile;

}
