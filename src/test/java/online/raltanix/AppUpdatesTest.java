/*
 * Drives the update check through the reader's bridge against a local HTTPS release server, and
 * reads the outcome from the dialog the check opens. Each test queues server answers with
 * release(). update() then sets which installer the app reports, calls the bridge, and polls the
 * dialog until its message stops ending in an ellipsis. The tests check which message and positive
 * button follow from the release's version code and package name, from a failed response, and from
 * a store install.
 */
package online.raltanix;

import static online.raltanix.PreviewActivityTest.bridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.net.InetAddress;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The release server is MockWebServer on 127.0.0.1:443 with a certificate for updates.example;
 * the hosts file in surefire's argLine points that name here.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
	/**
	 * The message a check ends with both when the server fails and when it names another package,
	 * so the tests match it by suffix.
	 */
	private static final String RETRY = "تعذّر التحقق من التحديث. تحقق من اتصالك وأعد المحاولة.";
	private final MockWebServer server = new MockWebServer();
	private PreviewActivity reader;

	@Before public void start() throws Exception {
		HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build();
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
		// Makes HttpsURLConnection trust the held certificate, so the app's connection accepts the
		// certificate the mock server presents.
		HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
			.addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
		// Port 443 is the HTTPS default, so a release link without a port reaches this server.
		server.start(InetAddress.getByName("127.0.0.1"), 443);
		reader = PreviewActivityTest.open();
	}

	@After public void stop() { server.close(); }

	/** Opens the dialog for an install by this installer, and waits for the check to end. */
	private AlertDialog update(String installer) throws InterruptedException {
		// The same name is set as installing and initiating package; the tests pass null for a
		// direct install and the store's package for a store install.
		shadowOf(reader.getPackageManager()).setInstallSourceInfo(reader.getPackageName(), installer, installer);
		bridge(reader).update(false);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Polls up to 500 rounds of 10 ms, about five seconds, while the message still ends with
		// the ellipsis, and idles the main looper each round so any result posted there is applied
		// to the dialog.
		for (int wait = 0; wait < 500 && shadowOf(dialog).getMessage().toString().endsWith("…"); wait++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return dialog;
	}

	private void release(int code, String packageName) {
		// The body carries the package name, version code and version name that the check compares
		// with the installed app.
		server.enqueue(new MockResponse.Builder().body("{\"packageName\":\"" + packageName
			+ "\",\"versionCode\":" + code + ",\"versionName\":\"2.0\"}").build());
	}

	@Test public void newerReleaseOffersItsDownload() throws Exception {
		release(2, "online.raltanix");
		AlertDialog dialog = update(null);
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("يتوفر الإصدار 2.0 على قرآن أونلاين."));
		// The positive button starts a view of the download link, whose query carries the released
		// code 2.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("https://downloads.example/app.apk?v=2",
			shadowOf(reader).getNextStartedActivity().getDataString());
	}

	@Test public void releaseDecidesCurrentOrRetryAndStoreInstallsOpenTheStore() throws Exception {
		// Code 1 counts as current, while a foreign package name and a 500 response each end as a
		// failed check whose positive button offers a retry.
		release(1, "online.raltanix");
		assertTrue(shadowOf(update(null)).getMessage().toString().endsWith("لديك أحدث إصدار."));
		release(2, "another.app");
		assertTrue(shadowOf(update(null)).getMessage().toString().endsWith(RETRY));
		server.enqueue(new MockResponse.Builder().code(500).build());
		AlertDialog failed = update(null);
		assertTrue(shadowOf(failed).getMessage().toString().endsWith(RETRY));
		assertEquals("إعادة المحاولة", failed.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// A store install opens the store's listing in the store's package instead of a download.
		AlertDialog store = update("com.android.vending");
		store.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent listing = shadowOf(reader).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=online.raltanix", listing.getDataString());
		assertEquals("com.android.vending", listing.getPackage());
		// Four checks make only three requests, since the store install sends none.
		assertEquals(3, server.getRequestCount());
	}
}
