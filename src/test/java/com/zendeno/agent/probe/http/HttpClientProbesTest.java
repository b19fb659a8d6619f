package com.zendeno.agent.probe.http;

import com.zendeno.agent.AgentProcess;
import com.zendeno.frontend.FrontEnd;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each client sends its requests under the agent; the front end lists them by method and URL
 * without the query, with status, count and time, a redirect as one request (Netty does not follow
 * it), and the request to a closed port (for Netty, to a port that answers with no HTTP) as failed.
 */
class HttpClientProbesTest {
    @TempDir
    Path dir;

    @ParameterizedTest
    @CsvSource({"apache4, ApacheHttpClientProbe, 200", "apache4async, ApacheHttpClientProbe, 200", "fluent, ApacheHttpClientProbe, 200",
            "apache5, HttpClient5Probe, 200", "apache5async, HttpClient5Probe, 200", "netty, NettyHttpClientProbe, 302"})
    void recordsRequests(String client, String probe, int moved) throws Exception {
        Path config = AgentProcess.write(dir, AgentProcess.config(""));
        String output = AgentProcess.run("config=" + config + ",id=1", List.of(), FrontEnd.class, HttpClientsApp.class.getName(), client);
        String payload = "  payload GET http://127\\.0\\.0\\.1:\\d+";
        for (String line : new String[] {"probe builtin." + probe + " \\(id -2\\d\\)", payload + "/ok, status 200, count 2, time \\d+ µs",
                payload + "/moved, status " + moved + ", count 1, time \\d+ µs", payload + "/missing, status 404, count 1, time \\d+ µs",
                payload + "/down failed: [\\w.]+, count 1, time \\d+ µs"}) {
            assertTrue(Pattern.compile("^" + line + "$", Pattern.MULTILINE).matcher(output).find(), line + " in\n" + output);
        }
    }
}
