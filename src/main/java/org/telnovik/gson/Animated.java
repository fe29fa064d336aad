/*
 * Gson model reading the string under JSON key "2" into _2.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Animated {

    @Expose
    @SerializedName("2")
    public String _2;
}
