package com.fenbevel.guidebook.guidebook.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.fenbevel.guidebook.guidebook.GuidebookViewerActivity;

import java.io.File;
import java.lang.ref.WeakReference;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Class BitmapWorkerTask is for load the bitmap images from the files
 */
public class BitmapWorkerTask extends AsyncTask<Integer, Void, Integer> {

    /**
     * Weak, so a pending decode does not keep a page view alive after the pager drops it.
     */
    private final WeakReference<ImageView> imageViewReference;

    BitmapWorkerTask(ImageView imageView) {
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    // Decoding the Bitmap in background
    @Override
    protected Integer doInBackground(Integer... params) {
        // Argument order is position, width, height, matching ImageAdapter.instantiateItem.
        int position = params[0];
        int width = params[1];
        int height = params[2];
        decodeBitmapFromFile(position, width, height);

        // The bitmap travels through the shared cache. Only the position is passed to
        // onPostExecute.
        return position;
    }

    @Override
    protected void onPostExecute(Integer imageId) {
        // Null when the file entry was null, the file did not decode or the cache no longer holds
        // the entry.
        Bitmap bitmap = ImageAdapter.getBitmapFromMemCache(imageId);
        if (bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
                new PhotoViewAttacher(imageView);
            }
        }
    }

    /* Decode the bitmap image from the file */

    private void decodeBitmapFromFile(int imageId, int width, int height) {

        // FILES is indexed by pager position. A null entry caches nothing.
        final File imageFile = GuidebookViewerActivity.FILES[imageId];
        if (imageFile != null) {
            String path = imageFile.getAbsolutePath();
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // This pass reads only the image dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;

            // Null when the file is missing or not an image. The cache takes no null value.
            Bitmap b = BitmapFactory.decodeFile(path, options);
            if (b != null) {
                ImageAdapter.addBitmapToMemoryCache(imageId, b);
            }
        }
    }

    /* Calculate an inSampleSize for use in a decodeFile.*/
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // Example: a 4000x3000 image with a 1000x750 request. Halves are 2000x1500. The loop
            // gives 2, then 4, and stops at 8. The result decodes at 1000x750. Both requested
            // sizes must be positive for the loop to end.
            int heightRatio = height / 2;
            int widthRatio = width / 2;
            // Largest power of two that keeps both halved dimensions
            // at or above the requested height and width.
            while (heightRatio / inSampleSize >= reqHeight
                    && widthRatio / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
