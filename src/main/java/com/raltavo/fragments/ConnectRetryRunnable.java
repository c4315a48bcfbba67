/*
 * Moves from a Handler callback onto the activity's UI thread to run one connect attempt, and
 * keeps the listener and handler so that the attempt can repost itself.
 */
package com.raltavo.fragments;

import android.os.Handler;

import com.raltavo.activities.MainActivity;

class ConnectRetryRunnable implements Runnable {
    final ConnectClickListener clickListener;
    final Handler handler;

    ConnectRetryRunnable(ConnectClickListener listener, Handler handlerRef) {
        clickListener = listener;
        handler = handlerRef;
    }

    @Override
    public void run() {
        MainActivity.activity.runOnUiThread(new ConnectAttemptRunnable(this));
    }
}
