/*
 * Runs small database programs in a child JVM under the agent, started through AgentProcess with
 * FrontEnd as the main class. Each test then checks the printed probe output for MongoDB,
 * Cassandra over Thrift, and HBase. Each run writes a default agent config into a temporary
 * folder, starts the example class by name, and asserts that the expected payload, event and
 * telemetry lines appear anywhere in the combined output. ThriftProcessing is one of these
 * examples itself: it drives Cassandra's Thrift processors directly, so that the processing probe
 * can be seen apart from the statement probe.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.AgentProcess;
import com.zendeno.frontend.FrontEnd;
import com.zendeno.servers.CassandraServer;
import com.zendeno.servers.HBaseExample;
import com.zendeno.servers.MongoServer;
import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.Compression;
import org.apache.cassandra.thrift.ConsistencyLevel;
import org.apache.cassandra.thrift.CqlResult;
import org.apache.cassandra.thrift.CqlResultType;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TNonblockingServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TMemoryBuffer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TSocket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The database probes on the stand-ins of stubs/, as the README runs them.
 */
class DatabaseProbesTest {
    /**
     * Per-test folder that holds the generated agent config.
     */
    @TempDir
    Path dir;

    /**
     * The agent options name the written config file and id 1. The child JVM also gets --add-opens
     * of java.nio to unnamed modules, and FrontEnd receives the example's class name as its
     * argument.
     */
    private String run(Class<?> example) throws Exception {
        Path config = AgentProcess.write(dir, AgentProcess.config(""));
        return AgentProcess.run("config=" + config + ",id=1", List.of("--add-opens", "java.base/java.nio=ALL-UNNAMED"),
                FrontEnd.class, example.getName());
    }

    /**
     * Each expected line is checked as a substring of the whole output, so their order does not
     * matter. A failure message shows the missing line and the full output.
     */
    private static void assertHas(String output, String... lines) {
        for (String line : lines) {
            assertTrue(output.contains(line), line + " in\n" + output);
        }
    }

    /**
     * Documents are masked, nested ones too; the failing insert is recorded and the thread records
     * on after it; the commands the driver runs inside a call are not counted apart.
     */
    @Test
    void mongoDb() throws Exception {
        String output = run(MongoServer.class);
        assertHas(output, "failed: E11000", "payload Insert[users] , count 3,", "payload Query[users] find {name: ?}, count 1,",
                "payload Update[users] {_id: ?}, count 1,", "payload Delete[users] {_id: ?}, count 1,",
                "payload Query[users] count {age: ?}, count 1,", "payload Query[users] find {age: {$gt: ?}}, count 1,",
                "payload Query[users] find {}, count 1,", "older [{ \"_id\" : 12 , \"name\" : \"bob\" , \"age\" : 43}]",
                "telemetry Executed Operations: 9");
        // No line may name $cmd, the collection that MongoDB commands are addressed to, so
        // commands the driver sends are not recorded as separate operations.
        assertFalse(output.contains("$cmd"), output);
    }

    /**
     * Statements that differ in values only add up; the failing one is recorded too.
     */
    @Test
    void cassandra() throws Exception {
        assertHas(run(CassandraServer.class), "failed: unconfigured table orders",
                "payload CQL3: INSERT INTO users (id, name, city) VALUES (?, ?, ?), count 2,",
                "payload CQL3: UPDATE users SET city = ? WHERE id = ?, count 1,", "payload CQL3: DELETE FROM users WHERE id = ?, count 1,",
                "payload CQL3: SELECT * FROM orders, count 1,", "payload CQL: SELECT * FROM users, count 1,",
                "payload Processed: execute_cql3_query INSERT INTO users (id, name, city) VALUES (?, ?, ?), count 2,",
                "telemetry Executed Statements: 7");
    }

    /**
     * Calls a Thrift processor handles are counted once with the statements they execute; an
     * asynchronous one is recorded when its callback answers, on another thread.
     */
    @Test
    void thriftProcessing() throws Exception {
        String output = run(ThriftProcessing.class);
        // The two synchronous calls add up to one Processed payload with count 2. The asynchronous
        // call, whose handler runs no statement, shows only the method name.
        assertHas(output, "payload Processed: execute_cql3_query INSERT INTO users (id, name) VALUES (?, ?), count 2,",
                "payload Processed: execute_cql3_query, count 1,", "answered VOID");
        // No CQL3 payload at all: the statements forwarded by the processor are counted inside the
        // Processed entry only.
        assertFalse(output.contains("payload CQL3"), output);
    }

    /**
     * A Cassandra node's Thrift processors: the synchronous one handles two calls from memory and
     * forwards their statements to the stand-in server; the asynchronous one serves a client on
     * loopback and answers on another thread.
     */
    public static class ThriftProcessing {
        public static void main(String[] args) throws Throwable {
            // Client connected to the server that CassandraServer starts, on the port it reports.
            Cassandra.Client standIn = client(new CassandraServer().getPort());
            // A dynamic proxy serves as the node's handler. Every Iface call is passed on by
            // reflection to the connected client, so the processor's statements reach that server.
            Cassandra.Iface node = (Cassandra.Iface) Proxy.newProxyInstance(Cassandra.Iface.class.getClassLoader(),
                    new Class[] {Cassandra.Iface.class}, (proxy, method, arguments) -> method.invoke(standIn, arguments));
            for (String query : new String[] {"INSERT INTO users (id, name) VALUES (1, 'ann')", "INSERT INTO users (id, name) VALUES (2, 'bob')"}) {
                // send_execute_cql3_query writes the request into a memory buffer, and the
                // processor reads it back from the same buffer. The reply goes to a second buffer
                // that is never read, so no socket is involved.
                TMemoryBuffer call = new TMemoryBuffer(128);
                new Cassandra.Client(new TBinaryProtocol(call)).send_execute_cql3_query(
                        ByteBuffer.wrap(query.getBytes(StandardCharsets.UTF_8)), Compression.NONE, ConsistencyLevel.ONE);
                new Cassandra.Processor<>(node).process(new TBinaryProtocol(call), new TBinaryProtocol(new TMemoryBuffer(128)));
            }
            // Asynchronous handler: it takes the callback from the last argument, completes it
            // with a VOID result on a new thread and returns null at once. The answer therefore
            // comes from a thread other than the processing one.
            Cassandra.AsyncIface asyncNode = (Cassandra.AsyncIface) Proxy.newProxyInstance(Cassandra.AsyncIface.class.getClassLoader(),
                    new Class[] {Cassandra.AsyncIface.class}, (proxy, method, arguments) -> {
                        AsyncMethodCallback<CqlResult> callback = (AsyncMethodCallback<CqlResult>) arguments[arguments.length - 1];
                        new Thread(() -> callback.onComplete(new CqlResult(CqlResultType.VOID))).start();
                        return null;
                    });
            // Port 0 on loopback lets the system choose a free port, which getPort reads back
            // below.
            TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            Thread server = new Thread(new TNonblockingServer(new TNonblockingServer.Args(socket)
                    .processor(new Cassandra.AsyncProcessor<>(asyncNode)))::serve);
            // Daemon, so the serving loop does not keep the child JVM alive after main returns.
            server.setDaemon(true);
            server.start();
            Cassandra.Client client = client(socket.getPort());
            // Send and receive are separate steps. recv blocks until the callback's result has
            // been framed back, and its type is printed for the test to match against answered
            // VOID.
            client.send_execute_cql3_query(ByteBuffer.wrap("SELECT * FROM users".getBytes(StandardCharsets.UTF_8)), Compression.NONE, ConsistencyLevel.ONE);
            System.out.println("answered " + client.recv_execute_cql3_query().getType());
        }

        private static Cassandra.Client client(int port) throws Exception {
            // Framed transport, as TNonblockingServer expects its clients to use.
            TFramedTransport transport = new TFramedTransport(new TSocket("127.0.0.1", port));
            transport.open();
            return new Cassandra.Client(new TBinaryProtocol(transport));
        }
    }

    /**
     * A list put is one operation, with the single puts inside it not counted apart.
     */
    @Test
    void hbase() throws Exception {
        assertHas(run(HBaseExample.class), "failed: table orders not found", "payload Put: [users], count 3,",
                "event Put: [users] bob, cid,", "payload Delete: [users], count 1,", "payload Scan: [users], count 1,",
                "payload Get: [orders], count 1,", "telemetry Executed Operations: 7");
    }
}
