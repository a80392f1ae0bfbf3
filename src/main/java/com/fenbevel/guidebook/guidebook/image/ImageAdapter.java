/*
 * Pager adapter with one page for each entry of GuidebookViewerActivity.FILES, where the page
 * position is also the file index. Each page is an ImageView filled by a BitmapWorkerTask, which
 * decodes the file at the adapter's width and height into the shared static LRU cache keyed by
 * position and then shows the bitmap. setMemoryCache must be called before the first page is
 * built, because the cache methods use CACHE directly. The width and height setters should be
 * called before that too, otherwise 0 is passed.
 */
package com.fenbevel.guidebook.guidebook.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenbevel.guidebook.guidebook.GuidebookViewerActivity;

/**
 * Class ImageAdapter to manage the bitmap images from the files. Here we make the cache to the resources.
 */


public class ImageAdapter extends PagerAdapter {

    /**
     * Static, so BitmapWorkerTask reaches it through the static helpers below and all adapter
     * instances share it.
     */
    private static LruCache<Integer, Bitmap> CACHE;
    private Context context;
    private int width;
    private int height;

    public ImageAdapter(Context context) {
        this.context = context;

    }

    @Override
    public int getCount() {
        return GuidebookViewerActivity.FILES.length;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        ImageView imageView = getDefaultImageView();
        BitmapWorkerTask task = new BitmapWorkerTask(imageView);
        task.execute(position,width,height);
        container.addView(imageView, 0);

        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * An existing entry is kept, so the first bitmap decoded for a position stays until the LRU
     * evicts it.
     */
    static void addBitmapToMemoryCache(Integer key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            CACHE.put(key, bitmap);
        }
    }

    static Bitmap getBitmapFromMemCache(Integer key) {
        return CACHE.get(key);
    }

    private ImageView getDefaultImageView() {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return imageView;
    }

    public void setMemoryCache(LruCache<Integer, Bitmap> memoryCache) {
        CACHE = memoryCache;
    }
    public void setWidth(int width) {
        this.width = width;
    }
    public void setHeight(int height) {
        this.height = height;
    }


}
