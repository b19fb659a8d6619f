package com.zendeno.agent.probe.http.netty;

import com.zendeno.agent.probe.httpclient.ProbeRuntime;
import com.zendeno.agent.probe.integration.httpclient.ClientRequestProbe;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.util.reflect.FieldLookup;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Netty HTTP/1.1 clients: a request lasts on its channel from the encoding of the request to the
 * decoding of the last content of its response; a response the decoder cannot read fails it.
 * HTTP/2 clients: a request lasts on its stream from the writing of its headers to the end of the
 * response stream; a stream the server resets fails it.
 */
public class NettyProbe extends ClientRequestProbe {
    private static final String CONTEXT = ChannelContext.class.getName();
    private static final String HTTP2 = "io.netty.handler.codec.http2.";
    private static final String HEADERS = "Lio/netty/channel/ChannelHandlerContext;ILio/netty/handler/codec/http2/Http2Headers;";

    /**
     * The channel handler context, the decoder's output list and its size when the decode started.
     */
    private final ThreadLocal<Deque<Object[]>> decoding = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * The HTTP/2 requests of each channel by stream id, and the channel handler context and stream
     * id of the data frames being read.
     */
    private final Map<Object, Map<Integer, Request>> streams = Collections.synchronizedMap(new WeakHashMap<>());
    private final ThreadLocal<Deque<Object[]>> dataReads = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * The frame listener put before each of the application's.
     */
    private final Map<Object, Object> listeners = Collections.synchronizedMap(new WeakHashMap<>());

    public NettyProbe(ProbeRuntime core) {
        super("Netty HTTP client", -20, core);
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
                new InterceptionMethodBuilder("io.netty.handler.codec.http.HttpObjectEncoder", "write",
                        "(Lio/netty/channel/ChannelHandlerContext;Ljava/lang/Object;Lio/netty/channel/ChannelPromise;)V", 6144)
                        .withName("encoderWrite").withInterfaces(CONTEXT),
                new InterceptionMethodBuilder("io.netty.handler.codec.http.HttpObjectDecoder", "decode",
                        "(Lio/netty/channel/ChannelHandlerContext;Lio/netty/buffer/ByteBuf;Ljava/util/List;)V", 0x1000)
                        .withName("fireChannelRead").withInterfaces(CONTEXT),
                new InterceptionMethodBuilder(HTTP2 + "DefaultHttp2ConnectionEncoder", "writeHeaders",
                        "(" + HEADERS + "IZLio/netty/channel/ChannelPromise;)Lio/netty/channel/ChannelFuture;", 6144)
                        .withArgumentIndices(0, 5, 1, 2, 4).withName("http2WriteHeaders").withInterfaces(Http2Context.class.getName()),
                new InterceptionMethodBuilder(HTTP2 + "DefaultHttp2ConnectionEncoder", "writeHeaders",
                        "(" + HEADERS + "ISZIZLio/netty/channel/ChannelPromise;)Lio/netty/channel/ChannelFuture;", 6144)
                        .withArgumentIndices(0, 8, 1, 2, 7).withName("http2WriteHeaders"),
                new InterceptionMethodBuilder(HTTP2 + "DefaultHttp2ConnectionDecoder$FrameReadListener", "onHeadersRead", "(" + HEADERS + "ISZIZ)V", 6144)
                        .withArgumentIndices(0, 1, 2, 7).withName("http2OnHeadersRead").withInterfaces(Http2Context.class.getName()),
                new InterceptionMethodBuilder(HTTP2 + "DefaultHttp2ConnectionDecoder$FrameReadListener", "onDataRead",
                        "(Lio/netty/channel/ChannelHandlerContext;ILio/netty/buffer/ByteBuf;IZ)I", 0x4000).withArgumentIndices(0, 1).withName("http2OnDataRead"),
                // the decoder's frame read listener takes the application's listener through this accessor for each frame
                new InterceptionMethodBuilder(HTTP2 + "DefaultHttp2ConnectionDecoder", "access$400",
                        "(Lio/netty/handler/codec/http2/DefaultHttp2ConnectionDecoder;)Lio/netty/handler/codec/http2/Http2FrameListener;", 0x1400)
                        .withName("http2FrameListener")
        };
    }

    /**
     * Starts the request that an HTTP/1.1 client encoder writes; a server's responses pass.
     */
    public void enterEncoderWrite(Class cls, ChannelContext encoder, Object ctx, Object msg, Object promise) {
        Object method = call(msg, "method");
        Object channel = call(ctx, "channel");
        Object address = call(channel, "remoteAddress");
        if (method != null && address instanceof InetSocketAddress) {
            startExchange(channel, startRequest((String)call(method, "name"), url(host(channel, address), (String)call(msg, "uri"))));
        }
    }

    /**
     * The scheme, host and port of the channel's server: https on a channel with an SSL handler.
     */
    private static String host(Object channel, Object address) {
        InetSocketAddress remote = (InetSocketAddress)address;
        boolean tls = ((Map<?, ?>)call(call(channel, "pipeline"), "toMap")).values().stream()
                .anyMatch(handler -> handler.getClass().getName().equals("io.netty.handler.ssl.SslHandler"));
        return (tls ? "https://" : "http://") + remote.getHostString() + ":" + remote.getPort();
    }

    public void enterFireChannelRead(Class cls, ChannelContext decoder, Object ctx, Object buffer, List out, int count) {
        decoding.get().push(new Object[] {ctx, out, out == null ? 0 : out.size()});
    }

    /**
     * Reads what the decode put out: a response gives the request of the channel its status, its
     * last content ends it, and a failed decode fails it.
     */
    public void exitFireChannelRead(Class cls, ChannelContext decoder) {
        Object[] decode = decoding.get().poll();
        if (decode == null || decode[1] == null) {
            return;
        }
        Object channel = call(decode[0], "channel");
        List out = (List)decode[1];
        for (int i = (Integer)decode[2]; i < out.size(); i++) {
            Object msg = out.get(i);
            Object result = call(msg, "decoderResult");
            if (result != null && Boolean.TRUE.equals(call(result, "isFailure"))) {
                failExchange(channel, (Throwable)call(result, "cause"));
                continue;
            }
            Object status = call(msg, "status");
            if (status != null) {
                exchangeStatus(channel, (Integer)call(status, "code"));
            }
            if (implementsType(msg.getClass(), "io.netty.handler.codec.http.LastHttpContent")) {
                endExchange(channel);
            }
        }
    }

    /**
     * Starts the request whose headers an HTTP/2 client writes, at its scheme and authority (or,
     * without one, the channel's server); a server's response headers, which have no method, pass.
     */
    public void enterHttp2WriteHeaders(Class cls, Http2Context encoder, Object ctx, Object promise, int streamId, Object headers, boolean end) {
        Object method = call(headers, "method");
        Object channel = call(ctx, "channel");
        Object address = call(channel, "remoteAddress");
        Object authority = call(headers, "authority");
        Request request = method == null || !(address instanceof InetSocketAddress) ? null : startRequest(method.toString(),
                url(authority == null ? host(channel, address) : call(headers, "scheme") + "://" + authority, String.valueOf(call(headers, "path"))));
        if (request != null) {
            streams.computeIfAbsent(channel, c -> new ConcurrentHashMap<>()).put(streamId, request);
        }
    }

    /**
     * Response headers give the request of the stream its status; with the end of the stream they
     * end it.
     */
    public void enterHttp2OnHeadersRead(Class cls, Http2Context listener, Object ctx, int streamId, Object headers, boolean end) {
        Request request = stream(ctx, streamId, end);
        Object status = call(headers, "status");
        if (request != null && status != null) {
            request.setStatus(Integer.parseInt(status.toString()));
        }
        if (end) {
            endRequest(request);
        }
    }

    public void enterHttp2OnDataRead(Class cls, Http2Context listener, Object ctx, int streamId) {
        dataReads.get().push(new Object[] {ctx, streamId});
    }

    /**
     * Ends the request when the data read closed the response stream.
     */
    public void exitHttp2OnDataRead(Class cls, Http2Context listener) throws Exception {
        Object[] read = dataReads.get().poll();
        Object connection = read == null ? null : call(call(read[0], "handler"), "connection");
        if (connection != null) {
            Object stream = FieldLookup.findMethod(connection.getClass(), "stream", new Class[] {int.class}).method.invoke(connection, read[1]);
            if (stream == null || Boolean.FALSE.equals(call(call(stream, "state"), "remoteSideOpen"))) {
                endRequest(stream(read[0], (Integer)read[1], true));
            }
        }
    }

    /**
     * The application's frame listener, behind one that fails the request of a stream the server
     * resets before it passes the frame on.
     */
    public Object exitHttp2FrameListener(Object listener, Class cls, Class ownerClass) throws Exception {
        if (listener == null) {
            return null;
        }
        Class type = Class.forName(HTTP2 + "Http2FrameListener", false, listener.getClass().getClassLoader());
        return listeners.computeIfAbsent(listener, l -> Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("onRstStreamRead")) {
                failRequest(stream(args[0], (Integer)args[1], true), new ProtocolException("stream reset with error " + args[2]));
            }
            try {
                return method.invoke(l, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }

    /**
     * The request of the stream on the context's channel, taken off when remove is set.
     */
    private Request stream(Object ctx, int streamId, boolean remove) {
        Map<Integer, Request> requests = streams.get(call(ctx, "channel"));
        return requests == null ? null : remove ? requests.remove(streamId) : requests.get(streamId);
    }

    // Other HTTP/2 frames, read-complete and the executor's tasks are not recorded: these hooks let
    // the calls pass as they are.
    public void enterChannelReadComplete(Class cls, ChannelContext ctx, Object a, Object b) {
    }

    public void exitChannelReadComplete(Class cls, ChannelContext ctx) {
    }

    public void exitHttp2OnHeadersRead(Class cls, Http2Context ctx) {
    }

    public void enterHttp2DecodeFrame(Class cls, Http2Context ctx, Object a, Object b, Object c) {
    }

    public void enterHttp2WriteData(Class cls, Http2Context ctx, Object a, Object b, int streamId, boolean end) {
    }

    public Object enterExecute(Class cls, Object executor, Runnable task, Class executorClass) {
        return task;
    }

    private static boolean implementsType(Class cls, String name) {
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            for (Class i : c.getInterfaces()) {
                if (i.getName().equals(name) || implementsType(i, name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
