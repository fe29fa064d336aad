/*
 * Carries one nullable Long read from the JSON key set.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Room {

    @SerializedName("set")
    @Expose
    public Long set;

}
