package sun.rmi.transport;

import com.zendeno.agent.probe.builtin.RmiCallProbe;
import com.zendeno.agent.probe.builtin.RmiProbeSettings;
import com.zendeno.agent.probe.structures.InterceptionKey;

import java.io.IOException;
import java.io.ObjectStreamConstants;
import java.io.PushbackInputStream;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The stream of an RMI call that the RMI probe installs in place of the JDK's. In a dispatched
 * call it reads the header that ZendeNoConnectionOutputStream wrote after the arguments. A result
 * from a JVM with the agent starts with a reset, which this stream takes from the connection's
 * pushback stream to learn that the other side reads headers; other bytes are pushed back.
 */
public class ZendeNoConnectionInputStream extends ConnectionInputStream {
    private final Connection connection;
    private final RmiCallProbe probe;
    private boolean headerExpected;

    /**
     * Connections whose other side has the agent: only calls on them send a header.
     */
    static final Set<Connection> AGENT_PEERS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public ZendeNoConnectionInputStream(Connection connection, RmiCallProbe probe) throws IOException {
        super(connection.getInputStream());
        this.connection = connection;
        this.probe = probe;
        PushbackInputStream in = (PushbackInputStream) connection.getInputStream();
        int next = in.read();
        if (next == ObjectStreamConstants.TC_RESET) {
            AGENT_PEERS.add(connection);
        } else if (next != -1) {
            in.unread(next);
        }
    }

    /**
     * The call on this stream is dispatched, so a calling JVM with the agent sends a header after
     * the arguments.
     */
    public void handleNextCall() throws IOException {
        headerExpected = true;
    }

    /**
     * Returns the caller's call site when it sent one. Otherwise it returns the name of the node
     * that splits the call tree by this JVM's split level: by calling JVM per call, and by calling
     * JVM and connection per session (RMI reuses a connection for a series of calls); or null for
     * no split. A caller without the agent sends no header, and nothing is read.
     */
    public Object readSplitting() throws IOException {
        if (!headerExpected || available() <= 0) {
            return null;
        }
        headerExpected = false;
        if (readInt() != ZendeNoConnectionOutputStream.HEADER) {
            return null;
        }
        String jvm = readUTF();
        InterceptionKey key = InterceptionKey.parse(readUTF());
        if (key != null) {
            return key;
        }
        switch (probe.getSplitLevel()) {
            case RmiProbeSettings.SPLIT_PER_CALL:
                return "RMI call from " + jvm;
            case RmiProbeSettings.SPLIT_PER_SESSION:
                return "RMI session " + jvm + " #" + Integer.toHexString(System.identityHashCode(connection));
            default:
                return null;
        }
    }
}
