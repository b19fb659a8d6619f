package com.zendeno.agent.probe.http.client;

import com.zendeno.agent.probe.httpclient.ProbeRuntime;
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
    private static final String URL_CONNECTION = "sun.net.www.protocol.http.HttpURLConnection";
    private static final String OK_CALL = "okhttp3.internal.connection.RealCall";
    private static final String JAVA_CLIENT = "jdk.internal.net.http.HttpClientImpl";

    @Override
    public ProbeMetaData getMetaData() {
        return ProbeMetaData.create("HTTP client").payload(true).events(true);
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        String response = "()Lokhttp3/Response;";
        return new InterceptionMethod[] {
                new InterceptionMethodBuilder(URL_CONNECTION, "<init>", "(Ljava/net/URL;Ljava/net/Proxy;Lsun/net/www/protocol/http/Handler;)V", 0x1800)
                        .withArgumentIndices(0).withName("urlNew"),
                new InterceptionMethodBuilder(URL_CONNECTION, "getInputStream", "()Ljava/io/InputStream;", 0x400).withName("urlGetInputStream"),
                new InterceptionMethodBuilder(URL_CONNECTION, "followRedirect", "()Z", 0x1000).withName("urlRedirect"),
                new InterceptionMethodBuilder(URL_CONNECTION, "disconnect", "()V", 0x1800).withName("urlDisconnect"),
                new InterceptionMethodBuilder(OK_CALL, "getResponseWithInterceptorChain$okhttp", response, 0x1800).withName("okInitCall"),
                new InterceptionMethodBuilder(OK_CALL, "getResponseWithInterceptorChain$okhttp", response, 0x400).withName("okGetResponse"),
                new InterceptionMethodBuilder(JAVA_CLIENT, "send",
                        "(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;)Ljava/net/http/HttpResponse;", 0)
                        .withArgumentIndices(0, 1).withName("javaSend"),
                new InterceptionMethodBuilder(JAVA_CLIENT, "sendAsync", "(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;"
                        + "Ljava/net/http/HttpResponse$PushPromiseHandler;)Ljava/util/concurrent/CompletableFuture;", 0)
                        .withArgumentIndices(0, 1).withName("javaSendAsync"),
                async("org.glassfish.jersey.client.JerseyInvocation", "submit"),
                async("org.glassfish.jersey.client.rx.rxjava2.JerseyRxFlowableInvoker", "method"),
                async("org.jboss.resteasy.client.jaxrs.internal.ClientInvocation", "submit"),
                async("org.jboss.resteasy.client.jaxrs.internal.ClientInvocation", "submitCF"),
                async("org.apache.cxf.jaxrs.rx2.client.FlowableRxInvokerImpl", "method"),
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
     * An async or rx call of a JAX-RS client: the call site its work is handed on from.
     */
    private static InterceptionMethodBuilder async(String className, String method) {
        return new InterceptionMethodBuilder(className, method, null, 0).withName("jerseyAsync");
    }
}
