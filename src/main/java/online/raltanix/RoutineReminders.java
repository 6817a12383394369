/*
 * Stores a list of weekly reading reminders in shared preferences as a JSON array and keeps one
 * wake-up alarm per reminder. replace validates a whole new list and computes each item's next
 * fire time. It saves the list, cancels the previous list's alarms and notifications, then
 * schedules the new ones. When an alarm fires, onReceive matches it to its stored item, advances
 * that item's nextAt, saves and reschedules it, and posts a notification that opens the reader.
 * replace and the firing path both lock on the class, so their read-modify-write cycles on the
 * store never interleave.
 */
package online.raltanix;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.Calendar;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RoutineReminders extends BroadcastReceiver {
    private static final String CHANNEL = "quran-routines";
    private static final String FIRE = "online.raltanix.ROUTINE_REMINDER";
    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("routine-reminders", Context.MODE_PRIVATE);
    }

    /**
     * Runs on every call; creating a channel that already exists keeps the importance the user
     * chose for it.
     */
    private static NotificationManager notifications(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, "تذكير بالأوراد", NotificationManager.IMPORTANCE_DEFAULT));
        return manager;
    }

    /**
     * True only when the app's notifications are on and the user has not set this channel to none.
     */
    public static boolean allowed(Context context) {
        NotificationManager manager = notifications(context);
        return manager.areNotificationsEnabled() &&
                manager.getNotificationChannel(CHANNEL).getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * A missing or unparsable store yields an empty list rather than an exception.
     */
    private static JSONArray read(Context context) {
        try { return new JSONArray(store(context).getString("items", "[]")); }
        catch (Exception ignored) { return new JSONArray(); }
    }

    /**
     * Returns the first moment strictly after `after` at the item's HH:mm on a listed weekday,
     * where 0 is Sunday, and never before the start date. Example: after is Monday 09:00, time is
     * 08:30 and days is [1]. Monday 08:30 is not later, so the search walks forward and returns
     * next Monday at offset 7.
     */
    private static long nextTime(JSONObject item, long after) throws Exception {
        String[] clock = item.getString("time").split(":");
        JSONArray days = item.getJSONArray("days");
        Calendar candidate = Calendar.getInstance(); candidate.setTimeInMillis(after);
        if (item.has("start")) {
            String[] date = item.getString("start").split("-");
            // A non-lenient calendar throws on an impossible date such as month 13 when its time
            // is computed in before(). The start is local midnight and replaces the search origin
            // only if it is later.
            Calendar starts = Calendar.getInstance(); starts.clear(); starts.setLenient(false);
            starts.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]), 0, 0, 0);
            if (candidate.before(starts)) candidate = starts;
        }
        candidate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(clock[0]));
        candidate.set(Calendar.MINUTE, Integer.parseInt(clock[1]));
        candidate.set(Calendar.SECOND, 0); candidate.set(Calendar.MILLISECOND, 0);
        // Eight days are checked so the same weekday one week later is still found.
        for (int offset = 0; offset <= 7; offset += 1) {
            int day = candidate.get(Calendar.DAY_OF_WEEK) - 1;
            for (int i = 0; i < days.length(); i += 1)
                if (days.getInt(i) == day && candidate.getTimeInMillis() > after) return candidate.getTimeInMillis();
            candidate.add(Calendar.DATE, 1);
        }
        // Reached only if no entry is in 0–6, which replace already rejects.
        throw new IllegalArgumentException("No next reminder day");
    }

    /**
     * Request code and action are shared, so the per-id data URI keeps each reminder's
     * PendingIntent distinct. The extra is not part of that identity, and FLAG_UPDATE_CURRENT
     * refreshes "at".
     */
    private static PendingIntent alarmIntent(Context context, JSONObject item) throws Exception {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, RoutineReminders.class)
                        .setAction(FIRE).setData(Uri.parse("quran-routine://" + item.getString("id")))
                        .putExtra("at", item.optLong("nextAt")),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Allowed to fire while the device is idle, though delivery may be deferred.
     */
    private static void schedule(Context context, JSONObject item) throws Exception {
        context.getSystemService(AlarmManager.class).setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, item.getLong("nextAt"), alarmIntent(context, item));
    }

    public static synchronized boolean replace(Context context, String json) {
        try {
            // The size caps apply before parsing: more than 20000 characters or 24 items is
            // rejected.
            if (json == null || json.length() > 20000) return false;
            JSONArray incoming = new JSONArray(json), saved = new JSONArray(), previous = read(context);
            if (incoming.length() > 24) return false;
            HashSet<String> identifiers = new HashSet<>();
            // One `now` is used for every item.
            long now = System.currentTimeMillis();
            for (int index = 0; index < incoming.length(); index += 1) {
                JSONObject source = incoming.getJSONObject(index);
                String id = source.getString("id"), name = source.getString("name"), time = source.getString("time");
                JSONArray days = source.getJSONArray("days");
                // The id must be 36 lowercase hex or dash characters and unique in the list. The
                // name must be non-blank and at most 60 characters, the time a 24-hour HH:mm, and
                // there must be 1–7 days.
                if (!id.matches("[a-f0-9-]{36}") || !identifiers.add(id) ||
                        name.trim().isEmpty() || name.length() > 60 ||
                        !time.matches("([01][0-9]|2[0-3]):[0-5][0-9]") || days.length() < 1 || days.length() > 7)
                    return false;
                HashSet<Integer> seen = new HashSet<>();
                for (int day = 0; day < days.length(); day += 1) {
                    // Rejects values such as "1" or 1.5 that getInt would coerce.
                    if (!(days.get(day) instanceof Integer)) return false;
                    int value = days.getInt(day);
                    if (value < 0 || value > 6 || !seen.add(value)) return false;
                }
                // Only these fields are copied, so extra keys in the input are dropped.
                JSONObject item = new JSONObject().put("id", id).put("name", name).put("time", time).put("days", days);
                if (source.has("start")) {
                    String start = source.getString("start");
                    // Only the shape is checked here. An impossible date makes nextTime throw, and
                    // the catch then returns false.
                    if (!start.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return false;
                    item.put("start", start);
                }
                // Any rejection before this point returns without touching the store or any alarm.
                item.put("nextAt", nextTime(item, now)); saved.put(item);
            }
            // The synchronous commit happens before alarms change, so a failed write leaves the
            // old alarms in place.
            if (!store(context).edit().putString("items", saved.toString()).commit()) return false;
            AlarmManager alarms = context.getSystemService(AlarmManager.class);
            // Every previous alarm and notification is cancelled, even for ids that remain; the
            // loop below reschedules the survivors.
            for (int index = 0; index < previous.length(); index += 1) {
                JSONObject old = previous.getJSONObject(index);
                alarms.cancel(alarmIntent(context, old));
                notifications(context).cancel(old.getString("id"), 0);
            }
            for (int index = 0; index < saved.length(); index += 1) schedule(context, saved.getJSONObject(index));
            return true;
        } catch (Exception error) {
            Log.w("QuranReminders", "Cannot save or schedule reminders", error);
            return false;
        }
    }

    @Override public void onReceive(Context context, Intent intent) {
        // Any other action rebuilds all alarms from the stored list, recomputing each nextAt from
        // now.
        if (!FIRE.equals(intent.getAction())) { replace(context, read(context).toString()); return; }
        synchronized (RoutineReminders.class) {
            try {
                String id = intent.getData() == null ? "" : intent.getData().getHost();
                JSONArray items = read(context);
                for (int index = 0; index < items.length(); index += 1) {
                    JSONObject item = items.getJSONObject(index);
                    // A stale alarm whose "at" no longer equals the stored nextAt is ignored.
                    if (!item.getString("id").equals(id) || item.getLong("nextAt") != intent.getLongExtra("at", -1)) continue;
                    item.put("nextAt", nextTime(item, System.currentTimeMillis()));
                    // The next alarm is saved and scheduled before the permission check, so the
                    // chain continues even when notifications are off.
                    if (!store(context).edit().putString("items", items.toString()).commit()) return;
                    schedule(context, item);
                    if (!allowed(context)) return;
                    PendingIntent open = PendingIntent.getActivity(context, 0,
                            new Intent(context, PreviewActivity.class).setAction(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("https://appassets.androidplatform.net/assets/responsive-reader.html" +
                                            "?text=1&routine=" + id))
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    Notification notification = new Notification.Builder(context, CHANNEL)
                            .setSmallIcon(android.R.drawable.ic_menu_agenda)
                            .setContentTitle(item.getString("name"))
                            .setContentText("حان وقت وردك. افتح القائمة للقراءة أو الاستماع.")
                            .setContentIntent(open).setAutoCancel(true).setCategory(Notification.CATEGORY_REMINDER)
                            .build();
                    // The tag is the id with number 0, so each reminder shows at most one
                    // notification, and replace cancels it by the same tag.
                    notifications(context).notify(id, 0, notification); return;
                }
            } catch (Exception error) { Log.w("QuranReminders", "Cannot deliver reminder", error); }
        }
    }
}
