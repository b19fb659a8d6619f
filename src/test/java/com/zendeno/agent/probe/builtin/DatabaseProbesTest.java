package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.AgentProcess;
import com.zendeno.frontend.FrontEnd;
import com.zendeno.servers.CassandraServer;
import com.zendeno.servers.HBaseExample;
import com.zendeno.servers.MongoServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
     * Documents are masked; the failing insert is recorded and the thread records on after it; the
     * commands the driver runs inside a call are not counted apart.
     */
    @Test
    void mongoDb() throws Exception {
        String output = run(MongoServer.class);
        assertHas(output, "failed: E11000", "payload Insert[users] , count 3,", "payload Query[users] find {name: ?}, count 1,",
                "payload Update[users] {_id: ?}, count 1,", "payload Delete[users] {_id: ?}, count 1,",
                "payload Query[users] count {age: ?}, count 1,", "payload Query[users] find {}, count 1,",
                "telemetry Executed Operations: 8");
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
     * A list put is one operation, with the single puts inside it not counted apart.
     */
    @Test
    void hbase() throws Exception {
        assertHas(run(HBaseExample.class), "failed: table orders not found", "payload Put: [users], count 3,",
                "event Put: [users] bob, cid,", "payload Delete: [users], count 1,", "payload Scan: [users], count 1,",
                "payload Get: [orders], count 1,", "telemetry Executed Operations: 7");
    }
}
