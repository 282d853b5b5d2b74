/*
 * Stand-in for the 3X-UI subscription server behind the ServerCatalog links, on this machine.
 * A request whose path holds a token gets, base64-encoded, the share links listed for that token
 * in the data file (stubs/subscriptions.txt, or the file named by threexuivpn.subscriptions),
 * read anew on every request; an unknown token gets 404.
 */
package com.elteren.threexuivpn.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public final class SubscriptionStandIn {
    private SubscriptionStandIn() {
    }

    /**
     * Listens on the port of the threexuivpn.link.nl setting; a second call finds it running.
     */
    public static void start() throws IOException {
        int port = URI.create(System.getProperty("threexuivpn.link.nl")).getPort();
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", SubscriptionStandIn::handle);
            server.start();
        } catch (BindException alreadyRunning) {
            // Started before, from another sandbox of the same run.
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        List<String> segments = Arrays.asList(exchange.getRequestURI().getPath().split("/"));
        List<String> links = new ArrayList<>();
        String data = System.getProperty("threexuivpn.subscriptions", "stubs/subscriptions.txt");
        for (String line : Files.readAllLines(Paths.get(data), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length == 2 && segments.contains(parts[0])) {
                links.add(parts[1]);
            }
        }
        byte[] body = links.isEmpty()
                ? "unknown subscription".getBytes(StandardCharsets.UTF_8)
                : Base64.getEncoder().encode(String.join("\n", links).getBytes(StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(links.isEmpty() ? 404 : 200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
