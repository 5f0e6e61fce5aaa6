/*
 * Live wallpaper that tiles the signed-in user's heavy-rotation album art in a two-column grid and
 * keeps replacing one random tile by sliding its cover sideways. Each engine logs in from stored
 * credentials if needed, loads the heavy-rotation list and collects one bitmap per album from
 * ImageCache. Up to eight bitmaps go to visibleBitmaps and the rest queue in hiddenBitmaps. While
 * loading is set, drawFrame draws nothing. Once every image is in, a frame is posted, and
 * drawFrame then reposts itself every 40 ms while visible, with drawWallpaper advancing the slide
 * and swapping bitmaps between the lists.
 */
package com.cyvonix.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.cyvonix.android.RdioExceptionHandler;
import com.cyvonix.common.data.Album;
import com.cyvonix.common.data.ListModel;
import com.cyvonix.common.data.Model;
import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.Log;

import java.util.Random;
import java.util.Vector;

public class HeavyRotationWallpaperService extends WallpaperService {
    /**
     * Shared by all engines in the process. ImageCache.get returns it for an uncached image, and
     * the loader uses that to tell cached images from pending ones.
     */
    private static BitmapDrawable defaultIcon = null;
    /**
     * Created with the service, so every frame and the load-complete post run on the thread that
     * built it.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();

        if( defaultIcon == null ) {
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.bkg_album_placeholder);
            defaultIcon = new BitmapDrawable(b);
            defaultIcon.setFilterBitmap(false);
            defaultIcon.setDither(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        // Each call yields an independent engine with its own bitmap lists and its own load; only
        // the placeholder is shared.
        return new HeavyRotationEngine();
    }

    class HeavyRotationEngine extends Engine implements Session.SessionListener {
        private final String TAG = "HeavyRotationEngine";
        private ImageCache mImageCache;
        /**
         * Kept so onDestroy can unregister the loader's cache listener if the engine goes away
         * mid-load.
         */
        private ImageCache.Listener mImageCacheListener;
        private boolean mVisible;
        private Paint mPaint;
        private int mWidth;
        private int mHeight;
        /**
         * Tiles on screen: index i is drawn at column i%2, row i/2. The loader caps it at eight,
         * giving four rows.
         */
        private Vector<Bitmap> visibleBitmaps;
        /**
         * Albums not on screen, used as a first-in, first-out queue by drawFrame and
         * drawWallpaper.
         */
        private Vector<Bitmap> hiddenBitmaps;
        private Random rand;
        /**
         * Set from loadBitmaps until the load ends, and drawFrame draws nothing while it is true.
         * It is volatile so a write on one thread is seen on others.
         */
        private volatile boolean loading = false;

        /**
         * Edge length of a square tile in pixels, taken as half the surface width when the list
         * loads.
         */
        private int dimension;
        /**
         * Size of the loaded list. The load counts as complete when both bitmap lists together
         * hold this many.
         */
        private int hrSize;
        /**
         * Slide state kept across frames while animating is true: the visible index being
         * replaced, its grid cell, the horizontal offset so far, and the outgoing and incoming
         * bitmaps.
         */
        private int animationIndex;
        private int baseX;
        private int baseY;
        private int step;
        private Bitmap toHide;
        private Bitmap toShow;
        private boolean animating;

        HeavyRotationEngine() {
            super();
            animating=false;
            mImageCache = ImageCache.getInstance();
            visibleBitmaps = new Vector<Bitmap>(16);
            hiddenBitmaps = new Vector<Bitmap>(16);

            // The lighting filter multiplies each colour channel by 0x77/0xFF and adds 1, so all
            // art is drawn at roughly 47% brightness.
            mPaint = new Paint(0x777777);
            ColorFilter filter = new LightingColorFilter(0x777777, 0x000001);
            mPaint.setColorFilter(filter);

            rand=new Random();

            Log.info(TAG, "HeavyRotationEngine created, dispatching bitmap load");
            loading=false;
            // Loading starts as soon as the engine is constructed, before any surface size is
            // known.
            loadBitmaps();
        }

        private void loadBitmaps(){
            // Only one load at a time. The flag is cleared once every image has arrived, the list
            // fails to load or is empty, or the login fails.
            if(loading){
                Log.warning(TAG, "already loading, aborting");
                return;
            }

            loading=true;
            // First, log in
            if (Session.getInstance().isLoggedIn() && !Session.getInstance().isOffline()) {
                onSessionReady();
            } else { // not logged in yet, so log in with the stored credentials
                Log.warning(TAG, "Not logged in");
                // Registered before logIn so the ready or error callback reaches this engine;
                // onSessionReady and onSessionError remove it again.
                Session.getInstance().addListener(this);
                String username = SettingsStore.getUserName();
                String password = SettingsStore.getPassword();
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                    Log.info(TAG, "Attempting to login now");
                    Session.getInstance().logIn(username, password);
                } else {
                    // Without stored credentials only a toast is shown and no login is attempted.
                    Toast.makeText(HeavyRotationWallpaperService.this, "Unable to load Heavy Rotation wallpaper because you are not logged in.", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onSessionConnecting() {
            Log.info(TAG, "Session connecting");
        }

        @Override
        public void onSessionReady() {
            Log.info(TAG, "Session ready");
            // This also runs directly from loadBitmaps, so it checks login and online state
            // itself.
            if (Session.getInstance().isLoggedIn() && !Session.getInstance().isOffline()) {
                long userID = Session.getInstance().getCurrentUser().getID();
                Log.info(TAG, "Session logged in and online, loading Heavy Rotation for " + userID);
                final ListModel heavyRotationList = Album.heavyRotationForUser(userID, true);
                heavyRotationList.addListener(new Model.Listener(){
                            @Override
                            public void onModelStartedLoading(Model model) {
                                Log.info(TAG, "Started to load Heavy Rotation model");
                            }

                            @Override
                            public void onModelLoaded(Model model) {
                                Log.info(TAG, "Loaded heavy rotation");
                                final ListModel hrList = (ListModel)model;
                                // Detaching on the first load means this loader runs once per list
                                // request.
                                hrList.removeListener(this);
                                Log.info(TAG, "Starting bitmap loading thread");

                                new Thread("Bitmap"){
                                    public void run(){
                                        // Each URL is added before it is requested, then removed
                                        // when its bitmap is taken, either right after get or in
                                        // the cache callback.
                                        final Vector<String> pendingUrls = new Vector<String>();
                                        ImageCache.Listener imageCacheListener = new ImageCache.Listener(){
                                            public void onImageCacheUpdated(String url) {
                                                // URLs that are unknown or already handled return
                                                // early, so each album is counted once and other
                                                // users of the shared cache do not change the count.
                                                if(!pendingUrls.remove(url)){
                                                    return;
                                                }
                                                Log.info(TAG, "onImageCachedUpdated got image for " + url);
                                                BitmapDrawable bd = mImageCache.get(url, defaultIcon);

                                                // Same split as the loop below: the first eight
                                                // arrivals fill the grid and later ones join the
                                                // hidden queue, so screen order follows arrival
                                                // order.
                                                if( visibleBitmaps.size() < 8 ) {
                                                    visibleBitmaps.add(bd.getBitmap());
                                                } else {
                                                    hiddenBitmaps.add(bd.getBitmap());
                                                }

                                                // The image that completes the set unregisters this
                                                // listener, clears loading and posts the first frame
                                                // through mHandler.
                                                if(visibleBitmaps.size()+hiddenBitmaps.size()==hrSize){
                                                    mImageCache.removeListener(this);
                                                    Log.info(TAG, "Done loading Heavy Rotation");
                                                    loading=false;

                                                    Log.info(TAG, "Triggering drawFrame() on mHandler");
                                                    mHandler.post(new Runnable() {
                                                        public void run() {
                                                            Log.info(TAG, "Runnable drawFrame() running now");
                                                            drawFrame();
                                                        }
                                                    });
                                                }
                                            }
                                        };
                                        mImageCache.addListener(imageCacheListener);
                                        mImageCacheListener = imageCacheListener;
                                        // Fixed before any request so the cache callback can
                                        // compare against it.
                                        hrSize=hrList.list.size();
                                        for (int i = 0; i < hrList.list.size(); i++) {
                                            final Album thisAlbum = (Album)hrList.list.elementAt(i);
                                            // With a 720-pixel-wide surface, tiles and the
                                            // requested artwork are 360 pixels square.
                                            dimension = mWidth/2;
                                            String url = mImageCache.urlForModel(thisAlbum, dimension, dimension);
                                            Log.info(TAG, "Requesting imagecache to load from url: " + url);
                                            pendingUrls.add(url);
                                            BitmapDrawable bd = mImageCache.get(url, defaultIcon, true);
                                            // Anything other than the placeholder means the image
                                            // was already cached and is used at once. The
                                            // placeholder means it will arrive through the
                                            // listener.
                                            if( bd != defaultIcon ) {
                                                pendingUrls.remove(url);
                                                Log.info(TAG, "Got a non-default image back from imagecache: " + url);
                                                if( visibleBitmaps.size() < 8 ) {
                                                    visibleBitmaps.add(bd.getBitmap());
                                                } else {
                                                    hiddenBitmaps.add(bd.getBitmap());
                                                }
                                            } else {
                                                Log.info(TAG, "ImageCache will load " + url);
                                            }
                                        }
                                        // All of them cached: no cache callback will end the load.
                                        if(hrSize>0 && visibleBitmaps.size()+hiddenBitmaps.size()==hrSize){
                                            mImageCache.removeListener(imageCacheListener);
                                            loading=false;
                                            mHandler.post(mDrawCube);
                                        } else if(hrSize==0){
                                            mImageCache.removeListener(imageCacheListener);
                                            loading=false;
                                        }
                                    }
                                }.run();
                            }

                            @Override
                            public void onModelError(Model model) {
                                Log.error(TAG, "Loading heavy rotation list failed");
                                // Clearing loading lets the next drawFrame with no bitmaps start a
                                // new load.
                                loading=false;
                            }
                        }
                );
                Log.info(TAG, "Removing session listener");
                // The session listener is only needed until the list request is made.
                Session.getInstance().removeListener(this);
            } else {
                Log.error(TAG, "Session is ready, but unable to proceed:");
                Log.error(TAG, "User logged in? " + Session.getInstance().isLoggedIn());
                Log.error(TAG, "Offline? " + Session.getInstance().isOffline());
            }
        }

        @Override
        public void onSessionError(Exception e) {
            Log.error(TAG, "Session error", e);
            Session.getInstance().removeListener(this);
            // As with a list error, clearing the flag lets a later drawFrame retry.
            loading=false;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
            RdioExceptionHandler.addActivityToTracelog("HeavyRotationWallpaper -- created");
        }

        @Override
        public void onDestroy() {
            RdioExceptionHandler.addActivityToTracelog("HeavyRotationWallpaper -- destroyed");

            super.onDestroy();
            // Cancels any queued frame and drops this engine from the session and image cache
            // singletons, so no callback runs against a destroyed engine.
            mHandler.removeCallbacks(mDrawCube);
            Session.getInstance().removeListener(this);
            if (mImageCacheListener != null) {
                mImageCache.removeListener(mImageCacheListener);
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Becoming visible draws at once, which also schedules the next frame. Hiding cancels
            // the queued frame, and drawFrame reposts only while mVisible is true.
            mVisible = visible;
            if (visible) {
                drawFrame();
            } else {
                mHandler.removeCallbacks(mDrawCube);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Used to clamp the dirty rectangle; tile size comes from the width only when a list
            // loads.
            mWidth = width;
            mHeight = height;
            drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mVisible = false;
            // Stops the frame loop, since no surface is left to draw on.
            mHandler.removeCallbacks(mDrawCube);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
            // Scrolling between home screens triggers a redraw, but the offsets themselves are not
            // used.
            drawFrame();
        }

        /**
         * Posted and cancelled by identity, so removeCallbacks(mDrawCube) removes only these
         * posts, not the separate Runnable posted when loading completes.
         */
        private final Runnable mDrawCube = new Runnable() {
            public void run() {
                drawFrame();
            }
        };

        void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            // These early returns schedule no next frame. Frames restart on a later visibility,
            // surface or offset change, or on the load-complete post.
            if(holder.isCreating()){
                return;
            }
            if(loading){
                return;
            }
            // With nothing to show, a new load begins and no frame is scheduled.
            if(hiddenBitmaps.size()+visibleBitmaps.size()==0){
                Log.error(TAG, "No bitmaps found, pausing and reloading");
                loadBitmaps();
                return;
            }

            Canvas c = null;
            try {
                if(!animating){
                    // Starts a new slide by picking a random visible tile and converting its index
                    // to a grid cell. Index 5 gives baseX 1 and baseY 2, the right tile of the
                    // third row.
                    animationIndex = rand.nextInt(visibleBitmaps.size());
                    baseX = animationIndex%2;
                    baseY = animationIndex/2;

                    toHide = visibleBitmaps.get(animationIndex);
                    // Takes the head of the hidden queue. The outgoing bitmap joins the tail when
                    // its slide ends, so hidden albums cycle in turn. With none hidden (eight
                    // albums or fewer) the tile slides off its own art.
                    toShow = hiddenBitmaps.isEmpty() ? toHide : hiddenBitmaps.remove(0);

                    animating=true;
                }

                // The rectangle covers only the sliding tile, clamped to the surface. With
                // dimension 360 and cell (1,2) it is left 360, top 720, right 720, bottom 1080.
                int left=baseX*dimension;
                int top=baseY*dimension;
                int right  = left+dimension;
                int bottom = top+dimension;
                if(left   < 0      ) left   = 0;
                if(right  > mWidth ) right  = mWidth;
                if(top    < 0      ) top    = 0;
                if(bottom > mHeight) bottom = mHeight;
                c = holder.lockCanvas(new Rect(left, top, right, bottom)); // only redraw the animating tile
                if (c != null) {
                    drawWallpaper(c);
                }else{
                    Log.warning(TAG, "canvas returned was null");
                }
            } finally {
                // A canvas is posted only if one was locked, and the post still happens if drawing
                // throws.
                if (c != null)
                    holder.unlockCanvasAndPost(c);
            }

            // Do it all again!
            mHandler.removeCallbacks(mDrawCube);
            if (mVisible) {
                // About 25 frames per second while visible.
                mHandler.postDelayed(mDrawCube, 40);
            }
        }

        void drawWallpaper( Canvas c ) {
            // Draws every other visible tile. Drawing outside the locked dirty rectangle is
            // clipped, so on screen only the sliding cell changes.
            for(int i=0;i<visibleBitmaps.size();i++){
                if(i==animationIndex){
                    continue;
                }
                final int x = i%2;
                final int y = i/2;
                final Bitmap b = visibleBitmaps.get(i);
                c.drawBitmap(b, dimension*x, dimension*y, mPaint);
            }
            // The incoming art is drawn fixed in the cell first, then the outgoing art is drawn on
            // top, shifted by step, uncovering it.
            c.drawBitmap(toShow, baseX*dimension, baseY*dimension, mPaint);
            // Left-column tiles slide left and right-column tiles slide right, two pixels per
            // frame, so each leaves toward its nearer edge.
            if(baseX==0){
                step-=2;
            }else{
                step+=2;
            }
            c.drawBitmap(toHide, baseX*dimension+step, baseY*dimension, mPaint);

            // The slide ends once the offset passes the tile width. With dimension 360 that takes
            // 181 frames, about 7.2 seconds at 40 ms each. The incoming bitmap then takes the
            // slot, and the outgoing one joins the end of the hidden queue unless no albums were
            // hidden and both are the same bitmap.
            if(Math.abs(step)>dimension){
                animating=false;
                step=0;
                visibleBitmaps.remove(animationIndex);
                visibleBitmaps.insertElementAt(toShow, animationIndex);
                if (toShow != toHide) hiddenBitmaps.add(toHide);
            }
        }
    }
}
