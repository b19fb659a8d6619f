/*
 * Runs two installer script classes by hand and checks what they return. Each gets a parameter
 * array that starts with an InstallerContext lambda. run1400 adds a file and two flags. run1401
 * gets only the context, whose variables come from a map.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ConditionScriptsTest {
    private static Object run1400(String file, boolean flag, boolean otherFlag) throws Exception {
        // This context answers null for every name, so the result can depend only on the file and
        // the two flags.
        InstallerContext context = name -> null;
        return new I4jScript_Internal_1400().evaluate(new Object[] {context, null, new File(file), flag, otherFlag});
    }

    private static Object run1401(Map<String, Object> variables) throws Exception {
        // Map.get gives null for a missing key, and the last assertion of downloadFileMustNotBeDmg
        // expects that to end in NullPointerException.
        InstallerContext context = variables::get;
        return new I4jScript_Internal_1401().evaluate(new Object[] {context, null});
    }

    @Test
    void fileWithParentPassesWhateverTheFlags() throws Exception {
        assertEquals(true, run1400("dir/x.txt", false, false));
        assertEquals(true, run1400("dir/x.txt", true, true));
    }

    @Test
    void fileWithoutParentPassesOnlyAsAppWithFlag() throws Exception {
        assertEquals(true, run1400("x.app", true, false));
        // Without a parent directory, the ".app" ending and the first flag are both needed; the
        // second flag alone does not pass.
        assertEquals(false, run1400("x.app", false, true));
        assertEquals(false, run1400("x.txt", true, true));
    }

    @Test
    void downloadFileMustNotBeDmg() throws Exception {
        assertEquals(true, run1401(Map.of("updaterDownloadFile", "u.tar.gz")));
        assertEquals(false, run1401(Map.of("updaterDownloadFile", "u.dmg")));
        assertThrows(NullPointerException.class, () -> run1401(Map.of()));
    }
}
