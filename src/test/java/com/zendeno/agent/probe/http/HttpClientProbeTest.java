package com.zendeno.agent.probe.http;

import com.zendeno.agent.AgentProcess;
import com.zendeno.agent.HotspotNames;
import com.zendeno.agent.probe.ContextNode;
import com.zendeno.agent.probe.httpclient.HttpClientProbe;
import com.zendeno.agent.probe.httpclient.ProbeRuntime;
import com.zendeno.agent.probe.httpclient.ThreadState;
import com.zendeno.frontend.FrontEnd;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpClientProbeTest {
    private static final String SERVER = "http://127\\.0\\.0\\.1:\\d+";
    /**
     * The name of HttpClientApp.SHOP.
     */
    private static final String SHOP = "GET http://shop\\.test/shop/items, status 200";

    private static String run(Path dir, List<String> jvmArgs, String client) throws Exception {
        Path config = AgentProcess.write(dir, AgentProcess.config("", HotspotNames.class));
        return AgentProcess.run("config=" + config + ",id=1", jvmArgs, FrontEnd.class, HttpClientApp.class.getName(), client);
    }

    private static void assertShows(String output, String... lines) {
        for (String line : lines) {
            assertTrue(Pattern.compile("^  " + line + ", time \\d+ µs$", Pattern.MULTILINE).matcher(output).find(), line + " in\n" + output);
        }
    }

    @Test
    void urlConnectionRequestsByNameWithRedirectAndRefusedConnection(@TempDir Path dir) throws Exception {
        assertShows(run(dir, List.of(), "url"), "payload " + SERVER + "/items, count 2",
                "event GET " + SERVER + "/items, status 200", "event POST " + SERVER + "/items, status 200",
                "event GET " + SERVER + "/old, status 302", "event GET " + SERVER + "/new, status 200",
                "event GET " + SERVER + "/down, failed: java.net.ConnectException: Connection refused", "event " + SHOP);
    }

    /**
     * Each call is named when it is made and lasts from its start to its end; its requests carry
     * the tracking header.
     */
    @Test
    void okHttpSynchronousAndAsynchronousCalls(@TempDir Path dir) throws Exception {
        String output = run(dir, List.of(), "okhttp");
        assertShows(output, "payload " + SERVER + "/ok, count 1",
                "event GET " + SERVER + "/ok, status 200", "event GET " + SERVER + "/async, status 200", "event " + SHOP);
        assertTrue(output.contains("tracked ok\n") && output.contains("tracked async\n"), output);
    }

    /**
     * The async and rx requests are recorded by name; the thread that sends each enters an
     * interception method linked to the call site that the client's call opened on main (for
     * RESTEasy, whose rx call is async, the thread of an SSE event source that it opened).
     */
    @ParameterizedTest
    @CsvSource({"jersey, JerseyInvocation, JerseyRxFlowableInvoker", "resteasy, ClientInvocation, SseEventSourceImpl",
            "cxf, FlowableRxInvokerImpl, FlowableRxInvokerImpl"})
    void jaxRsAsyncAndRxWorkLinkedToTheCallingSite(String client, String async, String rx, @TempDir Path dir) throws Exception {
        String output = run(dir, List.of(), client);
        assertShows(output, "event GET " + SERVER + "/async, status 200", "event GET " + SERVER + "/rx, status 200", "event " + SHOP);
        for (String site : new String[] {async, rx}) {
            Matcher call = Pattern.compile("  main: enter call site (\\S+/\\d+/\\S+\\." + site + "\\.async)\n").matcher(output);
            assertTrue(call.find(), output);
            assertTrue(Pattern.compile("  (?!main:)[^\n]+?: enter interception method #\\d+: remote call site " + Pattern.quote(call.group(1)) + "\n")
                    .matcher(output).find(), output);
        }
    }

    @Test
    void javaClientSendAndSendAsync(@TempDir Path dir) throws Exception {
        String output = run(dir, List.of(), "java");
        assertShows(output, "payload " + SERVER + "/java, count 1",
                "event GET " + SERVER + "/java, status 200", "event POST " + SERVER + "/async, status 200", "event " + SHOP);
        assertTrue(output.contains("tracked java\n") && output.contains("tracked async\n"), output);
    }

    @Test
    void hotspotScriptRenamesOrDropsRequests(@TempDir Path dir) throws Exception {
        String output = run(dir, List.of("-Dzendeno.httpClientHotspotScript=HotspotNames"), "java");
        assertShows(output, "payload java call \\?q=1, count 1", "event GET java call \\?q=1, status 200");
        assertFalse(output.contains("/async"), output);
    }

    /**
     * Wrapped work runs under the node it was wrapped with and gives the thread back the node it
     * had before.
     */
    @Test
    void wrappedWorkRestoresTheThreadsNode() {
        ThreadState state = ProbeRuntime.currentThreadState();
        ContextNode outer = new ContextNode("Outer", "call"), site = new ContextNode("Site", "call");
        state.node = outer;
        assertSame(site, new HttpClientProbe.ContextualSupplier(site, () -> state.node).get());
        assertSame(outer, state.node);
        new HttpClientProbe.ContextualConsumer(site, value -> assertSame(site, state.node)).accept(null);
        assertSame(outer, state.node);
        state.node = null;
    }
}
