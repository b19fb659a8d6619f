package com.zendeno.agent.probe.persistence;

import com.zendeno.agent.AgentProcess;
import com.zendeno.frontend.FrontEnd;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

class PersistenceProbesTest {
    @TempDir
    Path dir;

    private String run(Class<?> app) throws Exception {
        Path config = AgentProcess.write(dir, AgentProcess.config(""));
        return AgentProcess.run("config=" + config + ",id=1", List.of(), FrontEnd.class, app.getName());
    }

    private static void assertHas(String output, String... lines) {
        for (String line : lines) {
            assertTrue(output.contains(line), line + " in\n" + output);
        }
    }

    @Test
    void jdbcStatementsParametersBatchesAndErrors() throws Exception {
        assertHas(run(JdbcApp.class),
                "  payload Statement: create table item (id int primary key, name varchar(20)), count 1,",
                "  payload Prepared statement: select name from item where id = ?, count 2,",
                "  payload Batch: insert into item values (?, ?), count 1,",
                "  event Connection: jdbc:h2:mem:jdbc,",
                "  event Prepared statement: insert into item values (?, ?) {1=1, 2='one'},",
                "  event Batch: insert into item values (?, ?) (3 entries),",
                "  event Statement: select * from missing failed: org.h2.jdbc.JdbcSQLSyntaxErrorException,");
    }
}
