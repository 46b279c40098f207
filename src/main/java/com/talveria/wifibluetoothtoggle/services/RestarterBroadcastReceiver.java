/*
 * Restarts ForegroundService when its restart broadcast arrives, holding a wake lock that the
 * service releases in onHandleIntent. It then re-arms the three restart alarms so the next restart
 * is already scheduled.
 */
package com.talveria.wifibluetoothtoggle.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class RestarterBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(RestarterBroadcastReceiver.class.getSimpleName(), "Service Stops! Trying to restart!");

        Intent startServiceIntent = new Intent(context, ForegroundService.class);
        startServiceIntent.setAction("com.talveria.wifibluetoothtoggle.action.startforeground");
        startWakefulService(context, startServiceIntent);

        Log.i(RestarterBroadcastReceiver.class.getSimpleName(), "Starting service again");
        ForegroundService.setupAlarms(context);
    }
}
