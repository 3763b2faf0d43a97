package app.bridge;

import java.net.ServerSocket;
import java.net.Socket;

import okhttp3.Call;

import app.camera.preview.TaskDispatcher;

/**
 * The loopback FLV relay's shared state. SentryJsInterface.startLiveFlvRelay binds the server
 * and runs serveLoop on its thread (TaskDispatcher 12 accepts one client at a time, 13 copies
 * the upstream stream to it); stop closes everything and never throws.
 */
public final class LiveFlvRelay {
    public static final Object lock = new Object();
    public static volatile ServerSocket server;
    public static volatile int port;
    public static volatile Thread thread;
    public static volatile Call currentCall;
    public static volatile Socket currentClient;

    private LiveFlvRelay() {
    }

    public static void serveLoop(ServerSocket socket, String url) {
        new TaskDispatcher(socket, 12, url).run();
    }

    /** Closing the server ends the accept loop; the upstream call and the client go too. */
    public static void stop() {
        ServerSocket s = server;
        server = null;
        if (s != null) {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
        Call call = currentCall;
        currentCall = null;
        if (call != null) {
            call.cancel();
        }
        Socket client = currentClient;
        currentClient = null;
        if (client != null) {
            try {
                client.close();
            } catch (Exception ignored) {
            }
        }
        thread = null;
        port = 0;
    }
}
