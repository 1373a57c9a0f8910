package tv.luma.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Stand-in update feed on 127.0.0.1: serves the files in its folder. publish() writes a release's
 * APK and release.json, the feed that Updater reads, with the APK's SHA-256.
 */
public final class UpdateFeed {
    private final File folder;
    private final HttpServer server;

    public UpdateFeed(File folder) throws Exception {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().replaceAll("^.*/", ""));
            if (file.isFile()) StandInHost.send(exchange, 200, file.getName().endsWith(".json") ? "application/json" : "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
            else StandInHost.send(exchange, 404, "text/plain", new byte[0]);
        });
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/release.json"; }

    /** Returns the APK file, which a caller may alter to play a damaged download. */
    public File publish(long code, byte[] apk) throws Exception {
        File file = new File(folder, "luma-" + code + ".apk");
        Files.write(file.toPath(), apk);
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", value));
        Files.writeString(new File(folder, "release.json").toPath(), new JSONObject().put("code", code).put("url", file.getName()).put("sha256", hex).toString());
        return file;
    }

    public void stop() { server.stop(0); }
}
