/*
 * Gson model wrapping one followed "channel" object as a Channel.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Follow {

    @Expose
    @SerializedName("channel")
    public Channel channel;
}
