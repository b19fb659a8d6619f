/*
 * Builds the HTTP client probe's list of hooked methods: getInterceptionMethods returns a fixed
 * array in which each entry names a class, a method, its JVM descriptor, a flags number and a hook
 * name, plus the argument indices some hooks take. Hook names repeat across entries, so one
 * handler serves several signatures: urlNew covers the HttpURLConnection constructor and
 * HttpClient.New, urlNewPrev three older New forms, and jerseyAsync six client calls. The helpers
 * urlNewPrev and async build these repeated entries, and getMetaData declares the probe with
 * payloads and events.
 */
package com.zendeno.agent.probe.http.client;

import com.zendeno.agent.probe.httpclient.ProbeRuntime;
import com.zendeno.agent.probe.okhttp.OkHttpCall;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

/**
 * The HTTP client probe (-21) as registered: the requests of HttpURLConnection, OkHttp and
 * java.net.http, by name, with method, status, counts and times; the JAX-RS clients that send
 * through them (Jersey, RESTEasy, CXF) have their async and rx work linked to the calling site.
 * Its hooks are in PM21Callee.
 */
public class HttpClientProbe extends ProbeRuntime {
    /**
     * The constants hold class names in dotted form, except CLIENT, which is a JVM type
     * descriptor.
     */
    private static final String URL_CONNECTION = "sun.net.www.protocol.http.HttpURLConnection";
    private static final String URL_CLIENT = "sun.net.www.http.HttpClient";
    /**
     * Appended to a parameter list, this becomes the return type in the descriptors of
     * HttpClient.New.
     */
    private static final String CLIENT = "Lsun/net/www/http/HttpClient;";
    /**
     * A package prefix: the SSE entries add a simple class name to it, as in SseEventSourceImpl.
     */
    private static final String SSE = "org.jboss.resteasy.plugins.providers.sse.client.";
    private static final String OK_CALL = "okhttp3.internal.connection.RealCall";
    private static final String JAVA_CLIENT = "jdk.internal.net.http.HttpClientImpl";

    /**
     * The metadata is built fresh on each call from fixed values.
     */
    @Override
    public ProbeMetaData getMetaData() {
        // Names the probe "HTTP client" and turns on both its payloads and its events.
        return ProbeMetaData.create("HTTP client").payload(true).events(true);
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        // The descriptor of RealCall.callDone, which takes an IOException and returns one;
        // okCallFailed and okCallEnd both hook this method.
        String done = "(Ljava/io/IOException;)Ljava/io/IOException;";
        // Argument indices count from 0 along the descriptor: for HttpClient.New, index 4 is the
        // HttpURLConnection after URL, Proxy, int and boolean; for javaSend, indices 0 and 1 are
        // the HttpRequest and the BodyHandler. The two callDone entries differ only in that
        // okCallFailed takes argument 0, the IOException. The three urlNewPrev entries add the
        // older New overloads, and the async entries hook the JAX-RS client calls with no
        // descriptor given.
        return new InterceptionMethod[] {
                new InterceptionMethodBuilder(URL_CONNECTION, "<init>", "(Ljava/net/URL;Ljava/net/Proxy;Lsun/net/www/protocol/http/Handler;)V", 0x1800)
                        .withArgumentIndices(0).withName("urlNew"),
                new InterceptionMethodBuilder(URL_CONNECTION, "getInputStream", "()Ljava/io/InputStream;", 0x400).withName("urlGetInputStream"),
                new InterceptionMethodBuilder(URL_CONNECTION, "followRedirect", "()Z", 0x1000).withName("urlRedirect"),
                new InterceptionMethodBuilder(URL_CONNECTION, "disconnect", "()V", 0x1800).withName("urlDisconnect"),
                new InterceptionMethodBuilder(URL_CLIENT, "New", "(Ljava/net/URL;Ljava/net/Proxy;IZLsun/net/www/protocol/http/HttpURLConnection;)"
                        + CLIENT, 0x400).withArgumentIndices(4).withName("urlNew"),
                new InterceptionMethodBuilder(URL_CONNECTION, "plainConnect0", "()V", 0x4000).withName("urlNewPrevOuter"),
                urlNewPrev("(Ljava/net/URL;)"), urlNewPrev("(Ljava/net/URL;Z)"), urlNewPrev("(Ljava/net/URL;Ljava/lang/String;IZ)"),
                new InterceptionMethodBuilder("okhttp3.OkHttpClient", "newCall", "(Lokhttp3/Request;)Lokhttp3/Call;", 0).withName("okNewCall"),
                new InterceptionMethodBuilder(OK_CALL, "callStart", "()V", 0x1800).withName("okCallStart").withInterfaces(OkHttpCall.class.getName()),
                new InterceptionMethodBuilder(OK_CALL, "callDone", done, 0x1800).withArgumentIndices(0).withName("okCallFailed"),
                new InterceptionMethodBuilder(OK_CALL, "callDone", done, 0x1800).withName("okCallEnd"),
                new InterceptionMethodBuilder("okhttp3.internal.connection.Exchange", "responseHeadersEnd", "(Lokhttp3/Response;)V", 0x1800)
                        .withName("okCallResponse").withInterfaces(OkHttpCall.class.getName()),
                new InterceptionMethodBuilder("okhttp3.internal.http1.Http1ExchangeCodec", "writeRequestHeaders", "(Lokhttp3/Request;)V", 0x1800)
                        .withName("okWriteHeaders"),
                new InterceptionMethodBuilder("okhttp3.internal.http2.Http2ExchangeCodec$Companion", "http2HeadersList",
                        "(Lokhttp3/Request;)Ljava/util/List;", 0x1400).withName("okHttp2Headers"),
                new InterceptionMethodBuilder(JAVA_CLIENT, "send",
                        "(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;)Ljava/net/http/HttpResponse;", 0)
                        .withArgumentIndices(0, 1).withName("javaSend"),
                new InterceptionMethodBuilder(JAVA_CLIENT, "sendAsync", "(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;"
                        + "Ljava/net/http/HttpResponse$PushPromiseHandler;)Ljava/util/concurrent/CompletableFuture;", 0)
                        .withArgumentIndices(0, 1).withName("javaSendAsync"),
                new InterceptionMethodBuilder("jdk.internal.net.http.MultiExchange", "<init>", null, 0x1800).withArgumentIndices(0, 1)
                        .withName("javaMultiExchangeInit"),
                async("org.glassfish.jersey.client.JerseyInvocation", "submit"),
                async("org.glassfish.jersey.client.rx.rxjava2.JerseyRxFlowableInvoker", "method"),
                async("org.jboss.resteasy.client.jaxrs.internal.ClientInvocation", "submit"),
                async("org.jboss.resteasy.client.jaxrs.internal.ClientInvocation", "submitCF"),
                async("org.apache.cxf.jaxrs.rx2.client.FlowableRxInvokerImpl", "method"),
                async(SSE + "SseEventSourceImpl", "open"),
                new InterceptionMethodBuilder(SSE + "SseEventSourceScheduler", "schedule", "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)V", 0x1800)
                        .withArgumentIndices(0).withName("restEasySse"),
                new InterceptionMethodBuilder("org.glassfish.jersey.client.ClientRuntime", "submit",
                        "(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;", 0x1800).withArgumentIndices(0, 1).withName("jerseyAsyncSubmit"),
                new InterceptionMethodBuilder("org.glassfish.jersey.client.ClientRuntime", "submit", "(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;",
                        0x1c00).withArgumentIndices(0).withName("jerseyClientExecutor"),
                new InterceptionMethodBuilder("java.util.concurrent.AbstractExecutorService", "submit",
                        "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;", 0x1c00).withArgumentIndices(0).withName("jaxSubmit"),
                new InterceptionMethodBuilder("java.util.concurrent.CompletableFuture", "supplyAsync", null, 0x1c00)
                        .withArgumentIndices(0).withName("jaxSupplyAsync"),
                new InterceptionMethodBuilder("io.reactivex.Flowable", "create",
                        "(Lio/reactivex/FlowableOnSubscribe;Lio/reactivex/BackpressureStrategy;)Lio/reactivex/Flowable;", 0x1800)
                        .withArgumentIndices(0).withName("cfxFlowableCreate"),
                new InterceptionMethodBuilder("com.zendeno.agent.callee.JerseyFlowableOnSubscribe", "subscribe", null, 0x4000)
                        .withName("jerseyFlowableOnSubscribe")};
    }

    /**
     * An older form of HttpClient.New, without the connection it is made for.
     */
    private static InterceptionMethodBuilder urlNewPrev(String parameters) {
        // With "(Ljava/net/URL;)", the descriptor becomes
        // "(Ljava/net/URL;)Lsun/net/www/http/HttpClient;". Argument 0, the URL, is the only one
        // taken, and all three overloads share the hook name urlNewPrev.
        return new InterceptionMethodBuilder(URL_CLIENT, "New", parameters + CLIENT, 0x400).withArgumentIndices(0).withName("urlNewPrev");
    }

    /**
     * An async or rx call of a JAX-RS client: the call site its work is handed on from.
     */
    private static InterceptionMethodBuilder async(String className, String method) {
        // Gives no descriptor and 0 as flags. Every entry built here shares the hook name
        // jerseyAsync, so the Jersey, RESTEasy, CXF and SSE calls all reach the same handler.
        return new InterceptionMethodBuilder(className, method, null, 0).withName("jerseyAsync");
    }
}
