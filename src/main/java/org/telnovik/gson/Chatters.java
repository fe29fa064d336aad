/*
 * Gson model pairing "chatter_count" with per-role name lists in Chatters_. A missing count reads
 * 0.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Chatters {

    @Expose
    @SerializedName("chatter_count")
    public long chatterCount;
    @Expose
    @SerializedName("chatters")
    public Chatters_ chatters;
}
