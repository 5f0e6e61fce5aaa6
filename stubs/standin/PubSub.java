/*
 * Part of the stand-in API server (standin.ApiServer), a local replacement for the music service's
 * outside server: its pub/sub TCP listener. Line protocol, UTF-8, '\n'-terminated: the client sends
 * "SUB <topic>" (answered "OK <topic>") or "PING" (answered "PONG"); the server pushes
 * "PUB <topic> <json object>" to each subscriber of the topic.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class PubSub {
    private final ServerSocket socket;
    private final Map<Socket, Set<String>> clients = new ConcurrentHashMap<>();

    PubSub(InetAddress address, int port) throws IOException {
        socket = new ServerSocket(port, 50, address);
        daemon(this::accept, "standin-pubsub");
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                clients.put(s, ConcurrentHashMap.newKeySet());
                daemon(() -> serve(s), "standin-pubsub-client");
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("SUB ") && line.length() > 4) {
                    String topic = line.substring(4).trim();
                    clients.get(s).add(topic);
                    send(s, "OK " + topic);
                } else if (line.equals("PING")) {
                    send(s, "PONG");
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            close(s);
        }
    }

    private void send(Socket s, String line) {
        try {
            synchronized (s) {
                s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().flush();
            }
        } catch (IOException e) {
            close(s);
        }
    }

    private void close(Socket s) {
        clients.remove(s);
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Pushes the message to the topic's subscribers. */
    public void publish(String topic, JSONObject message) {
        String line = "PUB " + topic + " " + message;
        for (Map.Entry<Socket, Set<String>> e : clients.entrySet()) {
            if (e.getValue().contains(topic)) send(e.getKey(), line);
        }
    }

    public int subscribers(String topic) {
        int n = 0;
        for (Set<String> topics : clients.values()) if (topics.contains(topic)) n++;
        return n;
    }

    void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        for (Socket s : clients.keySet()) close(s);
    }
}
