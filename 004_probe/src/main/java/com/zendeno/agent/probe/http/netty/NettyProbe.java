package com.zendeno.agent.probe.http.netty;

import com.zendeno.agent.probe.integration.httpclient.ClientRequestProbe;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Netty HTTP/1.1 clients: a request lasts on its channel from the encoding of the request to the
 * decoding of the last content of its response; a response the decoder cannot read fails it.
 */
public class NettyProbe extends ClientRequestProbe {
    private static final String CONTEXT = ChannelContext.class.getName();

    /**
     * The channel handler context, the decoder's output list and its size when the decode started.
     */
    private final ThreadLocal<Deque<Object[]>> decoding = ThreadLocal.withInitial(ArrayDeque::new);

    public NettyProbe() {
        super("Netty HTTP client", -20);
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
                new InterceptionMethodBuilder("io.netty.handler.codec.http.HttpObjectEncoder", "write",
                        "(Lio/netty/channel/ChannelHandlerContext;Ljava/lang/Object;Lio/netty/channel/ChannelPromise;)V", 6144)
                        .withName("encoderWrite").withInterfaces(CONTEXT),
                new InterceptionMethodBuilder("io.netty.handler.codec.http.HttpObjectDecoder", "decode",
                        "(Lio/netty/channel/ChannelHandlerContext;Lio/netty/buffer/ByteBuf;Ljava/util/List;)V", 0x1000)
                        .withName("fireChannelRead").withInterfaces(CONTEXT)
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
            InetSocketAddress remote = (InetSocketAddress)address;
            String host = "http://" + remote.getHostString() + ":" + remote.getPort();
            startExchange(channel, startRequest((String)call(method, "name"), url(host, (String)call(msg, "uri"))));
        }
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

    // HTTP/2 frames, read-complete and the executor's tasks are not recorded: these hooks let the
    // calls pass as they are.
    public void enterChannelReadComplete(Class cls, ChannelContext ctx, Object a, Object b) {
    }

    public void exitChannelReadComplete(Class cls, ChannelContext ctx) {
    }

    public void enterHttp2OnHeadersRead(Class cls, Http2Context ctx, Object a, int streamId, Object headers, boolean end) {
    }

    public void exitHttp2OnHeadersRead(Class cls, Http2Context ctx) {
    }

    public void enterHttp2WriteHeaders(Class cls, Http2Context ctx, Object a, Object b, int streamId, Object headers, boolean end) {
    }

    public void enterHttp2DecodeFrame(Class cls, Http2Context ctx, Object a, Object b, Object c) {
    }

    public void enterHttp2WriteData(Class cls, Http2Context ctx, Object a, Object b, int streamId, boolean end) {
    }

    public void enterHttp2OnDataRead(Class cls, Http2Context ctx, Object a, int streamId) {
    }

    public void exitHttp2OnDataRead(Class cls, Http2Context ctx) {
    }

    public Object enterExecute(Class cls, Object executor, Runnable task, Class executorClass) {
        return task;
    }

    public Object exitHttp2FrameListener(Object listener, Class cls, Class ownerClass) {
        return listener;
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
