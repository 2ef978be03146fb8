/*
 * Runs the settings screen of a scheduled wallpaper changer and stores every option in the default
 * SharedPreferences. Touch handlers write preferences, and UpdateLayout copies the stored values
 * back into the matching views. SetAlarm turns the stored start time, interval and next-change
 * time into a repeating AlarmManager alarm aimed at the BgChanger service. A manual update shows a
 * progress dialog. Its state lives in static fields so it survives the activity being recreated,
 * until another component calls CloseProgressDialog through m_This. InitSettings must run before
 * anything reads m_Config.
 */
package renlator.whatsupwallpaperfree;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Calendar;

public class WhatsUpWallpaperFREEActivity extends Activity {
	/**
	 * Longest language summary shown under the Language heading. Longer lists are cut to 17
	 * characters plus "...".
	 */
	private final int m_MaxStringLength = 20;
	/**
	 * Settings version. A stored "version" below this value makes InitSettings rewrite it, and a
	 * stored value of 0 also resets every default.
	 */
	private final int m_VersionNumber = 4;
	/**
	 * Gates DebugText. While false, DebugText shows nothing.
	 */
	private final boolean cfg_debug = false;
	/**
	 * Checked state for the language dialog, indexed like the language_codes resource array. The
	 * dialog writes checkbox changes straight into this array, which is why its item listener is
	 * empty.
	 */
	private final boolean[] m_LanguageChoices = new boolean[5];
	/**
	 * Id passed to showDialog and matched in onCreateDialog for the time-of-day picker.
	 */
	private final int DIALOGID_STARTTIME = 0;
	/**
	 * Selected row of the autostart dialog: 0 means yes and 1 means no, matching how
	 * OnClickAutostart reads and writes "autostartAtBoot".
	 */
	private int m_YesnoChoice = 0;
	// Options
	private SharedPreferences m_Config = null;

	private long m_LastUpdateNow = 0; // prevent multiple updates
	/**
	 * Static so the dialog reference outlives a destroyed activity instance. Both the pause and
	 * destroy handlers null it, so a new instance can show a fresh one.
	 */
	private static ProgressDialog m_ProgressDialog = null;
	/**
	 * Set when a manual update starts and cleared only by m_UpdateDoneTask. While it is true,
	 * onCreate and onResume reopen the progress dialog.
	 */
	private static boolean m_IsUpdatingWp = false;
	public static WhatsUpWallpaperFREEActivity m_This = null; // current instance, reachable from other components
	/**
	 * Wallpaper bitmap handed over by CloseProgressDialog and read on the UI thread by
	 * m_UpdateDoneTask.
	 */
	private Bitmap m_NewBg = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Published before anything else so other components can reach this instance as soon as it
		// exists.
		m_This = this;
		// Settings must be loaded first, because the layout and alarm steps below read m_Config.
		InitSettings();
		SetupLayout();

		// Set alarm from saved time offset
		if (m_Config.getBoolean("scheduleChanges", true))
			SetAlarm(false);
		
		// Do we have to pop up the progress dialog again?
		if (m_IsUpdatingWp && m_ProgressDialog == null) {
			// An update that started in an earlier instance is still running, so its dialog is
			// shown again on this one.
			m_ProgressDialog = ProgressDialog.show(this, "Updating Wallpaper", "Loading...", true, false);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismiss the progress dialog; it is shown again on resume while an update is running.
		if (m_ProgressDialog != null) {
			m_ProgressDialog.dismiss();
			m_ProgressDialog = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dismiss the progress dialog; it is shown again on resume while an update is running.
		if (m_ProgressDialog != null) {
			m_ProgressDialog.dismiss();
			m_ProgressDialog = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reopens the dialog that onPause dismissed if the update has not finished yet.
		if (m_IsUpdatingWp && m_ProgressDialog == null) {
			m_ProgressDialog = ProgressDialog.show(this, "Updating Wallpaper", "Loading...", true, false);
		}
	} 
	
	/**
	 * Loads preferences and upgrades them when the stored version is older than m_VersionNumber.
	 * Only version 0 (no settings yet) triggers a reset to defaults; versions 1 to 3 just get the
	 * new version number.
	 */
	void InitSettings() {
		m_Config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int version = m_Config.getInt("version", 0);

		if (version < m_VersionNumber) {
			SharedPreferences.Editor newConfig = m_Config.edit();
			
			// Version checkup.
			switch(version) {
			case 0: // no config found, so we create a new one.
				RestoreDefaultConfig(newConfig);
				break;
			default:
				break;
			}
			
			// Set the new version.
			newConfig.putInt("version", m_VersionNumber);
			// Committed before the autostart step below, which reads "autostartAtBoot" back from
			// m_Config.
			newConfig.commit();
		}
		
		// Update autostart.
		if (version == 0) {
			int autoStartAtBootUpdated = m_Config.getBoolean("autostartAtBoot", false) ? 
									PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
									PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
			PackageManager pm = getPackageManager();
			pm.setComponentEnabledSetting(new ComponentName(this, BootReceiver.class),
					autoStartAtBootUpdated, PackageManager.DONT_KILL_APP); 	
		}

	}
	
	/**
	 * Fills each option row from the stored settings, then shows the info text with clickable
	 * links.
	 */
	void SetupLayout() {
		UpdateLayout("onoff");
		UpdateLayout("language");
		UpdateLayout("startTime");
		UpdateLayout("autostartAtBoot");

		// LinkMovementMethod makes the anchors in the HTML below respond to taps.
		TextView tv = (TextView) findViewById(R.id.textViewInfo);
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		// Older API levels get the contact address without a mailto link.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			tv.setText(Html.fromHtml("<big><b>Author:</b>&nbsp;&nbsp;&nbsp;&nbsp;Example Studio</big>" + 
					  "<small><br><br></small>" +
					  "<big><b>Website:</b>&nbsp;&nbsp;<a href=\"http://www.example-studio.example\">www.example-studio.example</a></big>" +
					  "<small><br><br></small>" +
					  "<big><b>Contact:</b>&nbsp;&nbsp;support@example-studio.example</big><br><br>" +					  
					  "<br><b>EULA & Disclaimer:</b><br>"+
					  "The images for your wallpaper may come from anywhere on the internet. The author of this app cannot guarantee that you will like all the wallpapers it chooses. (You can always change to another wallpaper the regular way at any time. The next day, a new wallpaper will replace the old one unless the app is turned off through its menu.) The app is not likely to find an image with adult content, but no absolute guarantees can be made for this. If this means you cannot legally use this app, you must uninstall it immediately.<br>"+
					  "Having a certain image made your wallpaper does not give you any additional rights to that wallpaper such as copyrights, distribution rights, etc.<br>"+
					  "The author cannot be held responsible for any sort of damage you may feel this app has caused you.<br>" +
					  "The ad service may collect information to be used in a non-personally identifiable way through cookies, web beacons or the like."));
		else
			tv.setText(Html.fromHtml("<big><b>Author:</b>&nbsp;&nbsp;&nbsp;&nbsp;Example Studio</big>" + 
					  "<small><br><br></small>" +
					  "<big><b>Website:</b>&nbsp;&nbsp;<a href=\"http://www.example-studio.example\">www.example-studio.example</a></big>" +
					  "<small><br><br></small>" +
					  "<big><b>Contact:</b>&nbsp;&nbsp;<a href=\"mailto:support@example-studio.example\">support@example-studio.example</a></big><br><br>" +					  
					  "<br><b>EULA & Disclaimer:</b><br>"+
					  "The images for your wallpaper may come from anywhere on the internet. The author of this app cannot guarantee that you will like all the wallpapers it chooses. (You can always change to another wallpaper the regular way at any time. The next day, a new wallpaper will replace the old one unless the app is turned off through its menu.) The app is not likely to find an image with adult content, but no absolute guarantees can be made for this. If this means you cannot legally use this app, you must uninstall it immediately.<br>"+
					  "Having a certain image made your wallpaper does not give you any additional rights to that wallpaper such as copyrights, distribution rights, etc.<br>"+
					  "The author cannot be held responsible for any sort of damage you may feel this app has caused you.<br>" +
					  "The ad service may collect information to be used in a non-personally identifiable way through cookies, web beacons or the like."));
	}

	/**
	 * Refreshes the views for one option named by choice, compared case-insensitively. The
	 * "interval" branch does nothing, and an unknown name changes nothing.
	 */
	void UpdateLayout(String choice) {
		if (choice.equalsIgnoreCase("language")) {
			// The stored list is space-separated. Codes outside the five handled here add nothing
			// to the summary.
			String[] langList = m_Config.getString("languages", "").split(" ");
			String langs = "";
			for (String curLang : langList) {
				if (curLang.equalsIgnoreCase("en"))
					langs += "English, ";
				else if (curLang.equalsIgnoreCase("se"))
					langs += "Swedish, ";
				else if (curLang.equalsIgnoreCase("nl"))
					langs += "Dutch, ";
				else if (curLang.equalsIgnoreCase("de"))
					langs += "German, ";
				else if (curLang.equalsIgnoreCase("dk"))
					langs += "Danish, ";
			}

			// Shorten long lists, otherwise cut the last comma.
			if (langs.length() > m_MaxStringLength) {
				// Example: en se nl builds "English, Swedish, Dutch, " (25 characters), which
				// becomes "English, Swedish,...". A lone "English, " (9 characters) takes the else
				// branch and loses its trailing ", ".
				langs = langs.substring(0, m_MaxStringLength-3);
				langs += "...";
			} else
				if (langs.length() > 2) {	
					langs = langs.substring(0, langs.length() - 2);
				} else {
					if (langs.length() == 0) {
						langs = "None";
					}
				}

			TextView tv = (TextView) findViewById(R.id.textViewLang);
			tv.setText(Html.fromHtml("<strong><big>Language</big></strong>"));
			TextView tv1 = (TextView) findViewById(R.id.textViewLangSub);
			tv1.setText(Html.fromHtml(langs));
			
		} else if (choice.equalsIgnoreCase("interval")) {

		} else if (choice.equalsIgnoreCase("startTime")) {
			// startTime is milliseconds after midnight. For example, 5400000 gives 1 hour and
			// (5400000 - 3600000) / 60000 = 30 minutes, shown as "01:30".
			long starttime = m_Config.getLong("startTime", 0);
			int hours = (int)(starttime / 3600000);
			int minutes = (int)((starttime - (hours * 3600000)) / 60000);
	
			String hourminutes = String.format("%02d:%02d", hours, minutes);
			TextView tv = (TextView) findViewById(R.id.textViewTime);
			tv.setText(Html.fromHtml("<strong><big>Time Of Day</big></strong>"));
			TextView tv1 = (TextView) findViewById(R.id.textViewTimeSub);
			tv1.setText(Html.fromHtml(hourminutes));
			
		} else if (choice.equalsIgnoreCase("autostartAtBoot")) {
			String s;
			if (m_Config.getBoolean("autostartAtBoot", false))
				s = "Yes";
			else
				s = "No";

			// The note shows that the preference has no effect while scheduling is off, because
			// OnClickOnOff disables the boot receiver in that state.
			if (!m_Config.getBoolean("scheduleChanges", true)) {
				s += " <i>(ignored while app is OFF)</i>";
			}
			
			TextView tv = (TextView) findViewById(R.id.textViewAutostart);
			tv.setText(Html.fromHtml("<strong><big>Reschedule after reboot</big></strong>"));
			TextView tv1 = (TextView) findViewById(R.id.textViewAutostartSub);
			tv1.setText(Html.fromHtml(s));
		} else if (choice.equalsIgnoreCase("onoff")) {
			ToggleButton tb = (ToggleButton) findViewById(R.id.buttonOnOff);
			tb.setChecked(m_Config.getBoolean("scheduleChanges", true));
		}
	}
	
	/**
	 * Builds the stored "delimeter" string. It starts with the punctuation resource and appends
	 * "|" plus Globals.GetDelimeter for each space-separated code. An empty or one-character langs
	 * yields only the punctuation.
	 */
	String GetFullDelim(String langs) {
		String delimeter = getString(R.string.punctuation);
		if (langs.length() > 1) {
			String[] langList = langs.split(" ");
			
			for (int i=0; i<langList.length; i++) {
				delimeter += "|" + Globals.GetDelimeter(langList[i], getApplicationContext());
			}
			return delimeter;
		} else {
			return delimeter;
		}
	}

	/**
	 * Clears every key, then writes defaults into the given editor. The caller commits.
	 */
	void RestoreDefaultConfig(SharedPreferences.Editor prefEditor) {
		prefEditor.clear();

		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// The SIM's country code becomes the language only if Globals.LanguageExists accepts it;
		// otherwise "en" is used.
		String countryCode = tm.getSimCountryIso().toLowerCase();

		String lang = "en";
		if (Globals.LanguageExists(countryCode)) {
			lang = countryCode;
		}

		prefEditor.putString("languages", lang);
		String newDelim = GetFullDelim(lang);
		prefEditor.putString("delimeter", newDelim);
		// A 24-hour interval in milliseconds. The start time of 0 means midnight, and a nextChange
		// of 0 makes SetAlarm compute a fresh first run.
		prefEditor.putLong("interval", 24 * 3600000);
		prefEditor.putLong("startTime", 0);
		prefEditor.putLong("nextChange", 0);
		prefEditor.putBoolean("scheduleChanges", true);
		prefEditor.putBoolean("autostartAtBoot", true);
	}

	/**
	 * Saves the toggle state, then starts or stops scheduling to match it.
	 */
	public void OnClickOnOff(View v) {
		boolean newCheckedState = ((ToggleButton)v).isChecked();
		SharedPreferences.Editor editConfig = m_Config.edit();
		editConfig.putBoolean("scheduleChanges", newCheckedState);
		editConfig.commit();

		if (newCheckedState) { // ON
			// Start the wallpaper alarm
			SetAlarm(true);
			
			// The boot receiver is enabled only if the user asked for it. Turning OFF below
			// disables it regardless of that preference.
			if (m_Config.getBoolean("autostartAtBoot", false)) {
				PackageManager pm = getPackageManager();
				pm.setComponentEnabledSetting(new ComponentName(this, BootReceiver.class), 
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			}
		} else { // OFF
			// Stop the wallpaper alarm
			Intent normalIntent = new Intent(this, BgChanger.class);
			// Same component and request code as in SetAlarm, so cancel matches the scheduled
			// repeating alarm even though this intent carries no "type" extra.
			PendingIntent normalAlarm = PendingIntent.getService(this, Globals.m_IntentCodeNormal, normalIntent, 0);
			AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
			am.cancel(normalAlarm);
			
			PackageManager pm = getPackageManager();
			pm.setComponentEnabledSetting(new ComponentName(this, BootReceiver.class), 
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
		
		// Refreshed because the autostart text depends on the on/off state.
		UpdateLayout("autostartAtBoot");
	}

	/**
	 * Called with the new wallpaper, possibly from a non-UI thread. The dialog and toast work is
	 * posted to the UI thread.
	 */
	public void CloseProgressDialog(Bitmap newWpPic) {
		m_NewBg = newWpPic;
		runOnUiThread(m_UpdateDoneTask);
	}

	public void OnClickUpdateNow(View v) {
		Calendar cal = Calendar.getInstance();
		long time = cal.getTimeInMillis();
		// m_LastUpdateNow is an instance field, so a recreated activity starts at 0 and allows an
		// immediate press.
		if (time - m_LastUpdateNow >= 2000) { // Want to wait 2 seconds between each try.
			// Start the wallpaper alarm
			Intent immediateIntent = new Intent(this, BgChanger.class);
			immediateIntent.putExtra("type", Globals.m_IntentCodeImmediate);
			
			// Unique id and type for an immediate update
			PendingIntent immediateAlarm = PendingIntent.getService(this, Globals.m_IntentCodeImmediate, immediateIntent, 0);
			AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, time, immediateAlarm);
			m_LastUpdateNow = time;
			
			// The dialog cannot be cancelled. It stays until m_UpdateDoneTask dismisses it, or
			// until a pause or destroy handler removes it temporarily.
			m_ProgressDialog = ProgressDialog.show(this, "Updating Wallpaper", "Loading...", true, false);
			m_IsUpdatingWp = true;
		}
	}

	/**
	 * Shows a multi-choice dialog pre-checked from the stored codes and saves the selection when
	 * OK is pressed.
	 */
	public void OnClickLanguages(View v) {
		/* User clicked languages so show an alert dialog */
		final String[] language_codes = getResources().getStringArray(R.array.language_codes);
		final String oldLangs = m_Config.getString("languages", "en");

		for(int i=0; i<language_codes.length; i++) {
			// Matching uses contains on the space-separated string, so a code is checked if it
			// appears anywhere in oldLangs.
			m_LanguageChoices[i] = oldLangs.contains(language_codes[i]);
		}

		new AlertDialog.Builder(this)
		.setMultiChoiceItems(R.array.languages, m_LanguageChoices,
				new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
				/* User clicked on a check box */
			}
		})
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String[] langArray = getResources().getStringArray(R.array.languages);

				String newLangs = "";
				// Rebuilds the list in resource order from m_LanguageChoices, which the dialog has
				// updated in place.
				for (int i=0; i<langArray.length; i++) {
					if (m_LanguageChoices[i]) {
						newLangs += language_codes[i] + " ";
					}
				}

				newLangs = newLangs.trim();
				if (newLangs.length() == 0) {
					Toast toast = Toast.makeText(getApplicationContext(), "Hint: Select a language for better results.", Toast.LENGTH_LONG);
					toast.show();
				} else if (newLangs.length() > 2) {
					Toast toast = Toast.makeText(getApplicationContext(), "Hint: Only select multiple languages if you use them equally.", Toast.LENGTH_LONG);
					toast.show();
				}
				// Changes are saved only if the list differs from the old one. Picking the same
				// set in a different order cannot happen, because the list is always rebuilt in
				// resource order.
				if (newLangs.equalsIgnoreCase(oldLangs) == false) {
					SharedPreferences.Editor editConfig = m_Config.edit();
					editConfig.putString("languages", newLangs);
	
					// The delimiter is derived from the language list, so it is rewritten whenever
					// the list changes.
					String newDelim = GetFullDelim(newLangs);
					editConfig.putString("delimeter", newDelim);
	
					editConfig.commit();
		
					UpdateLayout("language");
				}
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* User cancelled, nothing to do */
			}
		})
		.show();
	}
	
	public void OnClickTimeOfDay(View v) {
		// The activity creates this dialog once through onCreateDialog and reuses it on later
		// calls.
		showDialog(DIALOGID_STARTTIME);
	}

	public void OnClickAutostart(View v) {
		// Maps the stored boolean to a row: true gives 0 (yes) and false gives 1 (no).
		m_YesnoChoice = m_Config.getBoolean("autostartAtBoot", false) ? 0 : 1;
		final int oldChoice = m_YesnoChoice;
		new AlertDialog.Builder(this)
		.setSingleChoiceItems(R.array.yesno, m_YesnoChoice,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				m_YesnoChoice = which;
			}
		})
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Nothing happens unless the selection changed.
				if (m_YesnoChoice != oldChoice) {
					// Only change the boot receiver while the app is ON.
					if (m_Config.getBoolean("scheduleChanges", true)) {
						int autoStartAtBootUpdated = (m_YesnoChoice == 0) ? 
								PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
									PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
						PackageManager pm = getPackageManager();
						pm.setComponentEnabledSetting(new ComponentName(WhatsUpWallpaperFREEActivity.this, BootReceiver.class),
								autoStartAtBootUpdated, PackageManager.DONT_KILL_APP);
					}
	
					SharedPreferences.Editor editConfig = m_Config.edit();
					editConfig.putBoolean("autostartAtBoot", (m_YesnoChoice == 0));
					editConfig.commit();
					UpdateLayout("autostartAtBoot");
				}
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* User cancelled, nothing to do */
			}
		})
		.show();
	}
	
	/**
	 * Builds the 24-hour time picker, preset to the stored startTime split into hours and minutes
	 * as in UpdateLayout.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOGID_STARTTIME:
			long starttime = m_Config.getLong("startTime", 0);
			int hours = (int)(starttime / 3600000);
			int minutes = (int)((starttime - (hours * 3600000)) / 60000);
			dialog = new TimePickerDialog(this, m_CallbackSetStartTime, hours, minutes, true);
			break;
		}
		return dialog;
	}

	// the callback received when the user "sets" the time in the dialog
	private TimePickerDialog.OnTimeSetListener m_CallbackSetStartTime = new TimePickerDialog.OnTimeSetListener() {
		// Moves any pending nextChange to the new time of day, then saves startTime and
		// reschedules.
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			long interval = m_Config.getLong("interval", 24 * 3600000);
			long nextChange = m_Config.getLong("nextChange", 0);
			
			SharedPreferences.Editor editConfig = m_Config.edit();
			
			// A nextChange of 0 means nothing is scheduled yet, so only startTime is saved and
			// SetAlarm computes the first run.
			if (nextChange != 0) {
				Calendar cal = Calendar.getInstance();
				long currentTime = cal.getTimeInMillis();
	
				cal.setTimeInMillis(nextChange);
				
				cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cal.set(Calendar.MINUTE, minute);
				nextChange = cal.getTimeInMillis();
	
				if (nextChange < currentTime) {
					// Example: with a 24-hour interval, it is 10:00 and the new time is 08:00
					// today. That is 2 hours in the past, 2h / 24h = 0, plus 1 gives one interval,
					// so the change happens at 08:00 tomorrow.
					long numIntervalsBeforeCurTime = (currentTime - nextChange) / interval + 1;
					nextChange += numIntervalsBeforeCurTime * interval;
				} else {
					// Pulls a time that lies several intervals ahead back to the earliest future
					// occurrence. For example, 70 hours ahead minus 2 × 24 hours leaves 22 hours
					// ahead.
					long numIntervalsBeforeNextChange = (nextChange - currentTime) / interval;
					nextChange -= numIntervalsBeforeNextChange * interval;
				}
				
				editConfig.putLong("nextChange", nextChange);
			}

			// The start time is stored as milliseconds after midnight. For example, 07:15 becomes
			// 7 × 3600000 + 15 × 60000 = 26100000.
			editConfig.putLong("startTime", (hourOfDay * 3600000) + (minute * 60000));
			editConfig.commit();

			UpdateLayout("startTime");

			if (m_Config.getBoolean("scheduleChanges", true))
				SetAlarm(false);
		}
	};
	
	/**
	 * Ensures nextChange is not in the past, stores it, and registers the repeating alarm from it.
	 * With forceNewTime, the stored value is ignored and a fresh start time is computed from
	 * startTime.
	 */
	void SetAlarm(boolean forceNewTime) {
		long startTime_base = m_Config.getLong("startTime", 0);
		long interval = m_Config.getLong("interval", 24 * 3600000);
		long nextChange;
		if (forceNewTime) {
			nextChange = 0;
		} else {
			nextChange = m_Config.getLong("nextChange", 0);
		}
		long currentTime = Calendar.getInstance().getTimeInMillis();

		// A stored time equal to the current time is kept as is. Preferences are written only when
		// nextChange changes.
		if (nextChange < currentTime) {
			if (nextChange == 0) {
				nextChange = Globals.CalculateStartTime(startTime_base, interval);
			} else {
				// Example: nextChange 30 hours ago with a 24-hour interval gives 30 / 24 + 1 = 2
				// intervals, moving it 48 hours forward to 18 hours from now.
				long numIntervalsBeforeCurTime = (currentTime - nextChange) / interval + 1;
				nextChange += numIntervalsBeforeCurTime * interval;
			}
		
			SharedPreferences.Editor editConfig = m_Config.edit();
			editConfig.putLong("nextChange", nextChange);
			editConfig.commit();
		}
		
		// Start the wallpaper alarm
		Intent normalIntent = new Intent(this, BgChanger.class);
		// The "type" extra lets BgChanger tell a scheduled run from the immediate one sent by
		// OnClickUpdateNow.
		normalIntent.putExtra("type", Globals.m_IntentCodeNormal);
		
		// The request code must match the PendingIntent cancelled in OnClickOnOff, or switching OFF
		// would not stop this repeating alarm. Setting it again replaces the earlier alarm with
		// the same code and intent.
		PendingIntent normalAlarm = PendingIntent.getService(this, Globals.m_IntentCodeNormal, normalIntent, 0);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, nextChange, interval, normalAlarm);
	}
	
	void DebugText(String s) {
		if (cfg_debug) {
			Toast toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Runs on the UI thread after an update finishes and always clears the updating flag. The
	 * preview toast appears only if a progress dialog was still open, meaning the screen was
	 * visible at the time.
	 */
	Runnable m_UpdateDoneTask = new Runnable() {
		public void run() {
			m_IsUpdatingWp = false;
			if (m_ProgressDialog != null) {
				m_ProgressDialog.dismiss();
				m_ProgressDialog = null;

				if (m_NewBg != null) {
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.new_wp_toast,
					                               (ViewGroup) findViewById(R.id.new_wp_toast_root));
					Display display = getWindowManager().getDefaultDisplay();
					int screenH = display.getHeight();
					int screenW = display.getWidth();
			
					// Downscale the picture if it would take up more than 70% of the screen.
					float picH = m_NewBg.getHeight();
					float picW = m_NewBg.getWidth();

					float h_relation = picH / screenH;
					float w_relation = picW / screenW;
			
					// The taller side relative to the screen sets the scale. For example, a
					// 400×1200 picture on a 480×800 screen has ratios 1.5 and 0.83, so it becomes
					// 560 px high and 400 × 560 / 1200 = 186 px wide.
					if (h_relation > 0.7 && h_relation > w_relation) {
						m_NewBg = Bitmap.createScaledBitmap(m_NewBg, (int)(picW * (0.7 * screenH) / picH), (int)(screenH * 0.7), false);
					} else if (w_relation > 0.7) {
						// When the ratios are equal, or the width ratio dominates, width is capped
						// instead. For example, 960×1600 on 480×800 becomes 336×560.
						m_NewBg = Bitmap.createScaledBitmap(m_NewBg, (int)(0.7 * screenW), (int)(picH * (0.7 * screenW) / picW), false);
					}

					ImageView image = (ImageView) layout.findViewById(R.id.newWpImage);
					image.setImageBitmap(m_NewBg);

					Toast toast = new Toast(getApplicationContext());
					// The toast is centred vertically and uses the inflated layout as its view.
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setView(layout);
					toast.show();
				}
			}
		}
	};
}
