package org.telnovik.utils;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import b.b.h0;

import org.telnovik.view.activity.MainActivity;

/**
 * Empties the shared set of announced channels so LiveStatusWorker can notify about each live
 * channel once more.
 */
public class ResetLiveStatusWorker extends Worker {

    public ResetLiveStatusWorker(@h0 Context context, @h0 WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @h0
    @Override
    public Result doWork() {
        MainActivity.notifiedChannels.clear();
        return Result.c();
    }
}
