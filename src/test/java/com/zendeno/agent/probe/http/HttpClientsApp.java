/*
 * Runs one HTTP client, chosen by the argument, against local servers and prints one line per URL
 * with the status or the exception it got. main sets up the servers and the shared static state
 * (the proxy port, the event loop group, the reactive connector), builds the URL list and hands
 * each URL to send, which dispatches on the client name. The netty and h2 paths drive raw Netty
 * channels and finish through a CompletableFuture that a pipeline callback fills. h2Server must
 * run before h2, since it creates the group h2 connects with and supplies the port it connects to.
 */
package com.zendeno.agent.probe.http;

import com.sun.net.httpserver.HttpServer;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.Http2ConnectionEncoder;
import io.netty.handler.codec.http2.Http2ConnectionHandler;
import io.netty.handler.codec.http2.Http2Headers;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * A small application for the HTTP client probes: it starts a local HTTP server that answers /ok
 * with 200, redirects /moved to /ok and answers every other path with 404, then sends with the
 * client named by its argument two requests to /ok, one to /moved, one to /missing and one to a
 * port where nothing listens (for Netty, which connects before it sends a request, to a port that
 * answers with no HTTP). For HTTP/2 ("h2") a Netty h2c server takes the place of the HTTP server and
 * resets the stream of /down. Then it sends a request to a URL with user info, a query and a default
 * port, which the local server takes as a proxy (HTTP/2: the h2c server); Reactor Netty, which takes
 * no user info, sends one with a query to the server ("reactor" with a deferred URI), and the minimal
 * async clients, which take no proxy, none. The server tells the paths of the requests that carry
 * the tracking header.
 */
public class HttpClientsApp {
    /**
     * Upper bound for the blocking waits of the reactive clients; the raw Netty paths use a
     * literal 20 seconds, and the async Apache clients use 5 seconds or no bound.
     */
    private static final java.time.Duration TIMEOUT = java.time.Duration.ofSeconds(20);
    /**
     * Event loop shared by every Netty channel in the run: netty creates it on first use, h2Server
     * creates it up front, and main shuts it down if it was set.
     */
    private static io.netty.channel.EventLoopGroup group;
    /**
     * Port that proxied requests go to: the HTTP server's port, or the h2c server's in h2 mode;
     * fluent, netty and h2 read it.
     */
    private static int proxy;
    /**
     * Created on the first webclient5 call and reused for the rest, so one Apache async client
     * serves every URL and is closed once at the end.
     */
    private static org.springframework.http.client.reactive.HttpComponentsClientHttpConnector connector;

    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes();
            String path = exchange.getRequestURI().getPath();
            // Only requests that carry the call header are printed, by path without the query, so
            // "/ok?n=1" prints as "tracked /ok".
            if (exchange.getRequestHeaders().containsKey("X-ZendeNo-Call")) {
                System.out.println("tracked " + path);
            }
            // Every response carries the Location header, but only the 302 for "/moved" makes it a
            // redirect.
            exchange.getResponseHeaders().add("Location", "/ok");
            // getPath drops the query, so both "/ok?n=1" and "/ok?n=2" hit the exact "/ok" match
            // and get 200.
            exchange.sendResponseHeaders(path.equals("/ok") ? 200 : path.equals("/moved") ? 302 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        proxy = server.getAddress().getPort();
        // The JVM proxy properties point at the local server, so clients that follow the system
        // proxy settings can send the user-info URL through it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy));
        // Binding a free port and closing the socket at once leaves a port with no listener, the
        // default target of the "/down" request.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        if (args[0].equals("netty")) {
            // Netty connects before it sends, so instead of a dead port it gets a loopback socket
            // with a backlog of 1 that does listen.
            ServerSocket garbage = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
            closed = garbage.getLocalPort();
            // The thread accepts one connection, reads up to 1024 bytes of the request and answers
            // with a line that is no HTTP status line, so Netty's decoder reports a failure.
            Thread answer = new Thread(() -> {
                try (java.net.Socket socket = garbage.accept()) {
                    socket.getInputStream().read(new byte[1024]);
                    socket.getOutputStream().write("garbage\r\n\r\n".getBytes());
                } catch (java.io.IOException ignore) {
                }
            });
            // Daemon, so a thread still blocked in accept does not keep the JVM alive after main
            // ends.
            answer.setDaemon(true);
            answer.start();
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // In h2 mode the h2c server stands in for every URL: base, the proxy port and the "/down"
        // port all become its port, so "/down" reaches the handler that resets the stream.
        if (args[0].equals("h2")) {
            proxy = closed = h2Server();
            base = "http://127.0.0.1:" + closed;
        }
        // The sixth URL depends on the client: Reactor and the plain WebClient get a query URL on
        // the local server, the others SHOP. matches needs the whole name, so "webclient5" takes
        // SHOP.
        String[] urls = {base + "/ok?n=1", base + "/ok?n=2", base + "/moved", base + "/missing", "http://127.0.0.1:" + closed + "/down",
                args[0].matches("reactor|webclient") ? base + "/shop/items?id=5&sort=desc" : HttpClientApp.SHOP};
        // Clients whose names end in "minimal" stop after five URLs and never get the sixth.
        for (String url : java.util.Arrays.copyOf(urls, args[0].endsWith("minimal") ? 5 : 6)) {
            // A failing request prints its exception in place of the status, so the dead port and
            // the reset stream still give one line each.
            try {
                System.out.println(url + " -> " + send(args[0], url));
            } catch (Exception e) {
                System.out.println(url + " -> " + e);
            }
        }
        server.stop(0);
        if (connector != null) {
            connector.close();
        }
        if (group != null) {
            // A quiet period of 0 and a timeout of 1 second let the event loop stop without
            // delaying the exit.
            group.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    private static Object send(String client, String url) throws Exception {
        // Each case returns the status: an int from the Apache, Netty and reactive clients, the
        // :status header as text from h2.
        switch (client) {
            case "apache4":
                // createSystem configures the client from the JVM system properties; the try
                // closes the response before the client.
                try (org.apache.http.impl.client.CloseableHttpClient http = org.apache.http.impl.client.HttpClients.createSystem();
                        org.apache.http.client.methods.CloseableHttpResponse response = http.execute(new org.apache.http.client.methods.HttpGet(url))) {
                    return response.getStatusLine().getStatusCode();
                }
            case "apache4async":
            case "apache4minimal":
                try (org.apache.http.impl.nio.client.CloseableHttpAsyncClient http = client.equals("apache4async")
                        ? org.apache.http.impl.nio.client.HttpAsyncClients.createSystem() : org.apache.http.impl.nio.client.HttpAsyncClients.createMinimal()) {
                    // The async clients must be started before execute; the null argument means no
                    // callback, so the result comes only through the future.
                    http.start();
                    Future<org.apache.http.HttpResponse> response = http.execute(new org.apache.http.client.methods.HttpGet(url), null);
                    // the minimal client's future of a failed request never completes
                    return response.get(5, java.util.concurrent.TimeUnit.SECONDS).getStatusLine().getStatusCode();
                }
            case "fluent":
                org.apache.http.client.fluent.Request fluent = org.apache.http.client.fluent.Request.Get(url);
                // Only the user-info URL, the one with "@", is routed to the local server as a
                // proxy; other URLs go straight to their host.
                return (url.contains("@") ? fluent.viaProxy("127.0.0.1:" + proxy) : fluent).execute().returnResponse().getStatusLine().getStatusCode();
            case "apache5":
                try (org.apache.hc.client5.http.impl.classic.CloseableHttpClient http = org.apache.hc.client5.http.impl.classic.HttpClients.createSystem();
                        org.apache.hc.client5.http.impl.classic.CloseableHttpResponse response = http.execute(new org.apache.hc.client5.http.classic.methods.HttpGet(url))) {
                    return response.getCode();
                }
            case "apache5async":
            case "apache5minimal":
                try (org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient http = client.equals("apache5async")
                        ? org.apache.hc.client5.http.impl.async.HttpAsyncClients.createSystem() : org.apache.hc.client5.http.impl.async.HttpAsyncClients.createMinimal()) {
                    http.start();
                    // Unlike the 4.x async branch, this get has no time limit.
                    return http.execute(org.apache.hc.client5.http.async.methods.SimpleHttpRequests.get(url), null).get().getCode();
                }
            case "netty":
                return netty(java.net.URI.create(url));
            case "h2":
                return h2(java.net.URI.create(url));
            case "reactor":
                reactor.netty.http.client.HttpClient.ResponseReceiver<?> get = reactor.netty.http.client.HttpClient.create().get();
                // The "/shop/" URL is handed over as a Mono, the deferred form of uri; other URLs
                // go in as plain strings.
                return (url.contains("/shop/") ? get.uri(reactor.core.publisher.Mono.just(url)) : get.uri(url)).response().map(r -> r.status().code()).block(TIMEOUT);
            case "webclient5":
                // No break follows, so webclient5 falls through to the webclient case with the
                // connector set here.
                if (connector == null) {
                    connector = new org.springframework.http.client.reactive.HttpComponentsClientHttpConnector(
                            org.apache.hc.client5.http.impl.async.HttpAsyncClients.createSystem());
                }
            // For "webclient" no code here sets the connector, so the builder gets the field as it
            // stands, which only webclient5 fills.
            case "webclient":
                return org.springframework.web.reactive.function.client.WebClient.builder().clientConnector(connector).build().get().uri(java.net.URI.create(url))
                        .exchangeToMono(r -> reactor.core.publisher.Mono.just(r.statusCode().value())).block(TIMEOUT);
            default:
                throw new IllegalArgumentException(client);
        }
    }

    private static Object netty(java.net.URI uri) throws Exception {
        // One event-loop thread is created on the first call and reused by each later call.
        if (group == null) {
            group = new io.netty.channel.nio.NioEventLoopGroup(1);
        }
        CompletableFuture<Object> result = new CompletableFuture<>();
        // A URL with user info marks the proxied request: it goes to the proxy port with the whole
        // URI as the request target.
        boolean proxied = uri.getUserInfo() != null;
        io.netty.channel.Channel channel = new io.netty.bootstrap.Bootstrap().group(group).channel(io.netty.channel.socket.nio.NioSocketChannel.class)
                .handler(new io.netty.channel.ChannelInitializer<io.netty.channel.Channel>() {
                    @Override
                    protected void initChannel(io.netty.channel.Channel ch) {
                        // The codec handles HTTP/1.1, and the aggregator joins a response of up to
                        // 8192 content bytes into one FullHttpResponse for the handler.
                        ch.pipeline().addLast(new io.netty.handler.codec.http.HttpClientCodec(), new io.netty.handler.codec.http.HttpObjectAggregator(8192),
                                new io.netty.channel.SimpleChannelInboundHandler<io.netty.handler.codec.http.FullHttpResponse>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, io.netty.handler.codec.http.FullHttpResponse response) {
                                        // A reply the codec could not parse, as from the
                                        // netty-mode socket, arrives with a failed decoder result;
                                        // completeExceptionally then wins, and the complete below
                                        // has no effect because a CompletableFuture completes only
                                        // once.
                                        if (response.decoderResult().isFailure()) {
                                            result.completeExceptionally(response.decoderResult().cause());
                                        }
                                        result.complete(response.status().code());
                                    }
                                });
                    }
                }).connect(proxied ? "127.0.0.1" : uri.getHost(), proxied ? proxy : uri.getPort()).sync().channel();
        String path = proxied ? uri.toString() : uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        channel.writeAndFlush(new io.netty.handler.codec.http.DefaultFullHttpRequest(io.netty.handler.codec.http.HttpVersion.HTTP_1_1,
                io.netty.handler.codec.http.HttpMethod.GET, path));
        return result.get(20, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * An h2c server on loopback that answers as the HTTP server does and resets the stream of /down.
     */
    private static int h2Server() throws Exception {
        // Sets the shared group, which h2 then reuses for its client channels.
        group = new io.netty.channel.nio.NioEventLoopGroup(1);
        io.netty.channel.Channel server = new io.netty.bootstrap.ServerBootstrap().group(group).channel(io.netty.channel.socket.nio.NioServerSocketChannel.class)
                .childHandler(new io.netty.channel.ChannelInitializer<io.netty.channel.Channel>() {
                    @Override
                    protected void initChannel(io.netty.channel.Channel ch) {
                        // Each accepted connection gets its own server-side handler; no result
                        // future is passed because the server reports nothing back.
                        ch.pipeline().addLast(h2Handler(true, (ctx, id, headers) -> {
                            // The :path header keeps the query, so startsWith("/ok") is used where
                            // the HTTP server compares the bare path: "/ok?n=1" still gets 200.
                            String path = headers.path().toString();
                            // The context passed in belongs to the connection handler, so casting
                            // its handler reaches the encoder for the reply frames.
                            Http2ConnectionEncoder encoder = ((Http2ConnectionHandler)ctx.handler()).encoder();
                            if (path.equals("/down")) {
                                // "/down" gets an RST_STREAM with INTERNAL_ERROR and no headers,
                                // which the client's onRstStreamRead turns into a failed result.
                                encoder.writeRstStream(ctx, id, io.netty.handler.codec.http2.Http2Error.INTERNAL_ERROR.code(), ctx.newPromise());
                            } else {
                                String status = path.startsWith("/ok") ? "200" : path.equals("/moved") ? "302" : "404";
                                // The headers leave the stream open, and the body then closes it
                                // after "hello".
                                encoder.writeHeaders(ctx, id, new DefaultHttp2Headers().status(status), 0, false, ctx.newPromise());
                                encoder.writeData(ctx, id, io.netty.buffer.Unpooled.wrappedBuffer("hello".getBytes()), 0, true, ctx.newPromise());
                            }
                            // The encoder only queues the frames; flush sends them.
                            ctx.flush();
                        }, null));
                    }
                }).bind(java.net.InetAddress.getLoopbackAddress(), 0).sync().channel();
        return ((InetSocketAddress)server.localAddress()).getPort();
    }

    private static Object h2(java.net.URI uri) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        Http2ConnectionHandler handler = h2Handler(false, (ctx, id, headers) -> result.complete(headers.status()), result);
        io.netty.channel.Channel channel = new io.netty.bootstrap.Bootstrap().group(group).channel(io.netty.channel.socket.nio.NioSocketChannel.class)
                .handler(handler).connect("127.0.0.1", proxy).sync().channel();
        // The write runs on the channel's event loop, the thread that owns the handler's
        // connection state, and looks up the handler's context there.
        channel.eventLoop().execute(() -> {
            ChannelHandlerContext ctx = channel.pipeline().context(handler);
            // The stream id comes from the connection's local endpoint; endStream true closes the
            // request side, since a GET has no body.
            handler.encoder().writeHeaders(ctx, handler.connection().local().incrementAndGetNextStreamId(), new DefaultHttp2Headers()
                    .method("GET").scheme("http").authority(uri.getAuthority()).path(uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())),
                    0, true, ctx.newPromise());
            ctx.flush();
        });
        try {
            // Waits at most 20 seconds; finally closes the connection whether a status, a reset or
            // a timeout ended the wait.
            return result.get(20, java.util.concurrent.TimeUnit.SECONDS);
        } finally {
            channel.close();
        }
    }

    /**
     * Called for each HEADERS frame with the context, stream id and headers; the server uses it to
     * reply, the client to complete its result.
     */
    interface H2Headers {
        void read(ChannelHandlerContext ctx, int id, Http2Headers headers);
    }

    /**
     * An HTTP/2 connection handler that hands the headers it reads on; a reset stream fails the
     * result, if any.
     */
    private static Http2ConnectionHandler h2Handler(boolean server, H2Headers onHeaders,
            CompletableFuture<Object> result) {
        return new io.netty.handler.codec.http2.Http2ConnectionHandlerBuilder().server(server).frameListener(new io.netty.handler.codec.http2.Http2FrameAdapter() {
            @Override
            public void onHeadersRead(ChannelHandlerContext ctx, int id, Http2Headers headers, int dependency,
                    short weight, boolean exclusive, int padding, boolean end) {
                onHeaders.read(ctx, id, headers);
            }

            @Override
            public void onRstStreamRead(ChannelHandlerContext ctx, int id, long error) {
                // The message carries the error code, e.g. "stream reset 2" for INTERNAL_ERROR.
                result.completeExceptionally(new java.io.IOException("stream reset " + error));
            }
        }).build();
    }
}
