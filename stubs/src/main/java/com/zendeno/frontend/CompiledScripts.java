// Stands in for the part of the profiler front end that puts the session's compiled scripts into
// the session config: the class files are packed by TriggerManager.writeScriptData, gzipped and
// Base64-encoded into the <compiledScripts> element.
package com.zendeno.frontend;

import com.zendeno.agent.triggers.TriggerManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.zip.GZIPOutputStream;

public class CompiledScripts {
    /**
     * Arguments: CONFIG_IN CONFIG_OUT CLASS_FILE... Writes the config with its compiledScripts
     * element, empty or not, replaced by one that holds the class files.
     */
    public static void main(String[] args) throws IOException {
        File[] classFiles = new File[args.length - 2];
        for (int i = 0; i < classFiles.length; i++) {
            classFiles[i] = new File(args[i + 2]);
        }
        String config = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        String element = "<compiledScripts>\n" + encode(classFiles) + "\n</compiledScripts>";
        config = config.replaceFirst("<compiledScripts\\s*/>|<compiledScripts>[^<]*</compiledScripts>",
                Matcher.quoteReplacement(element));
        Files.write(Paths.get(args[1]), config.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The text of the compiledScripts element for these class files.
     */
    public static String encode(File[] classFiles) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            TriggerManager.writeScriptData(out, classFiles);
        }
        return Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(bytes.toByteArray());
    }
}
