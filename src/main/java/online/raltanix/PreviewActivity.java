/*
 * The reader screen: a WebView showing the reader page, served from the app's assets on the
 * appassets origin, and the "QuranApp" bridge through which the page drives recital, recitation
 * playback, weekly reminders and the update check. A link on that origin in the starting or a new
 * intent (a reminder's routine) is loaded; a new intent without one leaves the page as it is.
 */
package online.raltanix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.URLConnection;

import org.json.JSONObject;

public final class PreviewActivity extends Activity {
	private static final String ORIGIN = "https://appassets.androidplatform.net/assets/";
	/**
	 * Request code for the notification permission that reminders need.
	 */
	private static final int NOTIFY = 9;
	private WebView web;
	private RecitalInput recital;
	private boolean visible;

	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		// The page keeps its reminder list in local storage, and the notification's play reaches
		// the player without a user gesture.
		web.getSettings().setDomStorageEnabled(true);
		web.getSettings().setMediaPlaybackRequiresUserGesture(false);
		web.setWebViewClient(new WebViewClient() {
			@Override public WebResourceResponse shouldInterceptRequest(WebView view,
					WebResourceRequest request) {
				String link = request.getUrl().toString();
				if (!link.startsWith(ORIGIN)) return null;
				String path = request.getUrl().getPath().substring("/assets/".length());
				try {
					return new WebResourceResponse(URLConnection.guessContentTypeFromName(path),
						"utf-8", getAssets().open(path));
				} catch (IOException error) {
					return null;
				}
			}
		});
		web.addJavascriptInterface(new Bridge(), "QuranApp");
		setContentView(web);
		String link = page(getIntent());
		web.loadUrl(link != null ? link : ORIGIN + "responsive-reader.html");
	}

	private static String page(Intent intent) {
		String link = intent.getDataString();
		return link != null && link.startsWith(ORIGIN) ? link : null;
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String link = page(intent);
		if (link != null) web.loadUrl(link);
	}

	@Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
		if (code == RecitalInput.PERMISSION && recital != null) recital.permission(
			results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED, visible);
	}

	@Override protected void onResume() {
		super.onResume();
		visible = true;
		if (recital != null) recital.resumed();
	}

	@Override protected void onPause() {
		visible = false;
		if (recital != null) recital.paused();
		super.onPause();
	}

	@Override protected void onDestroy() {
		if (recital != null) recital.stop();
		super.onDestroy();
	}

	/**
	 * The page's bridge; its calls arrive on a WebView thread, so whatever touches views, dialogs
	 * or the recognizer is posted to the UI thread.
	 */
	final class Bridge {
		@JavascriptInterface public void recital(int ticket) {
			runOnUiThread(() -> {
				if (recital != null) recital.stop();
				recital = new RecitalInput(PreviewActivity.this, web, ticket);
				recital.start();
			});
		}

		@JavascriptInterface public void stopRecital(int ticket) {
			runOnUiThread(() -> {
				if (recital != null && recital.ticket == ticket) recital.stop();
			});
		}

		/**
		 * A state without a session starts nothing while the service is not running, since the
		 * service would stop without ever reaching the foreground.
		 */
		@JavascriptInterface public void media(String state) {
			RecitationService.attach(web);
			boolean session;
			try { session = new JSONObject(state).optBoolean("session"); }
			catch (Exception error) { session = false; }
			if (session || RecitationService.running)
				startForegroundService(new Intent(PreviewActivity.this, RecitationService.class)
					.putExtra("state", state));
		}

		/**
		 * A saved list whose notifications can't show asks for the notification permission.
		 */
		@JavascriptInterface public boolean reminders(String json) {
			boolean saved = RoutineReminders.replace(PreviewActivity.this, json);
			if (saved && Build.VERSION.SDK_INT >= 33 && !RoutineReminders.allowed(PreviewActivity.this))
				runOnUiThread(() -> requestPermissions(
					new String[] { Manifest.permission.POST_NOTIFICATIONS }, NOTIFY));
			return saved;
		}

		@JavascriptInterface public boolean remindersAllowed() {
			return RoutineReminders.allowed(PreviewActivity.this);
		}

		@JavascriptInterface public void update(boolean dark) {
			runOnUiThread(() -> AppUpdates.show(PreviewActivity.this, dark));
		}
	}
}
