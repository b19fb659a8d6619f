/*
 * Records socket traffic as operations: intercepted connects, accepts, reads and writes of plain
 * sockets and NIO channels call the handler methods here. Each operation is tied to its socket or
 * channel object. A name is set on it first: a target or peer address, a server's local address,
 * or for a stream the name of its socket. A start hook then opens an operation of one kind on it,
 * and an exit or exception hook finishes it with a byte count or the failure. The naming, starting
 * and finishing are done by the inherited OperationProbe methods.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * The socket probe (id -11): socket connects, accepts, reads and writes.
 */
public class ProbeListener extends OperationProbe {
    /**
     * Operation kinds passed to start. Each value is the position of its label in the list given
     * to createMetaData in getMetaData, with Read first.
     */
    private static final int READ = 0;
    private static final int WRITE = 1;
    private static final int CONNECT = 2;
    private static final int ACCEPT = 3;

    /**
     * Targets are given as class names because the channel classes are JDK-internal
     * implementations that this code does not reference as types.
     */
    private static final String SOCKET = "java.net.Socket";
    private static final String CHANNEL = "sun.nio.ch.SocketChannelImpl";
    private static final String SERVER_CHANNEL = "sun.nio.ch.ServerSocketChannelImpl";

    @Override
    public ProbeMetaData getMetaData() {
        return createMetaData("Sockets", "Read", "Write", "Connect", "Accept");
    }

    /**
     * A socket or channel is named by the address it connects to or, when accepted, by its peer;
     * a server by its local address, and a socket's streams by the socket.
     */
    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        List<InterceptionMethod> list = new ArrayList<InterceptionMethod>();
        hooks(list, SOCKET, "connect", "(Ljava/net/SocketAddress;I)V", "onEntryWithAddress", "onExitWithAddress", "onReturn", 0);
        hooks(list, CHANNEL, "connect", "(Ljava/net/SocketAddress;)Z", "onEntryWithAddress", "onExitWithAddress", "onReturn", 0);
        hooks(list, SOCKET, "getInputStream", "()Ljava/io/InputStream;", null, "onSocketConnect", null);
        hooks(list, SOCKET, "getOutputStream", "()Ljava/io/OutputStream;", null, "onSocketConnect", null);
        hooks(list, "java.net.ServerSocket", "accept", "()Ljava/net/Socket;", "onCall", "onSocketBind", "onReturn");
        hooks(list, SERVER_CHANNEL, "accept", "()Ljava/nio/channels/SocketChannel;", "onUnwind", "onObjectEvent", "onReturn");
        hooks(list, "java.net.Socket$SocketInputStream", "read", "([BII)I", "onEntry", "onEntryIndexed", "onEntry");
        hooks(list, "java.net.Socket$SocketOutputStream", "write", "([BII)V", "onFinish", "onEntryWithCount", "onFinish", 2);
        hooks(list, CHANNEL, "read", "(Ljava/nio/ByteBuffer;)I", "onReturn", "onEntryIndexed", "onExit");
        hooks(list, CHANNEL, "read", "([Ljava/nio/ByteBuffer;II)J", "onReturn", "onExit", "onExit");
        hooks(list, CHANNEL, "write", "(Ljava/nio/ByteBuffer;)I", "onExit", "onExitIndexed", "onFinish");
        hooks(list, CHANNEL, "write", "([Ljava/nio/ByteBuffer;II)J", "onExit", "onEntry", "onFinish");
        return list.toArray(new InterceptionMethod[0]);
    }

    static String address(SocketAddress address) {
        if (address instanceof InetSocketAddress) {
            // Formats the address as host:port, so localhost and 8080 give "localhost:8080".
            // getHostString gives the host as it was given, or its literal address, without a
            // reverse lookup.
            return ((InetSocketAddress) address).getHostString() + ":" + ((InetSocketAddress) address).getPort();
        }
        // A null address gives null, and any other kind of address gives its toString.
        return address == null ? null : address.toString();
    }

    /**
     * Kind 1 is the start of a connect, which names the socket, kind 0 its end.
     */
    public void onSocketAddress(int kind, Class c, Object socket, SocketAddress address) {
        // Kind 1 names the socket by its target address before the connect starts, so the
        // operation carries that address. Any other kind ends the connect with no byte count (-1).
        if (kind == 1) {
            name(socket, address(address));
            start(socket, CONNECT);
        } else {
            finish(socket, -1, null);
        }
    }

    public void onSocketConnect(Object stream, Class c, Object socket) {
        // The stream takes its socket's current name, so its reads and writes are labelled with
        // the address set at connect or accept.
        name(stream, nameOf(socket));
    }

    public void onCall(Class c, Object server) {
        // The server is named by its local listening address before the accept starts.
        name(server, address(((ServerSocket) server).getLocalSocketAddress()));
        start(server, ACCEPT);
    }

    public void onSocketBind(Object socket, Class c, ServerSocket server) {
        // An accepted socket is named by its peer's address. A null result still ends the accept
        // on the server.
        if (socket != null) {
            name(socket, address(((Socket) socket).getRemoteSocketAddress()));
        }
        finish(server, -1, null);
    }

    public void onUnwind(Class c, Object server) {
        name(server, address(((ServerSocketChannel) server).socket().getLocalSocketAddress()));
        start(server, ACCEPT);
    }

    /**
     * A non-blocking accept may give no channel.
     */
    public void onObjectEvent(Object channel, Class c, ServerSocketChannel server) {
        if (channel != null) {
            name(channel, address(((SocketChannel) channel).socket().getRemoteSocketAddress()));
        }
        finish(server, -1, null);
    }

    // Reads start with onEntry or onReturn, writes with onFinish or onExit; the exits give the bytes.

    public void onEntry(Class c, Object socket) {
        start(socket, READ);
    }

    public void onReturn(Class c, Object socket) {
        start(socket, READ);
    }

    public void onFinish(Class c, Object socket) {
        start(socket, WRITE);
    }

    public void onExit(Class c, Object socket) {
        start(socket, WRITE);
    }

    public void onEntryIndexed(int bytes, Class c, Object socket) {
        // A negative result, such as -1 at end of stream, is recorded as 0 bytes.
        finish(socket, Math.max(bytes, 0), null);
    }

    public void onExitIndexed(int bytes, Class c, Object socket) {
        finish(socket, Math.max(bytes, 0), null);
    }

    public void onExit(long bytes, Class c, Object socket) {
        finish(socket, Math.max(bytes, 0), null);
    }

    public void onEntry(long bytes, Class c, Object socket) {
        finish(socket, Math.max(bytes, 0), null);
    }

    public void onEntryWithCount(Class c, Object socket, int length) {
        // The write returns nothing, so the length handed to the hook is counted as the bytes
        // written; a length of 100 records 100.
        finish(socket, length, null);
    }

    // A failed connect, accept, read or write.

    public void onFinish(Throwable t, Class c, Object socket) {
        // A failure finishes the operation with count -1 and the throwable, for every overload
        // below.
        finish(socket, -1, t);
    }

    public void onFinish(Throwable t, Class c, Object socket, int length) {
        finish(socket, -1, t);
    }

    public void onExit(Throwable t, Class c, Object socket) {
        finish(socket, -1, t);
    }

    public void onEntry(Throwable t, Class c, Object socket) {
        finish(socket, -1, t);
    }

    public void onReturn(Throwable t, Class c, Object socket) {
        finish(socket, -1, t);
    }
}
