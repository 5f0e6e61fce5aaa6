/*
 * Serves authorised songs over HTTP on a loopback-only port so a player can fetch them by URL.
 * makeSongURL stores each song request in a small map under a random hex key and returns a /m/ URL
 * carrying that key. The accept thread that init starts hands each socket to a worker, and
 * MusicHandler looks up the key and picks an entity. A locally stored song is streamed by
 * decrypting its file chunk by chunk, and any other song is relayed from an HttpSongConnection,
 * reusing the one opened ahead of time when it matches. The key map's monitor also guards the
 * single shared preparedConnection slot, and init must run before getSongURL.
 */
package com.cyvonix.android.httpserver;

import com.cyvonix.android.crypto.AndroidCryptoHelper;
import com.cyvonix.android.crypto.NativeCryptoHelper;
import com.cyvonix.common.crypto.EncryptedFile;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.local.AudioStore;
import com.cyvonix.common.net.HttpSongConnection;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.StreamHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpServerConnection;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class ContentServer {

    private static final String TAG = "ContentServer";

    private static final String HEADER_RANGE = "Range";
    /**
     * Captures the first number of a byte range: for "bytes=500-999" or "bytes=500-", replaceAll
     * with "$1" leaves "500". A value that does not match, such as "bytes=-500", is left whole and
     * then fails to parse.
     */
    private static final String HEADER_RANGE_BYTEREGEX = "bytes=(\\d+)-.*";

    /**
     * Holds at most one connection opened ahead of a request. setupStreamingConnection fills it
     * and MusicHandler takes or discards it, both under the authorisedRequests monitor.
     */
    private static HttpSongConnection preparedConnection;
    /**
     * Set once by init; getSongURL dereferences it, so calling getSongURL before init throws
     * NullPointerException.
     */
    private static ContentServer instance;

    /**
     * Source of the key bytes; only a key issued by makeSongURL lets a URL be served.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * What a key stands for: the song and the stream options passed to every HttpSongConnection
     * opened for it.
     */
    private static final class Request {
        Song song;
        String streamType;
        boolean manualPlay;
    }
    /**
     * Access-ordered map of keys to requests, also used as the lock for preparedConnection. Each
     * get by the handler counts as a use, so eviction drops the least recently used key, not the
     * oldest one.
     */
    private static final Map<String, Request> authorisedRequests = new LinkedHashMap<String, Request>(
            16, 0.75f, true) {
        private static final int MAX_ENTRIES = 16;

        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, Request> eldest) {
            // Once a seventeenth key is put, the least recently used key is dropped, and its URL
            // then fails in the handler with an HttpException.
            return size() > MAX_ENTRIES;
        }
    };

    /**
     * Authorises a song for streaming and returns the local URL through which the
     * content server serves it.
     * @param song song to get the URL for.
     * @param streamType requested stream type
     * @param manualPlay whether the playback is manual or not
     * @return url to play via content server
     */
    public static String getSongURL(Song song, String streamType, boolean manualPlay) {
        return instance.makeSongURL(song, streamType, manualPlay);
    }

    /**
     * Starts the server on the first call; later calls do nothing while instance is set.
     */
    public static void init() {
        if (instance == null) {
            instance = new ContentServer();
            instance.start();
        }
    }

    /**
     * The URL is returned only after setupStreamingConnection, which may block while it opens a
     * remote stream.
     */
    private String makeSongURL(Song song, String streamType, boolean manualPlay) {
        Request request = new Request();
        request.song = song;
        request.streamType = streamType;
        request.manualPlay = manualPlay;

        String key = newRequestKey();
        // The key is registered under the lock handle uses, and the connection is prepared before
        // the URL is returned. A request for this key can only arrive once preparedConnection
        // already belongs to this song, or is null.
        synchronized(authorisedRequests) {
            authorisedRequests.put(key, request);
        }
        setupStreamingConnection(request);

        // The port must match the one that start binds the server socket to.
        String url = "http://127.0.0.1:" + 17541 + "/m/" +
            key;

        return url;
    }

    /**
     * Turns 16 random bytes into 32 lowercase hex characters, two per byte. Masking with 0xff
     * turns a byte of -1 into 255, printed "ff", rather than a sign-extended int.
     */
    private static String newRequestKey() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Drops any leftover prepared connection, then, for a song not yet stored locally, opens a new
     * one and publishes it. The slow open runs outside the lock so the handler is not held up;
     * only reads and writes of preparedConnection are guarded.
     */
    private void setupStreamingConnection(Request authorisedRequest) {

        synchronized (authorisedRequests) {
        if (preparedConnection != null) {
            Log.warning(TAG, "Old preparedPlayer found. Unexpected.");
            try {
                preparedConnection.close();
            } catch (IOException e) {
                Log.error(TAG, "Failed to close old connection?", e);
            }
            preparedConnection = null;
        }
        }

        // For a stored song the slot stays null and the handler streams the file instead.
        if (AudioStore.getInstance().isReadyToStream(authorisedRequest.song)) {
            // If the track is already downloaded, no need to prepare a stream
            return;
        }
        HttpSongConnection connection = null;
        try {
            connection = new HttpSongConnection(authorisedRequest.song, authorisedRequest.streamType, authorisedRequest.manualPlay, 0);
            // Opens the remote stream now, with a timeout of 3,600,000 ms (one hour), so the first
            // request can start on a connection that is already open.
            connection.getInputStream(1000 * 60 * 60);
        } catch (Exception e) {
            Log.error(TAG, "Failed to close old connection?", e);
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e1) {
                Log.error(TAG, "Could not close failed connection", e);
            }
            // On any failure the slot stays null and the handler opens its own connection for the
            // request.
            connection = null;
        }
        if (connection != null) {
            synchronized (authorisedRequests) {
                // Another call may have stored a connection while this one was opening; that one
                // is closed so only the newest connection is kept.
                if (preparedConnection != null) {
                    try {
                        preparedConnection.close();
                    } catch (Exception e) {
                        Log.error(TAG, "Failed to close old connection?", e);
                    }
                }
                preparedConnection = connection;
            }
        }
    }

    /**
     * Runs the accept loop on its own non-daemon thread, so the server keeps the process alive,
     * while each connection gets a daemon worker.
     */
    private void start() {

        Thread t = new Thread(new Runnable() {
            public void run() {
                ServerSocket serverSocket = null;
                try {
                    // Allows a backlog of 50 pending connections and binds to loopback, so only
                    // local clients can connect.
                    serverSocket = new ServerSocket(17541, 50, InetAddress.getByName("127.0.0.1"));
                } catch (IOException e) {
                    Log.error("Uh oh, unable to open port for ContentServer");
                    // Without the socket the thread ends, and no URL from makeSongURL can be
                    // served.
                    return;
                }
                HttpParams params = new BasicHttpParams();
                // Each socket read times out after 30 seconds; params is shared by the service and
                // every bound connection.
                params
                .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 30*1000)
                .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8192)
                .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, true)
                .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
                .setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30*1000)
                .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "ContentServer/1.1");

                // Set up the HTTP protocol processor
                BasicHttpProcessor httpproc = new BasicHttpProcessor();
                httpproc.addInterceptor(new ResponseDate());
                httpproc.addInterceptor(new ResponseServer());
                httpproc.addInterceptor(new ResponseContent());
                httpproc.addInterceptor(new ResponseConnControl());

                // Set up our request handlers
                HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
                // Every path under /m/ goes to MusicHandler, which reads the key from the last
                // path segment.
                registry.register("/m/*", new MusicHandler());

                // create the request handler
                HttpService httpService = new HttpService(httpproc,
                        new DefaultConnectionReuseStrategy(),
                        new DefaultHttpResponseFactory());
                httpService.setParams(params);
                httpService.setHandlerResolver(registry);

                // An accept error is logged and the loop goes on; it ends only when this thread is
                // interrupted.
                while (!Thread.interrupted()) {
                    try {
                        // Set up incoming HTTP connection
                        Socket socket = serverSocket.accept();
                        DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
                        conn.bind(socket, params);

                        // Start worker thread
                        Thread t = new WorkerThread(httpService, conn);
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        Log.error(TAG, "Error accepting socket connection", e);
                    }
                }
            }
        }, ContentServer.class.getSimpleName());
        t.setDaemon(false);
        t.start();
    }

    /**
     * Serves the requests on one connection in turn, so a keep-alive client can send several
     * requests on the same socket.
     */
    static class WorkerThread extends Thread {
        private final HttpService httpservice;
        private final HttpServerConnection conn;

        public WorkerThread(
                final HttpService httpservice,
                final HttpServerConnection conn) {
            super(ContentServer.class.getSimpleName() + " Worker");
            this.httpservice = httpservice;
            this.conn = conn;
        }

        @Override
        public void run() {
            Log.info(TAG, "New connection thread");
            // One context serves the whole connection and is shared by its requests.
            HttpContext context = new BasicHttpContext(null);
            try {
                // Ends when the client or the reuse strategy closes the connection, or on the
                // first exception.
                while (!Thread.interrupted() && this.conn.isOpen()) {
                    this.httpservice.handleRequest(this.conn, context);
                }
            } catch (ConnectionClosedException ex) {
                Log.info(TAG, "Client closed connection");
            } catch (IOException ex) {
                Log.error(TAG, "I/O error: " + ex.getMessage());
            } catch (HttpException ex) {
                Log.info(TAG, "Unrecoverable HTTP protocol violation: " + ex.getMessage());
            } finally {
                try {
                    // Shutdown runs on every exit, including a normal one, and its own error is
                    // ignored.
                    this.conn.shutdown();
                } catch (IOException ignore) {}
            }
        }

    }

    /**
     * Relays a remote song to the client from an HttpSongConnection. The entity owns the
     * connection and closes it after writeTo, so it serves one response only.
     */
    final static class HttpStreamEntity extends AbstractHttpEntity {

        /**
         * Set lazily by getContent; it stays null until the stream is opened.
         */
        private InputStream inStream;
        private HttpSongConnection connection;
        private long id;
        private int startOffset;

        private final static int BUFFER_SIZE = 128*1024 ;

        /**
         * Adopts the prepared connection, which was opened from the start of the song, so
         * startOffset stays 0.
         */
        public HttpStreamEntity(HttpSongConnection connection) throws IOException {
            this.connection = connection;
            setContentType("audio/mpeg");
            this.id = connection.getSong().getID();

            Log.info(TAG, "Created HttpStreamEntity using prepared connection");
        }

        public HttpStreamEntity(Song song, String streamType, boolean manualPlay, int startOffset) throws IOException {
            connection = new HttpSongConnection(song, streamType, manualPlay, startOffset);
            this.startOffset = startOffset;
            setContentType("audio/mpeg");

            Log.info(TAG, "Created HttpStreamEntity using new connection");
            this.id = song.getID();
        }

        /**
         * Opens the input stream on the first call with a 2000 ms timeout, then returns the same
         * stream each time.
         */
        public InputStream getContent() throws IOException, IllegalStateException {
            Log.info(TAG, "Getting stream");
            if (connection != null && inStream == null) {
                inStream = connection.getInputStream(2000);
            }
            return inStream;
        }

        @Override
        public long getContentLength() {
            int length;

            if (connection == null) {
                return -1;
            }

            // The stream is opened before getLength is read. A length of 0 is reported as -1,
            // which HttpCore treats as unknown. getLength counts the whole song; the body starts
            // at the offset.
            if (connection != null && inStream == null) {
                try {
                    getContent();
                } catch (IOException e) {
                    Log.error(TAG, "Could not start stream!", e);
                }
            }

            // For a song of 1000 bytes requested from offset 200 this returns 800. An open failure
            // above is only logged, and the length is still read.
            length = connection.getLength();
            if (length == 0) {
                Log.error(TAG, "Length was 0, getContentLength() returning -1");
            }

            // Need to return -1 to indicate unknown content length.
            return (length == 0) ? -1 : length - startOffset;
        }

        @Override
        public boolean isRepeatable() {
            return false;
        }

        public boolean isStreaming() {
            return true;
        }

        /**
         * Reads until the stream ends, flushing after each chunk, and closes both the stream and
         * the connection on every exit.
         */
        public void writeTo(final OutputStream outstream) throws IOException {
            if (connection != null) {
                outstream.flush();
                int count;
                byte[] tmp = new byte[BUFFER_SIZE];

                try {
                    // Besides giving the count for the log, this call opens inStream if getContent
                    // has not, so the reads below have a stream.
                    long total = getContentLength();
                    long bytesRemaining = total;
                    while (true) {
                        count = inStream.read(tmp, 0, BUFFER_SIZE);
                        if (count == -1) {
                            Log.info(TAG, "Read returned -1. Finished.");
                            return;
                        }
                        outstream.write(tmp, 0, count);
                        outstream.flush();
                        // bytesRemaining is only logged; the loop stops at end of stream, not when
                        // this count reaches zero.
                        bytesRemaining -= count;

                        Log.info(TAG, "sent more, " + new Long(bytesRemaining).toString() + " remaining for track " + this.id);
                    }
                } catch (Exception e) {
                    Log.warning(TAG, "Error writing to stream.", e);
                    // IOExceptions pass through unchanged; anything else is wrapped so that
                    // writeTo only throws its declared type.
                    if (e instanceof IOException) {
                        // Throw e to notify the underlying stack about the error
                        throw (IOException)e;
                    }
                    throw new IOException(e);
                } finally {
                    StreamHelper.closeStream(inStream);
                    StreamHelper.closeConnection(connection);
                }
            }
        }
    }

    /**
     * Streams a locally stored, encrypted song, decrypting its wrapped file chunk by chunk so a
     * request can start at any byte offset.
     */
    final static class CryptoFileStreamEntity extends AbstractHttpEntity {

        private final static int BUFFER_SIZE = 128*1024 ;
        private EncryptedFile file;
        private long fileSize;
        private long id;
        private int startOffset;

        public CryptoFileStreamEntity(long id) throws IOException {
            // The cast needs the store to return an EncryptedFile for this id, or construction
            // throws ClassCastException; fileSize is read once here.
            file = (EncryptedFile) AudioStore.getInstance().getConnection(id);
            fileSize = file.fileSize();
            this.id = id;
            startOffset = 0;
            setContentType("audio/mpeg");
        }

        public CryptoFileStreamEntity(long id, int startOffset) throws IOException {
            this(id);
            this.startOffset = startOffset;
        }

        /**
         * Returns the store's stream; writeTo does not use it and reads the wrapped file itself.
         */
        public InputStream getContent() throws IOException, IllegalStateException {
            return file.getInputStream();
        }

        @Override
        public long getContentLength() {
            // Counts the bytes from startOffset to the end: for a 1,000,000-byte file and offset
            // 300,000 it gives 700,000.
            return fileSize - startOffset;
        }

        @Override
        public boolean isRepeatable() {
            return false;
        }

        public boolean isStreaming() {
            return true;
        }

        /**
         * Reads the raw file in BUFFER_SIZE chunks, decrypts each with the key and IV, and writes
         * only the bytes at or after startOffset.
         */
        public void writeTo(final OutputStream outstream) throws IOException {
            byte[] tmp = new byte[BUFFER_SIZE];
            int count;

            // Counts down all the file's bytes, skipped and sent alike, so the second loop stops
            // at the end of the file.
            long bytesRemaining = fileSize;

            File outFile = (File)file.getWrappedFile();
            InputStream inStream = new FileInputStream(outFile);
            try {
            byte[] decryptedBuffer;
            byte[] iv = ((AndroidCryptoHelper)AndroidCryptoHelper.getInstance()).getIVBytes();
            byte[] key = file.getKey().getBytes();

            // Chunks decrypt only from their start: skip the whole chunks before startOffset and
            // drop the first bytes of the chunk it falls in.
            int within = startOffset % BUFFER_SIZE;
            // With BUFFER_SIZE 131072 and startOffset 300000, within is 37856 and startOffset
            // becomes 262144, so two whole chunks are read and skipped below.
            startOffset -= within;
            while (startOffset > 0) {
                // Shrinks the buffer so the skip stops exactly on the chunk boundary.
                if (startOffset < BUFFER_SIZE) {
                    tmp = new byte[startOffset];
                }
                count = inStream.read(tmp, 0, tmp.length);
                if (count == -1) {
                    break;
                }
                // Skipped chunks are decrypted, but the result is discarded.
                decryptedBuffer = NativeCryptoHelper.decrypt(tmp, key, iv);
                startOffset -= count;
                bytesRemaining -= count;
            }

            // reset tmp buffer if needed
            if (tmp.length < BUFFER_SIZE) {
                // Restores the full chunk size after a shortened skip read.
                tmp = new byte[BUFFER_SIZE];
            }

            while (bytesRemaining > 0) {
                if (bytesRemaining < BUFFER_SIZE) {
                    // Sizes the final chunk to the bytes left, so reads never run past the file's
                    // end.
                    tmp = new byte[(int)bytesRemaining];
                }
                count = inStream.read(tmp, 0, tmp.length);
                if (count == -1) {
                    break;
                }
                decryptedBuffer = NativeCryptoHelper.decrypt(tmp, key, iv);
                // Only the first chunk after the skip drops its first within bytes; in the example
                // it writes from index 37856, and within is 0 for every later chunk.
                if (count > within) {
                    outstream.write(decryptedBuffer, within, count - within);
                }
                within = 0;
                outstream.flush();
                bytesRemaining -= count;
                Log.info(TAG, "sent more, " + new Long(bytesRemaining).toString() + " remaining");
            }
            } finally {
                // The raw file stream is closed on every path, including an error from decryption
                // or from the client.
                StreamHelper.closeStream(inStream);
            }
        }
    }

    /**
     * Answers GET /m/<key>: it rejects unknown keys and serves a stored song from its file. Any
     * other song comes from the network unless the session is offline.
     */
    static class MusicHandler implements HttpRequestHandler  {

        /**
         * Returns the start of a Range header, or 0 when the header is absent or unreadable, and
         * logs every request header along the way.
         */
        private int getRangeOffset(HttpRequest request) {
            int startOffset;
            startOffset = 0;

            try {
                HeaderIterator headers = request.headerIterator();
                while (headers.hasNext()) {
                    Header header = headers.nextHeader();
                    Log.info(TAG, "Request Header: " + header.getName() + " = " + header.getValue());
                }

                // A header such as "bytes=abc" makes parseInt throw; the catch below leaves the
                // offset at 0, so the whole song is served.
                if (request.containsHeader(HEADER_RANGE)) {
                    // Extract out the integer offset into the stream from the request
                    startOffset = Integer.parseInt(request.getFirstHeader(HEADER_RANGE).getValue().replaceAll(HEADER_RANGE_BYTEREGEX, "$1"));
                }
            } catch (Exception e) {
                Log.error(TAG, "Exception trying to extract byte range", e);
            }
            return startOffset;
        }

        public void handle(HttpRequest request, HttpResponse response,
                final HttpContext context) throws HttpException, IOException {
            String target = request.getRequestLine().getUri();

            if (request.getRequestLine().getMethod().toUpperCase().equals("GET")) {
                AbstractHttpEntity entity = null;
                int startOffset = 0;

                // The key is everything after the last slash, so "/m/abc" gives "abc".
                String id = target.substring(target.lastIndexOf("/") + 1);
                // The key lookup and the take-or-discard of preparedConnection share the lock
                // setupStreamingConnection holds while swapping connections. This keeps a request from seeing a
                // half-replaced slot.
                synchronized (authorisedRequests) {
                    // The get below also moves this key to the most recently used end of the map.
                    if (authorisedRequests.containsKey(id)) {
                        Request authorisedRequest = authorisedRequests.get(id);

                        startOffset = getRangeOffset(request);

                        if (AudioStore.getInstance().isReadyToStream(authorisedRequest.song)) {
                            entity = new CryptoFileStreamEntity(authorisedRequest.song.getID(), startOffset);
                            response.setStatusCode(HttpStatus.SC_OK);
                            response.addHeader("X-SocketTimeout", String.valueOf(1000 * 60 * 15));
                            response.setEntity(entity);
                        } else {
                            // When offline with no stored copy, the reply is a 404 with no body,
                            // and the key stays registered.
                            if (Session.getInstance().isOffline()) {
                                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                                return;
                            }

                            Log.info(TAG, "ContentServer opening connection with starting offset " + startOffset);
                            if (preparedConnection != null) {
                                // If there is a prepared stream available, and 1) it's the right item and 2) we're not asking
                                // for an arbitrary offset, then use it.
                                if (startOffset <= 0 && preparedConnection.getSong().getID() == authorisedRequest.song.getID()) {
                                    // The entity now owns the connection; the slot is cleared
                                    // below so no other request reuses it.
                                    entity = new HttpStreamEntity(preparedConnection);
                                
                                } else {
                                    try {
                                        // In all other cases, toss the prepared stream
                                        preparedConnection.close();
                                    } catch (Exception e) {
                                        Log.warning(TAG, "Failed to close incorrect prepared connection. " + e);  
                                    }
                                }
                                // Cleared on both branches, so a prepared connection serves at
                                // most one request.
                                preparedConnection = null;
                            }
                            
                            // Reached when there was no prepared connection or it was discarded;
                            // opens a fresh connection starting at the requested offset.
                            if (entity == null) {
                                entity = new HttpStreamEntity(authorisedRequest.song, authorisedRequest.streamType, authorisedRequest.manualPlay, startOffset);
                            }
                            response.setStatusCode(HttpStatus.SC_OK);

                            // The header value is 900000, which is 15 minutes in milliseconds.
                            response.addHeader("X-SocketTimeout", String.valueOf(1000 * 60 * 15));
                            response.setEntity(entity);
                        }
                    } else {
                        Log.error(TAG, "Asked to stream id " + id + " but no authorization found");
                        // Raised for any key that was never issued or has been evicted.
                        throw new HttpException("Not authorized to stream " + id);
                    }
                }
                // A ranged request gets the song from its offset, as a ranged reply.
                long length = entity.getContentLength();
                // This runs outside the lock and, for a remote song, also opens the stream. With
                // offset 200 and length 800 the header reads "bytes 200-999/1000", and an unknown
                // length of -1 leaves the status at 200.
                if (startOffset > 0 && length > 0) {
                    response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
                    response.addHeader("Content-Range", "bytes " + startOffset + "-" + (startOffset + length - 1) + "/" + (startOffset + length));
                }
            } else {
                // Any method other than GET, compared case-insensitively, is refused.
                throw new MethodNotSupportedException("Method is not supported");
            }

            return;
        }
    }
}
