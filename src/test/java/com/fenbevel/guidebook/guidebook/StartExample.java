/*
 * Runs the app's start as a user would and prints each step. It shows the launcher's list, clicks
 * scan, takes the scanned text from the "scan" system property, and prints the dialog the scanner
 * screen ends with; when that dialog offers to open the guidebook, it also prints the pages. Host
 * plays the scanner app and drives the looper. The launcher is paused and stopped while the
 * scanner runs and resumed at the end, so its onResume lists the guidebooks again and the new one
 * shows.
 */
package com.fenbevel.guidebook.guidebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start, run as its user would: mvn test -Dtest=StartExample -Dscan=<scanned text>.
 * Robolectric is the host; Host plays the scanner app.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        printList(launcher.get());

        Host.installScanner();
        launcher.get().findViewById(R.id.scan).performClick();
        // The scan click's intent is reused, so the scanner starts exactly as the launcher asked.
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        launcher.pause().stop();
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, started).setup().get();
        System.out.println("Scanned: " + System.getProperty("scan"));
        Host.scan(scanner, System.getProperty("scan"));

        AlertDialog dialog = Host.awaitDialog();
        // The progress message is printed only when a progress dialog was made.
        if (QrScannerActivity.LOADER != null) {
            System.out.println("Progress: " + shadowOf(QrScannerActivity.LOADER).getMessage());
        }
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        // Only a dialog whose positive button reads open_now leads on to the viewer; other
        // outcomes skip it.
        if (scanner.getString(R.string.open_now).contentEquals(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
            Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
            Intent open = shadowOf(scanner).getNextStartedActivity();
            Robolectric.buildActivity(GuidebookViewerActivity.class, open).setup();
            // FILES is static, so the pages the viewer just listed can be read without keeping the
            // activity.
            for (File page : GuidebookViewerActivity.FILES) {
                System.out.println("Page: " + page.getName());
            }
        }

        // restart, start and resume run onResume again, which lists the storage folder anew.
        launcher.restart().start().resume();
        printList(launcher.get());
    }

    private static void printList(MainActivity launcher) {
        ListAdapter adapter = ((ListView) launcher.findViewById(R.id.list)).getAdapter();
        System.out.println("Guidebooks: " + adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println("  " + adapter.getItem(i));
        }
    }
}
