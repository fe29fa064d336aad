/*
 * Handles the user lookup for a normal-mode row. It reads the first entry of "users", stores
 * display_name and name into the channel's id and url, and posts LogoLoadRunnable with the logo
 * value. Any parse error, such as an empty array or a missing field, posts NameFallbackRunnable
 * instead, and a network failure posts ErrorFallbackRunnable; a response without "users" posts
 * nothing. The posted runnables reach the adapter, channel and holder through this object's
 * fields.
 */
package app.adapter;

import app.net.api.HttpRequests;
import app.chat.emoticon.EmoteInfo;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

class ChannelLookupCallback implements HttpRequests.ResponseCallback {
    final ChannelAdapter adapter;
    final EmoteInfo channel;
    final ChannelAdapter.ChannelViewHolder holder;

    ChannelLookupCallback(ChannelAdapter adapter, EmoteInfo channel, ChannelAdapter.ChannelViewHolder holder) {
        this.adapter = adapter;
        this.channel = channel;
        this.holder = holder;
    }

    @Override
    public void onResponse(Response response) {
        try {
            JSONObject responseObject = new JSONObject(response.body().string());
            JSONArray responseArray = responseObject.optJSONArray("users");

            if (responseArray != null) {
                JSONObject jsonObject = responseArray.getJSONObject(0);

                channel.id = jsonObject.getString("display_name");
                channel.url = jsonObject.getString("name");

                final String logoUrl = jsonObject.getString("logo");

                executor.AppExecutors.mainThread().execute(new LogoLoadRunnable(this, logoUrl));
            }
        } catch (Exception e) {
            executor.AppExecutors.mainThread().execute(new NameFallbackRunnable(this));
        }

        // Runs after the try/catch, so the response is closed on both the success path and the
        // parse-failure path.
        response.close();
    }

    @Override
    public void onFailure(IOException e) {
        executor.AppExecutors.mainThread().execute(new ErrorFallbackRunnable(this));
    }
}
