package com.zendeno.agent;

import com.zendeno.frontend.CompiledScripts;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Starts test applications in a JVM of their own under the agent jar, and writes session configs.
 */
public final class AgentProcess {
    private AgentProcess() {
    }

    /**
     * Runs the main class with the test classes, the agent and the extra JVM arguments, and
     * returns what it printed to standard output and error; one that runs longer than two minutes is
     * ended.
     */
    public static String run(String agentOptions, List<String> jvmArgs, Class<?> mainClass, String... args) throws Exception {
        return run(Map.of(), agentOptions, jvmArgs, mainClass, args);
    }

    /**
     * The same with more environment variables.
     */
    public static String run(Map<String, String> environment, String agentOptions, List<String> jvmArgs, Class<?> mainClass,
            String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmArgs);
        command.add("-javaagent:" + Paths.get("target", "zendeno-agent.jar").toAbsolutePath() + "=" + agentOptions);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass.getName());
        command.addAll(Arrays.asList(args));
        File output = File.createTempFile("agent", ".out");
        output.deleteOnExit();
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output);
        builder.environment().putAll(environment);
        Process process = builder.start();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        return Files.readString(output.toPath());
    }

    /**
     * A config with session 1, its triggers and the given script classes compiled in.
     */
    public static String config(String triggers, Class<?>... scripts) throws Exception {
        File[] classFiles = new File[scripts.length];
        for (int i = 0; i < scripts.length; i++) {
            classFiles[i] = new File(scripts[i].getResource(scripts[i].getSimpleName() + ".class").toURI());
        }
        return "<config><sessions><session id=\"1\"><triggers>" + triggers + "</triggers><compiledScripts>"
                + CompiledScripts.encode(classFiles) + "</compiledScripts></session></sessions></config>";
    }

    public static Path write(Path dir, String config) throws Exception {
        return Files.writeString(dir.resolve("session.xml"), config);
    }
}
