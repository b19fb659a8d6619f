package sun.rmi.transport;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.builtin.RmiCallProbe;
import com.zendeno.agent.probe.context.ProbeAgentAccess;

import java.io.IOException;

/**
 * The stream of an RMI call that the RMI probe installs in place of the JDK's. After the
 * arguments of a client call it writes the header that ZendeNoConnectionInputStream reads in the
 * called JVM: a marker, the name of this JVM and the call site of the call, if one is tracked. It
 * writes it only on a connection whose results showed that the other side has the agent, which
 * marks each result stream with a reset that streams without the agent skip.
 */
public class ZendeNoConnectionOutputStream extends ConnectionOutputStream {
    static final int HEADER = 0x5a4e4331;

    private final ProbeAgentAccess agentAccess;
    private final RmiCallProbe probe;
    private final Connection connection;

    public ZendeNoConnectionOutputStream(ProbeAgentAccess agentAccess, RmiCallProbe probe, Connection connection,
            boolean resultStream) throws IOException {
        super(connection, resultStream);
        this.agentAccess = agentAccess;
        this.probe = probe;
        this.connection = connection;
        if (resultStream) {
            reset();
        }
    }

    /**
     * A call site is entered only for a method call that the probe tracks; the probe exits it when
     * the call returns.
     */
    public void writeCallSite() throws IOException {
        if (!ZendeNoConnectionInputStream.AGENT_PEERS.contains(connection)) {
            return;
        }
        ProbeHandler.CallSite callSite = probe.consumeTrackingFlag() ? probe.enterCallSite2(agentAccess) : null;
        writeInt(HEADER);
        writeUTF(ProbeHandler.CallSite.JVM);
        writeUTF(callSite == null ? "" : callSite.toRemoteString());
    }
}
