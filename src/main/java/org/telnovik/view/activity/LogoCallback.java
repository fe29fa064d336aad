/*
 * Receives the user record for the channel chosen in the quality dialog and starts casting the
 * picked quality. The first user's logo URL goes to LogoSuccessTask, while a network failure runs
 * LogoFailureTask, which casts without an image.
 */
package org.telnovik.view.activity;

import executor.AppExecutors;

import okhttp3.Response;

import java.io.IOException;

import app.net.api.HttpRequests;

import org.json.JSONObject;

class LogoCallback implements HttpRequests.ResponseCallback {

    final QualityClickListener clickListener;
    final int qualityIndex;

    public LogoCallback(QualityClickListener clickListener, int qualityIndex) {

        this.clickListener = clickListener;
        this.qualityIndex = qualityIndex;

    }

    @Override
    public void onResponse(Response response) {
        try {
            JSONObject obj = new JSONObject(response.body().string());
            // If the reply has no users or no logo, the exception is caught and neither task runs,
            // so nothing is cast.
            JSONObject channelObj = obj.getJSONArray("users").getJSONObject(0);
            String logo = channelObj.getString("logo");
            AppExecutors.mainThread().execute(new LogoSuccessTask(this, logo));
        } catch (Exception e) {
        }
        response.close();
    }

    @Override
    public void onFailure(IOException e) {
        AppExecutors.mainThread().execute(new LogoFailureTask(this));
    }
}
