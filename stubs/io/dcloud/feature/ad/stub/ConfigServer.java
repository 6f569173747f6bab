// Stand-in for the ad config server. Run as: java ConfigServer.java <port> <folder>
// It answers GET /uniad?appid=X with {"data":{"uniad":<folder>/X.json}}, or {"data":{}} when there is
// no such file; any other path gets 404.
package io.dcloud.feature.ad.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ConfigServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("config server on http://127.0.0.1:" + server.getAddress().getPort() + "/uniad");
    }

    /** Serves the folder on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/uniad", exchange -> answer(exchange, folder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        String appid = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("appid=")) {
                appid = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
            }
        }
        File file = new File(folder, appid + ".json");
        String body = !appid.isEmpty() && file.isFile()
                ? "{\"data\":{\"uniad\":" + Files.readString(file.toPath()) + "}}" : "{\"data\":{}}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
