/*
 * Gson model wrapping a "user" object as a User. Follow holds a Channel instead.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Follows {

    @Expose
    @SerializedName("user")
    public User user;
}
