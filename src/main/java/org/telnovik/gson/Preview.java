/*
 * Gson model keeping only the "large" and "medium" strings. Gson skips any other keys in the
 * object.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Preview {

    @Expose
    @SerializedName("large")
    public String large;
    @Expose
    @SerializedName("medium")
    public String medium;
}
