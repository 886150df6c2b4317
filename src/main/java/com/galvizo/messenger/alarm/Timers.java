/*
 * Schedules repeating broadcasts to Alarm15Min through AlarmManager, each first due about half a
 * second after the call.
 */
package com.galvizo.messenger.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Timers {

    public static void CarregaTimers(Context contexto){

        Log.i("Alarm","Config");

        // The values are 1000 * 60 * 15 = 900000 ms and 1000 * 30 = 30000 ms; inexact repeating
        // alarms let the system shift and batch deliveries.
        int TIMER_INTERVALO_15MIN = 1000 * 60 * 15;//a cada 15 min.
        int TIMER_INTERVALO_30SEG = 1000 * 30;//a cada 30 seg.

        AlarmManager alarm = (AlarmManager)contexto.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent15Min = PendingIntent.getBroadcast(contexto, 0, new Intent(contexto, Alarm15Min.class), 0);
        // RTC_WAKEUP wakes the device to deliver, while the RTC alarm below waits until the device
        // is next awake.
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+500, TIMER_INTERVALO_15MIN, pendingIntent15Min);

        // Same target class and request code 0 as pendingIntent15Min.
        PendingIntent pendingIntent30Seg = PendingIntent.getBroadcast(contexto, 0, new Intent(contexto, Alarm15Min.class), 0);
        alarm.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis()+500, TIMER_INTERVALO_30SEG, pendingIntent30Seg);
        Log.i("Alarm","Config OK...");
    }
}
