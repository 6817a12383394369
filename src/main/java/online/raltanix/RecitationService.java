/*
 * Foreground media-playback service that mirrors a WebView's recitation state into a MediaSession
 * and a media-style notification, and sends transport commands back into page JavaScript. Each
 * start intent without an action carries a JSON state snapshot, which updates the metadata,
 * playback state, notification buttons and wake lock. Intents with an action, session callbacks
 * and notification buttons all reach command(), which posts the call onto the attached WebView.
 * The WebView is held weakly through attach(), and the service stops itself when that reference is
 * gone or the state reports no session.
 */
package online.raltanix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.IBinder;
import android.os.PowerManager;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class RecitationService extends Service {
	/**
	 * Set in onCreate and cleared in onDestroy, so it tells whether an instance currently exists.
	 */
	static boolean running;
	private static final String CHANNEL = "quran-recitation";
	private static final int NOTIFICATION = 17;
	/**
	 * Weak, so the service never keeps a destroyed WebView alive; a cleared reference makes the
	 * service stop.
	 */
	private static WeakReference<WebView> reader = new WeakReference<>(null);

	static void attach(WebView web) { reader = new WeakReference<>(web); }

	private PowerManager.WakeLock wakeLock;
	private MediaSession session;
	private Bitmap artwork;
	private int notificationIcon;
	/**
	 * Whether skipping is allowed under the last state; session callbacks and action intents both
	 * check these before forwarding a skip.
	 */
	private boolean previous, next;
	/**
	 * The signature built in onStartCommand always contains two newlines, so it never equals this
	 * initial value and the first state always sends metadata.
	 */
	private String metadataKey = "";

	/**
	 * The reference is checked again on the WebView's thread, so a command is dropped if another
	 * WebView was attached in between; a cleared reference stops the service instead.
	 */
	private void command(String name) {
		WebView web = reader.get();
		if (web == null) { stopSelf(); return; }
		web.post(() -> {
			if (web == reader.get())
				web.evaluateJavascript("window.quranMediaCommand && window.quranMediaCommand(" +
					JSONObject.quote(name) + ")", null);
		});
	}

	@Override public void onCreate() {
		super.onCreate();
		running = true;
		NotificationChannel channel = new NotificationChannel(
			CHANNEL, "التلاوة", NotificationManager.IMPORTANCE_LOW);
		channel.setDescription("الاستماع والتحكم في التلاوة عند إطفاء الشاشة");
		channel.setShowBadge(false);
		getSystemService(NotificationManager.class).createNotificationChannel(channel);
		// Keeps the CPU running while playing with the screen off; because it is not reference
		// counted, one release undoes any number of acquires.
		wakeLock = getSystemService(PowerManager.class)
			.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "quran:recitation");
		wakeLock.setReferenceCounted(false);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes the artwork at a quarter of its width and height with no density scaling, which
		// keeps the bitmap sent with metadata and the notification small.
		options.inSampleSize = 4;
		options.inScaled = false;
		artwork = BitmapFactory.decodeResource(getResources(),
			getResources().getIdentifier("raltanix_media_art", "drawable", getPackageName()), options);
		notificationIcon = getResources().getIdentifier(
			"raltanix_launcher_foreground", "drawable", getPackageName());
		session = new MediaSession(this, "QuranRecitation");
		session.setCallback(new MediaSession.Callback() {
			@Override public void onPlay() { command("play"); }
			@Override public void onPause() { command("pause"); }
			@Override public void onStop() { command("stop"); }
			@Override public void onSkipToNext() { if (next) command("next"); }
			@Override public void onSkipToPrevious() { if (previous) command("previous"); }
		});
		session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
			MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
		session.setActive(true);
	}

	/**
	 * Builds an immutable PendingIntent that brings the named action back to onStartCommand, with
	 * a separate request code for each button.
	 */
	private PendingIntent action(String name, int code) {
		return PendingIntent.getService(this, code,
			new Intent(this, RecitationService.class).setAction(name),
			PendingIntent.FLAG_IMMUTABLE |
			PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or no attached WebView leaves nothing to control.
		if (intent == null || reader.get() == null) { stopSelf(); return START_NOT_STICKY; }
		String command = intent.getAction();
		// Intents with an action come from the notification buttons.
		if (command != null) {
			// Action intents only forward the command and return; the notification is rebuilt only
			// when the next state intent arrives.
			if ("play".equals(command) || "pause".equals(command) || "stop".equals(command) ||
					("next".equals(command) && next) || ("previous".equals(command) && previous))
				command(command);
			return START_NOT_STICKY;
		}
		JSONObject state;
		// Catching Exception also covers a missing state extra, since parsing null fails too.
		try { state = new JSONObject(intent.getStringExtra("state")); }
		catch (Exception error) { stopSelf(); return START_NOT_STICKY; }
		if (!state.optBoolean("session")) { stopSelf(); return START_NOT_STICKY; }
		boolean active = state.optBoolean("active");
		previous = state.optBoolean("previous");
		next = state.optBoolean("next");
		String title = state.optString("title", "التلاوة"), artist = state.optString("artist");
		// Stop, pause, play and play/pause, plus skip-to-previous and skip-to-next when available.
		long mediaActions = PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE |
			PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE |
			(previous ? PlaybackState.ACTION_SKIP_TO_PREVIOUS : 0) |
			(next ? PlaybackState.ACTION_SKIP_TO_NEXT : 0);
		// Inactive maps to paused, and active outside the playing phase shows buffering.
		int playback = !active ? PlaybackState.STATE_PAUSED :
			("playing".equals(state.optString("phase")) ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_BUFFERING);
		// Seconds become milliseconds, so 12.5 gives 12500; a missing value is NaN, which the long
		// cast turns into 0.
		long duration = (long) (state.optDouble("duration") * 1000);
		// Metadata (with its bitmap) is only resent when title, artist or duration change.
		String metadataSignature = title + "\n" + artist + "\n" + duration;
		if (!metadataSignature.equals(metadataKey)) {
			session.setMetadata(new MediaMetadata.Builder()
				.putString(MediaMetadata.METADATA_KEY_TITLE, title)
				.putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
				.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork)
				.putLong(MediaMetadata.METADATA_KEY_DURATION, duration).build());
			metadataKey = metadataSignature;
		}
		// The speed is 0 unless playing, so controllers do not advance the position while paused
		// or buffering.
		session.setPlaybackState(new PlaybackState.Builder()
			.setActions(mediaActions).setState(playback,
				(long) (state.optDouble("position") * 1000),
				playback == PlaybackState.STATE_PLAYING ? (float) state.optDouble("rate", 1) : 0)
			.build());
		// Tapping the notification or the session brings PreviewActivity forward, reusing an
		// existing instance rather than stacking a new one.
		PendingIntent open = PendingIntent.getActivity(this,
			NOTIFICATION, new Intent(this, PreviewActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
			PendingIntent.FLAG_IMMUTABLE |
			PendingIntent.FLAG_UPDATE_CURRENT);
		session.setSessionActivity(open);
		// The notification is ongoing only while active, so it can be swiped away only when
		// paused, and that swipe sends stop through the delete intent.
		Notification.Builder builder = new Notification.Builder(this, CHANNEL)
			.setSmallIcon(notificationIcon).setLargeIcon(artwork)
			.setContentTitle(title).setContentText(artist).setColor(0xff124636)
			.setShowWhen(false).setContentIntent(open).setCategory(Notification.CATEGORY_TRANSPORT)
			.setVisibility(Notification.VISIBILITY_PUBLIC)
			.setOnlyAlertOnce(true).setOngoing(active)
			.setDeleteIntent(action("stop", 22));
		// compact counts the added actions, so the play/pause button is at index 1 when previous
		// is shown and at index 0 otherwise.
		int compact = 0;
		if (previous) {
			builder.addAction(new Notification.Action.Builder(
				android.R.drawable.ic_media_previous, "الآية السابقة",
				action("previous", 19)).build());
			compact++;
		}
		builder.addAction(new Notification.Action.Builder(active ?
			android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
			active ? "إيقاف مؤقت" : "تشغيل", action(active ? "pause" : "play", 18)).build());
		compact++;
		if (next) {
			builder.addAction(new Notification.Action.Builder(
				android.R.drawable.ic_media_next, "الآية التالية",
				action("next", 20)).build());
			compact++;
		}
		// Example: both skips allowed gives three actions and indexes 0, 1, 2; play/pause alone
		// gives index 0.
		int[] compactIndexes = compact == 3 ? new int[] { 0, 1, 2 } :
			compact == 2 ? new int[] { 0, 1 } : new int[] { 0 };
		builder.setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())
			.setShowActionsInCompactView(compactIndexes));
		// Runs on every state update; calling startForeground again with the same id replaces the
		// shown notification.
		startForeground(NOTIFICATION, builder.build(),
			ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
		// The wake lock follows the active flag: it is acquired while active and released once
		// inactive.
		if (active && !wakeLock.isHeld()) wakeLock.acquire();
		else if (!active && wakeLock.isHeld()) wakeLock.release();
		return START_NOT_STICKY;
	}

	@Override public IBinder onBind(Intent intent) { return null; }

	/**
	 * Clears running, releases the wake lock and the session, and removes the notification before
	 * the service ends.
	 */
	@Override public void onDestroy() {
		running = false;
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		if (session != null) { session.setActive(false); session.release(); }
		stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}
}
