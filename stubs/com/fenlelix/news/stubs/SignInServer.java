package com.fenlelix.news.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the site's sign-in service, which can't be had here. Serves POST /api/login on
 * 127.0.0.1 against the accounts in a users.json file: a matching email and password answers 200
 * with the account's "details" as JSON plus two Set-Cookie headers, anything else 401 and no body.
 */
public final class SignInServer implements HttpHandler {

    private final HttpServer server;
    private final JsonObject accounts;

    private SignInServer(int port, Path usersFile) throws IOException {
        accounts = JsonParser.parseString(
                new String(Files.readAllBytes(usersFile), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/login", this);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free one, which url() tells. */
    public static SignInServer start(int port, Path usersFile) throws IOException {
        return new SignInServer(port, usersFile);
    }

    // The full sign-in URL, e.g. "http://127.0.0.1:8080/api/login", as the app's "sign_in_url".
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/login";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // A form body is a single line, so readLine() gets all of it (null when empty).
        String body = new BufferedReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).readLine();
        Map<String, String> form = new HashMap<>();
        for (String pair : (body == null ? "" : body).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
            }
        }
        JsonObject details = null;
        for (JsonElement element : accounts.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if ("POST".equals(exchange.getRequestMethod())
                    && user.get("email").getAsString().equals(form.get("email"))
                    && user.get("password").getAsString().equals(form.get("password"))) {
                details = user.getAsJsonObject("details");
            }
        }
        if (details == null) {
            exchange.sendResponseHeaders(401, -1);
        } else {
            // Both cookies are made for this sign-in; the app keeps their "name=value" parts.
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "user=" + details.get("id").getAsString() + "; Path=/");
            byte[] json = details.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
        }
        exchange.close();
    }

    // Usage: SignInServer <port> <users.json>; prints the sign-in URL and serves until killed.
    public static void main(String[] args) throws IOException {
        System.out.println(start(Integer.parseInt(args[0]), Paths.get(args[1])).url());
    }
}
