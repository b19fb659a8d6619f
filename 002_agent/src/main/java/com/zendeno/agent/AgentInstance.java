package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.triggers.TriggerManager;

import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

/**
 * The running agent. It is started by the JVM with -javaagent:AGENT.jar=config=FILE,id=N, where
 * FILE is the session config and N the id of the session in it. Scripts receive it as their
 * first argument.
 */
public class AgentInstance {
    private static AgentInstance current;

    private final Instrumentation instrumentation;

    private AgentInstance(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    public static void premain(String options, Instrumentation instrumentation) {
        String configFile = null;
        int sessionId = 0;
        if (options != null) {
            for (String option : options.split(",")) {
                if (option.startsWith("config=")) {
                    configFile = option.substring("config=".length());
                } else if (option.startsWith("id=")) {
                    sessionId = Integer.parseInt(option.substring("id=".length()));
                }
            }
        }
        current = new AgentInstance(instrumentation);
        // The generated wrapper classes are defined through ClassLoader.defineClass.
        instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of(), Map.of("java.lang", Set.of(AgentInstance.class.getModule())),
                Set.of(), Map.of());
        instrumentation.addTransformer(new InterceptionTransformer(), true);

        // Recording starts at once.
        ProbeHandler.startTime = System.currentTimeMillis();
        if (configFile != null) {
            TriggerManager.updateConfig(sessionId, configFile.getBytes(StandardCharsets.UTF_8), null, null, null);
        }
        ProbeRegistry.registerAll();
        Runtime.getRuntime().addShutdownHook(new Thread(TriggerManager::handleShutdownActions, "ZendeNo shutdown"));
    }

    public static AgentInstance current() {
        return current;
    }

    /**
     * For retransforming the classes that are loaded when the interceptions change.
     */
    public Instrumentation getInstrumentation() {
        return instrumentation;
    }
}
