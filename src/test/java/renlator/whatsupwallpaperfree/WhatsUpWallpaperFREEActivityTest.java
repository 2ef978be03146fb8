package renlator.whatsupwallpaperfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class WhatsUpWallpaperFREEActivityTest {
	static final long DAY = 86400000L;

	static SharedPreferences config() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The intent that an alarm's PendingIntent starts BgChanger with. */
	static Intent intentOf(ScheduledAlarm alarm) {
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(BgChanger.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static void setSimCountry(String iso) {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
	}

	static void clickDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void firstStartStoresDefaultsShowsLabelsAndSchedules() throws Exception {
		setSimCountry("fr");
		Activity a = Phone.launch();

		SharedPreferences config = config();
		assertEquals("en", config.getString("languages", null));
		assertEquals(a.getString(R.string.punctuation) + "|" + a.getString(R.string.binderwords_en), config.getString("delimeter", null));
		assertEquals(DAY, config.getLong("interval", 0));
		assertEquals(0, config.getLong("startTime", -1));
		assertTrue(config.getBoolean("scheduleChanges", false));
		assertTrue(config.getBoolean("autostartAtBoot", false));

		assertEquals("English", text(a, R.id.textViewLangSub));
		assertEquals("00:00", text(a, R.id.textViewTimeSub));
		assertEquals("Yes", text(a, R.id.textViewAutostartSub));
		assertTrue(((ToggleButton) a.findViewById(R.id.buttonOnOff)).isChecked());
		assertTrue(text(a, R.id.textViewInfo).contains("EULA"));

		ScheduledAlarm alarm = Phone.alarms().get(0);
		assertEquals(1, Phone.alarms().size());
		assertEquals(DAY, alarm.getIntervalMs());
		assertEquals(Globals.CalculateStartTime(0, DAY), alarm.getTriggerAtMs());
		assertEquals(alarm.getTriggerAtMs(), config.getLong("nextChange", 0));
		assertEquals(Globals.m_IntentCodeNormal, intentOf(alarm).getIntExtra("type", -1));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, Phone.bootReceiverState());
	}

	@Test
	public void onOffCancelsAndRestoresTheSchedule() throws Exception {
		Activity a = Phone.launch();
		a.findViewById(R.id.buttonOnOff).performClick();

		assertTrue(Phone.alarms().isEmpty());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, Phone.bootReceiverState());
		assertEquals("Yes (ignored while app is OFF)", text(a, R.id.textViewAutostartSub));

		a.findViewById(R.id.buttonOnOff).performClick();
		assertEquals(1, Phone.alarms().size());
		assertEquals(Globals.m_IntentCodeNormal, intentOf(Phone.alarms().get(0)).getIntExtra("type", -1));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, Phone.bootReceiverState());
		assertEquals("Yes", text(a, R.id.textViewAutostartSub));
	}

	@Test
	public void languageDialogStoresChoiceAndDelimiter() throws Exception {
		Activity a = Phone.launch();
		a.findViewById(R.id.settingsRow0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // German
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);

		assertEquals("en de", config().getString("languages", null));
		assertEquals(a.getString(R.string.punctuation) + "|" + a.getString(R.string.binderwords_en) + "|" + a.getString(R.string.binderwords_de),
				config().getString("delimeter", null));
		assertEquals("English, German", text(a, R.id.textViewLangSub));
		assertEquals("Hint: Only select multiple languages if you use them equally.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void timeOfDayStoresStartTimeAndMovesNextChange() throws Exception {
		Activity a = Phone.launch();
		a.findViewById(R.id.settingsRow1).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(8, 30);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);

		assertEquals(8 * 3600000L + 30 * 60000L, config().getLong("startTime", 0));
		assertEquals("08:30", text(a, R.id.textViewTimeSub));
		long nextChange = config().getLong("nextChange", 0);
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		cal.setTimeInMillis(nextChange);
		assertEquals(8, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, cal.get(Calendar.MINUTE));
		assertTrue(nextChange > now - 60000 && nextChange <= now + DAY);
		assertEquals(nextChange, Phone.alarms().get(0).getTriggerAtMs());
	}

	@Test
	public void rescheduleNoDisablesTheBootReceiver() throws Exception {
		Activity a = Phone.launch();
		a.findViewById(R.id.settingsRow2a).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // No
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);

		assertFalse(config().getBoolean("autostartAtBoot", true));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, Phone.bootReceiverState());
		assertEquals("No", text(a, R.id.textViewAutostartSub));
	}

	@Test
	public void bootRestoresAMissedChangeAndTheRepeatingAlarm() throws Exception {
		Phone.launch();
		long before = System.currentTimeMillis();
		long missed = before - 60 * 3600000L;
		config().edit().putLong("nextChange", missed).commit();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();

		ScheduledAlarm oneShot = null, repeating = null;
		for (ScheduledAlarm alarm : Phone.alarms()) {
			if (alarm.getIntervalMs() == 0) oneShot = alarm; else repeating = alarm;
		}
		assertEquals(Globals.m_IntentCodeBoot, intentOf(oneShot).getIntExtra("type", -1));
		assertTrue(oneShot.getTriggerAtMs() >= before + 60000 && oneShot.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
		assertEquals(Globals.m_IntentCodeNormal, intentOf(repeating).getIntExtra("type", -1));
		long next = missed + 3 * DAY;
		assertEquals(next, repeating.getTriggerAtMs());
		assertEquals(next, config().getLong("nextChange", 0));
	}

	@Test
	public void languageFromAKnownSimCountry() throws Exception {
		setSimCountry("se");
		Activity a = Phone.launch();
		assertEquals("se", config().getString("languages", null));
		assertEquals(a.getString(R.string.punctuation) + "|" + a.getString(R.string.binderwords_se), config().getString("delimeter", null));
		assertEquals("Swedish", text(a, R.id.textViewLangSub));
	}

	@Test
	public void languageLabelShortensLongListsAndShowsNone() throws Exception {
		Activity a = Phone.launch();
		a.findViewById(R.id.settingsRow0a).performClick();
		for (int i = 1; i < 5; i++)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("en se nl de dk", config().getString("languages", null));
		assertEquals("English, Swedish,...", text(a, R.id.textViewLangSub));

		a.findViewById(R.id.settingsRow0).performClick();
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 5; i++)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", config().getString("languages", null));
		assertEquals(a.getString(R.string.punctuation), config().getString("delimeter", null));
		assertEquals("None", text(a, R.id.textViewLangSub));
		assertEquals("Hint: Select a language for better results.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startTimeIsTheFirstSlotAfterNow() {
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long midnight = cal.getTimeInMillis();
		long hour = 3600000L;

		long passed = Globals.CalculateStartTime(0, hour);
		assertEquals(0, (passed - midnight) % hour);
		assertTrue(passed > now && passed <= now + hour);

		long ahead = now - midnight + hour;
		assertEquals(midnight + ahead, Globals.CalculateStartTime(ahead, DAY));
	}
}
