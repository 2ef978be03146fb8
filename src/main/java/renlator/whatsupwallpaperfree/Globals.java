/*
 * Shared constants and helpers. The type codes are read by BgChanger from its start intent and
 * also serve as PendingIntent request codes. The class also lists the supported language codes
 * with their binder-word string resources, and computes the first scheduled change time.
 */
package renlator.whatsupwallpaperfree;

import android.content.Context;

import java.util.Calendar;

public class Globals {

	public static final int m_IntentCodeNormal = 1;
	public static final int m_IntentCodeBoot = 2;
	public static final int m_IntentCodeImmediate = 3;
	
	/**
	 * LanguageExists compares against these codes without regard to case.
	 */
	private static final String[] m_Languages = new String[] { "en", "de", "nl", "se", "dk" };
	
	public static boolean LanguageExists(final String lang)
	{
		boolean result = false;
		for(int i =0; i < m_Languages.length; i++)
		{
			if(m_Languages[i].equalsIgnoreCase(lang))
			{
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns "" for any code outside the handled set.
	 */
	public static String GetDelimeter(final String lang, final Context context)
	{
		String result = "";
		if(lang.equalsIgnoreCase("en"))
    		result = context.getString(R.string.binderwords_en);
    	else if(lang.equalsIgnoreCase("se"))
    		result = context.getString(R.string.binderwords_se);
    	else if(lang.equalsIgnoreCase("nl"))
    		result = context.getString(R.string.binderwords_nl);
    	else if(lang.equalsIgnoreCase("de"))
    		result = context.getString(R.string.binderwords_de);
    	else if(lang.equalsIgnoreCase("dk"))
    		result = context.getString(R.string.binderwords_dk);
		
		return result;
	}
	
	/**
	 * startTime_base is an offset in milliseconds after today's midnight. If that moment has
	 * passed, it is pushed forward by whole intervals to the first slot after now. For example, at
	 * 10:00 with a base of 8 h and a 24 h interval, 08:00 today is 2 h past, so 1 + 2/24 = 1
	 * interval is added, giving 08:00 tomorrow.
	 */
	public static long CalculateStartTime(long startTime_base, long interval)
	{
		Calendar cal = Calendar.getInstance();
		long currentTime = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long startTime = cal.getTimeInMillis() + startTime_base;
		
		if(startTime < currentTime)
		{
			long numIntervalsBeforeCurTime = 1 + (currentTime - startTime)/interval; //always add at least 1
		    startTime = startTime + interval*numIntervalsBeforeCurTime;
		    
		}
		
		return startTime;
	}
	
}
