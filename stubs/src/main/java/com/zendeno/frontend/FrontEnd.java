// Stands in for the profiler front end, which shows what the agent collected and is not rebuilt
// here. It runs an application's main and, when the JVM exits, prints as plain text what the agent
// holds: each probe's payloads, events and telemetries, the display names of classes, the trigger
// log, and what the native-core stand-in was told.
package com.zendeno.frontend;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.ClassTypeRegistry;
import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.definition.ProbeContext2;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.api.agent.probe.Unit;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class FrontEnd {
    private static final PrintStream out = System.out;

    /**
     * Arguments: APP_MAIN_CLASS ARGS... Runs the application's main with ARGS.
     */
    public static void main(String[] args) throws Throwable {
        Runtime.getRuntime().addShutdownHook(new Thread(FrontEnd::print, "ZendeNo front end"));
        try {
            Class.forName(args[0], true, ClassLoader.getSystemClassLoader()).getMethod("main", String[].class)
                    .invoke(null, (Object)Arrays.copyOfRange(args, 1, args.length));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Each probe that recorded anything, with the payloads recorded under each payload, then the payloads of types that no probe has as its id,
     * the trigger log and the record of the native core.
     */
    static void print() {
        JavaCollector collector = ProbeHandler.getJavaCollector();
        Set<Integer> types;
        synchronized (collector.getPayloads()) {
            types = new TreeSet<>(collector.getPayloads().keySet());
        }
        out.println("==== ZendeNo: what the agent holds");
        for (ProbeContext2 probe : collector.getProbeContexts()) {
            // The last sample, of the events since the sampler thread's last one.
            probe.getDispatcher().sample(System.currentTimeMillis() - ProbeHandler.startTime);
            List<ProbeEvent> events = probe.getDispatcher().getEvents();
            List<long[]> rows = probe.getDispatcher().getTelemetryRows();
            boolean payloads = types.remove(probe.getId());
            if (!payloads && events.isEmpty() && !recorded(rows)) {
                continue;
            }
            out.println("probe " + probe.getName() + " (id " + probe.getId() + ")");
            if (payloads) {
                printPayloads(collector, probe.getId());
            }
            MetaDataImpl metaData = probe.getDispatcher().getMetaData();
            for (ProbeEvent event : events) {
                String what = metaData == null ? event.getDescription()
                        : (metaData.getOperationName(event.getType()).trim() + " " + event.getDescription()).trim();
                long time = event.getPayload() == null ? 0 : event.getPayload().getTime(4);
                out.println("  event " + what + ", time " + time + " µs");
            }
            if (recorded(rows)) {
                List<MetaDataImpl.Telemetry> telemetries = metaData.getTelemetries();
                for (int i = 0; i < telemetries.size(); i++) {
                    out.println("  telemetry " + telemetries.get(i).name + ": " + value(rows, i + 1, telemetries.get(i)));
                }
            }
        }
        for (int type : types) {
            out.println("payload type " + type);
            printPayloads(collector, type);
        }
        for (Map.Entry<String, String> name : new TreeMap<>(ClassTypeRegistry.getInstance().getDisplayNames()).entrySet()) {
            out.println("class " + name.getKey() + " shown as " + name.getValue());
        }
        out.println("---- trigger log");
        out.print(TriggerLog.getText());
        out.println("---- native core");
        for (String line : Agent.getRecord()) {
            out.println("  " + line);
        }
        out.flush();
    }

    private static void printPayloads(JavaCollector collector, int type) {
        for (BasePayloadInfo payload : collector.collectPayloads(type)) {
            out.println("  payload " + payload.getDescription() + ", count " + payload.getCount()
                    + ", time " + payload.getTime(4) + " µs");
            if (payload.getSecondaryPayloads() != null) {
                for (BasePayloadInfo secondary : payload.getSecondaryPayloads()) {
                    out.println("    under it " + secondary.getDescription() + ", count " + secondary.getCount()
                            + ", time " + secondary.getTime(4) + " µs");
                }
            }
        }
    }

    /**
     * Whether a telemetry value other than 0 was sampled.
     */
    private static boolean recorded(List<long[]> rows) {
        for (long[] row : rows) {
            for (int i = 1; i < row.length; i++) {
                if (row[i] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A telemetry in plain numbers (a count per sample) gives the sum of its column, one in time
     * (an average duration) its last value other than 0: a sample without calls has none.
     */
    private static long value(List<long[]> rows, int column, MetaDataImpl.Telemetry telemetry) {
        long sum = 0;
        long last = 0;
        for (long[] row : rows) {
            sum += row[column];
            last = row[column] != 0 ? row[column] : last;
        }
        return telemetry.unit == Unit.PLAIN ? sum : last;
    }
}
