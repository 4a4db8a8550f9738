/*
 * Stand-in for the maker's version service, which can't be had here: an HTTP server on a loopback
 * port that answers GET .../checkversion.php?appID=..&version=.. with "required" when the version
 * sent is below the minimum, "optional" when it is below the latest, else "none". Versions are
 * compared as dotted numbers.
 *
 * Run: java stubs/server/versionservice/VersionServer.java MINIMUM LATEST [PORT]
 */
package versionservice;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class VersionServer {

    /**
     * Starts the service on the loopback port (0 picks a free one); the caller stops it.
     */
    public static HttpServer start(int port, final String minimum, final String latest) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String version = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2 && keyValue[0].equals("version"))
                    version = URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
            }
            int status = 200;
            String answer;
            if (!exchange.getRequestURI().getPath().endsWith("/checkversion.php")) {
                status = 404;
                answer = "not found";
            } else if (version == null) {
                status = 400;
                answer = "version missing";
            } else if (compare(version, minimum) < 0) {
                answer = "required";
            } else if (compare(version, latest) < 0) {
                answer = "optional";
            } else {
                answer = "none";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * Compares dotted numbers part by part; a missing part counts as 0, so 1.2 equals 1.2.0.
     */
    static int compare(String a, String b) {
        String[] left = a.trim().split("\\."), right = b.trim().split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length ? number(left[i]) : 0, r = i < right.length ? number(right[i]) : 0;
            if (l != r)
                return Long.compare(l, r);
        }
        return 0;
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: VersionServer MINIMUM LATEST [PORT]");
            System.exit(2);
        }
        HttpServer server = start(args.length > 2 ? Integer.parseInt(args[2]) : 8099, args[0], args[1]);
        System.out.println("version service on http://127.0.0.1:" + server.getAddress().getPort() + "/checkversion.php");
    }
}
