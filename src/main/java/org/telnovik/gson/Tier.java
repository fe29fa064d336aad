/*
 * Describes one tier: its Images, a can_cheer flag, a min_bits number, a string id and a color.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Tier {

    @SerializedName("images")
    @Expose
    public Images images;
    /**
     * canCheer and minBits are primitives, so missing keys read as false and 0, not null.
     */
    @SerializedName("can_cheer")
    @Expose
    public boolean canCheer;
    @SerializedName("min_bits")
    @Expose
    public long minBits;
    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("color")
    @Expose
    public String color;

}
