/*
 * Checks how the reader screen picks and serves its page, and holds the helpers the other tests
 * use to reach its WebView and bridge. open() starts the activity as the launcher would, web()
 * takes the WebView out of the content frame, and bridge() fetches the object registered under the
 * page's bridge name.
 */
package online.raltanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
	static final String READER = "https://appassets.androidplatform.net/assets/responsive-reader.html";

	static WebView web(Activity activity) {
		// setContentView puts the WebView as the first child of the content frame.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static PreviewActivity.Bridge bridge(Activity activity) {
		return (PreviewActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("QuranApp");
	}

	/** Opens the reader as the launcher does. */
	static PreviewActivity open() {
		return Robolectric.buildActivity(PreviewActivity.class,
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	@Test public void launcherLoadsTheReaderServedFromAssets() throws Exception {
		WebView web = web(open());
		assertEquals(READER, shadowOf(web).getLastLoadedUrl());
		// The request is a dynamic proxy whose every method returns the reader Uri; the client
		// calls only getUrl on it.
		WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { WebResourceRequest.class }, (proxy, method, arguments) -> Uri.parse(READER));
		WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
		// The type is guessed from the file name, and the body is the asset itself, read as UTF-8
		// to find the recital callback.
		assertEquals("text/html", page.getMimeType());
		assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8)
			.contains("window.quranRecitalResult"));
	}

	@Test public void newIntentLoadsOnlyAReaderLink() {
		ActivityController<PreviewActivity> reader = Robolectric.buildActivity(PreviewActivity.class).setup();
		String routine = READER + "?text=1&routine=0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0";
		// A view intent whose data is a link on the asset origin, as a reminder's notification
		// sends, gets loaded.
		reader.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(routine)));
		assertEquals(routine, shadowOf(web(reader.get())).getLastLoadedUrl());
		// An intent with only flags carries no data, so the page stays on the routine link.
		reader.newIntent(new Intent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		assertEquals(routine, shadowOf(web(reader.get())).getLastLoadedUrl());
	}
}
