/*
 * Gson model keeping only the "medium" string. Gson skips any other keys.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Thumbnails {

    @Expose
    @SerializedName("medium")
    public String medium;
}
