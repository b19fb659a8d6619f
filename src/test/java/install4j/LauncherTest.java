package install4j;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertTrue;

class LauncherTest {
    @Test
    void mainStartsTheUpdaterApplication() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            App1547643161Id8629.main(new String[] {"a", "b"});
        } finally {
            System.setOut(out);
        }
        String printed = buffer.toString();
        for (String line : new String[] {"main class: com.install4j.runtime.installer.Application", "method: launch",
                "id: aebfb3d8", "property 10005 = 0", "property 164 = 1", "property executablePath = .install4j/bgupdater",
                "argument: a", "argument: b", "system property install4j.launcherId = 8629",
                "system property install4j.swt = false"}) {
            assertTrue(printed.contains(line), line);
        }
        // Splitting on "\nproperty " does not split at the system property lines, so 12 pieces
        // means exactly 11 launcher settings.
        assertTrue(printed.split("\nproperty ").length == 12, printed);
    }
}
