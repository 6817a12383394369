/*
 * Runs one on-device Arabic speech recognition session and reports its progress into page
 * JavaScript, tagged with the ticket given at construction. start() builds the recognizer and
 * request, and checkArabic() looks for an installed Arabic model before it either listens or asks
 * for the microphone permission. The host activity must forward the permission result through
 * permission() and its lifecycle through paused() and resumed(). Every terminal path goes through
 * finish(), which runs once, destroys the recognizer and sends one final status, after which the
 * instance ignores further events.
 */
package online.raltanix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

final class RecitalInput implements RecognitionListener {
	/**
	 * Request code passed to requestPermissions, so the matching result can be told apart.
	 */
	static final int PERMISSION = 8;
	/**
	 * Passed first to every JavaScript callback, so the page can match results to the session that
	 * produced them.
	 */
	final int ticket;
	private final Activity host;
	private final WebView view;
	private SpeechRecognizer recognizer;
	private Intent request;
	/**
	 * closed makes finish() run once, asking marks an outstanding permission request, and
	 * grantedWhilePaused defers listening until resumed().
	 */
	private boolean closed, asking, arabicInstalled, grantedWhilePaused;

	RecitalInput(Activity activity, WebView webView, int ticket) {
		host = activity;
		view = webView;
		this.ticket = ticket;
	}

	void start() {
		// checkRecognitionSupport needs API 33, so older devices and devices without an on-device
		// service report unavailable at once.
		if (Build.VERSION.SDK_INT < 33 || !SpeechRecognizer.isOnDeviceRecognitionAvailable(host)) {
			finish("unavailable", "");
			return;
		}
		try {
			recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(host);
			recognizer.setRecognitionListener(this);
			// EXTRA_LANGUAGE starts as the generic tag and is replaced by the exact installed tag
			// in checkArabic(); partial results stream to the page and only one hypothesis is
			// requested.
			request = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
				.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
				.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar")
				.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
				.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
				.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
			checkArabic();
		} catch (RuntimeException error) {
			finish("unavailable", "");
		}
	}

	/**
	 * Ignored unless this session is still open and waiting on its own request; a grant that
	 * arrives while the activity is not visible is acted on later in resumed().
	 */
	void permission(boolean granted, boolean visible) {
		if (closed || !asking) return;
		asking = false;
		if (!granted) finish("denied", "");
		else if (visible) listen();
		else grantedWhilePaused = true;
	}

	void resumed() {
		if (!closed && grantedWhilePaused) {
			grantedWhilePaused = false;
			listen();
		}
	}

	/**
	 * Pausing ends the session, except while the permission dialog is up, because showing that
	 * dialog itself pauses the activity.
	 */
	void paused() {
		if (!asking) finish("stopped", "");
	}

	void stop() { finish("stopped", ""); }

	/**
	 * Before a model has been found, the check is rerun instead, and its callback calls listen()
	 * again; recognizer runtime failures end the session as unavailable.
	 */
	private void listen() {
		try {
			if (arabicInstalled) recognizer.startListening(request);
			else checkArabic();
		} catch (RuntimeException error) {
			finish("unavailable", "");
		}
	}

	private void askPermission() {
		asking = true;
		host.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, PERMISSION);
	}

	// Listens only once an Arabic on-device model is installed, using that model's exact tag.
	private void checkArabic() {
		// The callback runs on the main executor, so the state fields are only touched on the main
		// thread.
		recognizer.checkRecognitionSupport(request, host.getMainExecutor(),
			new RecognitionSupportCallback() {
				@Override public void onSupportResult(RecognitionSupport support) {
					if (closed) return;
					for (String language : support.getInstalledOnDeviceLanguages()) {
						// Installed tags may use underscores, and the hyphen form lets Locale
						// parse them: ar_EG becomes ar-EG with language ar. The raw tag is what
						// goes back into the request.
						Locale locale = Locale.forLanguageTag(
							language.replace('_', '-'));
						if ("ar".equals(locale.getLanguage())) {
							arabicInstalled = true;
							request.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
								language);
							if (host.checkSelfPermission(
									Manifest.permission.RECORD_AUDIO) ==
									PackageManager.PERMISSION_GRANTED)
								listen();
							else askPermission();
							return;
						}
					}
					// No installed Arabic model ends the session as unavailable.
					finish("unavailable", "");
				}
				@Override public void onError(int error) {
					if (closed) return;
					// A permission error asks for the microphone only when it is really missing;
					// otherwise the session ends.
					if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS &&
							host.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
							PackageManager.PERMISSION_GRANTED) {
						askPermission();
					} else finish("unavailable", "");
				}
			});
	}

	/**
	 * JSONObject.quote turns any recognized text into a valid JavaScript string literal, and the
	 * optional call does nothing if the page defines no handler.
	 */
	private void emit(String status, String text) {
		if (view.isAttachedToWindow())
			view.evaluateJavascript("window.quranRecitalResult?.(" + ticket + "," +
				JSONObject.quote(status) + "," + JSONObject.quote(text) + ")", null);
	}

	/**
	 * The closed check means the page sees exactly one terminal status; later callbacks, a second
	 * stop() or late results are no-ops.
	 */
	private void finish(String status, String text) {
		if (closed) return;
		closed = true;
		if (recognizer != null) {
			recognizer.destroy();
			recognizer = null;
		}
		emit(status, text);
	}

	/**
	 * Returns the top hypothesis, or empty for a null bundle, a missing or empty list, a null
	 * entry, or text over 6000 characters.
	 */
	private String first(Bundle bundle) {
		ArrayList<String> values = bundle == null ? null :
			bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if (values == null || values.isEmpty() || values.get(0) == null ||
				values.get(0).length() > 6000) return "";
		return values.get(0);
	}

	@Override public void onReadyForSpeech(Bundle params) { if (!closed) emit("ready", ""); }
	@Override public void onPartialResults(Bundle result) {
		if (!closed) emit("partial", first(result));
	}
	@Override public void onResults(Bundle result) {
		finish("final", first(result));
	}
	/**
	 * No closed guard is needed here, because finish() already ignores calls after the first.
	 */
	@Override public void onError(int error) {
		String status = error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ?
			"denied" : error == SpeechRecognizer.ERROR_NO_MATCH ||
			error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ? "unheard" :
			error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY ||
			error == SpeechRecognizer.ERROR_AUDIO ? "busy" : "unavailable";
		finish(status, "");
	}
	@Override public void onBeginningOfSpeech() {}
	@Override public void onBufferReceived(byte[] buffer) {}
	@Override public void onRmsChanged(float db) {}
	@Override public void onEndOfSpeech() {}
	@Override public void onEvent(int type, Bundle params) {}
}
