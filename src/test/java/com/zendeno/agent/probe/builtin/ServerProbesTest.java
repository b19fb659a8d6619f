/*
 * Starts servers and clients inside one child JVM under the agent, with one example main per test,
 * and checks the output of the JMS, servlet and web-service probes. Jms sends and receives on an
 * embedded ActiveMQ broker and feeds a listener that fails on one message. Servlets sends four GET
 * requests through Jetty. WebServices, CxfClient and AxisClient publish GreeterImpl as a SOAP
 * endpoint and call it through JAX-WS, CXF and Axis2 clients, each ending with a call that faults.
 * Each test asserts payload and event lines with their counts and failures, and the JMS, servlet
 * and JAX-WS tests also assert the probe's header with its id.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.AgentProcess;
import com.zendeno.frontend.FrontEnd;
import jakarta.jms.Connection;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.ws.Dispatch;
import jakarta.xml.ws.Endpoint;
import jakarta.xml.ws.Service;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.async.AxisCallback;
import org.apache.axis2.context.MessageContext;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerProbesTest {
    /**
     * Namespace shared by the service annotations, the QNames and the hand-written request XML.
     * All of them must agree for calls to reach the greet and fail operations.
     */
    private static final String NS = "urn:zendeno:test";

    public static class Jms {
        public static void main(String[] args) throws Exception {
            // In-VM broker that is not persistent and has no JMX, so no message store is written
            // to disk.
            ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://probe?broker.persistent=false&broker.useJmx=false");
            // Zero redeliveries: the message whose listener throws is handed to the listener once,
            // which keeps the onMessage count at 3.
            factory.getRedeliveryPolicy().setMaximumRedeliveries(0);
            // each session's messages on one thread of its own, so that a listener's calls are one payload
            factory.setUseDedicatedTaskRunner(true);
            Connection connection = factory.createConnection();
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // The producer is not bound to a destination, so each send names its queue.
            MessageProducer producer = session.createProducer(null);
            for (String text : new String[] {"a", "b"}) {
                producer.send(session.createQueue("orders"), session.createTextMessage(text));
            }
            MessageConsumer consumer = session.createConsumer(session.createQueue("orders"));
            // Two receives take the two messages sent to orders. receiveNoWait on the now empty
            // queue then returns null, which must not appear as a receive with null.
            consumer.receive(10000);
            consumer.receive(10000);
            consumer.receiveNoWait();
            // One count per message the listener sees, so main waits up to 20 seconds for all
            // three before closing the connection.
            CountDownLatch latch = new CountDownLatch(3);
            // The listener gets a second session, so with the dedicated task runner its deliveries
            // run on that session's own thread.
            connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(session.createQueue("events")).setMessageListener(new Listener(latch));
            for (String text : new String[] {"ok", "ok", "fail"}) {
                producer.send(session.createQueue("events"), session.createTextMessage(text));
            }
            latch.await(20, TimeUnit.SECONDS);
            connection.close();
        }
    }

    public static class Listener implements MessageListener {
        private final CountDownLatch latch;

        Listener(CountDownLatch latch) {
            this.latch = latch;
        }

        public void onMessage(Message message) {
            // Counted down before the check, so the failing message also releases the latch.
            latch.countDown();
            try {
                if (((TextMessage)message).getText().equals("fail")) {
                    throw new IllegalStateException("listener failed");
                }
            } catch (jakarta.jms.JMSException e) {
                // getText's checked JMSException is wrapped, because onMessage declares no checked
                // exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    public static class Servlets {
        public static void main(String[] args) throws Exception {
            Server server = new Server();
            ServerConnector connector = new ServerConnector(server);
            // Bound to loopback. The port is left to the connector and read back with getLocalPort
            // after start.
            connector.setHost("127.0.0.1");
            server.addConnector(connector);
            ServletContextHandler context = new ServletContextHandler("/app");
            context.addServlet(Hello.class, "/*");
            server.setHandler(context);
            server.start();
            HttpClient client = HttpClient.newHttpClient();
            // Two requests that succeed, one the servlet fails with an exception and one answered
            // with 404. The response bodies are discarded.
            for (String path : new String[] {"hello", "hello", "fail", "missing"}) {
                URI uri = URI.create("http://127.0.0.1:" + connector.getLocalPort() + "/app/" + path);
                client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.discarding());
            }
            server.stop();
        }
    }

    public static class Hello extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // endsWith on the whole request URI chooses the branch for /app/fail and /app/missing.
            if (request.getRequestURI().endsWith("fail")) {
                throw new IllegalStateException("servlet failed");
            } else if (request.getRequestURI().endsWith("missing")) {
                response.sendError(404);
            } else {
                response.getWriter().print("hello");
            }
        }
    }

    @WebService(targetNamespace = NS)
    @SOAPBinding(style = SOAPBinding.Style.RPC)
    public interface Greeter {
        String greet(String name);

        String fail(String name);
    }

    /**
     * The nested interface is named by its binary name, with the dollar sign.
     */
    @WebService(endpointInterface = "com.zendeno.agent.probe.builtin.ServerProbesTest$Greeter", serviceName = "GreeterService", targetNamespace = NS)
    public static class GreeterImpl implements Greeter {
        public String greet(String name) {
            return "hello " + name;
        }

        public String fail(String name) {
            throw new IllegalArgumentException("no " + name);
        }
    }

    public static class WebServices {
        public static void main(String[] args) throws Exception {
            String address = address();
            // Published on a free port. The client then reads the WSDL from the same address.
            Endpoint endpoint = Endpoint.publish(address, new GreeterImpl());
            Service service = Service.create(new URL(address + "?wsdl"), new QName(NS, "GreeterService"));
            Greeter greeter = service.getPort(Greeter.class);
            // toString on the port proxy is a local call, and the test checks that it is not
            // recorded as an operation.
            System.out.println(greeter.greet("a") + ", " + greeter.greet("b") + ", " + greeter.toString().isEmpty());
            // A payload-mode Dispatch on the first port sends raw greet elements. It makes one
            // synchronous call and one asynchronous call, the latter waited for up to 20 seconds,
            // recorded as invoke and invokeAsync.
            Dispatch<Source> dispatch = service.createDispatch(service.getPorts().next(), Source.class, Service.Mode.PAYLOAD);
            dispatch.invoke(new StreamSource(new StringReader("<t:greet xmlns:t=\"" + NS + "\"><arg0>d</arg0></t:greet>")));
            dispatch.invokeAsync(new StreamSource(new StringReader("<t:greet xmlns:t=\"" + NS + "\"><arg0>e</arg0></t:greet>"))).get(20, TimeUnit.SECONDS);
            try {
                // fail throws on the server and reaches the client as a RuntimeException, whose
                // message is printed.
                greeter.fail("c");
            } catch (RuntimeException e) {
                System.out.println("fault " + e.getMessage());
            }
            endpoint.stop();
        }
    }

    public static class CxfClient {
        public static void main(String[] args) throws Exception {
            String address = address();
            // The endpoint comes from the ProviderImpl class of com.sun.xml.ws itself, not from
            // the provider that Endpoint.publish looks up. The client below is built by CXF.
            Endpoint endpoint = new com.sun.xml.ws.spi.ProviderImpl().createAndPublishEndpoint(address, new GreeterImpl());
            JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
            factory.setServiceClass(Greeter.class);
            factory.setAddress(address);
            // CXF proxy for the same interface, sent to the given address.
            Greeter greeter = (Greeter)factory.create();
            System.out.println(greeter.greet("a") + ", " + greeter.greet("b"));
            try {
                greeter.fail("c");
            } catch (RuntimeException e) {
                System.out.println("fault " + e.getMessage());
            }
            endpoint.stop();
        }
    }

    public static class AxisClient {
        public static void main(String[] args) throws Exception {
            String address = address();
            Endpoint endpoint = Endpoint.publish(address, new GreeterImpl());
            try {
                callAxis(address);
            } finally {
                endpoint.stop();
            }
        }

        private static void callAxis(String address) throws Exception {
            // The client is built from the live WSDL and the service name. setTo then points it at
            // the endpoint address.
            ServiceClient client = new ServiceClient(null, new URL(address + "?wsdl"), new QName(NS, "GreeterService"), null);
            client.getOptions().setTo(new EndpointReference(address));
            // Blocking greet: the reply's first element holds the returned text, printed as hello
            // a.
            System.out.println(client.sendReceive(new QName(NS, "greet"), axisRequest("greet", "a")).getFirstElement().getText());
            CountDownLatch latch = new CountDownLatch(1);
            // Non-blocking greet: the callback prints the reply and onComplete releases the latch.
            // Waiting up to 20 seconds keeps the async line before the fault call.
            client.sendReceiveNonBlocking(new QName(NS, "greet"), axisRequest("greet", "b"), new AxisCallback() {
                public void onMessage(MessageContext message) {
                    System.out.println("async " + message.getEnvelope().getBody().getFirstElement().getFirstElement().getText());
                }

                public void onFault(MessageContext message) {
                }

                public void onError(Exception e) {
                }

                public void onComplete() {
                    latch.countDown();
                }
            });
            latch.await(20, TimeUnit.SECONDS);
            try {
                client.sendReceive(new QName(NS, "fail"), axisRequest("fail", "c"));
            } catch (AxisFault e) {
                System.out.println("fault " + e.getMessage());
            }
        }

        private static OMElement axisRequest(String operation, String argument) {
            OMFactory factory = OMAbstractFactory.getOMFactory();
            OMElement request = factory.createOMElement(new QName(NS, operation));
            // The argument goes in an arg0 child with no namespace, the same shape as the Dispatch
            // requests.
            factory.createOMElement("arg0", null, request).setText(argument);
            return request;
        }
    }

    /**
     * Binds port 0 to find a free port, closes the socket and returns the URL on that port. The
     * port is free at that moment but not reserved.
     */
    private static String address() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/greeter";
        }
    }

    private static String run(Path dir, Class<?> app) throws Exception {
        Path config = AgentProcess.write(dir, AgentProcess.config(""));
        return AgentProcess.run("config=" + config + ",id=1", List.of(), FrontEnd.class, app.getName());
    }

    @Test
    void jmsMessagesAreRecordedByDestinationForReceiveAndListeners(@TempDir Path dir) throws Exception {
        String output = run(dir, Jms.class);
        assertTrue(output.contains("probe builtin.JmsProbe (id -2)\n"), output);
        // Two receives on orders add up to one payload with count 2. Three listener calls on
        // events add up to one with count 3, with a separate failure event.
        assertTrue(output.contains("  payload receive queue://orders, count 2, time "), output);
        assertTrue(output.contains("  payload onMessage queue://events, count 3, time "), output);
        assertTrue(output.contains("  event Listener queue://events, time "), output);
        assertTrue(output.contains("  event Listener failed queue://events: java.lang.IllegalStateException: listener failed, time "), output);
        assertFalse(output.contains("receive null"), output);
    }

    @Test
    void servletRequestsAreRecordedByUriWithFailures(@TempDir Path dir) throws Exception {
        String output = run(dir, Servlets.class);
        assertTrue(output.contains("probe builtin.ServletProbe (id -4)\n"), output);
        assertTrue(output.contains("  payload /app/hello, count "), output);
        // Splitting on the event text and subtracting one counts its occurrences: exactly two
        // Request events for /app/hello.
        assertEquals(2, output.split("  event Request /app/hello, time ").length - 1, output);
        assertTrue(output.contains("  event Failed request /app/fail: java.lang.IllegalStateException: servlet failed, time "), output);
        // A 404 sent by the servlet shows as a failed request with its status and no exception.
        assertTrue(output.contains("  event Failed request /app/missing: status 404, time "), output);
    }

    @Test
    void webServiceCallsAreRecordedByServiceAndOperationWithFaults(@TempDir Path dir) throws Exception {
        String output = run(dir, WebServices.class);
        assertTrue(output.contains("hello a, hello b, false\n"), output);
        assertTrue(output.contains("probe builtin.WsProbe (id -33)\n"), output);
        // Two greet calls through the port proxy give count 2, while the Dispatch calls appear
        // under invoke and invokeAsync.
        assertTrue(output.contains("  payload GreeterService.greet, count 2, time "), output);
        assertTrue(output.contains("  payload GreeterService.fail, count 1, time "), output);
        assertTrue(output.contains("  payload GreeterService.invoke, count 1, time "), output);
        assertTrue(output.contains("  event Client call GreeterService.greet http://127.0.0.1:"), output);
        // The fault on the server side is reported with HTTP status 500.
        assertTrue(output.contains("  event Fault GreeterService endpoint: status 500, time "), output);
        assertFalse(output.contains("GreeterService.toString"), output);
        assertTrue(output.contains("  event Fault GreeterService.fail http://127.0.0.1:"), output);
        assertTrue(output.contains("  payload GreeterService.invokeAsync, count 1, time "), output);
        assertTrue(output.contains("  event Client call GreeterService.invokeAsync http://127.0.0.1:"), output);
    }

    @Test
    void cxfClientCallsAreRecordedByServiceAndOperationWithFaults(@TempDir Path dir) throws Exception {
        String output = run(dir, CxfClient.class);
        assertTrue(output.contains("hello a, hello b\n"), output);
        assertTrue(output.contains("  payload GreeterService.greet, count 2, time "), output);
        assertTrue(output.contains("  event Client call GreeterService.greet http://127.0.0.1:"), output);
        assertTrue(output.contains("  event Fault GreeterService.fail http://127.0.0.1:"), output);
    }

    @Test
    void axisClientCallsAreRecordedByServiceAndOperationWithFaults(@TempDir Path dir) throws Exception {
        String output = run(dir, AxisClient.class);
        // One assertion covers both the order of the two greet replies and the printed fault
        // carrying the server exception's message.
        assertTrue(output.contains("hello a\nasync hello b\n") && output.contains("\nfault no c\n"), output);
        // Two client-call events for greet, from the blocking call and the non-blocking one.
        assertEquals(2, output.split("  event Client call GreeterService.greet http://127.0.0.1:").length - 1, output);
        assertTrue(output.contains("  event Fault GreeterService.fail http://127.0.0.1:"), output);
        assertTrue(output.contains("  payload GreeterService.greet, count 1, time "), output);
    }
}
