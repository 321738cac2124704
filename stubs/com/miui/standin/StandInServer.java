package com.miui.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app's web servers: one small HTTP server on a free port of
 * this machine's loopback address. Each endpoint is a {@link Route} registered by path; the data
 * it answers from is given to it by the start or the tests. Starting it sets the system property
 * {@code server.root}, which points the code's server roots at it.
 */
public class StandInServer {

    public static final String PROPERTY_SERVER_ROOT = "server.root";

    /** One endpoint: answers the request body (and query) with a response body. */
    public interface Route {
        String answer(String query, String body) throws Exception;
    }

    private final HttpServer mServer;

    public StandInServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    }

    public void route(String path, final Route route) {
        mServer.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] response;
                int status = 200;
                try {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    String answer = route.answer(exchange.getRequestURI().getRawQuery(), body);
                    response = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    status = 500;
                    response = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                }
                exchange.sendResponseHeaders(status, response.length == 0 ? -1 : response.length);
                OutputStream out = exchange.getResponseBody();
                out.write(response);
                out.close();
            }
        });
    }

    public String start() {
        mServer.start();
        String root = "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort();
        System.setProperty(PROPERTY_SERVER_ROOT, root);
        return root;
    }

    public void stop() {
        System.clearProperty(PROPERTY_SERVER_ROOT);
        mServer.stop(0);
    }
}
