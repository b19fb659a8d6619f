package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.AgentProcess;
import com.zendeno.agent.callee.PM36Callee;
import com.zendeno.agent.probe.ProbeRegistry;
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
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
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
    @TempDir
    Path dir;

    private String run(Class<?> example) throws Exception {
        Path config = AgentProcess.write(dir, AgentProcess.config(""));
        return AgentProcess.run("config=" + config + ",id=1", List.of("--add-opens", "java.base/java.nio=ALL-UNNAMED"),
                FrontEnd.class, example.getName());
    }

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
                "telemetry Executed Statements: 7");
    }

    /**
     * Calls a Thrift processor handles are counted once with the statements they execute; an
     * asynchronous one is recorded when its callback answers, on another thread.
     */
    @Test
    void thriftProcessing() throws Exception {
        String output = run(ThriftProcessing.class);
        assertHas(output, "payload Processed: execute_cql3_query INSERT INTO users (id, name) VALUES (?, ?), count 2,",
                "payload Processed: execute_cql3_query, count 1,", "answered");
        assertFalse(output.contains("payload CQL3"), output);
    }

    /**
     * A Cassandra node's Thrift processor, which forwards the statements to the stand-in server;
     * it calls PM36Callee's process hooks where they would be woven, with the processor's real
     * functions.
     */
    public static class ThriftProcessing {
        public static void main(String[] args) throws Throwable {
            PM36Callee.probe = (CountDispatcher) ProbeRegistry.lookupProbe(-36).getProbe();
            TFramedTransport transport = new TFramedTransport(new TSocket("127.0.0.1", new CassandraServer().getPort()));
            transport.open();
            Cassandra.Client client = new Cassandra.Client(new TBinaryProtocol(transport));
            Cassandra.Iface node = (Cassandra.Iface) Proxy.newProxyInstance(Cassandra.Iface.class.getClassLoader(),
                    new Class[] {Cassandra.Iface.class}, (proxy, method, arguments) -> method.invoke(client, arguments));
            Cassandra.Processor.execute_cql3_query<Cassandra.Iface> function = new Cassandra.Processor.execute_cql3_query<>();
            for (String query : new String[] {"INSERT INTO users (id, name) VALUES (1, 'ann')", "INSERT INTO users (id, name) VALUES (2, 'bob')"}) {
                Cassandra.execute_cql3_query_args call = new Cassandra.execute_cql3_query_args(
                        ByteBuffer.wrap(query.getBytes(StandardCharsets.UTF_8)), Compression.NONE, ConsistencyLevel.ONE);
                PM36Callee.__ejt_i_enter_process(function.getClass(), function, call);
                function.getResult(node, call);
                PM36Callee.__ejt_i_exit_process(function.getClass());
            }
            Cassandra.AsyncProcessor.execute_cql3_query<Cassandra.AsyncIface> async = new Cassandra.AsyncProcessor.execute_cql3_query<>();
            PM36Callee.__ejt_i_enter_processAsync(async.getClass(), async, null);
            AsyncMethodCallback<CqlResult> callback = (AsyncMethodCallback<CqlResult>) PM36Callee.__ejt_i_exit_processAsync(
                    new AsyncMethodCallback<CqlResult>() {
                        public void onComplete(CqlResult result) {
                            System.out.println("answered");
                        }

                        public void onError(Exception e) {
                        }
                    }, async.getClass(), async.getClass());
            Thread answer = new Thread(() -> callback.onComplete(new CqlResult(CqlResultType.VOID)));
            answer.start();
            answer.join();
            Thread.sleep(300);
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
