/*
 * Exercises recital through the bridge with Robolectric's speech recognizer and permission flow,
 * and reads what the page is handed from the last evaluated script. recital() starts a recital and
 * answers the recognizer's support query with a list of installed models. answer() replies to the
 * pending microphone request, and heard() builds a results bundle. The tests cover which model is
 * chosen, and how partial and final text, a missing model, a refusal, a pause and a no-match error
 * reach the page under the recital's ticket.
 */
package online.raltanix;

import static online.raltanix.PreviewActivityTest.bridge;
import static online.raltanix.PreviewActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionSupport;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class RecitalInputTest {
	private ActivityController<PreviewActivity> reader;

	@Before public void open() {
		// Set before the activity is built, so the recognizer reports on-device recognition as
		// available.
		ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
		reader = Robolectric.buildActivity(PreviewActivity.class).setup();
	}

	/** Starts a recital through the bridge; the phone answers with these installed models. */
	private ShadowSpeechRecognizer recital(int ticket, String... installed) {
		// The latest recognizer is taken as the one this recital made; its support answer decides
		// the model.
		bridge(reader.get()).recital(ticket);
		ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		recognizer.triggerSupportResult(new RecognitionSupport.Builder()
			.setInstalledOnDeviceLanguages(List.of(installed)).build());
		shadowOf(Looper.getMainLooper()).idle();
		return recognizer;
	}

	/** Answers the pending permission request as the system would. */
	private void answer(int result) {
		Activity activity = reader.get();
		// The activity asks for permission by starting the system's request for a result, so the
		// request shows up as the next started activity.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Manifest.permission.RECORD_AUDIO, request
			.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
		// The reply carries the same names and results extras the system would send, and
		// Robolectric routes them to onRequestPermissionsResult.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
				new String[] { Manifest.permission.RECORD_AUDIO })
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result }));
	}

	private static Bundle heard(String text) {
		Bundle bundle = new Bundle();
		bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
		return bundle;
	}

	private String page() {
		return shadowOf(web(reader.get())).getLastEvaluatedJavascript();
	}

	@Test public void recitalListensWithTheInstalledArabicModelAndReportsItsText() {
		// Of en_US and ar_EG, only the Arabic model is picked, and it becomes the recognizer's
		// language.
		ShadowSpeechRecognizer recognizer = recital(3, "en_US", "ar_EG");
		answer(PackageManager.PERMISSION_GRANTED);
		assertEquals("ar_EG", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		recognizer.triggerOnPartialResults(heard("بسم"));
		// The page call passes the ticket, the kind and the text as a quoted string; the optional
		// call does nothing if the page has no handler.
		assertEquals("window.quranRecitalResult?.(3,\"partial\",\"بسم\")", page());
		recognizer.triggerOnResults(heard("بسم الله"));
		assertEquals("window.quranRecitalResult?.(3,\"final\",\"بسم الله\")", page());
	}

	@Test public void recitalEndsAsTheModelPermissionPauseAndErrorsDecide() {
		// With no Arabic model installed, the recital ends as unavailable with empty text.
		recital(1, "en_US");
		assertEquals("window.quranRecitalResult?.(1,\"unavailable\",\"\")", page());

		// A bare ar model also counts as Arabic.
		recital(2, "ar");
		answer(PackageManager.PERMISSION_DENIED);
		assertEquals("window.quranRecitalResult?.(2,\"denied\",\"\")", page());

		// The permission dialog pauses the activity; the grant waits for it to resume.
		ShadowSpeechRecognizer recognizer = recital(3, "ar");
		reader.pause();
		answer(PackageManager.PERMISSION_GRANTED);
		reader.resume();
		assertEquals("ar", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		// A no-match error ends the recital as unheard.
		recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertEquals("window.quranRecitalResult?.(3,\"unheard\",\"\")", page());
	}
}
