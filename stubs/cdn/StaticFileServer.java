/*
 * Serves files under one folder through a JDK HttpServer that routes every path to this handler;
 * the constructor starts it, callers read the requests list, and stop ends it.
 */
package cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the CDN and web servers that the library fetches from (config and rule files,
 * update packages, page resources), which cannot be had here. It serves one folder over HTTP on
 * 127.0.0.1 at a free port and does what a CDN does for these callers: Content-Type from the
 * file's extension, Cache-Control max-age, an ETag from the file's content and Last-Modified from
 * its time, and 304 for a request whose If-None-Match or If-Modified-Since still matches.
 * A missing file is a 404. Each request is recorded as "METHOD uri status".
 */
public class StaticFileServer implements HttpHandler {

    private final File root;
    private final HttpServer server;
    private volatile int maxAgeSeconds;

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public StaticFileServer(File root, int maxAgeSeconds) throws IOException {
        this.root = root;
        this.maxAgeSeconds = maxAgeSeconds;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Base url, "http://127.0.0.1:port", with no trailing slash. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setMaxAge(int seconds) {
        maxAgeSeconds = seconds;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        int status;
        byte[] body = new byte[0];
        if (!file.isFile()) {
            status = 404;
        } else {
            byte[] data = Files.readAllBytes(file.toPath());
            String etag = "\"" + md5(data) + "\"";
            long lastModified = file.lastModified() / 1000 * 1000;
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.getResponseHeaders().set("Cache-Control", "max-age=" + maxAgeSeconds);
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Last-Modified", httpDate().format(new Date(lastModified)));
            String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            // If-None-Match is compared as one exact string, so a list of tags, a weak W/ tag or *
            // never matches here, though HTTP servers accept each of these; as in HTTP, a present
            // If-None-Match makes If-Modified-Since ignored.
            boolean notModified = ifNoneMatch != null ? ifNoneMatch.equals(etag)
                    : ifModifiedSince != null && parseDate(ifModifiedSince) >= lastModified;
            if (notModified) {
                status = 304;
            } else {
                status = 200;
                body = data;
            }
        }
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "html":
            case "htm":
                return "text/html; charset=utf-8";
            case "js":
                return "application/javascript; charset=utf-8";
            case "css":
                return "text/css; charset=utf-8";
            case "json":
                return "application/json; charset=utf-8";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "zip":
                return "application/zip";
            default:
                return "application/octet-stream";
        }
    }

    private static SimpleDateFormat httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static long parseDate(String date) {
        try {
            return httpDate().parse(date).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
