/*
 * Lists the page images of one guidebook folder, sorts them by the number after "--", and hands
 * them to an ImageAdapter that fills the ViewPager, together with a bitmap memory cache and the
 * screen size. The folder path arrives in the "absoluteFilePath" extra, which MainActivity and the
 * scanner screen set. FILES is static and replaced on every onCreate, so code outside the activity
 * can read the pages of the folder opened last.
 */
package com.fenbevel.guidebook.guidebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;

import com.fenbevel.guidebook.guidebook.image.ImageAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Shows the page images "<name>--<i>.png" of the folder given in the "absoluteFilePath" extra as
 * zoomable pages in a ViewPager.
 */
public class GuidebookViewerActivity extends Activity {

    /**
     * The folder's page images in page order, indexed by pager position.
     */
    public static File[] FILES;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guidebook_viewer);

        File folder = new File(getIntent().getStringExtra("absoluteFilePath"));
        // listFiles returns null when the path is not a readable folder. The filter keeps only
        // names made of "--", digits and ".png", so "guide--2.png" passes and "guide.json" does
        // not.
        File[] pages = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().matches(".*--\\d+\\.png");
            }
        });
        // A missing folder thus gives zero pages instead of a NullPointerException in the sort.
        FILES = pages == null ? new File[0] : pages;
        // Sorted by the page number, so page 10 comes after page 9.
        Arrays.sort(FILES, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Integer.compare(pageNumber(a), pageNumber(b));
            }
        });

        // An eighth of the app's memory, counted in bitmap bytes.
        LruCache<Integer, Bitmap> cache = new LruCache<Integer, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                // Sizes are counted in bytes to match the budget. For example, a 1400x2000 bitmap
                // at 4 bytes per pixel counts 11,200,000.
                return bitmap.getByteCount();
            }
        };
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ImageAdapter adapter = new ImageAdapter(this);
        adapter.setMemoryCache(cache);
        // The screen size in pixels is passed so pages can be decoded to fit it. The tests expect
        // a 1400x2000 page to come back shrunk by a power of two.
        adapter.setWidth(metrics.widthPixels);
        adapter.setHeight(metrics.heightPixels);
        ((ViewPager) findViewById(R.id.pager)).setAdapter(adapter);
    }

    /**
     * Reads the digits between the last "--" and the four-character ".png". For "guide--10.png",
     * the start is 5+2=7 and the end is 13-4=9, giving 10. Only names that passed the filter reach
     * this method, so parseInt sees digits.
     */
    private static int pageNumber(File page) {
        String name = page.getName();
        return Integer.parseInt(name.substring(name.lastIndexOf("--") + 2, name.length() - 4));
    }
}
