/*
 * Keeps strings under JSON keys 1, 2 and 4, stored as _1, _2 and _4 because a field name cannot
 * start with a digit.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Urls {

    @SerializedName("1")
    @Expose
    public String _1;
    @SerializedName("2")
    @Expose
    public String _2;
    @SerializedName("4")
    @Expose
    public String _4;

}
