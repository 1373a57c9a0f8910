package tv.luma.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside HTTPS hosts that the code names: clients.plex.tv (PlexTv),
 * collectionapi.metmuseum.org (Museum) and www.nps.gov (the nature video). It listens on
 * 127.0.0.1:443 over the sandbox's Conscrypt; the run's jdk.net.hosts.file (stubs/hosts) points those names here, and its
 * trust store is this host's self-signed certificate, made by the build (target/stand-in.p12).
 * Each TLS connection is ended on a blocking Conscrypt socket and piped to a plain HttpServer on a
 * free port: the JDK's HttpsServer drives Conscrypt's engine in a way that drops a request sent
 * with the client's last handshake message, so that request got no answer.
 */
public final class StandInHost {
    private static StandInHost running;
    public final PlexServer plexServer;
    public final PlexTv plexTv;
    private final HttpServer server;

    private StandInHost() throws Exception {
        plexServer = new PlexServer();
        plexTv = new PlexTv(plexServer);
        Museum museum = new Museum();
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { store.load(input, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ServerSocket front = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        server.createContext("/", exchange -> {
            try {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
                if (host.equals("clients.plex.tv")) plexTv.handle(exchange);
                else if (host.equals("collectionapi.metmuseum.org")) museum.handle(exchange);
                else if (host.equals("www.nps.gov") && exchange.getRequestURI().getPath().endsWith(".mp4"))
                    send(exchange, 200, "video/mp4", resource("nature.mp4"));
                else send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } catch (Exception error) {
                send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        daemon(() -> {
            while (true) {
                Socket client = front.accept(), backend = new Socket("127.0.0.1", server.getAddress().getPort());
                daemon(() -> pipe(client, backend));
                daemon(() -> pipe(backend, client));
            }
        });
    }

    private interface Work { void run() throws Exception; }

    private static void daemon(Work work) {
        Thread thread = new Thread(() -> { try { work.run(); } catch (Exception ignored) { } }, "StandInHost");
        thread.setDaemon(true);
        thread.start();
    }

    /** Copies one side's bytes to the other until either ends, then closes both. */
    private static void pipe(Socket from, Socket to) throws IOException {
        try (from; to) { from.getInputStream().transferTo(to.getOutputStream()); }
    }

    /** Starts the host once per process and returns it. */
    public static synchronized StandInHost start() throws Exception {
        if (running == null) running = new StandInHost();
        return running;
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream input = StandInHost.class.getResourceAsStream("/stubs/" + name)) {
            if (input == null) throw new IOException("Missing stand-in data " + name);
            return input.readAllBytes();
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }

    static void json(HttpExchange exchange, int code, Object value) throws IOException {
        send(exchange, code, "application/json", value.toString().getBytes(StandardCharsets.UTF_8));
    }
}
