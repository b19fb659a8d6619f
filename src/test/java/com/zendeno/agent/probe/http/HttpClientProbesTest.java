package com.zendeno.agent.probe.http;

import com.zendeno.agent.AgentProcess;
import com.zendeno.agent.HotspotNames;
import com.zendeno.frontend.FrontEnd;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each client sends its requests under the agent; the front end lists them by method and URL
 * without the query, user info and default port, with status, count and time, a redirect as one
 * request (Netty does not follow it), and the request to a closed port (for Netty, to a port that
 * answers with no HTTP; for HTTP/2, to a stream the server resets) as failed.
 */
class HttpClientProbesTest {
    private static final String URL = "http://127\\.0\\.0\\.1:\\d+";

    @TempDir
    Path dir;

    @ParameterizedTest
    @CsvSource({"apache4, ApacheHttpClientProbe, 200", "apache4async, ApacheHttpClientProbe, 200", "fluent, ApacheHttpClientProbe, 200",
            "apache5, HttpClient5Probe, 200", "apache5async, HttpClient5Probe, 200", "netty, NettyHttpClientProbe, 302",
            "h2, NettyHttpClientProbe, 302"})
    void recordsRequests(String client, String probe, int moved) throws Exception {
        String payload = "  payload GET " + URL;
        assertShows(run(client), "probe builtin." + probe + " \\(id -2\\d\\)", payload + "/ok, status 200, count 2, time \\d+ µs",
                payload + "/moved, status " + moved + ", count 1, time \\d+ µs", payload + "/missing, status 404, count 1, time \\d+ µs",
                payload + "/down failed: [\\w.$]+, count 1, time \\d+ µs", "  payload GET http://shop\\.test/shop/items, status 404, count 1, time \\d+ µs");
    }

    @ParameterizedTest
    @CsvSource({"apache4minimal, ApacheHttpClientProbe", "apache5minimal, HttpClient5Probe"})
    void recordsRequestsOfMinimalAsyncClients(String client, String probe) throws Exception {
        String payload = "  payload GET " + URL;
        assertShows(run(client), "probe builtin." + probe + " \\(id -2\\d\\)", payload + "/ok, status 200, count 2, time \\d+ µs",
                payload + "/down failed: [\\w.$]+, count 1, time \\d+ µs");
    }

    /**
     * Reactor Netty's requests, also through a WebClient and with a deferred URI, are named by URL
     * with the HTTP client probe's events and carry the tracking header; the response ends a
     * request, a refused connection fails it.
     */
    @ParameterizedTest
    @CsvSource({"reactor", "webclient"})
    void recordsReactorRequests(String client) throws Exception {
        assertShows(run(client), "tracked /ok", "  payload " + URL + "/shop/items, count 1, time \\d+ µs",
                "probe builtin.HttpClientProbe \\(id -21\\)", "  payload " + URL + "/ok, count 2, time \\d+ µs",
                "  event GET " + URL + "/moved, status 302, time \\d+ µs", "  event GET " + URL + "/missing, status 404, time \\d+ µs",
                "  event GET " + URL + "/down, failed: .*Connection refused.*, time \\d+ µs");
    }

    /**
     * A WebClient exchange, on Reactor Netty or on HttpClient 5, opens a deferred node on the
     * calling thread; the work it hands on carries the node to the request, recorded by URL under it.
     */
    @ParameterizedTest
    @CsvSource({"webclient, ''", "webclient5, 'GET '"})
    void webClientRequestLinkedToItsCallingSite(String client, String method) throws Exception {
        String output = run(client);
        Matcher site = Pattern.compile("  main: register (\\S+/\\d+/main\\.deferred) for 32768\n").matcher(output);
        assertTrue(site.find(), output);
        assertShows(output, "  [^:\n]+: async payload under " + Pattern.quote(site.group(1)),
                "  payload " + method + URL + "/ok, (status 200, )?count 2, time \\d+ µs");
    }

    /**
     * The hotspot script names the requests of these probes too, a Reactor request with a deferred
     * URI included.
     */
    @ParameterizedTest
    @CsvSource({"apache4, 'GET ', ', status 404'", "reactor, '', ''"})
    void hotspotScriptNamesRequests(String client, String method, String status) throws Exception {
        assertShows(run(client, "-Dzendeno.httpClientHotspotScript=HotspotNames"),
                "  payload " + method + "java call \\?id=5&sort=desc" + status + ", count 1, time \\d+ µs");
    }

    private String run(String client, String... jvmArgs) throws Exception {
        Path config = AgentProcess.write(dir, AgentProcess.config("", HotspotNames.class));
        return AgentProcess.run("config=" + config + ",id=1", List.of(jvmArgs), FrontEnd.class, HttpClientsApp.class.getName(), client);
    }

    private static void assertShows(String output, String... lines) {
        for (String line : lines) {
            assertTrue(Pattern.compile("^" + line + "$", Pattern.MULTILINE).matcher(output).find(), line + " in\n" + output);
        }
    }
}
