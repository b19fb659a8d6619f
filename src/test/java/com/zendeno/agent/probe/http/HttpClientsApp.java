package com.zendeno.agent.probe.http;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Future;

/**
 * A small application for the HTTP client probes: it starts a local HTTP server that answers /ok
 * with 200, redirects /moved to /ok and answers every other path with 404, then sends with the
 * client named by its argument two requests to /ok, one to /moved, one to /missing and one to a
 * port where nothing listens.
 */
public class HttpClientsApp {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes();
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Location", "/ok");
            exchange.sendResponseHeaders(path.equals("/ok") ? 200 : path.equals("/moved") ? 302 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String[] urls = {base + "/ok?n=1", base + "/ok?n=2", base + "/moved", base + "/missing", "http://127.0.0.1:" + closed + "/down"};
        for (String url : urls) {
            try {
                System.out.println(url + " -> " + send(args[0], url));
            } catch (Exception e) {
                System.out.println(url + " -> " + e);
            }
        }
        server.stop(0);
    }

    private static Object send(String client, String url) throws Exception {
        switch (client) {
            case "apache4":
                try (org.apache.http.impl.client.CloseableHttpClient http = org.apache.http.impl.client.HttpClients.createDefault();
                        org.apache.http.client.methods.CloseableHttpResponse response = http.execute(new org.apache.http.client.methods.HttpGet(url))) {
                    return response.getStatusLine().getStatusCode();
                }
            case "apache4async":
                try (org.apache.http.impl.nio.client.CloseableHttpAsyncClient http = org.apache.http.impl.nio.client.HttpAsyncClients.createDefault()) {
                    http.start();
                    Future<org.apache.http.HttpResponse> response = http.execute(new org.apache.http.client.methods.HttpGet(url), null);
                    return response.get().getStatusLine().getStatusCode();
                }
            case "fluent":
                return org.apache.http.client.fluent.Request.Get(url).execute().returnResponse().getStatusLine().getStatusCode();
            case "apache5":
                try (org.apache.hc.client5.http.impl.classic.CloseableHttpClient http = org.apache.hc.client5.http.impl.classic.HttpClients.createDefault();
                        org.apache.hc.client5.http.impl.classic.CloseableHttpResponse response = http.execute(new org.apache.hc.client5.http.classic.methods.HttpGet(url))) {
                    return response.getCode();
                }
            case "apache5async":
                try (org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient http = org.apache.hc.client5.http.impl.async.HttpAsyncClients.createDefault()) {
                    http.start();
                    return http.execute(org.apache.hc.client5.http.async.methods.SimpleHttpRequests.get(url), null).get().getCode();
                }
            default:
                throw new IllegalArgumentException(client);
        }
    }
}
