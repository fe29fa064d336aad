/*
 * Holds image URL strings keyed large, medium and small, plus a template string.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Logo {
    @Expose
    @SerializedName("large")
    public String large;
    @Expose
    @SerializedName("medium")
    public String medium;
    @Expose
    @SerializedName("small")
    public String small;
    @SerializedName("template")
    public String template;
}
