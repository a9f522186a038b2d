/*
 * Shows image files, given by path, as square thumbnails in an AdapterView. Each file is decoded
 * off the UI thread at reduced size, and decoded bitmaps are kept in an in-memory LRU cache
 * bounded by bytes. getView calls loadBitmap, which puts an AsyncDrawable on the view that holds a
 * weak link to its BitmapWorkerTask, so cancelPotentialWork can find a load already running for
 * that view. The task reads the cache or decodes and caches the file, then sets the bitmap on the
 * view if the view still exists.
 */
package dalsazo.mobile.app.common;

import dalsazo.mobile.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {

    /**
     * Target size for the sampled decode; images are subsampled to roughly this size, not scaled
     * to it exactly.
     */
    private final int DEFAULT_TARGET_WIDTH = 172;
    private final int DEFAULT_TARGET_HEIGHT = 305;

    private Context context;
    private ArrayList<String> items;
    private LruCache<String, Bitmap> memoryCache;

    public ImageAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;

        // cache size is measured in bytes of bitmap data
        memoryCache = new LruCache<String, Bitmap>(2097152) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Weighing entries by getByteCount makes the 2,097,152 limit a budget of 2 MiB of
                // pixel data.
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * The placeholder background shows until the bitmap arrives, and the AsyncDrawable without a
     * bitmap marks the view as owned by the new task. The cache is read only inside the task, so
     * even cached images pass through a background run.
     */
    private void loadBitmap(String imagePath, ImageView imageView) {
        if (cancelPotentialWork(imagePath, imageView)) {
            imageView.setBackgroundResource(R.drawable.empty_photo);
            BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            task.photoPath = imagePath;
            imageView.setImageDrawable(new AsyncDrawable(context.getResources(), null, task));
            task.execute(imagePath);
        }
    }

    /**
     * The first bitmap stored for a key is kept; a later decode of the same path reaches its view
     * but is not cached.
     */
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    /**
     * The first pass, with inJustDecodeBounds, reads only the dimensions into options. The second
     * decodes the pixels with the sample size computed from them, and yields null if the file
     * cannot be decoded.
     */
    protected static Bitmap decodeSampledBitmapFromResource(String photoPath, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(photoPath, options);
    }

    protected static int calculateInSampleSize(BitmapFactory.Options options, int requiredWidth, int requiredHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 1000 by 2000 image with a 172 by 305 target gives a heightRatio of
        // round(6.56)=7 and a widthRatio of round(5.81)=6, so 6 is used. An image within the
        // target on both sides keeps 1.
        if (height > requiredHeight || width > requiredWidth) {
            final int heightRatio = Math.round((float) height / (float) requiredHeight);
            final int widthRatio = Math.round((float) width / (float) requiredWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * A view with no AsyncDrawable, or whose task has been collected, also yields true.
     */
    protected static boolean cancelPotentialWork(String photoPath, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            if (photoPath.equals(bitmapWorkerTask.photoPath)) {
                return false;
            } else {
                bitmapWorkerTask.cancel(true);
            }
        }
        return true;
    }

    /**
     * Returns null for a null view or a non-AsyncDrawable drawable, such as the loaded bitmap that
     * onPostExecute set.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is built per call, so cancelPotentialWork finds no earlier task on it.
        SquareImageView imageView = new SquareImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        loadBitmap(items.get(position), imageView);
        return imageView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewWeakReference;
        public String photoPath;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewWeakReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // loadBitmap already set photoPath to the same path before starting the task.
            photoPath = params[0];

            Bitmap bitmap = getBitmapFromMemCache(photoPath);

            // decode bitmap from file when not cached
            if (bitmap == null) {
                bitmap = decodeSampledBitmapFromResource(photoPath, DEFAULT_TARGET_WIDTH, DEFAULT_TARGET_HEIGHT);
                if (bitmap != null) {
                    addBitmapToMemoryCache(photoPath, bitmap);
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread only for tasks that were not cancelled; a null bitmap from a
            // failed decode leaves the placeholder.
            if (imageViewWeakReference != null && bitmap != null) {
                final ImageView imageView = imageViewWeakReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    static class AsyncDrawable extends BitmapDrawable {

        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskWeakReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskWeakReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskWeakReference.get();
        }

    }
}
