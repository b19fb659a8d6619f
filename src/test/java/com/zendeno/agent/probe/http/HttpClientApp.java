package com.zendeno.agent.probe.http;

import com.sun.net.httpserver.HttpServer;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.RxInvoker;
import jakarta.ws.rs.ext.RuntimeDelegate;
import jakarta.ws.rs.sse.SseEventSource;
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
import java.util.concurrent.TimeUnit;

/**
 * Sends requests with the client named by the argument (url, okhttp, jersey, resteasy, cxf, java) to a
 * local HTTP server, which tells the paths of those that carry the tracking header; RESTEasy also
 * reads an event stream. Each client also sends a request to SHOP through the server as a proxy.
 */
public class HttpClientApp {
    /**
     * A URL with user info, a query and a default port; the local server takes it as a proxy.
     */
    static final String SHOP = "http://alice:s3cret@shop.test:80/shop/items?id=5&sort=desc";

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestHeaders().containsKey("X-ZendeNo-Call")) {
                System.out.println("tracked " + exchange.getRequestURI().getPath().substring(1));
            }
            if (exchange.getRequestURI().getPath().equals("/old")) {
                exchange.getResponseHeaders().add("Location", "/new");
                exchange.sendResponseHeaders(302, -1);
            } else {
                boolean sse = exchange.getRequestURI().getPath().equals("/sse");
                byte[] body = (sse ? "data: ok\n\n" : "ok").getBytes();
                exchange.getResponseHeaders().add("Content-Type", sse ? "text/event-stream" : "text/plain");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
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
                case "jersey":
                    RuntimeDelegate.setInstance(new org.glassfish.jersey.internal.RuntimeDelegateImpl());
                    jaxRs(new org.glassfish.jersey.client.JerseyClientBuilder().build().register(org.glassfish.jersey.client.rx.rxjava2.RxFlowableInvokerProvider.class), plain,
                            org.glassfish.jersey.client.rx.rxjava2.RxFlowableInvoker.class);
                    break;
                case "resteasy":
                    RuntimeDelegate.setInstance(new org.jboss.resteasy.core.providerfactory.ResteasyProviderFactoryImpl());
                    org.jboss.resteasy.client.jaxrs.engines.URLConnectionEngine engine = new org.jboss.resteasy.client.jaxrs.engines.URLConnectionEngine();
                    engine.setProxyHost("127.0.0.1");
                    engine.setProxyPort(server.getAddress().getPort());
                    Client resteasy = new org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl().httpEngine(engine).build();
                    try (SseEventSource source = SseEventSource.target(resteasy.target(plain + "/sse")).build()) {
                        CompletableFuture<String> event = new CompletableFuture<>();
                        source.register(e -> event.complete(e.readData()));
                        source.open();
                        System.out.println("sse " + event.get(30, TimeUnit.SECONDS));
                    }
                    jaxRs(resteasy, plain, null);
                    break;
                case "cxf":
                    RuntimeDelegate.setInstance(new org.apache.cxf.jaxrs.impl.RuntimeDelegateImpl());
                    jaxRs(new org.apache.cxf.jaxrs.client.spec.ClientBuilderImpl().build().register(new org.apache.cxf.jaxrs.rx2.client.FlowableRxInvokerProvider()),
                            plain, org.apache.cxf.jaxrs.rx2.client.FlowableRxInvoker.class);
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
        System.out.println("shop " + ((HttpURLConnection)new URL(SHOP).openConnection()).getResponseCode());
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
        client.newCall(new Request.Builder().url(SHOP).build()).execute().close();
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

    /**
     * An async call, and an rx call through the given Flowable invoker or else a CompletionStage.
     */
    private static void jaxRs(Client client, String base, Class<? extends RxInvoker> flowable) throws Exception {
        System.out.println("shop " + client.target(SHOP).request().get().getStatus());
        System.out.println("async " + client.target(base + "/async?q=1").request().async().get(String.class).get());
        Invocation.Builder rx = client.target(base + "/rx").request();
        System.out.println("rx " + (flowable == null ? rx.rx().get(String.class).toCompletableFuture().get()
                : ((io.reactivex.Flowable<?>)rx.rx(flowable).get(String.class)).blockingFirst()));
        client.close();
    }

    private static void javaClient(String base) throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/java?q=1")).build();
        System.out.println("send " + client.send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
        System.out.println("shop " + client.send(HttpRequest.newBuilder(URI.create(SHOP)).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        HttpRequest post = HttpRequest.newBuilder(URI.create(base + "/async")).POST(HttpRequest.BodyPublishers.ofString("x")).build();
        System.out.println("sendAsync " + client.sendAsync(post, HttpResponse.BodyHandlers.ofString()).get().statusCode());
    }
}
