/*
 * On the broadcast it receives, restores the wallpaper schedule from the interval, nextChange and
 * startTime preferences. If no nextChange is stored, it computes one with
 * Globals.CalculateStartTime. If the stored time has passed, it sets a one-shot alarm a minute
 * ahead and moves nextChange forward. Finally it sets a repeating RTC_WAKEUP alarm that starts
 * BgChanger with the normal type code at nextChange and every interval after.
 */
package renlator.whatsupwallpaperfree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {

	//DEBUG CODE
	final private boolean cfg_debug = BuildConfig.DEBUG && false;
	
	@Override
	public void onReceive(Context context, Intent bootintent) 
	{
        // set the alarm here
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context); 
        long interval = config.getLong("interval", 86400000L);
        long nextChange = config.getLong("nextChange", 0);
        long startTime_base = config.getLong("startTime", 0);
        long currentTime = Calendar.getInstance().getTimeInMillis();
        
        // On the first run no change time has been stored yet, so the next start time is computed
        // and saved.
        if(nextChange == 0)
        {
        	nextChange = Globals.CalculateStartTime(startTime_base, interval);
        	
	    	SharedPreferences.Editor editConfig = config.edit();
	        editConfig.putLong("nextChange", nextChange);
	        editConfig.commit();
        }
        
        else if(nextChange < currentTime)
        {
	        //set a one shot intent for the current flip
	        long startTime = currentTime + 60000L;
	        // The missed change runs 60 seconds from now with the boot type code. That code is
	        // also its request code, so it does not replace the PendingIntent of the repeating
	        // alarm.
	        Intent oneShot = new Intent(context, BgChanger.class);
	        oneShot.putExtra("type", Globals.m_IntentCodeBoot);
	        PendingIntent pIntent = PendingIntent.getService(context, Globals.m_IntentCodeBoot, oneShot, 0);
	        am.set(AlarmManager.RTC_WAKEUP, startTime, pIntent);
	        
	        //Calculate next pre-set flip time
	        long numIntervalsBeforeCurTime = 1 + (currentTime - nextChange)/interval; //always add at least 1
	        // Moves nextChange to the first slot after now. For example, with a 24 h interval and
	        // nextChange 60 h in the past: 1 + 60/24 = 3 intervals, so the new time is 12 h ahead.
	        nextChange = nextChange + interval*numIntervalsBeforeCurTime;
	        
	    	SharedPreferences.Editor editConfig = config.edit();
	        editConfig.putLong("nextChange", nextChange);
	        editConfig.commit();
        }
        
        //set the repeating alarm for the regular wallpaper changes
        Intent in = new Intent(context, BgChanger.class);
        in.putExtra("type", Globals.m_IntentCodeNormal);
        PendingIntent pIntentRep = PendingIntent.getService(context, Globals.m_IntentCodeNormal, in, 0);
        // setRepeating replaces any alarm already set for a matching PendingIntent, so repeated
        // broadcasts do not stack alarms.
        am.setRepeating(AlarmManager.RTC_WAKEUP, nextChange, interval, pIntentRep);
	}
	
	void DebugText(final String s)
	{
		if(!cfg_debug) return;
		
		System.out.println(s);
	}
}
