/*
 * Wraps a users array of User objects with its _total count; users is null when that key is
 * absent.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserID {

    @SerializedName("users")
    @Expose
    public List<User> users = null;
    @SerializedName("_total")
    public Long total;


}
