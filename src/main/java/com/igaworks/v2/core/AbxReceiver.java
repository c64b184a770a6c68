package com.igaworks.v2.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Declared by the app for the install referrer broadcast: keeps the referrer and looks in it for a
 * deferred deeplink.
 */
public class AbxReceiver extends BroadcastReceiver {
    public static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_INSTALL_REFERRER.equals(intent.getAction())) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        AbxDatabase.getInstance(context, null).putString("abx:referrer", referrer);
        AbxController.getInstance().checkDeferredDeeplink(referrer);
    }
}
