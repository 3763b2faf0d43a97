// Stand-in for gonc's embeddable P2P tunnel (a Go NAT-traversal tunnel library, native code that cannot
// be had here), with only the members the app's P2PManager calls. A "peer" is registered under its shared
// secret with the address its end reaches (servePeer: the head-unit side). startP2PTunnel meets the peer
// that shares the secret, opens the local port it is asked for (loopback in the app) and forwards every
// connection there to the peer's address; it reports ready(local end), error(why) and stopped(code).
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoncTunnel {
    public interface Callback {
        void ready(String endpoint);
        void error(String message);
        void stopped(int code);
    }

    public interface Session {
        void stop();
    }

    private static final Map<String, String> peers = new ConcurrentHashMap<>();

    private GoncTunnel() {}

    /** The other side: a peer sharing secret whose end reaches target ("host:port"). */
    public static void servePeer(String secret, String target) { peers.put(secret, target); }

    public static void removePeer(String secret) { peers.remove(secret); }

    /** Meets the peer sharing secret and forwards listen ("host:port", port 0 = any) to it. */
    public static Session startP2PTunnel(String secret, boolean useUdp, String listen, Callback cb) {
        String target = secret == null ? null : peers.get(secret);
        if (target == null) {
            new Thread(() -> cb.error("no peer answers this secret"), "gonc-stub").start();
            return () -> { };
        }
        ServerSocket server;
        try {
            int colon = listen.lastIndexOf(':');
            server = new ServerSocket(Integer.parseInt(listen.substring(colon + 1)), 50,
                    InetAddress.getByName(listen.substring(0, colon)));
        } catch (IOException | RuntimeException e) {
            new Thread(() -> cb.error("cannot listen on " + listen + ": " + e.getMessage()), "gonc-stub").start();
            return () -> { };
        }
        List<Socket> open = new CopyOnWriteArrayList<>();
        Thread acceptor = new Thread(() -> {
            String failure = null;
            cb.ready(server.getInetAddress().getHostAddress() + ":" + server.getLocalPort());
            try {
                while (true) {
                    Socket local = server.accept();
                    // a close racing a pending accept can still hand over a connection
                    if (server.isClosed()) { close(local); break; }
                    int colon = target.lastIndexOf(':');
                    Socket remote = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
                    open.add(local);
                    open.add(remote);
                    pump(local, remote);
                    pump(remote, local);
                }
            } catch (IOException e) {
                // stop() closed the server socket, or the peer's address cannot be reached
                if (!server.isClosed()) failure = e.getMessage();
            }
            for (Socket s : open) close(s);
            close(server);
            if (failure != null) cb.error("peer unreachable: " + failure);
            else cb.stopped(0);
        }, "gonc-stub");
        acceptor.setDaemon(true);
        acceptor.start();
        return () -> {
            close(server);
            try {
                acceptor.join(2000); // stopped once the listening socket is really gone
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
    }

    private static void pump(Socket from, Socket to) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192];
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } catch (IOException e) {
                // either side closed
            }
            close(from);
            close(to);
        }, "gonc-stub-pump");
        t.setDaemon(true);
        t.start();
    }

    private static void close(AutoCloseable c) {
        try { c.close(); } catch (Exception ignored) { }
    }
}
