/*
 * Gson model mapping a "prefix" string and a "tiers" list of Tier.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Action {

    @Expose
    @SerializedName("prefix")
    public String prefix;
    @Expose
    @SerializedName("tiers")
    public List<Tier> tiers;
}
