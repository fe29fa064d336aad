/*
 * Holds the user fields a reply carries. Dates stay as raw strings and are not parsed into time
 * types.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Model for json mapping to user data
 *
 */
public class User {

    @Expose
    @SerializedName("_id")
    public String id;
    @Expose
    @SerializedName("bio")
    public String bio;
    @SerializedName("created_at")
    public String createdAt;
    @Expose
    @SerializedName("display_name")
    public String displayName;

    @Expose
    @SerializedName("logo")
    public String logo;
    @Expose
    @SerializedName("name")
    public String name;
    @SerializedName("type")
    public String type;
    @SerializedName("updated_at")
    public String updatedAt;


}
