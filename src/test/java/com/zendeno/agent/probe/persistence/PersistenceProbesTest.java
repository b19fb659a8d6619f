/*
 * Runs small JDBC, Hibernate and JPA applications in a separate JVM under the agent, with FrontEnd
 * as the main class so the JVM prints what the agent holds when it exits, and checks that text.
 * Each test goes through run, which writes a fresh config, and assertHas. Expected lines stop at
 * the comma before the time, because the microseconds FrontEnd prints there differ from run to
 * run.
 */
package com.zendeno.agent.probe.persistence;

import com.zendeno.agent.AgentProcess;
import com.zendeno.frontend.FrontEnd;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PersistenceProbesTest {
    /**
     * JUnit gives each test its own empty folder, so the config written by run does not carry over
     * between tests.
     */
    @TempDir
    Path dir;

    /**
     * Returns the printed output: FrontEnd takes the application class name as its first argument
     * and passes the rest to that application's main, and the agent options name the config file
     * and session id 1.
     */
    private String run(Class<?> app, String... args) throws Exception {
        Path config = AgentProcess.write(dir, AgentProcess.config(""));
        // A mutable copy, because addAll on the list from List.of would throw.
        List<String> main = new java.util.ArrayList<>(List.of(app.getName()));
        main.addAll(List.of(args));
        return AgentProcess.run("config=" + config + ",id=1", List.of(), FrontEnd.class, main.toArray(new String[0]));
    }

    /**
     * Substring checks, so the order of the lines is not tested; the failure message carries the
     * whole output.
     */
    private static void assertHas(String output, String... lines) {
        for (String line : lines) {
            assertTrue(output.contains(line), line + " in\n" + output);
        }
    }

    /**
     * The data source opens its connection through the driver: one connection.
     */
    @Test
    void jdbcStatementsParametersBatchesAndErrors() throws Exception {
        String output = run(JdbcApp.class);
        // Splitting on the text gives one piece more than its occurrences, since the text is
        // followed by more text: one connection gives 2 pieces, and 2 - 1 is 1.
        assertEquals(1, output.split("event Connection").length - 1, output);
        assertHas(output,
                "  payload Statement: create table item (id int primary key, name varchar(20)), count 1,",
                "  payload Prepared statement: select name from item where id = ?, count 2,",
                "  payload Batch: insert into item values (?, ?), count 1,",
                "  event Connection: jdbc:h2:mem:jdbc,",
                "  event Prepared statement: insert into item values (?, ?) {1=1, 2='one'},",
                "  event Batch: insert into item values (?, ?) (3 entries),",
                "  event Statement: select * from missing failed: org.h2.jdbc.JdbcSQLSyntaxErrorException,");
    }

    /**
     * The last query's loads run in it and are not recorded apart; the statements H2 prepares for
     * itself are named; the telemetry counts every entity operation.
     */
    @Test
    void hibernateOperationsWithTheirStatements() throws Exception {
        String entity = "com.zendeno.agent.probe.persistence.";
        String output = run(HibernateApp.class);
        // No statement may be shown with a null text.
        assertFalse(output.contains("statement: null"), output);
        // As a count, the telemetry is printed by FrontEnd.value as the sum of its samples, so 7
        // is the total for the run.
        assertHas(output,
                "  payload Insert: " + entity + "Player, count 4,",
                "    under it Batch: insert into Player (name, team_id, id) values (?, ?, ?), count 0,",
                "  payload Collection update: " + entity + "Team.players, count 2,",
                "  payload Get: " + entity + "Team, count 1,",
                "    under it Prepared statement: select team0_.id as id1_1_0_, team0_.name as name2_1_0_ from Team team0_ where team0_.id=?, count 1,",
                "  payload Query: from Player where name like :name, count 1,",
                "  payload Criteria: CriteriaImpl(" + entity + "Player:this[][]), count 1,",
                "  payload Update: " + entity + "Team, count 1,",
                "    under it Batch: update Team set name=? where id=?, count 1,",
                "  payload Remove: " + entity + "Player, count 1,",
                "  payload Query: from Player where id > :id, count 1,", "  telemetry Entity Operations: 7");
    }

    /**
     * The same application on each JPA provider: its entity operations, with the batched inserts
     * split over their entities, and its finds and queries, each with its statements.
     */
    private void assertJpa(String unit, String insertPlayers, String deletePlayer) throws Exception {
        String entity = "com.zendeno.agent.probe.persistence.";
        // The persistence unit name is JpaApp's only argument and selects the provider.
        String output = run(JpaApp.class, unit);
        // Besides having the expected lines, the run must not have reported an error in a probe.
        assertFalse(output.contains("Error in probe"), output);
        // The Get and Criteria lines end before their count or description, so the two providers
        // may differ there.
        assertHas(output,
                "  payload Insert: " + entity + "Team, count 1,",
                "  payload Insert: " + entity + "Player, count 4,",
                "    under it Batch: " + insertPlayers + ", count 0,",
                "  payload Get: " + entity + "Team, count ",
                "  payload Query: select p from Player p where p.name like :name, count 1,",
                "  payload SQL Query: select id from Player, count 1,",
                "  payload Criteria: ",
                "  payload Update: " + entity + "Team, count 2,",
                "  payload Remove: " + entity + "Player, count 1,",
                "    under it Prepared statement: " + deletePlayer + ", count 1,");
    }

    @Test
    void eclipseLinkOperationsWithTheirStatements() throws Exception {
        // EclipseLink writes upper-case names and puts the delete condition in parentheses.
        assertJpa("eclipselink", "INSERT INTO PLAYER (ID, NAME, TEAM_ID) VALUES (?, ?, ?)", "DELETE FROM PLAYER WHERE (ID = ?)");
    }

    @Test
    void openJpaOperationsWithTheirStatements() throws Exception {
        // OpenJPA keeps the mapped names' case, apart from the join column, and writes the
        // condition bare.
        assertJpa("openjpa", "INSERT INTO Player (id, name, TEAM_ID) VALUES (?, ?, ?)", "DELETE FROM Player WHERE id = ?");
    }
}
