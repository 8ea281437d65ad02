/*
 * Decodes bitmaps from files or app assets on a background HandlerThread and puts them into views
 * on the thread that built the loader. A load first checks the optional LRU cache; on a miss it
 * posts path and view to the worker handler, which decodes and passes the result to the UI
 * handler, which caches it and sets it on the view. The UI handler is bound to the constructing
 * thread's looper, so the constructor must run on a thread that has one, normally the main thread.
 * release clears the cache and stops the worker, and loads after that get no answer.
 */
package com.syrivan.misc;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.syrivan.ui.zoom.ImageZoomView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.evsaria.syrivan.R;

public class ImageLoader {

    private static final int MESSAGE_LOAD = 1;
    private static final int MESSAGE_LOAD_FROM_ASSETS = 2;
    private static final int MESSAGE_STOP = 3;

    /**
     * Shared decode options, touched only on the worker thread, whose one-message-at-a-time queue
     * keeps one request's prepare and decode from interleaving with another's.
     */
    private BitmapFactory.Options options;

    private LruCache<String, Bitmap> cache;

    private Thread workerThread;
    private Handler workerHandler;
    private Handler uiHandler;
    private Context context;

    public ImageLoader(Context context, boolean useCache) {
        this.options = new BitmapFactory.Options();

        HandlerThread thread = new HandlerThread("ImageLoader");
        thread.start();
        this.workerThread = thread;
        // getLooper() waits until the worker's looper runs, so loads may be sent at once.
        workerHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_LOAD: {
                        ImageData imageData = (ImageData) msg.obj;
                        imageData.bitmap = createBitmapFromFile(imageData);
                        Message message = uiHandler.obtainMessage(1, imageData);
                        uiHandler.sendMessage(message);
                        break;
                    }
                    case MESSAGE_LOAD_FROM_ASSETS: {
                        ImageData imageData = (ImageData) msg.obj;
                        imageData.bitmap = createBitmapFromAssets(imageData);
                        Message message = uiHandler.obtainMessage(1, imageData);
                        uiHandler.sendMessage(message);
                        break;
                    }
                    case MESSAGE_STOP:{
                        // Quitting ends the worker's looper and so its thread. Loads
                        // sent afterwards are not processed.
                        Looper.myLooper().quit();
                        break;
                    }
                }
            }
        };

        this.context = context;
        if (useCache) {
            int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            // The cache budget is a sixteenth of the per-app memory class, in bytes: a memory
            // class of 64 MB gives 64 * 1048576 / 16 = 4194304 bytes, which is 4 MB.
            int cacheSize = 1024 * 1024 * memClass / 16;
            this.cache = new LruCache<String, Bitmap>(cacheSize) {
                // Entries are weighed in bytes to match the byte budget; a 500x400 RGB_565 bitmap
                // has 1000-byte rows and counts as 400000.
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getRowBytes() * value.getHeight();
                }
            };
        }

        this.uiHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                ImageData imageData = (ImageData) message.obj;
                Bitmap bitmap = imageData.bitmap;
                View view = imageData.view;
                String path = imageData.path;

                // Failed decodes are not cached, so a later load of the same path tries again.
                if (cache != null && bitmap != null) {
                    cache.put(path, bitmap);
                }

                // skip views that were reused for another path meanwhile
                if (view.getTag() == null || view.getTag().equals(path)) {
                    setBitmapToView(bitmap, view);
                }
            }
        };
    }

    public void load(String path, ImageView view) {
        doLoad(path, view, MESSAGE_LOAD);
    }

    public void load(String path, ImageZoomView view) {
        doLoad(path, view, MESSAGE_LOAD);
    }

    public void loadFromAssets(String path, ImageView view) {
        doLoad(path, view, MESSAGE_LOAD_FROM_ASSETS);
    }

    /**
     * A cache hit is applied at once on the caller's thread, without the tag check that the
     * asynchronous path uses.
     */
    private void doLoad(String path, View view, int message) {

        Bitmap bitmap = null;
        if (cache != null) {
            bitmap = cache.get(path);
        }

        if (bitmap != null) {
            setBitmapToView(bitmap, view);
            return;
        }


        Message msg = workerHandler.obtainMessage(message);
        ImageData data = new ImageData();
        data.view = view;
        data.path = path;
        msg.obj = data;
        workerHandler.sendMessage(msg);
    }

    private void setBitmapToView(Bitmap bitmap, View view) {
        // ImageZoomView is tested first, so a view that is both types takes this branch and gets
        // the bitmap even when it is null.
        if (view instanceof ImageZoomView) {
            ((ImageZoomView) view).setImage(bitmap);
        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            if (bitmap != null) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageBitmap(bitmap);
            } else {
                // A null bitmap, from a failed decode, shows the default icon centred instead of
                // stretched.
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageResource(R.drawable.icon_default);
            }
        }
    }


    private void prepareOptions(ImageData data, InputStream is) {
        // This first pass only reads the image bounds into options and returns no bitmap, but it
        // leaves the stream advanced, so callers close it and open a fresh one for the real
        // decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        options.inJustDecodeBounds = false;
        // The sample size is set to 2 on every call regardless of the bounds read, so each side is
        // halved: a 1000x800 image decodes to 500x400, a quarter of the pixels, and RGB_565 stores
        // each pixel in 2 bytes.
        options.inSampleSize = 2;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    private Bitmap createBitmap(ImageData data, InputStream is) {
        return BitmapFactory.decodeStream(is, null, options);
    }

    private Bitmap createBitmapFromFile(ImageData data) {
        Bitmap bitmap = null;
        try {
            InputStream is = new FileInputStream(data.path);
            prepareOptions(data, is);
            is.close();
            is = new FileInputStream(data.path);
            bitmap = createBitmap(data, is);
            is.close();
        } catch (Exception e) {
            Log.e(e);
        }
        return bitmap;
    }


    private Bitmap createBitmapFromAssets(ImageData data) {
        Bitmap bitmap = null;
        try {
            AssetManager assetManager = context.getAssets();
            InputStream is = assetManager.open(data.path);
            prepareOptions(data, is);
            is.close();
            is = assetManager.open(data.path);
            bitmap = createBitmap(data, is);
            is.close();
        } catch (IOException e) {
            Log.e(e);
        }

        return bitmap;
    }

    public void release() {
        if (cache != null) {
            cache.evictAll();
        }
        if (workerHandler != null) {
            // The stop message is queued behind loads already posted, so those still finish before
            // the looper quits.
            workerHandler.sendEmptyMessage(MESSAGE_STOP);
        }
    }

    /**
     * Carries one request from the caller to the worker and back; the worker fills bitmap and the
     * UI handler reads it after the message hand-off.
     */
    private static class ImageData {
        Bitmap bitmap;
        View view;
        String path;
    }
}
