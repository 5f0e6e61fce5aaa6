/*
 * Streams one song over HTTP on a background thread into a ring buffer, and callers read the audio
 * from that buffer's input stream. The first getInputStream call starts the thread and waits for
 * run() to signal that the first connect attempt has finished. run() then copies fixed-size chunks
 * from the HTTP stream into the buffer, and after any read error it reconnects with a Range header
 * at the byte it had reached. A repeating timer counts ticks that the read loop resets on every
 * chunk, and it interrupts the thread if data stops arriving; close() stops the loop, joins the
 * thread and ends transfer monitoring.
 */
package com.cyvonix.common.net;

import com.cyvonix.common.RdioInterruptedIOException;
import com.cyvonix.common.crypto.CryptoHelper;
import com.cyvonix.common.data.Song;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.RingBuffer;
import com.cyvonix.common.utils.StreamHelper;
import com.cyvonix.common.utils.WrappedConnection;
import com.cyvonix.common.utils.WrappedGZIPInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class HttpSongConnection implements WrappedConnection, Runnable, TransferMonitor.TransferStatsProvider {

    protected final static String TAG = "HttpSongConnection";
    private static final String TYPE_HTML = "text/html";
    private static final String GZIP = "gzip";

    public static class UnstreamableException extends Exception {}
    public static class NotFoundException extends IOException {}

    /**
     * The timeout check runs every CONNECTION_TIMEOUT ms, and four ticks with no data in between
     * interrupt the thread, so about 20 seconds of silence are tolerated.
     */
    private static final int CONNECTION_TIMEOUT_COUNTER_MAX = 4;
    private static final int CONNECTION_TIMEOUT = 5 * 1000;

    protected Song song;
    protected String streamType;
    protected boolean manualPlay;
    /**
     * The server sends "None" as the first line when the song may not be streamed, and as the
     * second line when it sends no key version.
     */
    protected static final String SONG_URL_NOTALLOWED = "None";
    protected static final String PLAYING_ELSEWHERE_ERROR = "Location Changed";

    public Song getSong() {
        return song;
    }

    public boolean isStreamAllowed() {
        return streamAllowed;
    }

    /**
     * Cleared on the connection thread when the server refuses the song and read from other
     * threads, hence volatile.
     */
    private volatile boolean streamAllowed = true;

    private volatile boolean keepRunning;
    private Thread thread;
    private RingBuffer buffer;
    private OutputStream output;
    private InputStream input;
    private WrappedConnection connection;
    /**
     * The read buffer is sized from this value once, when run() starts, so a later change does not
     * affect a thread that is already running.
     */
    public static int READ_SIZE = 1024 * 8;
    /**
     * Body length of the current response, excluding startingByteOffset: -1 before the first
     * connect, possibly an estimate, and raised if more bytes arrive than expected.
     */
    private volatile int length;
    private boolean lengthIsApproximate;
    /**
     * Bytes written to the ring buffer, excluding startingByteOffset; connect() also uses it as
     * the resume point.
     */
    private volatile int totalRead;
    private int failureCount;
    protected boolean playingElsewhere;
    private int startingByteOffset = 0;
    
    /**
     * Timer id for the recurring task to check a connection timeout
     */
    private volatile int timeoutTimer;
    /**
     * Incremented by the timer and reset to 0 by each successful read.
     */
    private volatile int timeoutCounter;
    
    private volatile boolean started;

    /**
     * Stays -1 unless the server's second line parses as an integer.
     */
    protected int keyVersion = -1;

    public HttpSongConnection(Song song, String streamType, boolean manualPlay) {
        this.song = song;
        this.streamType = streamType;
        this.manualPlay = manualPlay;
        keepRunning = true;
        // The thread is only created here; getInputStream starts it.
        thread = new Thread(this, "SongConn");
        buffer = new RingBuffer();
        Log.info(TAG, "Instantiated connection for " + song + ". Read size " + READ_SIZE);
        length = -1;
        totalRead = 0;
        startingByteOffset = 0;
    }
    
    /**
     * Constructor to specify a starting byte offset.  The offset is requested
     * from the song URL with a Range header when connecting.
     * @param song
     * @param streamType
     * @param manualPlay
     * @param startingByteOffset
     */
    public HttpSongConnection(Song song, String streamType, boolean manualPlay, int startingByteOffset) {
        this.song = song;
        this.streamType = streamType;
        this.manualPlay = manualPlay;
        keepRunning = true;
        totalRead = 0;
        this.startingByteOffset = startingByteOffset;
        thread = new Thread(this, "SongConn");
        buffer = new RingBuffer();
        Log.info(TAG, "Instantiated connection for " + song + ". Read size " + READ_SIZE + ". Initial byte position " + startingByteOffset);
        length = -1;
    }

    public InputStream getInputStream() throws IOException {
        return getInputStream(30000);
    }

    public OutputStream getOutputStream() throws IOException {
        return null;
    }
    
    /**
     * Only the first call starts the thread, then waits up to timeToWait ms for run() to notify (0
     * means wait with no limit), and later calls return the stream at once. Checking isAlive as
     * well as started matters because a Thread can be started only once. An interrupted wait is
     * only logged, and the buffer's stream is still returned.
     */
    public InputStream getInputStream(int timeToWait) throws IOException {
        try {
            synchronized(this) {
                if(!started && !thread.isAlive()) {
                    thread.start();
                    started = true;
                    wait(timeToWait);
                }
            }
            if(started) {
                TransferMonitor.getInstance().startMonitoring(this);
            }
        } catch (InterruptedException e) {
            Log.warning(TAG, "Interrupted waiting for connect");
        } catch (Exception e) {
            Log.error(TAG, "Error trying to start stream. Probably failed.", e);
            throw new IOException("Error trying to start stream. Probably failed.");
        }
        return buffer.getInputStream();
    }

    /**
     * The interrupt breaks a blocking read or a reconnect sleep, and join waits for run() to
     * finish. When close() runs on the connection thread itself (as it does for unstreamable
     * songs), the self-interrupt makes join throw InterruptedException at once, so it logs a
     * warning instead of waiting on itself.
     */
    public void close() throws IOException {
        Log.info(TAG, "Told to close. Will cause disconnect.");
        keepRunning = false;
        try {
            if (thread.isAlive()) {
                thread.interrupt();
                thread.join();
            }
        } catch (InterruptedException e) {
            Log.warning(TAG,"Interrupted waiting to shut down connection thread: " + e.toString());
        } catch (Exception e) {
            Log.error(TAG,"Exception waiting to shut down connection thread", e);
        }
        TransferMonitor.getInstance().stopMonitoring(this);
        Log.info(TAG, "Finished closing, should be removed from transfer monitor.");
    }

    /**
     * Positions are reported for the whole song; for example, an offset of 100000 and a response
     * length of 400000 give 500000.
     */
    public int getLength() {
        return length + startingByteOffset;
    }

    public int getTotalRead() {
        return totalRead + startingByteOffset;
    }

    public int getBufferingRate() {
        return TransferMonitor.getInstance().getRate(this);
    }

    /**
     * For example, offset 100000, totalRead 200000 and length 400000 give 300000 / 500000 × 100 =
     * 60.
     */
    public int getBufferingProgress() {
        return length == 0 ? 0 : (int)(((double)getTotalRead() / getLength()) * 100.0);
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    /**
     * The first element of the server data is the URL or "None". The second, if present, is
     * "Location Changed", "None" or a key version. In the playing-elsewhere case the URL is still
     * returned. A non-numeric key version raises NumberFormatException, which the last catch turns
     * into an IOException. Bad-key and unstreamable exceptions pass through unchanged.
     */
    protected String getSongURL(String streamType)
            throws IOException, CryptoHelper.BadKeyException, UnstreamableException {
        try {        	
            Vector data = Server.getInstance().getSongURLData(song.getID(), streamType, manualPlay);
            String ret = (String)data.elementAt(0);
            if (SONG_URL_NOTALLOWED.equals(ret)) {
                Log.error(TAG, "Not allowed to stream song " + song.getID() + " " + song.getName());
                streamAllowed = false;
                throw new UnstreamableException();
            } else if (data.size() > 1) {
                String second = (String)data.elementAt(1);
                Log.info(TAG, "Second line of url data is " + second);
                if (PLAYING_ELSEWHERE_ERROR.equals(second)) {
                    playingElsewhere = true;
                    Log.warning(TAG, "Playing elsewhere. Should pause.");
                    RDIOPlayer.getPlayer().playingElsewhere();
                } else if (!SONG_URL_NOTALLOWED.equals(second)) {
                    keyVersion = Integer.parseInt(second);
                }
            }
            return ret;
        } catch (RdioInterruptedIOException e) {
            Log.info(TAG, "Get stream URL canceled");
            throw new RdioInterruptedIOException("Get stream URL canceled");
        } catch (CryptoHelper.BadKeyException e) {
            throw e;
        } catch (UnstreamableException e) {
            throw e;
        } catch (Exception e) {
            Log.warning(TAG,"Unable to get stream URL: " + e.toString());
            throw new IOException("Could not find stream URL");
        }
    }

    /**
     * Each call sets connection and input for run() and starts the timeout timer once. Failures
     * leave the caller to retry through reconnect().
     */
    private void connect() throws IOException, UnstreamableException {
        Log.info(TAG, "Connecting " + song.getID() + " " +song.getName() + " type: " + streamType);

        String urlString;
        try {
            urlString = getSongURL(streamType);
        } catch (CryptoHelper.BadKeyException e) {
            // Turning a bad key into an IOException lets reconnect() retry after the session
            // reset.
            Session.getInstance().resetAndLoginUser();
            Log.error(TAG, "Got bad key exception", e);
            throw new IOException("Uh, key failed. Resetting");
        } catch (UnstreamableException e) {
            throw e;
        }
        WrappedHttpConnection conn = ConnectionFactory.openHttp(urlString);
        // A q of 0 asks the server not to gzip the body.
        conn.setRequestProperty("Accept-Encoding","gzip;q=0");
        
        // Resume from where a previous connection left off
		int startingByte = startingByteOffset + totalRead;
		if (startingByte > 0) {
		    Log.info(TAG, "Reconnecting at position " + startingByte);
		    Log.info(TAG,"starting offset was: " + startingByteOffset + " + totalread: " + totalRead);
		    conn.addRequestProperty("Range", "bytes=" + startingByte + "-");
		}
		
        int response = conn.getResponseCode();
        Log.info(TAG, "Connection response " + response + " message " + conn.getResponseMessage());

        // The response length is used only while length is unset, so a ranged reconnect keeps the
        // original value. For example, 400000 stays 400000 even though a reconnect after 150000
        // bytes reports 250000.
        int resultLength = conn.getContentLength();
        Log.info(TAG, "Content length is " + resultLength);
        
        // If nothing has been read yet, the counters are reset so that a later connect requests the song from byte 0.
        if(response == 416) { //416 error means insufficient bytes to resume requested range                
            if (totalRead > 0) {
                // Every byte of the song is already in the buffer, so the download is finished.
                Log.info(TAG, "Got error code 416 after " + totalRead + " bytes. Ending download.");
                keepRunning = false;
            } else {
                startingByteOffset = 0;
                totalRead = 0;
                Log.error(TAG, "Got error code 416, insufficient bytes to resume requested range.  Resetting starting offset...");
            }
        } else if (response == WrappedHttpConnection.HTTP_NOT_FOUND) {
            StreamHelper.closeConnection(conn);
            throw new NotFoundException();
        }
        
        // Header indexes are read in order until the connection returns null for one.
        for (int i = 0; ; i++) {
            String value = conn.getHeaderField(i);
            if (value == null) {
                break;
            }
            Log.info(TAG, "Response Header: " + conn.getHeaderFieldKey(i) + ": " + value);
        }
        
        if (length <= 0) {
            length = resultLength;
            if (length <= 0) {
                Log.warning(TAG, "No content length! Figuring it out based on duration.");
                int duration = (int)song.getDuration();
                // Any stream type other than mp3-low counts as high quality, so 200 seconds gives
                // 200 × 24000 = 4,800,000 bytes, or 2,400,000 for mp3-low.
                boolean highQuality = !"mp3-low".equals(streamType);
                // Estimated bytes per second of audio
                length = duration * (highQuality ? 24000 : 12000);
                Log.info(TAG,"Duration is " + duration + ", so assuming length is " + length);
                lengthIsApproximate = true;
            }
        }
        connection = conn;
        input = connection.getInputStream();
        String encoding = conn.getContentEncoding();
        Log.info(TAG, "Content encoding is " + encoding);
        // A case-insensitive substring match, so values such as "x-gzip" also match.
        if (encoding != null && encoding.toLowerCase().indexOf(GZIP) >= 0) {
            Log.warning(TAG, "Someone thought it would be a good idea to gzip an mp3 file.");
            input = WrappedGZIPInputStream.getGZIPInputStream(input);
        }
        String type = conn.getContentType();
        // An HTML body is treated as an error page: up to 4 KB are logged, the stream and
        // connection are closed, and the thrown IOException sends the caller into a retry.
        if (type.indexOf(TYPE_HTML) >= 0) {
            Log.error(TAG, "Unexpected type! " + type);
            int logLength = 1024 * 4;
            byte[] buffer = new byte[logLength];
            InputStream stream = input;
            stream.read(buffer);
            StreamHelper.closeStream(stream);
            StreamHelper.closeConnection(connection);
            Log.error(TAG, "Text instead of mp3:\n" + new String(buffer));
            throw new IOException("Unexpected content type " + type);
        }
        // A value of 0 means no timer is scheduled; disconnect() cancels the timer and sets it
        // back to 0, so reconnects never stack timers.
        if (timeoutTimer == 0) {
            timeoutTimer = EventQueue.invokeLater(checkConnectionTimeout, CONNECTION_TIMEOUT, true);
            Log.info(TAG, "run() setting up a repeating Runnable to checkConnectionTimeout for " + song.getName() + " with id: " + timeoutTimer);
        }
    }

    /**
     * Closing output also closes the ring buffer's writing side, along with the input and the HTTP
     * connection.
     */
    private void disconnect() {
        Log.info(TAG, "Disconnecting for " + song.getName());
        StreamHelper.closeStream(input);
        StreamHelper.closeStream(output);
        StreamHelper.closeConnection(connection);
        if (timeoutTimer > 0) {
            Log.info(TAG, "canceling checkConnectionTimeout for " + song.getName() + " with id: " + timeoutTimer);
            EventQueue.cancelInvokeLater(timeoutTimer);
            timeoutTimer = 0;
        } else {
            Log.info(TAG, "no checkConnectionTimeout exists for " + song.getName());
        }
    }

    /**
     * Later URL requests are made with manualPlay false. The loop ends when a connect succeeds or
     * keepRunning drops. The first four failures retry at once; from the fifth on, each waits
     * min(failureCount, 15) seconds, so the 5th waits 5 s and the 20th waits 15 s. An unstreamable
     * song closes the connection and returns.
     */
    private void reconnect() {
        manualPlay = false;
        StreamHelper.closeStream(input);
        StreamHelper.closeConnection(connection);
        connection = null;
        while (keepRunning && connection == null) {
            failureCount++;
            try {
                connect();
            } catch (UnstreamableException e) {
                Log.warning(TAG, "Got unstreamable song.  Closing connection.");
                try {
                    close();
                } catch (IOException e1) {
                    Log.warning(TAG, "Failed to close on unstreamable track.  Probably not fatal.");
                    e1.printStackTrace();
                }
                return;
            } catch (Exception e) {
                Log.warning(TAG,"Failed to reconnect, retrying soon. Exception: " + e);
                StreamHelper.closeStream(input);
                StreamHelper.closeConnection(connection);
                connection = null;
                if (failureCount < 5) {
                    continue;
                }
                try {
                    Thread.sleep(Math.min(failureCount, 15) * 1000);
                } catch (Exception e2) {
                    Log.warning(TAG,"Interrupted during reconnect, retying soon. Exception: " + e);
                }
            }
        }
        failureCount = 0;
    }

    public void run() {
        Log.info(TAG, "Thread starting");
        byte[] readBuffer;
        int bytesRead;
        int readSize = READ_SIZE;
        bytesRead = 0;
        readBuffer = new byte[READ_SIZE];
        output = buffer.getOutputStream();
        Log.info(TAG,"Starting buffer for song " + song.getName());

		// Apart from a 404, a failed first connect is only logged. The read loop's exception
		// handler then goes through reconnect().
		try {
			connect();
		} catch (UnstreamableException e) {
			try {
				Log.warning(TAG, "Got unstreamable song.  Closing connection from run().");
				close();
			} catch (IOException e1) {
				Log.warning(TAG, "Failed to close unstreamable track.  Probably non-fatal.");
				e1.printStackTrace();
			}
		} catch (NotFoundException e) {
			Log.error(TAG, "Got 404, bailing out on this connection completely. Sorry dude.");
			disconnect();
			return;
		} catch (Exception e) {
			Log.error(TAG, "Exception in first connect ", e);
		}

        // Once totalRead passes length - READ_SIZE, each read is trimmed to the bytes left. With
        // length 400000 and READ_SIZE 8192, notifyAt is 391808, so after 48 full reads (393216
        // bytes) the next read asks for 6784, and the pass after that computes 0 and ends the
        // loop. notifyAt is fixed from the length known after the first connect.
        long notifyAt = length - READ_SIZE;
        // With an estimated or unknown length, read until the stream ends
        // instead of trimming the last read to the length.
        if (lengthIsApproximate || length <= 0) {
            notifyAt = Integer.MAX_VALUE;
        }
        // Wake up a caller waiting in getInputStream()
        synchronized (this) {
            notify();
        }
        while (bytesRead != -1 && readSize != 0 && keepRunning) {
            try {
                if (totalRead > notifyAt) {
                    readSize = length - totalRead;
                }
                bytesRead = input.read(readBuffer, 0, readSize);
                if (bytesRead > 0) {
                    timeoutCounter = 0;
                    try {
                        output.write(readBuffer, 0, bytesRead);
                    } catch (IOException e) {
                        Log.warning(TAG, "Writing to ringbuffer failed, assume completed");
                        keepRunning = false;
                        continue;
                    }
                    totalRead += bytesRead;
                    // Raising length when extra bytes arrive keeps getBufferingProgress at or
                    // below 100 for estimated lengths.
                    if (totalRead > length) {
                        length = totalRead;
                    }
                }
            } catch (Exception e) {
                Log.error(TAG, "Exception in readahead thread ", e);
                reconnect();
            }
        }

        if (bytesRead == -1) {
            Log.info(TAG, "Finishing thread because bytesRead == -1");
        } else if (!keepRunning) {
            Log.info(TAG, "Finishing thread because keepRunning == false");
        }
        try {
            disconnect();
        } catch (Exception e) {
            Log.warning(TAG, "Exception in final disconnect " + e.toString());
        }
        Log.info(TAG, "Thread exiting");
    }
    
    /**
     * Timeout checks.
     * Abort this connection if no data have been received after a certain time.
     */
    private Runnable checkConnectionTimeout = new Runnable() {
        // Each tick counts one more period without data; on the fourth it interrupts the
        // connection thread so that run() reconnects, and it starts counting from zero again.
        public void run() {
            Log.info(TAG, "checkConnectionTimeout for song " + song.getName());
            try {
                timeoutCounter++;
                if (timeoutCounter >= CONNECTION_TIMEOUT_COUNTER_MAX) {
                    /*
                     * Tell the connection thread that it has timed out.
                     */
                    thread.interrupt();
                    timeoutCounter = 0;
                }
            } catch (Exception e) {
                Log.warning(TAG, "Exception trying to interrupt dead connection");
            }
        }
    };
}
