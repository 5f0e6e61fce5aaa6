/*
 * Keeps one push connection alive. Each attempt takes a new number from attempt: start fetches the
 * endpoint, onPubSubInfo starts a reader thread, and read opens the socket and sends each line to
 * handleLine. The socket and its output stream are published only while their attempt is still
 * current, and every reader always ends in lost. lost clears the connection and, while the
 * connection is wanted, schedules start again after RETRY_TIME milliseconds. disconnect moves
 * attempt on, so callbacks, reader threads and retries from older attempts change nothing.
 */
package com.cyvonix.common.net;

import com.cyvonix.common.utils.EventQueue;
import com.cyvonix.common.utils.ListenerSet;
import com.cyvonix.common.utils.Log;
import com.cyvonix.common.utils.WrappedConnection;
import com.sun.me.web.request.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import rdio.org.json.me.JSONObject;

/**
 * Line-based publish/subscribe socket. connect() asks the server for the endpoint and the user's
 * topic, then opens the socket on a thread of its own. Clients send "SUB topic" (answered with "OK
 * topic") and "PING" (answered with "PONG"); the server pushes "PUB topic {json}". State changes
 * and messages reach listeners on the event thread. While wanted, a lost connection is retried.
 */
public class PubSubConnection {
    private static final String TAG = "PubSubConnection";
    /**
     * Milliseconds between a lost connection and the next attempt.
     */
    private static final int RETRY_TIME = 30000;

    // Compile-time constants, so they are interned and callers may compare them with ==.
    public static final String STATE_CONNECTING = "connecting";
    public static final String STATE_CONNECTED = "connected";
    public static final String STATE_DISCONNECTED = "disconnected";

    /**
     * onPubSubPublish receives the topic and the already parsed JSON body.
     */
    public interface Listener {
        public void onPubSubPublish(String topic, JSONObject message);
        public void onPubSubStateChanged(PubSubConnection connection, String newState);
    }

    private static PubSubConnection instance;

    public static synchronized PubSubConnection getInstance() {
        if (instance == null) {
            instance = new PubSubConnection();
        }
        return instance;
    }

    private final ListenerSet listeners = new ListenerSet();
    /**
     * Changed only through setState, always while holding this.
     */
    private String state = STATE_DISCONNECTED;
    /**
     * True between connect and disconnect. Retries happen only while it is set.
     */
    private boolean wanted;
    /** Bumped by each attempt and by disconnect(); work for an older attempt is dropped. */
    private int attempt;
    /**
     * Both are set by the reader once the socket is open and cleared by lost or closeConnection. A
     * null out means not connected.
     */
    private WrappedConnection connection;
    private OutputStream out;
    /**
     * Comes from the last endpoint reply and is not cleared when the connection drops.
     */
    private String userTopic;

    /**
     * The value passed to apply is the new state string.
     */
    private final ListenerSet.Action stateAction = new ListenerSet.Action() {
        public void apply(Object o, Object u) throws Exception {
            ((Listener) o).onPubSubStateChanged(PubSubConnection.this, (String) u);
        }
    };

    /**
     * The value passed to apply is a two-element array of topic and message.
     */
    private final ListenerSet.Action publishAction = new ListenerSet.Action() {
        public void apply(Object o, Object u) throws Exception {
            Object[] m = (Object[]) u;
            ((Listener) o).onPubSubPublish((String) m[0], (JSONObject) m[1]);
        }
    };

    protected PubSubConnection() {
    }

    public void addListener(Listener l) {
        listeners.addListener(l);
    }

    public void removeListener(Listener l) {
        listeners.removeListener(l);
    }

    public synchronized String getUserTopic() {
        return userTopic;
    }

    /**
     * Does nothing while already wanted, so repeated calls never start parallel attempts.
     */
    public synchronized void connect() {
        if (!wanted) {
            wanted = true;
            start();
        }
    }

    /**
     * attempt is bumped before the socket is closed, so the reader's later lost call sees an old
     * number and neither retries nor reports a second disconnect.
     */
    public synchronized void disconnect() {
        if (wanted) {
            wanted = false;
            attempt++;
            closeConnection();
            setState(STATE_DISCONNECTED);
        }
    }

    /**
     * Synchronized with the code that sets and clears out, so a write never meets a stream half
     * set up or being torn down. The topic is sent as one "SUB topic" line.
     */
    public synchronized void subscribe(String topic) {
        if (out == null) {
            Log.warning(TAG, "Not connected, can't subscribe to " + topic);
            return;
        }
        try {
            out.write(("SUB " + topic + "\n").getBytes("UTF-8"));
            out.flush();
            Log.info(TAG, "Subscribing to " + topic);
        } catch (IOException ex) {
            Log.error(TAG, "Couldn't subscribe to " + topic, ex);
            // The reader thread sees the closed socket and reports the loss.
            closeConnection();
        }
    }

    /**
     * Runs with this held; the attempt number is captured so the endpoint reply can be checked
     * against it.
     */
    private synchronized void start() {
        final int id = ++attempt;
        setState(STATE_CONNECTING);
        Server.getInstance().getPubSubInfo(new Server.ServerCallback() {
            public void serverResponse(Response response) {
                onPubSubInfo(id, response);
            }
        });
    }

    /**
     * A reply for an attempt that is no longer current is ignored. Any failure here, including a
     * null reply, goes through lost, so a wanted connection is retried.
     */
    private synchronized void onPubSubInfo(final int id, Response response) {
        if (id != attempt) {
            return;
        }
        final String host;
        final int port;
        try {
            if (response == null || response.getCode() != 200) {
                throw new IOException("pubsubInfo failed: " + (response == null ? null : response.getCode() + " " + response.getException()));
            }
            JSONObject json = response.getResult().getJSONObject();
            host = json.getString("host");
            port = json.getInt("port");
            userTopic = json.getString("topic");
        } catch (Exception ex) {
            Log.error(TAG, "Couldn't get pub/sub endpoint", ex);
            lost(id);
            return;
        }
        // The socket blocks, so it runs on its own daemon thread, which does not keep the process
        // alive.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                read(id, host, port);
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The socket opens outside the lock. If disconnect or a newer attempt came meanwhile, it
     * returns, and the finally block closes the socket while lost ignores the old number.
     */
    private void read(int id, String h, int p) {
        WrappedConnection conn = null;
        try {
            conn = ConnectionFactory.openTcp(h, p);
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            synchronized (this) {
                if (id != attempt) {
                    return;
                }
                connection = conn;
                out = conn.getOutputStream();
                Log.info(TAG, "Connected to " + h + ":" + p);
                setState(STATE_CONNECTED);
            }
            String line;
            // readLine returns null when the server closes the stream.
            while ((line = in.readLine()) != null) {
                handleLine(line);
            }
            Log.info(TAG, "Connection closed");
        } catch (IOException ex) {
            Log.warning(TAG, "Connection lost: " + ex);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException ex) {
                }
            }
            lost(id);
        }
    }

    /**
     * For "PUB topic {json}", the topic is the text from index 4 up to the next space, and the
     * rest is parsed as JSON. For example, "PUB news {"a":1}" gives the topic "news" and the
     * message {"a":1}. Lines that cannot be parsed are logged and dropped.
     */
    private void handleLine(String line) {
        if (line.startsWith("PUB ")) {
            int space = line.indexOf(' ', 4);
            if (space < 0) {
                Log.warning(TAG, "Malformed message: " + line);
                return;
            }
            try {
                JSONObject message = new JSONObject(line.substring(space + 1));
                listeners.apply(publishAction, new Object[] { line.substring(4, space), message });
            } catch (Exception ex) {
                Log.error(TAG, "Bad message: " + line, ex);
            }
        } else if (line.startsWith("OK ")) {
            Log.info(TAG, "Subscribed to " + line.substring(3));
        } else if (!line.equals("PONG")) {
            Log.warning(TAG, "Unexpected line: " + line);
        }
    }

    /**
     * Only the current attempt counts. The retry checks wanted and the attempt number again when
     * it runs, so a disconnect or newer attempt in the next 30 seconds cancels it.
     */
    private synchronized void lost(final int id) {
        if (id != attempt) {
            return;
        }
        connection = null;
        out = null;
        setState(STATE_DISCONNECTED);
        if (wanted) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    synchronized (PubSubConnection.this) {
                        if (wanted && id == attempt) {
                            start();
                        }
                    }
                }
            }, RETRY_TIME);
        }
    }

    /**
     * Callers hold this. State is left alone, because disconnect sets it and the reader's lost
     * reports a drop.
     */
    private void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ex) {
                Log.warning(TAG, "Couldn't close connection: " + ex);
            }
        }
        connection = null;
        out = null;
    }

    private void setState(String newState) {
        // Listeners hear only real changes, so a repeated state is not announced again.
        if (!newState.equals(state)) {
            state = newState;
            Log.info(TAG, "State: " + newState);
            listeners.apply(stateAction, newState);
        }
    }
}
