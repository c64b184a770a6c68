package com.igaworks.v2.core.internal.network;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A worker thread that runs what is posted to it one at a time, in order. Start it before posting.
 */
public class TaskThread extends HandlerThread {
    private Handler handler;

    public TaskThread(String name) {
        super(name);
    }

    private synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(getLooper());
        }
        return handler;
    }

    public void post(Runnable task) {
        getHandler().post(task);
    }

    public void postDelayed(Runnable task, long delayMillis) {
        getHandler().postDelayed(task, delayMillis);
    }

    public void cancel(Runnable task) {
        getHandler().removeCallbacks(task);
    }
}
