package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractCallProbe;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

/**
 * The JMS probe (id -2): messages received with receive and by message listeners.
 */
public class MessageReceiveProbe extends AbstractCallProbe {
    private static final int TYPE_RECEIVE = 0;
    private static final int TYPE_LISTENER = 1;
    private static final int TYPE_LISTENER_FAILED = 2;
    private static final String CONSUMER_CLASS = "org.apache.activemq.ActiveMQMessageConsumer";

    private final CallRecorder calls = new CallRecorder(-2);

    /**
     * The listeners of every JMS provider, and the receive calls of the ActiveMQ consumer.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
                new InterceptionMethodBuilder("jakarta.jms.MessageListener", "onMessage", "(Ljakarta/jms/Message;)V", 0).withName("onMessage"),
                new InterceptionMethodBuilder(CONSUMER_CLASS, "receive", "*", 0).withName("receive"),
                new InterceptionMethodBuilder(CONSUMER_CLASS, "receiveNoWait", "()Ljakarta/jms/Message;", 0).withName("receive")};
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("JMS").payload(true).events(true);
        metaData.customTypeNames(new String[] {"Received", "Listener", "Listener failed"});
        return metaData;
    }

    /**
     * The call keeps the message's destination for its event.
     */
    public void enterOnMessage(Class clazz, Object listener, Object message) {
        Object destination = CallRecorder.call(message, "getJMSDestination");
        calls.enter(contextImpl, "onMessage " + destination, destination);
    }

    public void exitOnMessage(Class clazz, Object listener) {
        calls.leave(contextImpl, TYPE_LISTENER, destination());
    }

    public void exceptionOnMessage(Throwable throwable, Class clazz, Object listener) {
        calls.leave(contextImpl, TYPE_LISTENER_FAILED, destination() + ": " + throwable);
    }

    private String destination() {
        return calls.current() == null ? null : String.valueOf(calls.current().getMemento());
    }

    /**
     * The destination is known from the message received, so the call is named when it returns.
     */
    public void enterReceive(Class clazz, Object consumer) {
        calls.enter(contextImpl, "receive", null);
    }

    /**
     * A receive that returns no message is not recorded.
     */
    public void exitReceive(Object message, Class clazz, Object consumer) {
        Object destination = CallRecorder.call(message, "getJMSDestination");
        if (message != null && calls.current() != null) {
            calls.current().setDescription(contextImpl, "receive " + destination);
        }
        calls.leave(contextImpl, message == null ? -1 : TYPE_RECEIVE, String.valueOf(destination));
    }

    public void exceptionReceive(Throwable throwable, Class clazz, Object consumer) {
        calls.leave(contextImpl, -1, null);
    }
}
