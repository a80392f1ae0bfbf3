/*
 * Checks the viewer against real PNG files written under Robolectric's external storage. It tests
 * that pages are ordered by their number rather than by name, that a large page is decoded smaller
 * to fit the screen, and that a page which fails to decode leaves its view empty without a crash.
 * Both tests wait with Host.idleFor so that page loads posted to the main looper have run before
 * the views are inspected.
 */
package com.fenbevel.guidebook.guidebook;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class GuidebookViewerActivityTest {

    /** Writes a page image of the given size into folder. */
    static void writePage(File folder, String name, int width, int height) throws Exception {
        // mkdirs creates the folder for the first page and does nothing for later ones.
        folder.mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", new File(folder, name));
    }

    @Test
    public void showsPagesInPageOrderDecodedToFitTheScreen() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "nomade/guide");
        // Each page has its own size, so a shown bitmap tells which page it is.
        writePage(folder, "guide--10.png", 30, 40);
        writePage(folder, "guide--2.png", 20, 40);
        writePage(folder, "guide--1.png", 1400, 2000);
        // This file does not match the page pattern, so it must not be counted.
        new File(folder, "guide.json").createNewFile();

        Intent intent = new Intent().putExtra("absoluteFilePath", folder.getAbsolutePath());
        GuidebookViewerActivity activity =
                Robolectric.buildActivity(GuidebookViewerActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Position 2 is the last page. With the pager keeping one page on each side, only
        // positions 1 and 2 get views.
        pager.setCurrentItem(2, false);
        Host.idleFor(500);

        int pageWidth = pager.getWidth();
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // Repeats the halving rule the screen fit is expected to use, applied to half the first
        // page's size, 700x1000. On a 320x470 screen, 1000>=470 and 700>=320 give 2, then 500>=470
        // and 350>=320 give 4, then 250<470 stops the loop, so the first page should be 350 wide.
        int sample = 1;
        while (1000 / sample >= screenHeight && 700 / sample >= screenWidth) {
            sample *= 2;
        }
        // With a sample of 1, the width check below would show no scaling at all.
        assertEquals(true, sample > 1);
        // Positions 1 and 2 are the pager's pages now: page 2, then page 10.
        assertEquals(2, pager.getChildCount());
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            int width = ((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap().getWidth();
            // The pager lays pages one page width apart, so left divided by width is the position.
            // Sorted by name instead, position 1 would hold guide--10 and be 30 wide.
            int position = child.getLeft() / pageWidth;
            assertEquals(position == 1 ? 20 : 30, width);
        }
        pager.setCurrentItem(0, false);
        Host.idleFor(500);
        ImageView first = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Only the view for page 1 sits at left 0.
            if (pager.getChildAt(i).getLeft() == 0) first = (ImageView) pager.getChildAt(i);
        }
        assertEquals(1400 / sample, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aPageThatDoesNotDecodeStaysBlank() throws Exception {
        // As on a device, data that is not an image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread instead of ending the run, so a failing
        // page load shows up in the assertion below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        File folder = new File(Environment.getExternalStorageDirectory(), "nomade/guide");
        writePage(folder, "guide--1.png", 20, 40);
        // An empty file with a page name passes the filter but is not an image.
        new File(folder, "guide--2.png").createNewFile();
        try {
            Intent intent = new Intent().putExtra("absoluteFilePath", folder.getAbsolutePath());
            ViewPager pager = (ViewPager) Robolectric.buildActivity(GuidebookViewerActivity.class, intent)
                    .setup().get().findViewById(R.id.pager);
            Host.idleFor(500);
            assertEquals(new ArrayList<Throwable>(), crashes);
            for (int i = 0; i < pager.getChildCount(); i++) {
                ImageView page = (ImageView) pager.getChildAt(i);
                // Page 1, at left 0, must have a bitmap, and the empty page 2 must have none.
                assertEquals(page.getLeft() == 0, page.getDrawable() != null);
            }
        } finally {
            // Restored so that later tests keep the runner's own handler.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
