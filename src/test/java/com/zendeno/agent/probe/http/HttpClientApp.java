package com.zendeno.agent.probe.http;

import com.sun.net.httpserver.HttpServer;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

/**
 * Sends requests with the client named by the argument (url, okhttp, java) to a local HTTP server.
 */
public class HttpClientApp {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestURI().getPath().equals("/old")) {
                exchange.getResponseHeaders().add("Location", "/new");
                exchange.sendResponseHeaders(302, -1);
            } else {
                exchange.sendResponseHeaders(200, 2);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write("ok".getBytes());
                }
            }
            exchange.close();
        });
        server.start();
        String base = "http://user:secret@127.0.0.1:" + server.getAddress().getPort();
        String plain = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            switch (args[0]) {
                case "url":
                    urlConnection(base);
                    break;
                case "okhttp":
                    okHttp(plain);
                    break;
                default:
                    javaClient(plain);
            }
        } finally {
            server.stop(0);
        }
    }

    private static void urlConnection(String base) throws Exception {
        HttpURLConnection get = (HttpURLConnection)new URL(base + "/items?id=1").openConnection();
        System.out.println("GET " + get.getResponseCode());
        HttpURLConnection post = (HttpURLConnection)new URL(base + "/items").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write("x=1".getBytes());
        System.out.println("POST " + post.getResponseCode());
        HttpURLConnection redirect = (HttpURLConnection)new URL(base + "/old").openConnection();
        System.out.println("redirect " + redirect.getResponseCode());
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        try {
            ((HttpURLConnection)new URL("http://127.0.0.1:" + closed + "/down").openConnection()).getResponseCode();
        } catch (IOException e) {
            System.out.println("refused " + e);
        }
    }

    private static void okHttp(String base) throws Exception {
        OkHttpClient client = new OkHttpClient();
        try (Response response = client.newCall(new Request.Builder().url(base + "/ok?q=1").build()).execute()) {
            System.out.println("sync " + response.code());
        }
        CompletableFuture<Integer> done = new CompletableFuture<>();
        client.newCall(new Request.Builder().url(base + "/async").build()).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                done.completeExceptionally(e);
            }

            public void onResponse(Call call, Response response) {
                response.close();
                done.complete(response.code());
            }
        });
        System.out.println("async " + done.get());
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }

    private static void javaClient(String base) throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/java?q=1")).build();
        System.out.println("send " + client.send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
        HttpRequest post = HttpRequest.newBuilder(URI.create(base + "/async")).POST(HttpRequest.BodyPublishers.ofString("x")).build();
        System.out.println("sendAsync " + client.sendAsync(post, HttpResponse.BodyHandlers.ofString()).get().statusCode());
    }
}
