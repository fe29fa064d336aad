/*
 * Gson model whose "emotes" array becomes a list of Emote.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BTTV {

    @Expose
    @SerializedName("emotes")
    public List<Emote> emotes;
}
