/*
 * Runs WeavingTest.App in its own JVM under the agent and checks its printed lines. This covers
 * method-invocation triggers, custom script probes, and interceptions that App registers itself
 * with hooks from Hooks. Configs are written as session.xml with CountingScript compiled in. Some
 * tests run App directly, others through FrontEnd so that the record is printed as well.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.payload.TypedPayloadInfo;
import com.zendeno.agent.scripts.InterceptorActionExceptionScript;
import com.zendeno.agent.scripts.InterceptorActionExitScript;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.util.Script;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.frontend.FrontEnd;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WeavingTest {
    /**
     * The class name used in the method elements of the configs and in the interception builders.
     */
    private static final String APP = App.class.getName();

    public static class App {
        public static int twice(int x) {
            return 2 * x;
        }

        public String greet(String name) {
            return "hello " + name;
        }

        public void fail() {
            throw new IllegalStateException("failed");
        }

        public int add(int a, int b) {
            return a + b;
        }

        public long add(long a, long b) {
            return a + b;
        }

        public static void main(String[] args) {
            // With "rules", the interceptions are registered before any App method runs, so even
            // the first twice call reaches its hook. "fail" has no signature and becomes "*", and
            // "add" with "*" covers both overloads.
            if (args.length > 0 && args[0].equals("rules")) {
                InterceptionCallee.registerInterceptions(new InterceptionMethodBuilder[] {
                        hook("twice", "(I)I"), hook("greet", "(Ljava/lang/String;)Ljava/lang/String;"), hook("fail", null), hook("add", "*")}, true);
            }
            App app = new App();
            // Prints "twice 6" unhooked. With the rules, the enter hook turns 3 into 4, giving
            // "twice 8".
            System.out.println("twice " + twice(3));
            System.out.println(app.greet("you") + " / " + app.greet("me"));
            System.out.println("adds " + app.add(1, 2) + " " + app.add(1L, 2L));
            try {
                app.fail();
            } catch (IllegalStateException e) {
                System.out.println("caught " + e.getMessage());
            }
            // "rename" renames the thread after the calls and prints the record, which is expected
            // to show thread 1 under its new name.
            if (args.length > 0 && args[0].equals("rename")) {
                Thread.currentThread().setName("renamed");
                System.out.println(Agent.getRecord());
            }
        }

        private static InterceptionMethodBuilder hook(String method, String signature) {
            // The target class is given in internal form, with slashes instead of dots. Hooks
            // declares one method for each name passed to withName here.
            InterceptionMethodBuilder builder = new InterceptionMethodBuilder(APP, method, signature == null ? "*" : signature, 0).withName(method);
            builder.setTargetClass(Hooks.class.getName().replace('.', '/'));
            return builder;
        }
    }

    public static class Hooks {
        /**
         * The returned value replaces the argument: twice(3) computes 2 * 4.
         */
        public static int __ejt_i_enter_twice(Class cls, Object self, int x) {
            System.out.println("enter twice " + cls.getSimpleName() + " " + self + " " + x);
            return x + 1;
        }

        /**
         * The returned value replaces the result, so greet("you") prints "hello you!".
         */
        public static Object __ejt_i_exit_greet(Object result, Class cls, Object self, Object name) {
            System.out.println("exit greet " + result + " " + (self instanceof App) + " " + name);
            return result + "!";
        }

        /**
         * Returns nothing, so the exception still reaches main's catch and prints "caught failed".
         */
        public static void __ejt_i_exception_fail(Throwable t, Class cls, Object self) {
            System.out.println("exception fail " + t.getMessage());
        }

        /**
         * Both overloads arrive here with boxed arguments: Integer for add(int, int) and Long for
         * add(long, long).
         */
        public static void __ejt_i_enter_add(Class cls, Object self, Object a, Object b) {
            System.out.println("enter add " + a.getClass().getSimpleName() + " " + a + " " + b);
        }
    }

    public static class EnterScript implements Script {
        public Object evaluate(Object[] params) {
            // The parameters from index 2 on are the intercepted call's arguments: [you] for
            // greet("you"), [] for fail().
            System.out.println("enter script " + Arrays.asList(params).subList(2, params.length));
            return null;
        }
    }

    public static class ExitScript extends InterceptorActionExitScript {
        public void handleExit(AgentInstance agent, Object returnValue) {
            System.out.println("exit script " + returnValue);
        }
    }

    public static class ExceptionScript extends InterceptorActionExceptionScript {
        public void handleException(AgentInstance agent, Throwable exception) {
            System.out.println("exception script " + exception.getMessage());
        }
    }

    public static class PayloadMetaData implements Script {
        public Object evaluate(Object[] params) {
            ((ProbeMetaData)params[0]).payload(true);
            return null;
        }
    }

    /**
     * Records a payload described by the intercepted method's first argument.
     */
    public static class RecordCall implements Script {
        public Object evaluate(Object[] params) {
            ProbeContext2 context = (ProbeContext2)params[0];
            // params[2] is the intercepted method's first argument, so twice(3) records "call with
            // 3". The payload type is the probe definition's id.
            context.addPayloadInfo(new TypedPayloadInfo(context, "call with " + params[2], null, context.getDefinition().getId()));
            return null;
        }
    }

    /**
     * The replace drops the agent's "trigger methodInvocation fired" lines, so the assertions see
     * only what App and the scripts print.
     */
    private static String run(Path dir, String triggers, String... args) throws Exception {
        Path config = AgentProcess.write(dir, AgentProcess.config(triggers, CountingScript.class));
        return AgentProcess.run("config=" + config + ",id=1", List.of(), App.class, args).replace("ZendeNo> trigger methodInvocation fired\n", "");
    }

    private static String method(String name) {
        // A method element without a signature attribute.
        return "<method class=\"" + APP + "\" name=\"" + name + "\"/>";
    }

    @Test
    void methodInvocationTriggerRunsItsActionsOnEachCall(@TempDir Path dir) throws Exception {
        String output = run(dir, "<methodInvocation>" + method("greet") + method("fail")
                + "<runScript><script>CountingScript</script></runScript><runInterceptorScript>"
                + "<enterScript>WeavingTest$EnterScript</enterScript><exitScript>WeavingTest$ExitScript</exitScript>"
                + "<exceptionScript>WeavingTest$ExceptionScript</exceptionScript></runInterceptorScript></methodInvocation>");
        // On each call the run script counts first, then the enter script runs, then the exit
        // script.
        assertTrue(output.contains("counting script run 1 with agent true\nenter script [you]\nexit script hello you\n"
                + "counting script run 2 with agent true\nenter script [me]\nexit script hello me\n"), output);
        // fail is the third triggered call. It has no arguments, and the exception script runs
        // before main catches the exception.
        assertTrue(output.contains("counting script run 3 with agent true\nenter script []\nexception script failed\ncaught failed"), output);
    }

    @Test
    void customScriptProbeRecordsItsMethodsCalls(@TempDir Path dir) throws Exception {
        // The customProbes element is inserted right after the empty triggers element.
        Path config = AgentProcess.write(dir, AgentProcess.config("").replace("</triggers>", "</triggers><customProbes>"
                + "<probe name=\"Calls\"><metaDataScript>WeavingTest$PayloadMetaData</metaDataScript><methodGroup>"
                + "<enterScript>WeavingTest$RecordCall</enterScript><methods>"
                + "<method class=\"" + APP + "\" name=\"greet\" signature=\"(Ljava/lang/String;)Ljava/lang/String;\"/>"
                + "<method class=\"" + APP + "\" name=\"twice\" signature=\"(I)I\"/>"
                + "</methods></methodGroup></probe></customProbes>"));
        String output = AgentProcess.run("config=" + config + ",id=1", List.of(), FrontEnd.class, APP);
        // The first custom probe is recorded as custom.1 with id 1.
        assertTrue(output.contains("probe custom.1 (id 1)\n"), output);
        assertTrue(output.contains("  payload call with 3, count 1, time "), output);
        assertTrue(output.contains("  payload call with you, count 1, time "), output);
        assertTrue(output.contains("  payload call with me, count 1, time "), output);
    }

    @Test
    void eachTriggerAndCustomProbeRunsOncePerCallWithOrWithoutASignature(@TempDir Path dir) throws Exception {
        String greet = "<method class=\"" + APP + "\" name=\"greet\" signature=\"(Ljava/lang/String;)Ljava/lang/String;\"/>";
        String counting = "<runScript><script>CountingScript</script></runScript></methodInvocation>";
        // Three triggers: greet without a signature, greet with its signature, and add with "*".
        // greet's two calls hit two triggers (4 runs) and add's two calls hit one (2 runs), so the
        // count must end at 6.
        Path config = AgentProcess.write(dir, AgentProcess.config("<methodInvocation>" + method("greet") + counting
                + "<methodInvocation>" + greet + counting + "<methodInvocation>" + method("add").replace("/>", " signature=\"*\"/>") + counting,
                CountingScript.class).replace("</triggers>", "</triggers><customProbes><probe name=\"Calls\">"
                + "<metaDataScript>WeavingTest$PayloadMetaData</metaDataScript><methodGroup><enterScript>WeavingTest$RecordCall</enterScript>"
                + "<methods>" + greet + method("twice") + "</methods></methodGroup></probe></customProbes>"));
        String output = AgentProcess.run("config=" + config + ",id=1", List.of(), FrontEnd.class, APP);
        // Run 7 would mean that some trigger fired twice for one call.
        assertTrue(output.contains("counting script run 6 ") && !output.contains("counting script run 7 "), output);
        // Count 1 for each argument shows that the custom probe records greet("you") once, even
        // though three triggers also intercept it.
        assertTrue(output.contains("  payload call with you, count 1, time "), output);
        assertTrue(output.contains("  payload call with 3, count 1, time "), output);
    }

    @Test
    void namedHooksOfARegisteredProbeAreCalled(@TempDir Path dir) throws Exception {
        String output = run(dir, "", "rename");
        assertTrue(output.contains("renamed: thread 1 named renamed"), output);
    }

    @Test
    void classesThatAreNeverLoadedChangeNothing(@TempDir Path dir) throws Exception {
        // The class is never loaded, so the trigger cannot fire and App's output must start
        // unchanged.
        String output = run(dir, "<methodInvocation><method class=\"com.example.Missing\" name=\"run\"/>"
                + "<runScript><script>CountingScript</script></runScript></methodInvocation>");
        assertTrue(output.startsWith("twice 6\nhello you / hello me\nadds 3 3\ncaught failed\n"), output);
    }

    @Test
    void hooksGetTheValuesAndReplaceArgumentsAndResults(@TempDir Path dir) throws Exception {
        String output = run(dir, "", "rules");
        assertTrue(output.contains("enter twice App null 3\ntwice 8\n"), output);
        assertTrue(output.contains("exit greet hello you true you\nexit greet hello me true me\nhello you! / hello me!\n"), output);
        assertTrue(output.contains("enter add Integer 1 2\nenter add Long 1 2\nadds 3 3\n"), output);
        assertTrue(output.contains("exception fail failed\ncaught failed\n"), output);
        // The agent printed no "Could not" message, so every hook registration was accepted.
        assertFalse(output.contains("ZendeNo> Could not"), output);
    }
}
