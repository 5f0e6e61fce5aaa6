/*
 * Loads image bytes by URL, serving them from the "images" file store when a ready copy exists and
 * otherwise downloading them, then writes the bytes back to that store and reports through a
 * Listener on the event queue. get chooses a pool priority and queues handleRequest, which asks
 * getConnectionForRequest for a cached file or an HTTP connection, reads the whole body, stores it
 * and calls back. The currentlyLoadingUrls table marks URLs from the moment they are queued until
 * handleRequest finishes, and both it and the store are guarded by locking on the cache object.
 * ensureImagesAreCached layers a counting listener over the same path to report a whole batch,
 * while retainImages and releaseImage pin and unpin records.
 */
package com.cyvonix.common.local;

import com.cyvonix.common.net.ConnectionFactory;
import com.cyvonix.common.net.WrappedHttpConnection;
import com.cyvonix.common.utils.BackgroundThreadPool;
import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.StreamHelper;
import com.cyvonix.common.utils.WrappedConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ImageStore {

    private static final String TAG = "ImageStore";

    public interface Listener {
        public abstract void imageLoaded(String url, byte[] image);
        public abstract void imageLoadFailed(String url);
    }

    public interface BatchListener {
        public abstract void imagesLoaded();
        public abstract void imagesFailedToLoad();
    }
    
    /**
     * Pairs a URL with its listener so the queued runnable carries both into handleRequest.
     */
    private class Request {
        public String url;
        public Listener callback;
    }
    
    private static ImageStore instance;
    
    private FileStore cache;
    /**
     * Used as a set: each key and its value are the same URL.
     */
    private Hashtable currentlyLoadingUrls = new Hashtable(50);

    /**
     * Synchronized so concurrent first calls still build a single instance.
     */
    public static synchronized ImageStore getInstance() {
        if (instance == null) {
            instance = new ImageStore();
        }
        return instance;
    }
    
    private ImageStore() {
	cache = FileStoreFactory.get("images");
    }

    public static void getImage(String url, Listener callback) {
        getInstance().get(url, callback);
    }

    public void get(final String url, Listener callback) {
        get(url, callback, true);
    }
    
    public void get(final String url, Listener callback, boolean highPriority) {
        // cached images and ones that need downloading are queued differently
        boolean hasCached = false;
        // Checking readiness and marking the URL as loading under one lock means
        // ensureImagesAreCached sees the URL as in progress as soon as get returns.
        synchronized (cache) {
            if (cache.has(url)) {
                FileRecord record = cache.get(url);
                hasCached = record.isReady();
            }
            currentlyLoadingUrls.put(url, url);
        }
        
        final Request request = new Request();
        request.url = url;
        request.callback = callback;
        
        Runnable runnable = new Runnable() {
	    public void run() {
		handleRequest(request);
	    }
	};

        // Ready cached images go to the front at quick background priority, uncached high-priority
        // ones go to the front at UI-extras priority, and low-priority requests, cached or not, go
        // to the back at slow background priority; the trailing 30 is passed for the last two
        // cases only.
        if (highPriority) {
            if (hasCached) {
                BackgroundThreadPool.run(runnable, BackgroundThreadPool.PRIORITY_BG_QUICK, BackgroundThreadPool.ENQUEUE_FRONT);
            } else {
                BackgroundThreadPool.run(runnable, BackgroundThreadPool.PRIORITY_UI_EXTRAS, BackgroundThreadPool.ENQUEUE_FRONT, 30);
            }
        } else {
            BackgroundThreadPool.run(runnable, BackgroundThreadPool.PRIORITY_BG_SLOW, BackgroundThreadPool.ENQUEUE_BACK, 30);
        }
    }

    /**
     * A record that exists but is not ready counts as not cached, the same as a URL with no
     * record.
     */
    public boolean hasCached(String url) {
        synchronized (cache) {
            if (cache.has(url)) {
                FileRecord record = cache.get(url);
                return record.isReady();
            } else {
                return false;
            }
        }
    }
    
    public void ensureImagesAreCached(Vector urlList, final BatchListener callback) {
        Log.info(TAG, "Downloading " + urlList.size() + " image URLs");
	
        if (urlList.size() > 0) {
            final int urlsToDownloadCount = urlList.size();
            
            // setup a local listener
            Listener counter = new Listener() {
                // The batch ends once loads plus fails reach the list size, and any single failure
                // turns the outcome into imagesFailedToLoad; for three URLs with one already
                // cached and two downloaded, one of which fails, loads ends at 2 and fails at 1,
                // so imagesFailedToLoad is posted.
                int loads;
                int fails;
                int expectedLoads = urlsToDownloadCount;
                
                // With a null callback the counting still happens but nothing is reported;
                // otherwise the result is delivered through EventQueue.invokeLater.
                private void checkDone() {
                    if (expectedLoads <= loads + fails) {
                        if (callback != null) {
                            if (fails > 0) {
                                EventQueue.invokeLater(new Runnable() {
                                    public void run() {
                                        callback.imagesFailedToLoad();
                                    }
                                });
                            } else {
                                EventQueue.invokeLater(new Runnable() {
                                    public void run() {
                                        callback.imagesLoaded();
                                    }
                                });
                            }
                        }
                    }
                }
                
                public void imageLoaded(String url, byte[] imageData) {
                    Log.info(TAG, "ensureImagesAreCached finished loading " + url + ". " + expectedLoads + " images remaining");
                    loads++;
                    checkDone();
                }
                
                public void imageLoadFailed(String url) {
                    Log.info(TAG, "ensureImagesAreCached failed to load " + url + ". " + expectedLoads + " images remaining");
                    fails++;
                    checkDone();
                }
            };

            Enumeration en = urlList.elements();
            // Holding the cache lock across the loop keeps the loading and cached checks
            // consistent with the get calls made inside it, and since the lock is reentrant the
            // nested get and hasCached calls can take it again. A URL listed twice is counted as
            // loaded on its second appearance, because the first get already marked it as loading.
            synchronized (cache) {
                while (en.hasMoreElements()) {
                    String url = (String) en.nextElement();
                    if (currentlyLoadingUrls.containsKey(url) || hasCached(url)) {
                        // pretend we loaded it, it's being loaded or it's cached
                        counter.imageLoaded(url, null);
                    } else {
                        // add it to the download queue
                        get(url, counter, false);
                    }
                }
            }
        } else {
            // nothing to download
            if (callback != null) {
                // With an empty list the callback runs directly on the calling thread rather than
                // through the event queue.
                callback.imagesLoaded();
            }
        }
    }

    /** Add a collection of URLs to the permanent image cache. */
    public void retainImages(Vector urlList) {
        Log.info(TAG, "Permanently caching " + urlList.size() + " image URLs");

        Enumeration en = urlList.elements();
        synchronized (cache) {
            while (en.hasMoreElements()) {
                String url = (String)en.nextElement();
                FileRecord record;
                // Missing URLs get a record created by put(url) with no data, and retain is
                // applied whether or not the record is ready; handleRequest later writes data into
                // any record that is not ready.
                if (cache.has(url)) {
                    record = cache.get(url);
                } else {
                    record = cache.put(url);
                }
                record.retain();
            }
        }
    }

    /** Release a specific image URL from the permanent cache. */
    public void releaseImage(String url) {
        Log.info(TAG, "Releasing " + url + " from perm cache");

        synchronized (cache) {
            if (cache.has(url)) {
                FileRecord record = cache.get(url);
                record.release();
            } else {
                Log.error(TAG, "Attempted to release an uncached image");
            }
        }
    }

    public void clearCache()
    {
	cache.clear();
    }
    
    /**
     * Prefers a ready cached copy with nonzero size; a zero-length file is closed and ignored so
     * the request falls through to the network. Returns null when there is no usable cached copy
     * and ConnectionFactory reports no network.
     */
    private WrappedConnection getConnectionForRequest(final Request request) throws IOException {
        WrappedConnection con = null;
        
        synchronized (cache) {
            if (cache.has(request.url)) {
                FileRecord record = cache.get(request.url);
                if (record.isReady()) {
                    Log.info(TAG, "loading cached copy of " + request.url);
                    WrappedFile file = record.openConnection();
                    if (file.fileSize() > 0L) {
                        con = file;
                    } else {
                        StreamHelper.closeConnection(file);
                    }
                }
            }
        } 
            
        if (con == null) {
            if (ConnectionFactory.hasNetworkConnection()) {
                con = ConnectionFactory.openHttp(request.url);
            }
        }
        
        return con;
    }
    
    private void handleRequest(final Request request) {
        InputStream inputStream = null;
        DataInputStream dis = null;
        WrappedConnection con = null;
        final byte[] fileData;

        Log.info(TAG, "starting to load " + request.url);

        try {
            con = getConnectionForRequest(request);
            // If getConnectionForRequest returned null, this call throws and the request ends in
            // the catch block, reported as a failure.
            inputStream = con.getInputStream();

            dis = new DataInputStream(inputStream);

            // Stays -1 when the connection is neither a WrappedFile nor a WrappedHttpConnection,
            // or when getContentLength returns -1.
            int length = -1;
            if (con instanceof WrappedFile) {
                WrappedFile wrappedFile = (WrappedFile) con;
                length = (int) wrappedFile.fileSize();
            } else if (con instanceof WrappedHttpConnection) {
                WrappedHttpConnection wrappedHttpCon = (WrappedHttpConnection) con;
                length = wrappedHttpCon.getContentLength();
            }
            
            if (length == -1) {
                Log.warning(TAG, "NO CONTENT LENGTH! THIS WILL BE SLOW!");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                while (true) {
                    // With no known length the body is read one byte at a time until end of
                    // stream.
                    int ch = inputStream.read();
                    if (ch == -1)
                        break;
                    out.write(ch);
                }
                fileData = out.toByteArray();
                out.close();
            } else {
                if (length < 0) {
                    throw new IOException("Invalid content length " + length);
                }
                // grow the buffer as data actually arrives rather than
                // allocating the announced length up front
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int remaining = length;
                // Each read asks for at most what remains, so a length of 10000 asks for 4096,
                // 4096 and then 1808 bytes; a stream that ends early throws EOFException instead
                // of yielding short data.
                while (remaining > 0) {
                    int n = dis.read(buffer, 0, Math.min(buffer.length, remaining));
                    if (n == -1) {
                        throw new EOFException();
                    }
                    out.write(buffer, 0, n);
                    remaining -= n;
                }
                fileData = out.toByteArray();
                out.close();
            }

            synchronized(cache) {
                // Writes only when there is no ready copy, so a ready copy written meanwhile by
                // another request for the same URL is kept rather than overwritten.
                if (!cache.has(request.url) ||
                    !cache.get(request.url).isReady())
                {
                    cache.put(request.url, fileData);
                }
            }

            if (request.callback != null) {
                EventQueue.invokeLater(new Runnable() { public void run() { request.callback.imageLoaded(request.url, fileData); } });
            }

            Log.info(TAG, "finished loading " + request.url);

        } catch (Exception e) {
            // if we were reading from cache but failed
            // try again from the network
            synchronized(cache) {
                // A ready record is taken to mean the failed read came from the cache: the record
                // is removed and the request rerun, which then goes to the network since no cached
                // copy remains. The return skips the final currentlyLoadingUrls removal, which the
                // rerun performs itself.
                if (cache.has(request.url) && cache.get(request.url).isReady()) {
                    cache.remove(request.url);
                    Log.warning(TAG, "Cached data for " + request.url + " is invalid somehow. Throwing away.");
                    handleRequest(request);
                    return;
                }
            }
            
            Log.warning(TAG, "unable to load " + request.url + ". " + e.toString());
            e.printStackTrace();
            if (request.callback != null) {
                EventQueue.invokeLater(new Runnable() { public void run() { request.callback.imageLoadFailed(request.url); } });
            }
        } finally {
            StreamHelper.closeStream(dis);
            StreamHelper.closeStream(inputStream);
            StreamHelper.closeConnection(con);
        }

        // Runs after both success and failure, clearing the loading mark so later batches no
        // longer treat the URL as in progress.
        synchronized (cache) {
            currentlyLoadingUrls.remove(request.url);
        }
    }
}
