/*
 * Drives MainActivity through a full start with two guidebook folders on external storage. It
 * checks the listing, the intent a click sends to the viewer, and the start of the scanner screen.
 */
package com.fenbevel.guidebook.guidebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsDownloadedGuidebooksAndOpensThemOrScans() {
        File nomade = new File(Environment.getExternalStorageDirectory(), "nomade");
        new File(nomade, "alps").mkdirs();
        new File(nomade, "tatra").mkdirs();

        // setup runs onCreate through onResume, so the list is already filled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // listFiles gives no fixed order, so the names are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("alps", "tatra")),
                new HashSet<>(Arrays.asList((String) list.getAdapter().getItem(0), (String) list.getAdapter().getItem(1))));

        // For the same reason, the clicked name is read back from the adapter rather than assumed.
        String name = (String) list.getAdapter().getItem(1);
        shadowOf(list).performItemClick(1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuidebookViewerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(new File(nomade, name).getAbsolutePath(), opened.getStringExtra("absoluteFilePath"));

        activity.findViewById(R.id.scan).performClick();
        assertEquals(QrScannerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
