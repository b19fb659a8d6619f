/*
 * Tests triggers in two ways: start, stop and out-of-memory triggers in a separate JVM running App
 * under the agent, and timer, threshold and config errors in this JVM through
 * TriggerManager.updateConfig for session 1. Script runs are counted in the shared
 * CountingScript.RUNS, so in-process tests compare against its value taken before they wait.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.AgentProcess;
import com.zendeno.agent.CountingScript;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TriggersTest {
    public static class App {
        public static void main(String[] args) {
            System.out.println("application ran");
            // With any argument it allocates without end: each block holds 1 << 20 longs, which is
            // 8 MiB, so a 32 MB heap runs out after a few blocks.
            if (args.length > 0) {
                List<long[]> blocks = new ArrayList<>();
                while (true) {
                    blocks.add(new long[1 << 20]);
                }
            }
        }
    }

    @AfterEach
    void noTriggers() throws Exception {
        // Keeps the timer and threshold triggers of one test from firing during the next.
        TriggerManager.updateConfig(1, null, AgentProcess.config(""), null, null);
    }

    private static boolean isHprof(Path file) throws Exception {
        // HPROF files begin with this 18-byte ASCII header; a file shorter than 18 bytes makes the
        // String constructor throw.
        return Files.exists(file) && new String(Files.readAllBytes(file), 0, 18).equals("JAVA PROFILE 1.0.2");
    }

    @Test
    void startAndStopTriggersRunTheirActionsOnce(@TempDir Path dir) throws Exception {
        Path config = AgentProcess.write(dir, AgentProcess.config(
                "<jvmStart><runScript><script>CountingScript</script></runScript></jvmStart>"
                + "<jvmStop><heapDump file=\"" + dir.resolve("stop") + "\" number=\"true\"/></jvmStop>", CountingScript.class));
        String output = AgentProcess.run("config=" + config + ",id=1", List.of(), App.class);
        // The start script runs once, before the application's main prints.
        assertTrue(output.contains("counting script run 1 with agent true\napplication ran"), output);
        assertEquals(-1, output.indexOf("counting script run 2"), output);
        // number="true" puts _1 before the extension of the given file name.
        assertTrue(isHprof(dir.resolve("stop_1.hprof")), output);
    }

    @Test
    void oomTriggerDumpsTheHeap(@TempDir Path dir) throws Exception {
        Path config = AgentProcess.write(dir, AgentProcess.config(
                "<oom><heapDump file=\"" + dir.resolve("oom.hprof") + "\"/></oom>"));
        // The small heap lets App's allocation loop reach OutOfMemoryError quickly.
        String output = AgentProcess.run("config=" + config + ",id=1", List.of("-Xmx32m"), App.class, "fill");
        assertTrue(output.contains("OutOfMemoryError"), output);
        assertTrue(isHprof(dir.resolve("oom.hprof")), output);
    }

    @Test
    void timerTriggerFiresWhileItsGroupIsEnabled() throws Exception {
        TriggerManager.updateConfig(1, null, AgentProcess.config(
                "<timer time=\"1\" unit=\"s\" group=\"g\"><runScript><script>CountingScript</script></runScript></timer>",
                CountingScript.class), null, null);
        int before = CountingScript.RUNS.get();
        // 1.5 s allows exactly one firing of the 1-second timer.
        Thread.sleep(1500);
        assertEquals(before + 1, CountingScript.RUNS.get());
        TriggerManager.setGroupEnabled(false, "g");
        // While group g is disabled, the count stays put.
        Thread.sleep(1500);
        assertEquals(before + 1, CountingScript.RUNS.get());
        TriggerManager.setGroupEnabled(true, "g");
        Thread.sleep(1200);
        // Once the group is enabled again, the timer fires within 1.2 s.
        assertTrue(CountingScript.RUNS.get() > before + 1);
    }

    @Test
    void thresholdTriggerFiresWhenItsValuePassesTheThreshold() throws Exception {
        TriggerManager.updateConfig(1, null, AgentProcess.config(
                "<threadCount threshold=\"1\"><runScript><script>CountingScript</script></runScript></threadCount>"
                + "<threadCount threshold=\"100000\"><runScript><script>CountingScript</script></runScript></threadCount>",
                CountingScript.class), null, null);
        // The thread count is above 1 but far below 100000, so only the first trigger fires, and
        // only once in 2.5 s even though the value stays above its threshold.
        int before = CountingScript.RUNS.get();
        Thread.sleep(2500);
        assertEquals(before + 1, CountingScript.RUNS.get());
    }

    @Test
    void badConfigsAreReported() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The errors are reported on System.err, which the finally block restores even if
        // updateConfig throws.
        System.setErr(new PrintStream(buffer, true));
        try {
            TriggerManager.updateConfig(1, null, AgentProcess.config("<bogus/><jvmStop/>"), null, null);
            // No session has id 7, which gives the warning checked below.
            TriggerManager.updateConfig(7, null, AgentProcess.config("<jvmStop/>"), null, null);
        } finally {
            System.setErr(err);
        }
        String printed = buffer.toString();
        assertTrue(printed.contains("ZendeNo> unknown trigger event bogus"), printed);
        assertTrue(printed.contains("ZendeNo> Warning: Could not find session with id 7"), printed);
    }
}
