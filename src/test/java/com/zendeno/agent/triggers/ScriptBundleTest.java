/*
 * Checks that class files packed by TriggerManager.writeScriptData unpack to the same bytes, and
 * that unpacking refuses an entry whose name leads out of the target folder.
 */
package com.zendeno.agent.triggers;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScriptBundleTest {
    @Test
    void scriptClassFilesRoundTrip(@TempDir Path dir) throws IOException {
        File script = dir.resolve("Foo.class").toFile();
        Files.write(script.toPath(), new byte[] {1, 2, 3});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // none.class does not exist, yet packing it with Foo.class still returns true, while an
        // empty array returns false.
        assertTrue(TriggerManager.writeScriptData(new DataOutputStream(bytes), new File[] {script, dir.resolve("none.class").toFile()}));
        assertFalse(TriggerManager.writeScriptData(new DataOutputStream(new ByteArrayOutputStream()), new File[0]));

        Path out = dir.resolve("out");
        // The folder out does not exist yet; after unpacking it holds Foo.class.
        TriggerManager.unpackScriptData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), out.toFile());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(out.resolve("Foo.class")));
    }

    @Test
    void entryOutsideTheOutputFolderIsRefused(@TempDir Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Writes a one-entry bundle by hand: count 1, the name, a length of 1 and one data byte.
        data.writeInt(1);
        data.writeUTF("../evil.class");
        data.writeInt(1);
        data.write(7);
        assertThrows(IOException.class, () -> TriggerManager.unpackScriptData(
                new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), dir.resolve("out").toFile()));
        // The refused entry must leave no file one level above the output folder.
        assertFalse(Files.exists(dir.resolve("evil.class")));
    }
}
