/*
 * Gson model that splits a chat's user names into one list per role, each taken from its own JSON
 * key, with snake-case keys such as global_mods mapped to camel-case fields. A role absent from
 * the JSON leaves its list null, not empty.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Chatters_ {

    @Expose
    @SerializedName("broadcaster")
    public List<String> broadcaster;
    @Expose
    @SerializedName("vips")
    public List<String> vips;
    @Expose
    @SerializedName("moderators")
    public List<String> moderators;
    @Expose
    @SerializedName("staff")
    public List<String> staff;
    @Expose
    @SerializedName("admins")
    public List<String> admins;
    @Expose
    @SerializedName("global_mods")
    public List<String> globalMods;
    @Expose
    @SerializedName("viewers")
    public List<String> viewers;
}
