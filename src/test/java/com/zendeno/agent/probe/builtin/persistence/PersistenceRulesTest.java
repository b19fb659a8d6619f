package com.zendeno.agent.probe.builtin.persistence;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.builtin.SqlStatementProbe;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.definition.ProbeContextImpl;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.Origin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PersistenceRulesTest {
    @BeforeAll
    static void record() {
        ProbeHandler.startTime = System.currentTimeMillis();
    }

    @AfterAll
    static void stop() {
        ProbeHandler.startTime = -1;
    }

    private static ProbeContext2 context(Object probe, int id) {
        return new com.zendeno.agent.probe.definition.ProbeContext2("t", ProbeContextImpl.class,
                (com.zendeno.api.agent.probe.Probe) probe, id).getDispatcher();
    }

    /**
     * Operations wait while their statements are batched; the batch's statements are then split
     * evenly over the batched entities, the current operation's among them.
     */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void deferredOperationsShareTheirBatch(boolean lastIsCurrent) {
        JpaProbe probe = new JpaProbe();
        ProbeContext2 context = context(probe, 601);
        ThreadState state = probe.getThreadState();
        String[] entities = {"a", "b", "c"};
        for (String entity : entities) {
            probe.originsByObject.put(entity, new Origin(0, 1));
            probe.startDeferredOperation(context, entity, entity, JpaProbe.INSERT, false);
            state.current.set(entity, (JpaOperationPayload) probe.pendingOperations.get(entity));
            probe.addToEntityMap("statement", null);
            probe.endCurrentOperation(context);
        }
        assertTrue(context.getEvents().isEmpty());
        JpaOperationPayload last = (JpaOperationPayload) probe.pendingOperations.get("c");
        long lastTime = last.getRunnableMicro();
        if (lastIsCurrent) {
            state.current.set("c", last);
        }

        state.batch.setActive(true, true);
        probe.flushDeferredEntries(context, state, "statement", true);
        BasePayloadInfo statement = new BasePayloadInfo(context, "insert");
        statement.setRunnableMicro(300);
        probe.recordPayload(statement, 0);
        probe.endOperation(state, context);

        List<ProbeEvent> events = context.getEvents();
        assertEquals(lastIsCurrent ? 2 : 3, events.size());
        for (ProbeEvent event : events) {
            assertEquals(JpaProbe.INSERT, event.getType());
            BasePayloadInfo share = event.getPayload().getSecondaryPayloads().iterator().next();
            assertEquals(100, share.getRunnableMicro());
        }
        assertEquals((long) (lastTime + state.batch.getRunnableMicro() * (1.0 / 3)), last.getRunnableMicro());
    }

    /**
     * A statement run while another runs on the same thread is counted with the outer one.
     */
    @Test
    void nestedStatementsAreCountedOnce() {
        SqlStatementProbe probe = new SqlStatementProbe(new JpaProbe());
        ProbeContext2 context = context(probe, 602);
        probe.enterExecute(Object.class, this, "select 1");
        probe.enterExecute(Object.class, this, "select 2");
        probe.exitExecute(Object.class, this);
        probe.exitExecute(Object.class, this);
        List<ProbeEvent> events = context.getEvents();
        assertEquals(1, events.size());
        assertEquals("Statement: select 1", events.get(0).getPayload().getDescription());
    }
}
