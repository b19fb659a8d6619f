/*
 * Checks how ProbeRegistry gives out probe ids and entries. registerAll puts the built-in probes
 * under fixed negative ids. It puts the probes returned by the Callable named in the
 * zendeno.probeProvider system property just below probeIdMark. A provider class that cannot be
 * resolved leaves only the built-in lists. Custom probes with equal metadata share one id and
 * name. The registry's ids and entries are static and shared by all tests, which is why the
 * custom-probe test resets the ids before counting.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.builtin.MongoDbProbe;
import com.zendeno.agent.probe.builtin.SqlStatementProbe;
import com.zendeno.agent.probe.builtin.persistence.HibernateProbeBase;
import com.zendeno.agent.probe.definition.ProbeContext2;
import com.zendeno.agent.probe.definition.ProbeEntry;
import com.zendeno.agent.triggers.TriggerInterceptor;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeMetaData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProbeRegistryTest {
    public static class ProvidedProbe extends AbstractCallProbe {
    }

    /**
     * The registry reaches this class by the name set in zendeno.probeProvider and calls it for
     * the probes to add, here a single ProvidedProbe.
     */
    public static class Provider implements Callable<Probe[]> {
        public Probe[] call() {
            return new Probe[] {new ProvidedProbe()};
        }
    }

    /**
     * Metadata is rebuilt from the constructor arguments on each call, so two instances with the
     * same name and payload flag report equal metadata. A null name yields null metadata.
     */
    static class CustomProbe extends AbstractCallProbe {
        private final String name;
        private final boolean payload;

        CustomProbe(String name, boolean payload) {
            this.name = name;
            this.payload = payload;
        }

        @Override
        public ProbeMetaData getMetaData() {
            return name == null ? null : ProbeMetaData.create(name).payload(payload);
        }
    }

    @AfterEach
    void clearProvider() {
        // System properties are global to the JVM, so a provider set by one test must not reach
        // the next one.
        System.clearProperty("zendeno.probeProvider");
    }

    @Test
    void registerAllRegistersBuiltInAndProviderProbesById() {
        System.setProperty("zendeno.probeProvider", Provider.class.getName());
        ProbeRegistry.registerAll();
        assertInstanceOf(SqlStatementProbe.class, ProbeRegistry.lookupProbe(-1).getProbe());
        assertInstanceOf(MongoDbProbe.class, ProbeRegistry.lookupProbe(-35).getProbe());
        assertInstanceOf(HibernateProbeBase.class, ProbeRegistry.lookupProbe(-14).getProbe());
        assertInstanceOf(TriggerInterceptor.class, ProbeRegistry.lookupProbe(-7).getProbe());
        // The one provider probe takes the id just under probeIdMark, and nothing is registered at
        // probeIdMark itself.
        ProbeEntry provided = ProbeRegistry.lookupProbe(ProbeRegistry.probeIdMark - 1);
        assertInstanceOf(ProvidedProbe.class, provided.getProbe());
        // Probes coming from a provider are registered enabled.
        assertTrue(provided.getContext().isEnabled());
        assertNull(ProbeRegistry.lookupProbe(ProbeRegistry.probeIdMark));
    }

    @Test
    void failingProviderLeavesTheBuiltInProbes() {
        System.setProperty("zendeno.probeProvider", "no.such.Provider");
        List probes = new ArrayList();
        // buildProbeList fills the given list with probes and returns the interceptors. With an
        // unresolvable provider, the sizes are those of the built-in probes alone, and no id is
        // used up, so nextProbeId still equals probeIdMark.
        List interceptors = ProbeRegistry.buildProbeList(probes);
        assertEquals(20, probes.size());
        assertEquals(30, interceptors.size());
        assertEquals(ProbeRegistry.nextProbeId, ProbeRegistry.probeIdMark);
    }

    @Test
    void customProbesWithEqualMetaDataShareIdAndName() {
        // Ids are static, so they are reset here so that the first custom probe starts at
        // probeIdMark.
        ProbeRegistry.resetProbeIds();
        // Null metadata makes registerCustomProbe return null instead of a context.
        assertNull(ProbeRegistry.registerCustomProbe(new CustomProbe(null, true)));
        ProbeContext2 first = ProbeRegistry.registerCustomProbe(new CustomProbe("A", true));
        // Equal metadata: the second registration gets the first one's id and the name custom.1,
        // and a lookup by that id returns the second context.
        ProbeContext2 second = ProbeRegistry.registerCustomProbe(new CustomProbe("A", true));
        assertEquals(ProbeRegistry.probeIdMark, first.getId());
        assertEquals(first.getId(), second.getId());
        assertEquals("custom.1", second.getName());
        assertSame(second, ProbeRegistry.lookupProbe(second.getId()));
        // A probe declared without payloads gets id 0 and a name of its own.
        ProbeContext2 withoutPayloads = ProbeRegistry.registerCustomProbe(new CustomProbe("B", false));
        assertEquals(0, withoutPayloads.getId());
        assertNotEquals(first.getName(), withoutPayloads.getName());
    }
}
