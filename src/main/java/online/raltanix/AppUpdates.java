/*
 * Shows a right-to-left update dialog for the installed app. If the store package installed the
 * app, the dialog only offers to open its store listing. Otherwise the dialog appears at once with
 * a hidden download button. A background thread then fetches a small JSON release manifest, and
 * back on the UI thread the version codes decide whether to reveal a download button, report the
 * app as current, or offer a retry. release() does the bounded HTTPS fetch, action() rewires the
 * positive button, and open() launches links, falling back from the store app to any viewer.
 */
package online.raltanix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdates {
	private static final String STORE = "com.android.vending";

	static void show(Activity activity, boolean dark) {
		PackageManager packages = activity.getPackageManager();
		String packageName = activity.getPackageName();
		PackageInfo installed;
		boolean fromStore;
		try {
			installed = packages.getPackageInfo(packageName, 0);
			// The installer package chooses the branch below; a NameNotFoundException from either
			// lookup shows a toast and returns before any dialog is built.
			fromStore = STORE.equals(packages.getInstallSourceInfo(packageName).getInstallingPackageName());
		} catch (PackageManager.NameNotFoundException error) {
			Toast.makeText(activity, "تعذّرت معرفة الإصدار المثبّت.", Toast.LENGTH_LONG).show();
			return;
		}
		String installedMessage = "الإصدار المثبّت " + installed.versionName + "\n\n";
		AlertDialog.Builder alert = new AlertDialog.Builder(activity, dark
			? android.R.style.Theme_Material_Dialog_Alert
			: android.R.style.Theme_Material_Light_Dialog_Alert)
			.setTitle("تحديث التطبيق")
			.setNegativeButton("إغلاق", null);
		// Sideloaded installs still get a positive button, with a null listener, so that getButton
		// can find it later and action() can relabel and rewire it.
		if (fromStore) {
			alert.setMessage(installedMessage + "يمكنك التحقق من التحديث في Google Play.")
				.setPositiveButton("فتح Google Play", (close, choice) -> open(activity,
					"https://play.google.com/store/apps/details?id=" + packageName, true));
		} else {
			alert.setMessage(installedMessage + "جارٍ التحقق من آخر إصدار…")
				.setPositiveButton("تنزيل التحديث", null);
		}
		AlertDialog dialog = alert.create();
		// Forces right-to-left layout for the Arabic text whatever the device locale.
		dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		dialog.show();
		// Store installs need no network check, so the flow ends here.
		if (fromStore) return;
		// The download button stays hidden until the release check succeeds or fails.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
		// The worker captures installed, dialog and installedMessage, and posts every view change
		// back through runOnUiThread, because views may only be touched on the main thread.
		new Thread(() -> {
			try {
				JSONObject release = release();
				long remote = release.getLong("versionCode");
				String name = release.getString("versionName");
				// The manifest must name this same package, give a positive version code and give
				// a version name of 1 to 40 characters; anything else, like a missing key, ends in
				// the retry message.
				if (!packageName.equals(release.getString("packageName")) || remote <= 0
						|| name.isEmpty() || name.length() > 40) throw new IOException("Invalid release");
				long current = installed.getLongVersionCode();
				activity.runOnUiThread(() -> {
					// The user may have closed the dialog or left the activity while the request
					// ran; in that case the result is dropped.
					if (!dialog.isShowing() || activity.isDestroyed() || activity.isFinishing()) return;
					// Example: installed code 12 with remote 13 reveals the download action,
					// remote 12 reports up to date, and remote 11 reports the installed copy as
					// newer than the published one.
					if (remote > current) {
						dialog.setMessage(installedMessage + "يتوفر الإصدار " + name + " على قرآن أونلاين.");
						// The remote version code is appended to the link, and store=false lets
						// any viewer handle it.
						action(dialog, "تنزيل التحديث", () -> open(activity,
							"https://downloads.example/app.apk?v=" + remote, false));
					} else {
						dialog.setMessage(installedMessage + (remote == current
							? "لديك أحدث إصدار."
							: "نسختك أحدث من الإصدار المنشور على الموقع."));
					}
				});
			} catch (IOException | JSONException error) {
				activity.runOnUiThread(() -> {
					if (!dialog.isShowing() || activity.isDestroyed() || activity.isFinishing()) return;
					dialog.setMessage(installedMessage
						+ "تعذّر التحقق من التحديث. تحقق من اتصالك وأعد المحاولة.");
					// Retry dismisses this dialog through action() and calls show again, which
					// builds a new dialog and starts a new check.
					action(dialog, "إعادة المحاولة", () -> show(activity, dark));
				});
			}
		}, "raltanix-update-check").start();
	}

	/**
	 * Fetches the manifest with caching off, redirects off and 6-second connect and read timeouts,
	 * then parses the body as UTF-8 JSON. The connection is disconnected in finally on every path.
	 */
	private static JSONObject release() throws IOException, JSONException {
		HttpsURLConnection connection = (HttpsURLConnection)
			new URL("https://updates.example/android-release.json").openConnection();
		connection.setUseCaches(false);
		// A redirect is not followed, so a 3xx response fails the 200 check below.
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(6000);
		connection.setReadTimeout(6000);
		try {
			if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Release unavailable");
			try (var input = connection.getInputStream()) {
				var output = new ByteArrayOutputStream();
				byte[] buffer = new byte[512];
				int read;
				// The release manifest is small; refuse anything over 2 KB.
				while ((read = input.read(buffer)) != -1) {
					// The limit is checked before each write: after 2000 bytes, a further 512-byte
					// read would total 2512 and aborts, so the buffer never passes 2048.
					if (output.size() + read > 2048) throw new IOException("Release too large");
					output.write(buffer, 0, read);
				}
				return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Setting the listener directly on the Button replaces the dialog's default click handling;
	 * the new listener dismisses the dialog before running the action.
	 */
	private static void action(AlertDialog dialog, String label, Runnable run) {
		Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		button.setText(label);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(click -> {
			dialog.dismiss();
			run.run();
		});
	}

	/**
	 * With store=true the intent is pinned to the store package; if that app is missing, the same
	 * link is retried once with store=false. A toast appears only when no app can handle the link.
	 */
	private static void open(Activity activity, String link, boolean store) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		if (store) intent.setPackage(STORE);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException error) {
			if (store) open(activity, link, false);
			else Toast.makeText(activity, "تعذّر فتح الرابط على هذا الجهاز.", Toast.LENGTH_LONG).show();
		}
	}
}
