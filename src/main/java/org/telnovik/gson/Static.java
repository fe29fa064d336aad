/*
 * Keeps one string per numeric JSON key; such keys are not Java identifiers, so each field is the
 * key with an underscore in front and no dot, e.g. "1.5" becomes _15.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Static {

    @SerializedName("1")
    @Expose
    public String _1;
    @SerializedName("1.5")
    @Expose
    public String _15;
    @SerializedName("2")
    @Expose
    public String _2;
    @SerializedName("3")
    @Expose
    public String _3;
    @SerializedName("4")
    @Expose
    public String _4;

}
