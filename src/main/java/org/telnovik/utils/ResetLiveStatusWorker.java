/*
 * Empties MainActivity.notifiedChannels so that LiveStatusWorker can announce, on its next run,
 * any followed channel it again finds live.
 */
package org.telnovik.utils;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import androidx.annotation.NonNull;

import org.telnovik.view.activity.MainActivity;

public class ResetLiveStatusWorker extends Worker {

    public ResetLiveStatusWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        MainActivity.notifiedChannels.clear();
        return Result.success();
    }
}
