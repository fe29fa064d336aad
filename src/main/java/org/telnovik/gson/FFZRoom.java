/*
 * Gson model wrapping the nested "room" object as a Room.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FFZRoom {

    @Expose
    @SerializedName("room")
    public Room room;
}
