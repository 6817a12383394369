/*
 * Checks the playback service as the page's state drives it through the bridge. It looks at what
 * the media session, notification and wake lock show, when the service starts or stops, and how
 * notification buttons come back to the page. media() hands a JSON state to the bridge, builds the
 * service from the first start intent this produces, and delivers each start. command() delivers a
 * button intent and returns the last script evaluated in the reader. The media session's binder is
 * swapped by reflection for a proxy that records the calls in the session map.
 */
package online.raltanix;

import static online.raltanix.PreviewActivityTest.bridge;
import static online.raltanix.PreviewActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class RecitationServiceTest {
	private PreviewActivity reader;
	private ServiceController<RecitationService> service;
	/** The last value the service handed its MediaSession for each call, which Robolectric drops. */
	private final Map<String, Object> session = new HashMap<>();

	@Before public void open() { reader = PreviewActivityTest.open(); }

	/**
	 * Only a service that was built is destroyed.
	 */
	@After public void close() { if (service != null) service.destroy(); }

	/** Sends the page's state through the bridge and delivers the service start it makes. */
	private Notification media(String state) throws ReflectiveOperationException {
		bridge(reader).media(state);
		// Robolectric records a started service on the application, so the start intent is read
		// from there.
		Intent start = shadowOf((Application) reader.getApplicationContext()).getNextStartedService();
		if (service == null) {
			service = Robolectric.buildService(RecitationService.class, start).create();
			// session is the service's MediaSession field and mBinder the binder inside it; the
			// proxy stores each call's first argument by method name, or null for a call with no
			// arguments.
			Field media = RecitationService.class.getDeclaredField("session"), binder =
				MediaSession.class.getDeclaredField("mBinder");
			media.setAccessible(true);
			binder.setAccessible(true);
			binder.set(media.get(service.get()), Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ISession.class }, (proxy, method, arguments) ->
					session.put(method.getName(), arguments == null ? null : arguments[0])));
		}
		// The same start intent is delivered as a start command, where the service takes the state
		// and posts its foreground notification.
		service.withIntent(start).startCommand(0, 0);
		return shadowOf(service.get()).getLastForegroundNotification();
	}

	/** Delivers a button's intent as the system does, and returns what the page was handed last. */
	private String command(Intent intent) {
		service.withIntent(intent).startCommand(0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(web(reader)).getLastEvaluatedJavascript();
	}

	@Test public void playingStateShowsInTheSessionAndNotificationWhoseButtonsReachThePage() throws Exception {
		// A playing state with both skips set gives three actions, the third being next.
		Notification shown = media("{\"session\":true,\"active\":true,\"phase\":\"playing\",\"previous\":true,"
			+ "\"next\":true,\"title\":\"الفاتحة\",\"artist\":\"التلاوة\",\"duration\":12.5,\"position\":2,\"rate\":1}");
		assertEquals(3, shown.actions.length);
		assertEquals(PlaybackState.STATE_PLAYING, ((PlaybackState) session.get("setPlaybackState")).getState());
		assertEquals("الفاتحة", ((MediaMetadata) session.get("setMetadata")).getString(MediaMetadata.METADATA_KEY_TITLE));
		assertEquals("الفاتحة", shown.extras.getString(Notification.EXTRA_TITLE));
		// The next button's saved intent, delivered back to the service, calls the page's media
		// command guarded against a missing handler.
		assertEquals("window.quranMediaCommand && window.quranMediaCommand(\"next\")", command(
			shadowOf(shown.actions[2].actionIntent).getSavedIntent()));

		// A state without a session still reaches the running service, which stops itself.
		media("{\"session\":false}");
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test public void stateDecidesSkipsOngoingWakeLockAndWhetherTheServiceStarts() throws Exception {
		// With no session and no running service, the bridge starts nothing.
		bridge(reader).media("{\"session\":false}");
		assertNull(shadowOf((Application) reader.getApplicationContext()).getNextStartedService());

		media("{\"session\":true,\"active\":true,\"phase\":\"playing\"}");
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Going inactive drops the ongoing flag, so the notification can be dismissed, releases
		// the wake lock and reports the session as paused.
		Notification paused = media("{\"session\":true,\"active\":false,\"next\":false}");
		assertEquals(0, paused.flags & Notification.FLAG_ONGOING_EVENT);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(PlaybackState.STATE_PAUSED, ((PlaybackState) session.get("setPlaybackState")).getState());
		// With next set false, a next command leads to no page call at all.
		assertNull(command(new Intent(reader, RecitationService.class).setAction("next")));
	}
}
