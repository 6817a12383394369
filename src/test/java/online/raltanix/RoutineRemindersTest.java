/*
 * Checks weekly reminders from the saved list through to alarms, notifications and the reader
 * link. The clock starts at 09:00 on a Monday, and each test first saves LIST: its first item is
 * due Mondays at 08:30, its second Wednesdays and Fridays at 21:15. scheduled() maps each alarm's
 * reminder id, taken from the host of its intent's data, to its time. fire() moves the clock to an
 * alarm's time before delivering it. The tests cover first and chained alarm times, the
 * notification and its routine link, rescheduling at boot, refused lists, and an alarm that does
 * not match or cannot show.
 */
package online.raltanix;

import static online.raltanix.PreviewActivityTest.READER;
import static online.raltanix.PreviewActivityTest.bridge;
import static online.raltanix.PreviewActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The app's package is instrumented so that its clock is Robolectric's, set by each test. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "online.raltanix")
public class RoutineRemindersTest {
	private static final String DAWN = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0";
	private static final String NIGHT = "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee";
	/**
	 * Going by the times asserted below, 1 falls on Monday, 3 on Wednesday and 5 on Friday, and
	 * the order of days in the array does not matter.
	 */
	private static final String LIST = "[{\"id\":\"" + DAWN + "\",\"name\":\"ورد الفجر\",\"time\":\"08:30\","
		+ "\"days\":[1]},{\"id\":\"" + NIGHT + "\",\"name\":\"ورد الليل\",\"time\":\"21:15\",\"days\":[5,3]}]";
	private PreviewActivity reader;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	/** Local time on a day of January 2100, whose 4th is a Monday. */
	private static long at(int day, int hour, int minute) {
		Calendar time = Calendar.getInstance();
		// Clearing first zeroes seconds and milliseconds, so these times compare exactly with
		// alarm times.
		time.clear();
		time.set(2100, Calendar.JANUARY, day, hour, minute);
		return time.getTimeInMillis();
	}

	@Before public void open() {
		SystemClock.setCurrentTimeMillis(at(4, 9, 0));
		reader = PreviewActivityTest.open();
		alarms = shadowOf(reader.getSystemService(AlarmManager.class));
		notifications = shadowOf(reader.getSystemService(NotificationManager.class));
		assertTrue(bridge(reader).reminders(LIST));
	}

	/** Each scheduled alarm's reminder id and time. */
	private Map<String, Long> scheduled() {
		Map<String, Long> times = new HashMap<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			times.put(shadowOf(alarm.operation).getSavedIntent().getData().getHost(), alarm.triggerAtTime);
		return times;
	}

	/** Fires the reminder's alarm as the system would, once its time has come. */
	private void fire(String id) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (!id.equals(shadowOf(alarm.operation).getSavedIntent().getData().getHost())) continue;
			// Moving the clock to the alarm's time first lets the receiver treat the alarm as due.
			SystemClock.setCurrentTimeMillis(alarm.triggerAtTime);
			alarms.fireAlarm(alarm);
			shadowOf(Looper.getMainLooper()).idle();
			return;
		}
	}

	@Test public void savedReminderFiresANotificationThatOpensTheReaderAtItsRoutine() {
		// From 09:00 on Monday, day 4, that day's 08:30 slot has passed, so the first Monday alarm
		// falls a week later on day 11. The Wednesday slot on day 6 comes before Friday's.
		assertEquals(Map.of(DAWN, at(11, 8, 30), NIGHT, at(6, 21, 15)), scheduled());
		fire(DAWN);
		// The notification is tagged with the reminder id, under number 0.
		Notification shown = notifications.getNotification(DAWN, 0);
		assertEquals("ورد الفجر", shown.extras.getString(Notification.EXTRA_TITLE));
		// Firing chains the next alarm one week on, and the other reminder's alarm stays as it
		// was.
		assertEquals(Map.of(DAWN, at(18, 8, 30), NIGHT, at(6, 21, 15)), scheduled());
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		PreviewActivity routine = Robolectric.buildActivity(PreviewActivity.class, open).setup().get();
		// Its content intent opens the reader at the routine link, with text=1 and the id.
		assertEquals(READER + "?text=1&routine=" + DAWN, shadowOf(web(routine)).getLastLoadedUrl());

		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			reader.getSystemService(AlarmManager.class).cancel(alarm.operation);
		// With every alarm cancelled, boot rebuilds them from the stored list at the clock fire()
		// left behind. Day 11 at exactly 08:30 gives day 18, so a slot equal to now is not taken,
		// and Wednesday moves on to day 13.
		reader.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Map.of(DAWN, at(18, 8, 30), NIGHT, at(13, 21, 15)), scheduled());
	}

	@Test public void refusedListsLeaveTheStoreAndAlarmsAsTheyWere() {
		SharedPreferences store = reader.getSharedPreferences("routine-reminders", 0);
		String saved = store.getString("items", null);
		String item = "{\"id\":\"" + DAWN + "\",\"name\":\"ورد\",\"time\":\"08:30\",\"days\":[1]";
		// Each of these is refused: an uppercase id, a repeated id, a blank name, hour 24, days
		// given as strings, day 7, a repeated day, a start date that is not zero-padded, and month
		// 13.
		for (String refused : new String[] {
				item.replace(DAWN, DAWN.toUpperCase()) + "}", item + "}," + item + "}",
				item.replace("ورد", " ") + "}", item.replace("08:30", "24:00") + "}",
				item.replace("[1]", "[\"1\"]") + "}", item.replace("[1]", "[7]") + "}",
				item.replace("[1]", "[1,1]") + "}", item + ",\"start\":\"2100-1-04\"}",
				item + ",\"start\":\"2100-13-01\"}" }) {
			assertFalse(refused, bridge(reader).reminders("[" + refused + "]"));
			// A refused list leaves both the stored items and the alarms exactly as they were.
			assertEquals(refused, saved, store.getString("items", null));
			assertEquals(refused, Map.of(DAWN, at(11, 8, 30), NIGHT, at(6, 21, 15)), scheduled());
		}
		// A start on day 20, a Wednesday, puts the first Monday on day 25, and the night
		// reminder's alarm goes away with the replaced list.
		assertTrue(bridge(reader).reminders("[" + item + ",\"start\":\"2100-01-20\"}]"));
		assertEquals(Map.of(DAWN, at(25, 8, 30)), scheduled());
	}

	@Test public void onlyTheCurrentAlarmFiresAndItChainsEvenWithNotificationsOff() {
		// An alarm intent whose at extra is 1 does not match the current schedule, so the receiver
		// shows nothing.
		Intent stale = new Intent(shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent())
			.putExtra("at", 1L);
		new RoutineReminders().onReceive(reader, stale);
		assertEquals(0, notifications.size());

		notifications.setNotificationsEnabled(false);
		// With notifications off, the list still saves, and saving asks for the notification
		// permission.
		assertTrue(bridge(reader).reminders(LIST));
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(reader).getNextStartedActivityForResult()
			.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
		fire(NIGHT);
		assertEquals(0, notifications.size());
		// Although nothing was shown, the Wednesday alarm still chains to Friday on day 8.
		assertEquals(Map.of(DAWN, at(11, 8, 30), NIGHT, at(8, 21, 15)), scheduled());
	}
}
