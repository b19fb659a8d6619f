/*
 * Starts RMI, JNDI and application-server test programs in JVMs of their own under the agent, then
 * checks the recorded output. Every program is launched through FrontEnd, with the program's class
 * name as its first argument. The RMI tests run a server and a client side by side on a free port.
 * They check that a client call's call site shows up as a remote call site in the server's record,
 * and only when both JVMs run the agent.
 */
package com.zendeno.agent;

import com.zendeno.frontend.FrontEnd;
import org.jboss.as.ejb3.remote.protocol.versionone.MethodInvocationMessageHandler;
import org.jboss.ejb.client.EJBClientInvocationContext;
import org.jboss.ejb.client.naming.ejb.EjbNamingContext;
import org.jboss.ejb.client.remoting.RemotingConnectionEJBReceiver;
import org.junit.jupiter.api.Test;
import weblogic.jndi.internal.WLContextImpl;
import weblogic.rjvm.BasicOutboundRequest;
import weblogic.rjvm.MsgAbbrevOutputStream;
import weblogic.rmi.internal.BasicServerRef;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import static org.junit.jupiter.api.Assertions.assertTrue;

class RemoteCallTest {
    /**
     * RMI requires every method of a remote interface to declare RemoteException.
     */
    public interface Hello extends Remote {
        String greet(String name) throws RemoteException;

        void fail() throws RemoteException;

        void stop() throws RemoteException;
    }

    public static class HelloImpl implements Hello {
        /**
         * The latch is opened by stop, which lets Server.main go on to exit.
         */
        static final CountDownLatch stopped = new CountDownLatch(1);

        public String greet(String name) {
            return "hello " + name;
        }

        public void fail() {
            // Over RMI this runtime exception is rethrown in the client, which is why Client
            // catches IllegalStateException next to RemoteException.
            throw new IllegalStateException("no greeting");
        }

        public void stop() {
            stopped.countDown();
        }
    }

    /**
     * Serves Hello in a registry on the port until stop is called.
     */
    public static class Server {
        /** Held, so that the exported object is not collected. */
        static final Hello hello = new HelloImpl();

        /**
         * The stub is exported on an anonymous port (0) and bound in a new registry on the port
         * from args[0]. The JVM waits at most 60 seconds for stop. System.exit is needed because
         * the exported object and the registry would otherwise keep the JVM running.
         */
        public static void main(String[] args) throws Exception {
            LocateRegistry.createRegistry(Integer.parseInt(args[0])).bind("hello", UnicastRemoteObject.exportObject(hello, 0));
            HelloImpl.stopped.await(60, TimeUnit.SECONDS);
            System.exit(0);
        }
    }

    public static class Client {
        public static void main(String[] args) throws Exception {
            Hello hello = null;
            // The server starts at the same time, so the lookup is retried every 100 ms. On the
            // attempt with i == 300, about 30 seconds in, the last failure is rethrown.
            for (int i = 0; hello == null; i++) {
                try {
                    hello = (Hello)LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(args[0])).lookup("hello");
                } catch (RemoteException | NotBoundException e) {
                    if (i == 300) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            // Two greet calls give the "count 2" asserted for greet. Together with fail and stop
            // they make the four client calls.
            System.out.println(hello.greet("you") + " / " + hello.greet("me"));
            try {
                hello.fail();
            } catch (RemoteException | IllegalStateException e) {
                System.out.println("failed " + e.getMessage());
            }
            try {
                // The server exits as soon as the latch opens, so a RemoteException from the
                // dropped connection is ignored.
                hello.stop();
            } catch (RemoteException ignore) {
            }
        }
    }

    /**
     * Binds and looks up names in the JDK's RMI registry through its JNDI context.
     */
    public static class Naming {
        static final Hello hello = new HelloImpl();

        /**
         * The JNDI context works on the registry created here through the JDK's RMI registry
         * context factory. Its bind and two lookups of "hello" give the asserted "Bind hello,
         * count 1" and "Lookup hello, count 2".
         */
        public static void main(String[] args) throws Exception {
            Registry registry = LocateRegistry.createRegistry(Integer.parseInt(args[0]));
            Hashtable<String, String> env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
            env.put(Context.PROVIDER_URL, "rmi://127.0.0.1:" + args[0]);
            Context context = new InitialContext(env);
            context.bind("hello", UnicastRemoteObject.exportObject(hello, 0));
            System.out.println(((Hello)context.lookup("hello")).greet("you") + " " + context.lookup("hello").getClass().getSimpleName());
            try {
                // This lookup fails with NameNotFoundException, which the record shows as a
                // failed-lookup event.
                context.lookup("missing");
            } catch (NamingException e) {
                System.out.println("not found " + e.getClass().getSimpleName());
            }
            // Exits explicitly because the exported object would keep the JVM alive.
            System.exit(0);
        }
    }

    /**
     * Calls the classes of the WebLogic and JBoss remoting libraries that the agent weaves: test
     * classes of their names play their part, since the libraries cannot be had here. Each client
     * call carries its call site to the server side in the same JVM.
     */
    public static class AppServer {
        public static void main(String[] args) throws Throwable {
            // The stream returned by the client send is handed to the server-side invoke on the
            // next line, so the call site travels inside one JVM.
            MsgAbbrevOutputStream sent = new BasicOutboundRequest(new MsgAbbrevOutputStream()).sendReceive();
            new BasicServerRef().invoke(null, sent, null);
            // A request without the call site among its abbreviations, and a send in a lookup.
            new BasicServerRef().invoke(null, new MsgAbbrevOutputStream(), null);
            new WLContextImpl().lookup(null, "hello");

            // The JBoss path works the same way: the invocation's context data, filled on the
            // client side, is passed to the server-side handler.
            EJBClientInvocationContext invocation = new EJBClientInvocationContext();
            new RemotingConnectionEJBReceiver().processInvocation(invocation, null);
            new MethodInvocationMessageHandler().invokeMethod("bean", new Object[] {"you"}, invocation.getContextData());
            // The printed simple name is the proxy class, which the record lists as shown under
            // the Hello interface name.
            System.out.println(new EjbNamingContext().doCreateProxy(Hello.class, null).getClass().getSimpleName());
        }
    }

    private static String port() throws Exception {
        // Port 0 lets the OS pick a free port, whose number is read before the socket is closed.
        try (ServerSocket socket = new ServerSocket(0)) {
            return String.valueOf(socket.getLocalPort());
        }
    }

    /**
     * FrontEnd gets the class name followed by its arguments. For example, Client with port "5000"
     * becomes {Client's name, "5000"}.
     */
    private static String run(Class<?> main, String... args) throws Exception {
        String[] all = new String[args.length + 1];
        all[0] = main.getName();
        System.arraycopy(args, 0, all, 1, args.length);
        return AgentProcess.run("id=1", List.of(), FrontEnd.class, all);
    }

    @Test
    void rmiClientAndServerCallsAreRecordedAndLinkedByTheCallSite() throws Exception {
        String port = port();
        // The server runs on another thread because run blocks until its JVM ends. The checked
        // exception is wrapped, since a Supplier cannot throw it.
        CompletableFuture<String> server = CompletableFuture.supplyAsync(() -> {
            try {
                return run(Server.class, port);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        String client = run(Client.class, port);
        // The client has already called stop, so the server should exit. The 90 seconds leave room
        // for its own 60-second wait.
        String served = server.get(90, TimeUnit.SECONDS);
        String hello = Hello.class.getName();
        assertTrue(client.contains("hello you / hello me\nfailed "), client);
        assertTrue(client.contains("  payload Client Call: " + hello + ".greet, count 2, time "), client);
        assertTrue(client.contains("  payload Client Call: " + hello + ".fail, count 1, time "), client);
        assertTrue(served.contains("  payload Server Call: " + hello + ".greet, count 2, time "), served);
        // Four calls on each side: greet twice, fail and stop.
        assertTrue(client.contains("  telemetry Client Calls: 4\n") && served.contains("  telemetry Server Calls: 4\n"), client + served);
        // The client's call site name, ending in UnicastRef.invoke, is captured so the server's
        // record can be searched for the same name as a remote call site.
        Matcher callSite = Pattern.compile("main: enter call site (\\S+UnicastRef.invoke)").matcher(client);
        assertTrue(callSite.find(), client);
        assertTrue(Pattern.compile(": enter interception method #\\d+: remote call site " + Pattern.quote(callSite.group(1))).matcher(served).find(), served);
        // The server records the exception that fail throws as the exit of its interception.
        assertTrue(Pattern.compile("exit interception method #\\d+ with java.lang.IllegalStateException: no greeting").matcher(served).find(), served);
    }

    @Test
    void aClientUnderTheAgentSendsNoCallSiteToAServerWithoutIt() throws Exception {
        String port = port();
        // This server JVM runs without the agent, so its results never start with the reset. The
        // client therefore never marks the connection as an agent peer and writes no header or
        // call site.
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), Server.class.getName(), port).inheritIO().start();
        try {
            String client = run(Client.class, port);
            assertTrue(client.contains("hello you / hello me\nfailed "), client);
            assertTrue(client.contains("  payload Client Call: " + Hello.class.getName() + ".greet, count 2, time "), client);
            // No call site is entered on the client either, because the probe reads the tracking
            // flag only after the peer check.
            assertTrue(!client.contains("UnicastRef.invoke"), client);
        } finally {
            server.destroy();
        }
    }

    @Test
    void jndiLookupsAreRecordedByNameAndAMissingNameOnTheErrorPath() throws Exception {
        String output = run(Naming.class, port());
        assertTrue(output.contains("hello you "), output);
        assertTrue(output.contains("not found NameNotFoundException"), output);
        assertTrue(output.contains("probe builtin.JndiProbe (id -3)\n"), output);
        assertTrue(output.contains("  payload Lookup hello, count 2, time "), output);
        assertTrue(output.contains("  payload Bind hello, count 1, time "), output);
        assertTrue(output.contains("  event Failed Lookup missing: javax.naming.NameNotFoundException: missing, time "), output);
    }

    @Test
    void appServerCallsCarryTheCallSiteAndProxyClassesAreNamed() throws Exception {
        String output = run(AppServer.class);
        // Only the record after the "---- native core" marker is searched.
        String record = output.substring(output.indexOf("---- native core"));
        String appServerSite = "(\\S+/weblogic\\.rjvm\\.BasicOutboundRequest\\.sendReceive|\\S+/org\\.jboss\\.ejb\\.client\\.remoting\\.RemotingConnectionEJBReceiver\\.processInvocation)";
        Matcher callSites = Pattern.compile("main: enter call site " + appServerSite).matcher(record);
        assertTrue(callSites.find(), output);
        String weblogic = callSites.group(1);
        assertTrue(callSites.find(), output);
        // The WebLogic call site must open a server interception that exits with the same number
        // (\1) on the next line.
        assertTrue(Pattern.compile("main: enter interception method #(\\d+): remote call site " + Pattern.quote(weblogic)
                + "\n  main: exit interception method #\\1\n").matcher(record).find(), output);
        assertTrue(record.contains(": remote call site " + callSites.group(1) + "\n"), output);
        assertTrue(weblogic.endsWith(".sendReceive") && callSites.group(1).endsWith(".processInvocation"), output);
        // Splitting into three pieces means exactly two remote-call-site lines. So the invoke
        // without a call site and the lookup add none, and no third client call site exists.
        assertTrue(!callSites.find() && record.split("remote call site " + appServerSite + "\n").length == 3, output);
        assertTrue(Pattern.compile("\nclass \\S+\\$Proxy\\d+ shown as " + Pattern.quote(Hello.class.getName()) + "\n").matcher(output).find(), output);
    }
}
