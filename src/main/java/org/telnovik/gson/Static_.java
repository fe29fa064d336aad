/*
 * Holds the same five keyed strings as Static, in a separate class that Light uses for its static
 * entry.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Static_ {

    @SerializedName("1")
    @Expose
    public String _1;
    /**
     * Key "1.5" maps to _15, since a field name cannot hold a dot.
     */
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
