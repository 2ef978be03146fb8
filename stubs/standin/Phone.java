/*
 * Stand-in for the phone, with Robolectric as its Android: the README's start command runs it
 * (mvn -q test -Dtest=Phone -Dsteps="..."); the default test run leaves it out. It starts the
 * image-search and SMS inbox stand-ins, starts the app's launcher activity, performs the steps,
 * and after the start and each step fires the alarms that are due and prints what the screen
 * shows. Steps, separated by commas: a view's id name taps it; "item N" taps entry N of the open
 * list dialog; "ok" and "cancel" press the open dialog's buttons; "time HH:MM" sets the open time
 * picker and confirms it; "boot" sends BOOT_COMPLETED; "alarm" lets the next alarm come due.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import renlator.whatsupwallpaperfree.BgChanger;
import renlator.whatsupwallpaperfree.BootReceiver;

@RunWith(RobolectricTestRunner.class)
public class Phone {
	private int m_ToastsShown = 0;

	/** Starts the activity that the manifest names for the launcher, as the launcher does. */
	public static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, launcher).setup().get();
	}

	/** Starts BgChanger with an alarm's intent, waits until it stops itself, then runs what it posted. */
	public static BgChanger run(Intent intent) throws Exception {
		BgChanger service = Robolectric.buildService(BgChanger.class, intent).create().startCommand(0, 1).get();
		for (int i = 0; i < 600 && !shadowOf(service).isStoppedBySelf(); i++)
			Thread.sleep(50);
		if (!shadowOf(service).isStoppedBySelf())
			throw new IllegalStateException("BgChanger did not stop");
		ShadowLooper.idleMainLooper();
		return service;
	}

	static AlarmManager alarmManager() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	public static List<ScheduledAlarm> alarms() {
		return shadowOf(alarmManager()).getScheduledAlarms();
	}

	public static int bootReceiverState() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, BootReceiver.class));
	}

	public static Bitmap wallpaper() {
		return shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication())).getBitmap(WallpaperManager.FLAG_SYSTEM);
	}

	/** Fires an alarm as AlarmManager does: a repeating one moves on an interval, a one-shot one ends. */
	static void fire(ScheduledAlarm alarm) throws Exception {
		if (alarm.interval > 0)
			alarmManager().setRepeating(alarm.type, alarm.triggerAtTime + alarm.interval, alarm.interval, alarm.operation);
		else
			alarmManager().cancel(alarm.operation);
		run(shadowOf(alarm.operation).getSavedIntent());
	}

	@Test
	public void start() throws Exception {
		ImageSearch.start();
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		Activity activity = launch();
		show("start", activity);
		for (String step : System.getProperty("steps", "").split(",")) {
			step = step.trim();
			if (step.isEmpty())
				continue;
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (step.startsWith("item "))
				shadowOf((AlertDialog) dialog).clickOnItem(Integer.parseInt(step.substring(5).trim()));
			else if (step.equals("ok") || step.equals("cancel"))
				((AlertDialog) dialog).getButton(step.equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			else if (step.startsWith("time ")) {
				String[] time = step.substring(5).trim().split(":");
				((TimePickerDialog) dialog).updateTime(Integer.parseInt(time[0]), Integer.parseInt(time[1]));
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			} else if (step.equals("boot")) {
				// A reboot clears the alarms; BOOT_COMPLETED reaches an enabled receiver only.
				for (ScheduledAlarm alarm : alarms())
					alarmManager().cancel(alarm.operation);
				if (bootReceiverState() != PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
					activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			} else if (step.equals("alarm")) {
				ScheduledAlarm next = shadowOf(alarmManager()).peekNextScheduledAlarm();
				if (next == null)
					throw new IllegalArgumentException("no alarm is set");
				fire(next);
			} else {
				int id = activity.getResources().getIdentifier(step, "id", activity.getPackageName());
				if (id == 0)
					throw new IllegalArgumentException("unknown step: " + step);
				activity.findViewById(id).performClick();
			}
			show(step, activity);
		}
	}

	/** Does what the phone would after a step, then prints the screen, the dialog, toasts and wallpaper. */
	void show(String step, Activity activity) throws Exception {
		ShadowLooper.idleMainLooper();
		ScheduledAlarm next;
		while ((next = shadowOf(alarmManager()).peekNextScheduledAlarm()) != null && next.triggerAtTime <= System.currentTimeMillis())
			fire(next);

		System.out.println("== " + step);
		printViews(activity.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			if (dialog instanceof ProgressDialog)
				System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf((ProgressDialog) dialog).getMessage());
			else if (dialog instanceof TimePickerDialog)
				System.out.println("Dialog: time picker");
			else if (dialog instanceof AlertDialog) {
				ListView list = ((AlertDialog) dialog).getListView();
				String items = "";
				for (int i = 0; list != null && i < list.getCount(); i++)
					items += " [" + (list.isItemChecked(i) ? "x" : " ") + "] " + list.getItemAtPosition(i);
				System.out.println("Dialog:" + items);
			}
		}
		if (ShadowToast.shownToastCount() > m_ToastsShown) {
			m_ToastsShown = ShadowToast.shownToastCount();
			View view = ShadowToast.getLatestToast().getView();
			View image = view == null ? null : view.findViewById(renlator.whatsupwallpaperfree.R.id.newWpImage);
			if (image instanceof ImageView) {
				Bitmap picture = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
				System.out.println("Toast: picture " + picture.getWidth() + "x" + picture.getHeight());
			} else
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		Bitmap wallpaper = wallpaper();
		if (wallpaper != null)
			System.out.println("Wallpaper: " + wallpaper.getWidth() + "x" + wallpaper.getHeight());
	}

	static void printViews(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof ToggleButton)
			System.out.println("  toggle " + (((ToggleButton) view).isChecked() ? "ON" : "OFF"));
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " / "));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printViews(((ViewGroup) view).getChildAt(i));
	}
}
