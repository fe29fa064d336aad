/*
 * Gson model holding the nested "animated" object as an Animated.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Dark {

    @Expose
    @SerializedName("animated")
    public Animated animated;
}
