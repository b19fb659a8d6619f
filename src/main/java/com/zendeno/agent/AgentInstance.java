package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.triggers.TriggerManager;

import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandles;
import java.net.URL;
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

    public static void premain(String options, Instrumentation instrumentation) throws Exception {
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
        defineRmiStreams(instrumentation);
        instrumentation.addTransformer(new InterceptionTransformer(), true);

        // Recording starts at once.
        ProbeHandler.startTime = System.currentTimeMillis();
        if (configFile != null) {
            TriggerManager.updateConfig(sessionId, configFile.getBytes(StandardCharsets.UTF_8), null, null, null);
        }
        ProbeRegistry.registerAll();
        Runtime.getRuntime().addShutdownHook(new Thread(TriggerManager::handleShutdownActions, "ZendeNo shutdown"));
    }

    /**
     * Opens java.rmi's transport packages to the agent and defines there the RMI probe's streams,
     * which subclass package-private streams of java.rmi.
     */
    private static void defineRmiStreams(Instrumentation instrumentation) throws Exception {
        Module agent = AgentInstance.class.getModule();
        Class<?> call = Class.forName("sun.rmi.transport.StreamRemoteCall");
        Map<String, Set<Module>> packages = Map.of("sun.rmi.transport", Set.of(agent), "sun.rmi.transport.tcp", Set.of(agent));
        instrumentation.redefineModule(call.getModule(), Set.of(agent), packages, packages, Set.of(), Map.of());
        MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(call, MethodHandles.lookup());
        String self = AgentInstance.class.getResource("AgentInstance.class").toString();
        for (String name : new String[] {"ZendeNoConnectionInputStream", "ZendeNoConnectionOutputStream"}) {
            try (InputStream in = new URL(self.replace("com/zendeno/agent/AgentInstance", "sun/rmi/transport/" + name)).openStream()) {
                lookup.defineClass(in.readAllBytes());
            }
        }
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
