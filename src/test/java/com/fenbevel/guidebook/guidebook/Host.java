/*
 * Test helpers for what Robolectric does not run by itself. installScanner and scan act as the
 * scanner app on both sides of the activity-for-result round trip, while press, idleFor and
 * awaitDialog drive the main looper. installScanner must run before the activity starts, because
 * the tests show that no scan request goes out unless the SCAN intent resolves.
 */
package com.fenbevel.guidebook.guidebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the host's part for the tests and the start example: the scanner app (another program
 * that answers the SCAN intent) and the running of the main looper.
 */
final class Host {

    static final String SCAN = "com.google.zxing.client.android.SCAN";

    private Host() {
    }

    /** Installs the scanner app: a resolve entry for the SCAN intent. */
    static void installScanner() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.google.zxing.client.android";
        info.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // The intent carries CATEGORY_DEFAULT to match the scan request. Without a match, the
        // tests expect the install dialog instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(SCAN).addCategory(Intent.CATEGORY_DEFAULT), info);
    }

    /** Answers the scan request that the activity started, as the scanner app does. */
    static void scan(Activity activity, String text) {
        // Takes the request off the queue of started activities, so each call answers one request.
        // receiveResult then delivers RESULT_OK with the text under SCAN_RESULT.
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    /** Presses a dialog's button and runs its click. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The click may post work to the main looper; idling runs that work before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for the given real time. */
    static void idleFor(long millis) throws InterruptedException {
        // Counts real time, not looper time: work done off the main thread posts back later, so
        // the looper is drained every 20 ms until the time is up.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until a dialog other than the download's progress shows. */
    static AlertDialog awaitDialog() throws InterruptedException {
        // 1000 rounds of at least 20 ms each give a download about 20 seconds before the test
        // fails.
        for (int i = 0; i < 1000; i++) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so without this check the download's progress
            // dialog would be returned first.
            if (dialog != null && !(dialog instanceof ProgressDialog)) return dialog;
            idleFor(20);
        }
        throw new AssertionError("no dialog");
    }
}
