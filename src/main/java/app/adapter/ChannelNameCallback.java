/*
 * Handles the lookup for an edit-mode row that lacks a display name. It sets the channel's url
 * from the first user's name and posts SetNameRunnable with display_name. Unlike
 * ChannelLookupCallback, it uses getJSONArray, so a missing "users" array throws and every parse
 * error posts ShowTitleRunnable. A network failure posts ShowTitleErrorRunnable.
 */
package app.adapter;

import app.net.api.HttpRequests;
import app.chat.emoticon.EmoteInfo;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

class ChannelNameCallback implements HttpRequests.ResponseCallback {
    final ChannelAdapter adapter;
    final EmoteInfo channel;
    final ChannelAdapter.ChannelViewHolder holder;

    ChannelNameCallback(ChannelAdapter adapter, EmoteInfo channel, ChannelAdapter.ChannelViewHolder holder) {
        this.adapter = adapter;
        this.channel = channel;
        this.holder = holder;
    }

    @Override
    public void onResponse(Response response) {
        try {
            JSONObject jsonObject = new JSONObject(response.body().string());

            JSONArray users = jsonObject.getJSONArray("users");

            String names = users.getJSONObject(0).getString("display_name");

            channel.url = users.getJSONObject(0).getString("name");

            executor.AppExecutors.mainThread().execute(new SetNameRunnable(this, names));
        } catch (Exception e) {
            executor.AppExecutors.mainThread().execute(new ShowTitleRunnable(this));
        }

        response.close();
    }

    @Override
    public void onFailure(IOException e) {
        executor.AppExecutors.mainThread().execute(new ShowTitleErrorRunnable(this));
    }
}
