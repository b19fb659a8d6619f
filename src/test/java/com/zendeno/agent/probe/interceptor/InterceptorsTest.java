/*
 * Runs small programs under the agent and checks the trace lines in their output. run writes a
 * config, optionally with a session snippet, and starts the front end with the program's class.
 * linkedRun then finds a call site that a thread entered for a hand-over and checks that a
 * different thread entered an interception method for it. Work hands work to other threads, Marked
 * has a method the config can mark, and Ui drives an SWT display loop.
 */
package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.AgentProcess;
import com.zendeno.frontend.FrontEnd;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class InterceptorsTest {
    /**
     * With no argument it hands work to other threads in five ways, one for each check of the
     * first test; with any argument it runs a nested submit and a task that throws.
     */
    public static class Work {
        public static void main(String[] args) throws Exception {
            ExecutorService pool = Executors.newFixedThreadPool(2);
            if (args.length == 0) {
                pool.submit(() -> "pooled").get();
                CompletableFuture.runAsync(() -> { }).get();
                Thread thread = new Thread(() -> { });
                thread.start();
                thread.join();
                // Once the pool's threads run, a Runnable and an async stage are handed over by execute
                ((ThreadPoolExecutor) pool).prestartAllCoreThreads();
                CountDownLatch ran = new CountDownLatch(1);
                pool.execute(new Runnable() {
                    public void run() {
                        ran.countDown();
                    }
                });
                // main waits until the Runnable has run on a pool thread before the next
                // hand-over.
                ran.await();
                // Running the stage on the pool hands it over through the pool's execute, the last
                // call site main enters.
                CompletableFuture.completedFuture(1).thenApplyAsync(n -> n + 1, pool).get();
            } else {
                // The inner submit comes from a pool thread, which then blocks on its result; with
                // two threads in the pool the inner task still has a free thread to run on.
                Future<String> outer = pool.submit(() -> pool.submit(() -> "inner").get());
                System.out.println("nested " + outer.get());
                try {
                    // The exception reaches main wrapped in ExecutionException, whose cause
                    // carries the message printed below.
                    pool.submit(() -> {
                        throw new IllegalStateException("task failed");
                    }).get();
                } catch (ExecutionException e) {
                    System.out.println("caught " + e.getCause().getMessage());
                }
            }
            pool.shutdown();
            // Waiting for termination lets the pool's tasks finish before main returns.
            pool.awaitTermination(10, TimeUnit.SECONDS);
        }
    }

    public static class Marked {
        static int slow(int n) {
            return 2 * n;
        }

        static int fast(int n) {
            return n + 1;
        }

        public static void main(String[] args) {
            // 2 + 4 + 4 prints 10; slow runs twice, which the split-method test counts.
            System.out.println(slow(1) + slow(2) + fast(3));
        }
    }

    public static class Ui {
        static volatile boolean done;

        public static void main(String[] args) {
            Display display = new Display();
            // Until the timer runs, the loop has nothing to do and sleeps.
            display.timerExec(1000, () -> done = true);
            // A thread other than the display's posts a task, the "worker" hand-over the test
            // links.
            Thread worker = new Thread(() -> display.asyncExec(() -> { }));
            worker.setName("worker");
            worker.start();
            // readAndDispatch returns false when no event is waiting, and sleep then blocks until
            // one arrives, the waiting the test expects to see.
            while (!done) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
            display.dispose();
        }
    }

    private static String run(Path dir, String session, Map<String, String> environment, Class<?> app, String... args) throws Exception {
        // The session snippet goes right after the closing triggers tag of the base config.
        Path config = AgentProcess.write(dir, AgentProcess.config("").replace("</triggers>", "</triggers>" + session));
        // The front end gets the program's class name first and its arguments after it.
        String[] frontEnd = new String[args.length + 1];
        frontEnd[0] = app.getName();
        System.arraycopy(args, 0, frontEnd, 1, args.length);
        return AgentProcess.run(environment, "config=" + config + ",id=1", List.of(), FrontEnd.class, frontEnd);
    }

    /**
     * The key of the first call site that the thread entered for the hand-over, and that another
     * thread entered an interception method for it, whose number is returned.
     */
    private static String[] linkedRun(String output, String thread, String handOver) {
        // thread and handOver are regex fragments, so callers escape dots; group 1 is the thread
        // name, group 2 the call-site key ending in the hand-over method.
        Matcher site = Pattern.compile("  (" + thread + "): enter call site (\\S+\\." + handOver + ")\n").matcher(output);
        assertTrue(site.find(), output);
        // The negative lookahead rejects lines of the thread that entered the call site, so the
        // run must be on another thread: "  pool-1-thread-1: enter interception method #3: remote
        // call site K" matches when main entered K.
        Matcher run = Pattern.compile("  (?!" + Pattern.quote(site.group(1)) + ":)[^:\n]+: enter interception method #(\\d+): remote call site "
                + Pattern.quote(site.group(2)) + "\n").matcher(output);
        assertTrue(run.find(), output);
        return new String[] {site.group(2), run.group(1)};
    }

    @Test
    void workHandedToAnotherThreadIsLinkedToTheCallSiteThatHandedItOver(@TempDir Path dir) throws Exception {
        String output = run(dir, "", Map.of(), Work.class);
        linkedRun(output, "main", "AbstractExecutorService\\.submit");
        // CompletableFuture's default executor is the common ForkJoinPool, or a thread per task
        // when the common pool's parallelism is below 2, so either key is accepted.
        linkedRun(output, "main", "(CompletableFuture\\$ThreadPerTaskExecutor|ForkJoinPool)\\.execute");
        linkedRun(output, "main", "Thread\\.start");
        linkedRun(output, "main", "ThreadPoolExecutor\\.execute");
        // Searching from the last call site main entered checks the thenApplyAsync hand-over apart
        // from the earlier execute.
        linkedRun(output.substring(output.lastIndexOf("  main: enter call site")), "main", "ThreadPoolExecutor\\.execute");
    }

    @Test
    void nestedSubmitsAndATaskThatThrows(@TempDir Path dir) throws Exception {
        String output = run(dir, "", Map.of(), Work.class, "branches");
        assertTrue(output.startsWith("nested inner\ncaught task failed\n"), output);
        // The inner submit is handed over from a pool thread; execute inside submit opens no call site.
        linkedRun(output, "pool-\\S+", "AbstractExecutorService\\.submit");
        assertFalse(output.contains("ThreadPoolExecutor.execute"), output);
        // The last call site main enters is the submit of the throwing task; its interception
        // method must still exit, found by its number.
        String[] failing = linkedRun(output.substring(output.lastIndexOf("  main: enter call site")), "main", "AbstractExecutorService\\.submit");
        assertTrue(output.contains(": exit interception method #" + failing[1] + "\n"), output);
    }

    @Test
    void methodsTheConfigMarksAsExceptionalAreReported(@TempDir Path dir) throws Exception {
        String output = run(dir, "<splitMethods><method class=\"" + Marked.class.getName() + "\" name=\"slow\"/></splitMethods>",
                Map.of(), Marked.class);
        assertTrue(output.startsWith("10\n"), output);
        // split with -1 keeps trailing empty parts, so the parts minus one count the markers: two
        // markers give three parts, one per slow call.
        assertEquals(2, output.split("main: enter exceptional method\n", -1).length - 1, output);
    }

    @Test
    void swtDisplaySleepIsWaitingAndThreadsAreReported(@TempDir Path dir) throws Exception {
        Process xvfb;
        String display;
        try {
            // -displayfd 1 makes Xvfb write the display number to standard output once it is
            // ready, so reading the first line waits for the display.
            xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
        } catch (java.io.IOException e) {
            display = null;
            xvfb = null;
        }
        // Without Xvfb the start throws and display stays null, and a closed output also gives
        // null; either way the test is skipped.
        assumeTrue(display != null, "Xvfb cannot start a display");
        try {
            String output = run(dir, "", Map.of("DISPLAY", ":" + display), Ui.class);
            // (?s) lets .* cross lines; the status must be overridden to 2 and then reset, in that
            // order.
            assertTrue(output.matches("(?s).*  main: override thread status 2\n.*  main: reset thread status\n.*"), output);
            Matcher named = Pattern.compile("  main: thread (\\d+) named worker\n").matcher(output);
            assertTrue(named.find(), output);
            // The id from the naming line ties the worker's start to the thread that main
            // reported.
            assertTrue(output.contains("  main: start thread " + named.group(1) + "\n"), output);
            linkedRun(output, "worker", "Display\\.displayExec");
        } finally {
            // The X server is stopped even when an assertion fails.
            xvfb.destroy();
        }
    }
}
