/*
 * Loads images by URL through three layers: an in-memory LRU of decoded bitmaps, files kept by
 * FileStorage, and downloads through WebClient. The synchronous path checks memory and then the
 * stored file, and never downloads. The asynchronous path groups concurrent requests for an equal
 * ImageDefinition under one background GetBitmapTask, which downloads if needed, decodes, and
 * hands bitmaps to the ImageView each listener returns. The two shared static structures, the
 * bitmap cache and the map of waiting subscribers, are each locked on themselves around every
 * access. Decoding retries with larger sample sizes when memory runs out.
 */
package com.dravodex.adianteapps.lib.core.storagemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.CustomAsyncTask;
import com.dravodex.adianteapps.lib.core.helper.MD5Helper;
import com.dravodex.adianteapps.lib.core.network.proxy.WebClient;
import com.dravodex.adianteapps.lib.core.storagemanager.storage.FileStorage;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class ImageStorageManager {
    
    /**
     * Read and filled only by syncGetBitmap, keyed by stored file name plus down-sample.
     */
    private static BitmapCache bitmapCache = null;
    /**
     * Holds the subscribers waiting on a pending task for each image definition. An entry lives
     * from the first request until the task removes it in generateGetBitmapOut or onError.
     */
    private static HashMap<ImageDefinition, List<GetBitmapSubscriber>> currentDownloads = null;
    
    static {
        // Initialize the cache
        int cacheSize = (int)Runtime.getRuntime().maxMemory() / 8;
        // Capacity is in bytes, matching BitmapCache.sizeOf; for example, a 64 MB heap limit gives
        // 8,388,608 bytes, room for about 209 bitmaps of 100x100 ARGB_8888 at 40,000 bytes each.
        bitmapCache = new BitmapCache(cacheSize);
        
        // Initialize full image downloads about-to-be structure
        currentDownloads = new HashMap<ImageDefinition, List<GetBitmapSubscriber>>();
    }
    
    /**
     * onOk returns the ImageView that should receive the bitmap, or null to decline it. The token
     * passed to both callbacks is the one asyncGetBitmap returned.
     */
    public interface GetBitmapListener {
        ImageView onOk(int externalToken, String url);
        void onError(int externalToken, String url);
    }
    
    public enum ImageStorageManagerPriority {
        DontDareRemoveMe,
        RemoveOthersIfPossible,
        RemoveMeWhenRequired
    }
    
    /**
     * A down-sample of 1 decodes at full size.
     */
    public static Bitmap syncGetBitmap(String url) {
        return syncGetBitmap(url, 1);
    }
    
    /**
     * Blocks the calling thread on file reading and decoding. Returns null when neither the memory
     * cache nor FileStorage has the image, because this path never downloads.
     */
    public static Bitmap syncGetBitmap(String url, int requestedDownSample) {
        FileInputStream fileInputStream = null;
        try {
            ImageDefinition imageDefinition;
            Bitmap resultBitmap;
    
            imageDefinition = new ImageDefinition();
            imageDefinition.url = url;
            imageDefinition.requestedDownSample = requestedDownSample;
            // Every down-sample shares the stored file but has its own bitmap in memory
            String memoryCacheKey = imageDefinition.getFileName() + "_" + requestedDownSample;
    
            // Check in the memory cache
            synchronized (bitmapCache) {
                resultBitmap = bitmapCache.get(memoryCacheKey);
            }
            // A memory hit returns the instance the cache still holds, so recycling it would leave
            // a recycled bitmap in the cache.
            if (resultBitmap != null) return resultBitmap;
    
            // Wasn't instantiated in memory, check the file cache
            fileInputStream = FileStorage.get(imageDefinition.getFileName());
    
            if (fileInputStream != null) {
                // decodeFileInputStream closes the stream itself; the close in the finally block
                // repeats it and any error there is swallowed.
                resultBitmap = decodeFileInputStream(imageDefinition, fileInputStream);
    
                // Only successful decodes are cached, so a failed decode is attempted again on the
                // next call.
                if (resultBitmap != null) {
                    synchronized (bitmapCache) {
                        bitmapCache.put(memoryCacheKey, resultBitmap);
                    }
                }
                return resultBitmap;
            }
        } finally {
            if(fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Throwable t) {
                    // Do nothing
                }
            }
        }
        return null;
    }
    
    public static int asyncGetBitmap(String url,
                                    ImageStorageManagerPriority priority,
                                    GetBitmapListener getBitmapListener)
    {
        return asyncGetBitmap(url, priority, 1, getBitmapListener);
    }
    
    /**
     * Returns at once with a random token; the listener is called later with that token, on
     * success or failure.
     */
    public static int asyncGetBitmap(String url,
                                     ImageStorageManagerPriority priority,
                                     int requestedDownSample,
                                     GetBitmapListener getBitmapListener)
    {
        // The listener is required because the task calls it unconditionally for every subscriber.
        if(getBitmapListener == null) throw new RuntimeException("getBitmapListener cannot be null");
        
        ImageDefinition imageDefinition = new ImageDefinition();
        imageDefinition.url = url;
        imageDefinition.requestedDownSample = requestedDownSample;

        return asyncGetBitmapSubscribe(imageDefinition, getBitmapListener);
    }
    
    /**
     * The view's drawable must be a BitmapDrawable or null, since it is cast without a check.
     */
    public static void recycleImageView(ImageView imageView) {
        BitmapDrawable bitmapDrawable;
        Bitmap bitmap = null;

        bitmapDrawable = (BitmapDrawable)imageView.getDrawable();
        if(bitmapDrawable != null) {
            bitmap = bitmapDrawable.getBitmap();
        }
        // The view is cleared before recycling so it never draws a recycled bitmap.
        imageView.setImageBitmap(null);
        if(bitmap != null) {
            bitmap.recycle();
        }
    }
    
    private static int asyncGetBitmapSubscribe(ImageDefinition imageDefinition,
                                               GetBitmapListener getBitmapListener)
    {
        List<GetBitmapSubscriber> subscribers;
        GetBitmapSubscriber getBitmapSubscriber;
        boolean getBitmapAlreadyExecuting = true;

        // Create a structure to hold information about the subscriber to be used in the completion callbacks for the GetBitmapTask
        getBitmapSubscriber = new GetBitmapSubscriber();
        // Any int value can come out, drawn independently on each call.
        getBitmapSubscriber.externalToken = (new Random()).nextInt();
        getBitmapSubscriber.getBitmapListener = getBitmapListener;

        synchronized (currentDownloads) {
            subscribers = currentDownloads.get(imageDefinition);
            // A missing list means no task is pending for this definition, so this caller starts
            // one. An existing list belongs to a task that has not yet claimed its subscribers,
            // and this caller simply joins it.
            if (subscribers == null) {
                getBitmapAlreadyExecuting = false;
                subscribers = new ArrayList<GetBitmapSubscriber>();
            }
            subscribers.add(getBitmapSubscriber);
            currentDownloads.put(imageDefinition, subscribers);
        }

        // The task is started after the lock is released. Definitions that differ only in
        // requestedDownSample get separate tasks, though they share one stored file.
        if(!getBitmapAlreadyExecuting) {
            // It's not being downloading, so it must be downloaded now
            GetBitmapIn getBitmapIn = new GetBitmapIn();
            getBitmapIn.imageDefinition = imageDefinition;
            (new GetBitmapTask()).executeAsync(getBitmapIn);
        }

        return getBitmapSubscriber.externalToken;
    }
    
    /**
     * Decodes the file, raising inSampleSize on each OutOfMemoryError up to three steps above the
     * requested value. For example, a request of 2 tries 2, 3, 4 and 5. Returns null if every
     * attempt gives no bitmap, and closes the stream it was last using either way.
     */
    private static Bitmap decodeFileInputStream(ImageDefinition imageDefinition, FileInputStream fileInputStream) {
        Bitmap bitmap = null;

        // Do a few retries to avoid OutOfMemory exceptions, do not exceed 3 extra down samplings
        for(
            int downSample = imageDefinition.requestedDownSample;
            downSample <= imageDefinition.requestedDownSample + 3;
            downSample++)
        {
            try {
                // Only retries are logged, so a first attempt that succeeds stays silent.
                if(downSample > imageDefinition.requestedDownSample) {
                    Log.e("AdianteApps", String.format("ImageStorageManager: Retrying image load with downSample=%d, (%s)", downSample, imageDefinition.url));
                }

                // A sample size of 1 means no sampling, so the plain decode is used.
                if(downSample == 1) {
                    bitmap = BitmapFactory.decodeStream(fileInputStream);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = downSample;
    
                    bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
                }
            } catch(OutOfMemoryError e) {
                bitmap = null;
                
                // The failed decode has consumed part of the stream, so a fresh one is opened
                // before the next, larger sample. If the file is gone, the OutOfMemoryError is
                // rethrown to the caller.
                if (fileInputStream != null) {
                    try { fileInputStream.close(); } catch(Throwable t) { /* Don't do anything here*/ }
                }
                fileInputStream = FileStorage.get(imageDefinition.getFileName());
                if (fileInputStream == null) throw e;
            }
            if(bitmap != null) break;
        }
        if(fileInputStream != null) {
            try { fileInputStream.close(); } catch(Throwable ignore) { /* Do nothing here */ }
        }
        if(bitmap == null) return null;

        // Tags the bitmap with the screen density, so it is drawn without density scaling.
        bitmap.setDensity(Configuration.getScreenDpi());

        return bitmap;
    }

    private static class GetBitmapIn {
        ImageDefinition imageDefinition;
        /**
         * When true, generateGetBitmapOut decodes one bitmap per subscriber and onOk delivers or
         * recycles each. When false, a single bitmap is decoded and later subscribers decode their
         * own from the file.
         */
        boolean generateCopiesForAllSubscribers = false;
    }
    
    private static class GetBitmapOut {
        Bitmap bitmap = null;
    }
    
    private static class GetBitmapSubscriber {
        int externalToken;
        GetBitmapListener getBitmapListener;
        /**
         * Filled only when copies are generated for all subscribers.
         */
        Bitmap bitmap = null;
    }

    private static class GetBitmapTask extends CustomAsyncTask<GetBitmapIn, GetBitmapOut> {

        /**
         * Set on the background path by generateGetBitmapOut. A null value in onError means the
         * failure happened before subscribers were claimed.
         */
        private List<GetBitmapSubscriber> finishedSubscribers = null;

        @Override
        protected GetBitmapOut executeInBackground(GetBitmapIn getBitmapIn) throws Throwable {
            // An already stored file skips the download entirely.
            FileInputStream fileInputStream = FileStorage.get(getBitmapIn.imageDefinition.getFileName());
            if (fileInputStream != null) {
                // Generate a GetBitmapOut instance and populate it
                return generateGetBitmapOut(getBitmapIn, fileInputStream);
            }
            
            // Download the image
            downloadImage(getBitmapIn.imageDefinition);

            // Populate a GetBitmapOut instance
            fileInputStream = FileStorage.get(getBitmapIn.imageDefinition.getFileName());
            // Reached when FileStorage.put returned without error but the file cannot be opened;
            // the exception routes to onError.
            if (fileInputStream == null) {
                throw new RuntimeException("ImageStorageManager: Image file SHOULD be stored, but it is NOT: " + getBitmapIn.imageDefinition.url);
            } else {
                // Generate a GetBitmapOut instance and populate it
                return generateGetBitmapOut(getBitmapIn, fileInputStream);
            }
            
        }
        
        @Override
        protected void onError(int token, GetBitmapIn getBitmapIn, Throwable t) {
            List<GetBitmapSubscriber> subscribers;

            // The subscribers were not claimed yet, so they are removed here. Without this, later
            // requests would join a list that no task will ever serve.
            if (finishedSubscribers == null){
                synchronized (currentDownloads){
                    subscribers = currentDownloads.remove(getBitmapIn.imageDefinition);
                }
            } else {
                subscribers = finishedSubscribers;
            }
            
            // Every listener in the list is told of the failure, each with its own token.
            if(subscribers == null || subscribers.size() == 0) {
                Log.e("AdianteApps", "ImageStorageManager: no subscribers to report ERROR");
                return;
            }
            
            Log.e("AdianteApps", "ImageStorageManager: could NOT retrieve image " + getBitmapIn.imageDefinition.url);
            
            for(GetBitmapSubscriber subscriber : subscribers) {
                subscriber.getBitmapListener.onError(subscriber.externalToken, getBitmapIn.imageDefinition.url);
            }
        }
        
        @Override
        protected void onOk(int token, GetBitmapIn getBitmapIn, GetBitmapOut getBitmapOut) {
            // Without claimed subscribers there is nobody to call, so the result is dropped.
            if (finishedSubscribers == null || finishedSubscribers.size() == 0){
                // Report the error
                Log.e("AdianteApps", "ImageStorageManager: no subscribers to deliver image");
                return;
            }
            
            for (GetBitmapSubscriber getBitmapSubscriber : finishedSubscribers) {
                // A null view means the subscriber no longer wants the image.
                ImageView imageView = getBitmapSubscriber.getBitmapListener.onOk(getBitmapSubscriber.externalToken, getBitmapIn.imageDefinition.url);

                if (getBitmapIn.generateCopiesForAllSubscribers) {
                    // Each subscriber has its own decoded bitmap to deliver
                    if (imageView == null) {
                        // A declined copy is recycled at once, since nothing else references it.
                        if (getBitmapSubscriber.bitmap != null) {
                            getBitmapSubscriber.bitmap.recycle();
                            getBitmapSubscriber.bitmap = null;
                        }
                    } else {
                        if (getBitmapSubscriber.bitmap == null) {
                            Log.e("AdianteApps", "ImageStorageManager: exception decoding bitmap for image " + getBitmapIn.imageDefinition.url);
                            getBitmapSubscriber.getBitmapListener.onError(getBitmapSubscriber.externalToken, getBitmapIn.imageDefinition.url);
                        } else {
                            // Replace the image shown, fading the view in if hidden
                            deliverBitmapToImageView(imageView, getBitmapSubscriber.bitmap);
                        }        
                    }
                } else {
                    // Deliver the single decoded bitmap once, decode a new one for every other subscriber
                    if (imageView != null) {
                        // Only the first subscriber with a view gets the shared bitmap. For
                        // example, with A declining and B and C returning views, B receives it and
                        // C decodes its own copy.
                        if (getBitmapOut.bitmap != null) {
                            // Replace the image shown, fading the view in if hidden
                            deliverBitmapToImageView(imageView, getBitmapOut.bitmap);
                            
                            // Clearing the field hands ownership to the view, so the final recycle
                            // below cannot touch a displayed bitmap.
                            getBitmapOut.bitmap = null;
                            
                        } else {
                            try {
                                // Errors from opening or decoding go only to this subscriber's
                                // onError; the others are unaffected.
                                deliverBitmapToImageView(imageView, ImageStorageManager.decodeFileInputStream(getBitmapIn.imageDefinition, FileStorage.get(getBitmapIn.imageDefinition.getFileName())));
                            } catch (Throwable t2) {
                                Log.e("AdianteApps", "ImageStorageManager: exception decoding copy for image " + getBitmapIn.imageDefinition.url);
                                getBitmapSubscriber.getBitmapListener.onError(getBitmapSubscriber.externalToken, getBitmapIn.imageDefinition.url);
                            }
                        }
                    }
                }
            }
            
            // Reached with a bitmap only if every subscriber declined, so it is recycled.
            if(getBitmapOut.bitmap != null){
                getBitmapOut.bitmap.recycle();
                getBitmapOut.bitmap = null;
            }
        }

        private void downloadImage(ImageDefinition imageDefinition) throws Throwable {
            try {
                // Stores the response body under the definition's file name; executeInBackground
                // reopens it from storage afterwards.
                InputStream is = WebClient.getInstance().get(imageDefinition.url, null);
                FileStorage.put(imageDefinition.getFileName(), is);
            } catch(WebClient.WebClientException e) {
                Log.e("AdianteApps", "ImageStorageManager: Error downloading image: " + imageDefinition.url, e);
                // Both known failures are logged and rethrown so the task's onError runs; any
                // other throwable propagates without this log.
                throw e;
            } catch(FileStorage.FileStorageException e) {
                Log.e("AdianteApps", "ImageStorageManager: Error storing image: " + imageDefinition.url, e);
                throw e;
            }
        }

        private GetBitmapOut generateGetBitmapOut(GetBitmapIn getBitmapIn, FileInputStream fileInputStream) {
            GetBitmapOut getBitmapOut;
            try {
                // Get the subscribers
                synchronized (currentDownloads){
                    // Claiming the list ends grouping for this definition, so a request arriving
                    // after this point starts a new task.
                    finishedSubscribers = currentDownloads.remove(getBitmapIn.imageDefinition);
                }

                if (finishedSubscribers == null || finishedSubscribers.size() == 0) {
                    // Report the error
                    throw new RuntimeException("ImageStorageManager: imageDefinition has NO subscribers");
                }

                // We have the image definition downloaded, for each subscriber element must be decoded to become a bitmap
                getBitmapOut = new GetBitmapOut();

                // Each decode closes its stream, so only the first subscriber uses the stream
                // passed in and the rest open their own.
                if(getBitmapIn.generateCopiesForAllSubscribers) {
                    // This should decode a copy for each subscriber
                    boolean processingFirstBitmap = true;

                    for(GetBitmapSubscriber getBitmapSubscriber : finishedSubscribers) {
                        if(processingFirstBitmap) {
                            processingFirstBitmap = false;
                            getBitmapSubscriber.bitmap = ImageStorageManager.decodeFileInputStream(getBitmapIn.imageDefinition, fileInputStream);

                        } else {
                            getBitmapSubscriber.bitmap = ImageStorageManager.decodeFileInputStream(getBitmapIn.imageDefinition, FileStorage.get(getBitmapIn.imageDefinition.getFileName()));
                        }
                    }
                } else {
                    // This should decode only one bitmap that will be later copied for each subscriber
                    getBitmapOut.bitmap = ImageStorageManager.decodeFileInputStream(getBitmapIn.imageDefinition, fileInputStream);
                    // A stored file that cannot be decoded goes to onError, for every waiting listener
                    if (getBitmapOut.bitmap == null) throw new RuntimeException("ImageStorageManager: could NOT decode image " + getBitmapIn.imageDefinition.url);
                }
            } finally {
                // decodeFileInputStream has normally closed it already; this also covers the
                // exception paths.
                if(fileInputStream != null){ 
                    try { fileInputStream.close(); } catch(Throwable t2) { /* Do nothing */ }
                }
            }
            
            return getBitmapOut;
        }

        private void deliverBitmapToImageView(ImageView imageView, Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);
            // A hidden view is faded in rather than shown abruptly. A view that is already visible
            // just swaps the bitmap.
            if (imageView.getVisibility() != View.VISIBLE){
                Animation animation = AnimationUtils.loadAnimation(imageView.getContext(), android.R.anim.fade_in);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Visibility is set when the fade starts, so the view is shown for the
                        // whole animation.
                        imageView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // Do nothing
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Do nothing
                    }
                });
                imageView.startAnimation(animation);
            }
        }
        
     }

    /*
     * ImageDefinition - identifies a single image, two images with the same ImageDefinition fields are the same image
     * IMPORTANT: Make sure that ALL members of this class participate of equals and hashCode functions
     * */
    private static class ImageDefinition {
        String url = null;
        int width = 0;
        int height = 0;
        /**
         * Part of equality but not of the file name, so every down-sample reads the same stored
         * file.
         */
        int requestedDownSample = 1;

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            // Exact class match is required, so a subclass instance never equals a plain one.
            if (o != null && o.getClass().equals(this.getClass())) {
                ImageDefinition other = (ImageDefinition) o;
                result =
                    (url == null ? other.url == null : url.equals(other.url)) &&
                    (width == other.width) &&
                    (height == other.height) &&
                    (requestedDownSample == other.requestedDownSample);
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Equal definitions build equal strings, which keeps this consistent with equals.
            // Unequal ones may collide, for example width 1 and height 23 versus width 12 and
            // height 3, and equals then tells them apart.
            String reference = url + width + height + requestedDownSample;
            return reference.hashCode();
        }

        public String getFileName(){
            // With width and height at their default 0, the name is the url's MD5 followed by
            // "_0_0".
            return MD5Helper.md5(url) + "_" + width + "_" + height;
        }
    }

    private static class BitmapCache extends LruCache<String, Bitmap> {

        public BitmapCache(int maxSize) {
            super(maxSize);
            
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Both branches measure the bitmap's pixel bytes; for example, 100 rows of 400 bytes
            // gives 40,000. getByteCount is only called on API level 12 and above.
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) ?
                    bitmap.getByteCount() :
                    bitmap.getRowBytes() * bitmap.getHeight();
        }
    }
}
