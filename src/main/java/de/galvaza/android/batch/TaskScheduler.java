/*
 * Broadcast receiver that sets a one-shot RTC_WAKEUP alarm one second ahead. The alarm broadcasts
 * ACTIONSTART to BatchStarter. The receiver skips this when preferences show a confirmed user
 * ("userok" true) and "defaultpublication" false. Otherwise it initialises Globals before the
 * alarm is set. Any exception is caught and logged.
 */
package de.galvaza.android.batch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.galvaza.android.digipaper.util.Globals;

import java.util.Calendar;

public class TaskScheduler extends BroadcastReceiver {

    private static final String TAG = "TaskScheduler";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if ( prefs.getBoolean("defaultpublication", false) == false && 
                 prefs.getBoolean("userok", false) == true ) {
                // Nur, wenn nicht Default oder einfach garnix gespeichert.
                Log.i(TAG, "BatchStarter not started: "+((prefs.getBoolean("defaultpublication", false) == true ? "(PREF_DEFPUB)" : "(USER)")));
                return;
            }
            Globals.init(context);
            
            Calendar calNow = Calendar.getInstance();
            // nach 1 Sekunde wieder aufwecken   
            calNow.add(Calendar.SECOND, 1);
            setAlarm(context, calNow );
          }
          catch (Throwable e ) {
              Log.e(TAG, "set: "+e.getMessage());
          }
    }


    
    private void setAlarm( Context context, Calendar calNow ) {
        
        Intent intent = new Intent(context, BatchStarter.class);
        
        intent.setAction(BatchStarter.ACTIONSTART);
        // Request code DAILYREQUEST with flags 0 reuses a matching PendingIntent, and
        // AlarmManager.set replaces the alarm already pending for it instead of adding a second
        // one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( context, BatchStarter.DAILYREQUEST, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calNow.getTimeInMillis(), pendingIntent);
        Log.i(TAG, "set: "+calNow.getTime());
    }
}
