/*
 * Builds and registers the agent's probes and interceptors, and keeps the map from ID to
 * definition used to look them up. registerAll has buildProbeList create the built-in probe
 * contexts with fixed negative IDs, wrap extra interceptors in ProbeInterceptorEntry objects, and
 * add probes named by a system property with IDs counted up from nextProbeId. The probe contexts
 * go to the Java collector, and applyInterceptions turns each definition's interception methods
 * into builders, records the definitions by ID in probeFactory and registers the builders. Probes
 * added later through registerCustomProbe draw on the same ID counter, and resetProbeIds rewinds
 * it to the mark set after the provider probes.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.InterceptionCallee;
import com.zendeno.agent.probe.builtin.ClassLoaderProbe;
import com.zendeno.agent.probe.builtin.CountDispatcher;
import com.zendeno.agent.probe.builtin.ExtendedDispatcher;
import com.zendeno.agent.probe.builtin.IoProbeListener;
import com.zendeno.agent.probe.builtin.JndiProbe;
import com.zendeno.agent.probe.builtin.MessageReceiveProbe;
import com.zendeno.agent.probe.builtin.MongoDbProbe;
import com.zendeno.agent.probe.builtin.ProbeDispatcher;
import com.zendeno.agent.probe.builtin.ProbeListener;
import com.zendeno.agent.probe.builtin.ProbeListener2;
import com.zendeno.agent.probe.builtin.RmiCallProbe;
import com.zendeno.agent.probe.builtin.RmiProbeSettings;
import com.zendeno.agent.probe.builtin.ServletProbe;
import com.zendeno.agent.probe.builtin.SqlStatementProbe;
import com.zendeno.agent.probe.builtin.persistence.HibernateBatchInterceptor;
import com.zendeno.agent.probe.builtin.persistence.HibernateProbeBase;
import com.zendeno.agent.probe.builtin.persistence.JpaProbe;
import com.zendeno.agent.probe.builtin.persistence.OpenJpaReflection;
import com.zendeno.agent.probe.builtin.persistence.PersistenceProviderInterceptor;
import com.zendeno.agent.probe.builtin.persistence.PersistenceSessionInterceptor;
import com.zendeno.agent.probe.context.ProbeState;
import com.zendeno.agent.probe.definition.ProbeContext2;
import com.zendeno.agent.probe.definition.ProbeContextImpl;
import com.zendeno.agent.probe.definition.ProbeDefinition;
import com.zendeno.agent.probe.definition.ProbeEntry;
import com.zendeno.agent.probe.definition.ProbeInterceptorEntry;
import com.zendeno.agent.probe.http.netty.NettyProbe;
import com.zendeno.agent.probe.integration.httpclient.ApacheClientProbe;
import com.zendeno.agent.probe.integration.httpclient.ExchangeProbe;
import com.zendeno.agent.probe.interceptor.ExceptionalInterceptor;
import com.zendeno.agent.probe.interceptor.InterceptorHandler;
import com.zendeno.agent.probe.interceptor.JndiInterceptor;
import com.zendeno.agent.probe.interceptor.RemoteCallInterceptor;
import com.zendeno.agent.probe.interceptor.SwtDisplayInterceptor;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.triggers.TriggerInterceptor;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.util.collections.primitive.IntObjectHashMap;
import com.zendeno.agent.util.collections.primitive.IntObjectMap;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.Probe;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registry to register the built-in probes and add more custom probes. This class also maintains a
 * map of identifiers to the corresponding probe contexts.
 */
public class ProbeRegistry {
    private static final String PROBE_PROVIDER_PROPERTY = "zendeno.probeProvider";

    /**
     * Caches the name and ID given to each custom probe's metadata, so a probe with equal metadata
     * registered again reuses both; resetProbeIds clears it.
     */
    private static Map metaDataToContext = new HashMap();
    /**
     * Next positive ID to hand out; the built-in probes use fixed negative IDs instead.
     */
    public static int nextProbeId = 1;
    /**
     * Value of the ID counter once the provider probes were numbered; resetProbeIds restores
     * nextProbeId to it.
     */
    public static int probeIdMark = 1;

    /**
     * Registers all known probes.
     */
    public static void registerAll() {
        ArrayList list = new ArrayList();
        // buildProbeList fills list with the probe contexts only, while the list it returns also
        // holds the interceptor entries; the collector receives its probes before the
        // interceptions are registered.
        List interceptors = buildProbeList(list);

        ProbeHandler.getJavaCollector().initProbes(list);

        applyInterceptions(interceptors);
    }

    public static List buildProbeList(List probes) {
        // One JPA probe instance is shared by the persistence probe context, the JDBC probe and
        // the five persistence interceptors further down.
        JpaProbe jpaProbe = new JpaProbe();

        RmiCallProbe rmiCallProbe = new RmiCallProbe();
        // The session config holds no probe settings, so the RMI probe records with its defaults.
        rmiCallProbe.setConfiguration(new RmiProbeSettings(), ProbeState.UNCHANGED, true);
        // The RMI probe, this dispatcher, the servlet probe and the remote call interceptor are
        // each also handed to the tracking interceptor further down, so it works on the same
        // instances that are registered on their own.
        ProbeDispatcher probeDispatcher = new com.zendeno.agent.probe.builtin.ProbeDispatcher();
        ServletProbe servletProbe = new ServletProbe();
        RemoteCallInterceptor remoteCallInterceptor = new RemoteCallInterceptor();

        // Held in a variable because the persistence interceptor entries further down are tied to
        // this context.
        ProbeContext2 persistenceProbeContext =
                new ProbeContext2(
                        "builtin.PersistenceProbe",
                        ProbeContextImpl.class,
                        jpaProbe,
                        -14
                );
        probes.add(persistenceProbeContext);

        // Each ProbeContext2 pairs a probe name with its probe or dispatcher and a fixed negative
        // ID.
        probes.add(
                new ProbeContext2(
                        "builtin.JdbcProbe",
                        ProbeContextImpl.class,
                        new SqlStatementProbe(jpaProbe),
                        -1
                )
        );
        probes.add(
                new ProbeContext2(
                        "builtin.JmsProbe",
                        ProbeContextImpl.class,
                        new MessageReceiveProbe(),
                        -2
                )
        );
        probes.add(
                new ProbeContext2(
                        "builtin.JndiProbe",
                        ProbeContextImpl.class,
                        new JndiProbe(),
                        -3
                )
        );
        probes.add(
                new ProbeContext2(
                        "builtin.ServletProbe",
                        ProbeContextImpl.class,
                        servletProbe,
                        -4
                )
        );
        probes.add(
                new ProbeContext2(
                        "builtin.RmiProbe",
                        ProbeContextImpl.class,
                        rmiCallProbe,
                        -32
                )
        );
        probes.add(
                new ProbeContext2(
                        "builtin.WsProbe",
                        ProbeContextImpl.class,
                        probeDispatcher,
                        -33
                )
        );

        probes.add(
                new ProbeContext2(
                        "builtin.FileProbe",
                        ProbeContextImpl.class,
                        new ProbeListener2(),
                        -10
                )
        );
        probes.add(
                new ProbeContext2(
                        "builtin.SocketProbe",
                        ProbeContextImpl.class,
                        new ProbeListener(),
                        -11
                )
        );
        probes.add(
                new ProbeContext2(
                        "builtin.ProcessProbe",
                        ProbeContextImpl.class,
                        new IoProbeListener(),
                        -12
                )
        );
        probes.add(
                new ProbeContext2(
                        "builtin.ClassLoaderProbe",
                        ProbeContextImpl.class,
                        ClassLoaderProbe.getInstance(),
                        -5
                )
        );

        probes.add(
                new ProbeContext2(
                        "builtin.MongoDbProbe",
                        ProbeContextImpl.class,
                        new MongoDbProbe(),
                        -35
                )
        );

        probes.add(
                new ProbeContext2(
                        "builtin.CassandraProbe",
                        ProbeContextImpl.class,
                        new CountDispatcher(),
                        -36
                )
        );

        probes.add(
                new ProbeContext2(
                        "builtin.HbaseProbe",
                        ProbeContextImpl.class,
                        new ExtendedDispatcher(),
                        -37
                )
        );
        // This HTTP client probe is passed into the Reactor, Netty, Apache and HttpClient5 probe
        // contexts that follow, so they all share one instance.
        com.zendeno.agent.probe.http.client.HttpClientProbe httpClientProbe = new com.zendeno.agent.probe.http.client.HttpClientProbe();
        probes.add(
                new ProbeContext2(
                        "builtin.HttpClientProbe",
                        ProbeContextImpl.class,
                        httpClientProbe,
                        -21
                )
        );
        probes.add(
                new ProbeContext2(
                        "builtin.ReactorHttpClientProbe",
                        ProbeContextImpl.class,
                        new com.zendeno.agent.probe.httpclient.HttpClientProbe(true,
                                com.zendeno.agent.probe.httpclient.ProbeRuntime.HEADER,
                                com.zendeno.agent.probe.httpclient.ProbeRuntime.THREAD_STATE, httpClientProbe),
                        -24
                )
        );
        probes.add(
                new ProbeContext2(
                        "builtin.NettyHttpClientProbe",
                        ProbeContextImpl.class,
                        new NettyProbe(httpClientProbe),
                        -20
                )
        );
        probes.add(
                new ProbeContext2(
                        "builtin.ApacheHttpClientProbe",
                        ProbeContextImpl.class,
                        new ApacheClientProbe(httpClientProbe),
                        -22
                )
        );
        probes.add(
                new ProbeContext2(
                        "builtin.HttpClient5Probe",
                        ProbeContextImpl.class,
                        new ExchangeProbe(httpClientProbe),
                        -23
                )
        );

        /* tracking interceptor */

        ProbeContext2 trackingInterceptorProbeContext =
                new ProbeContext2(
                        "builtin.TrackingInterceptor",
                        ProbeContextImpl.class,
                        InterceptorHandler.create(rmiCallProbe, probeDispatcher, servletProbe, remoteCallInterceptor),
                        -9,
                        true
                );
        probes.add(trackingInterceptorProbeContext);

        // Starts from the probe contexts, so the interceptor entries added below reach only the
        // returned list and not probes; provider probes are added to both lists explicitly.
        List interceptors = new ArrayList(probes);
        interceptors.add(new ProbeInterceptorEntry(remoteCallInterceptor, -34));
        interceptors.add(new ProbeInterceptorEntry(new JndiInterceptor(), -38));
        interceptors.add(new ProbeInterceptorEntry(new SwtDisplayInterceptor(), -6));
        interceptors.add(new ProbeInterceptorEntry(TriggerInterceptor.getInstance(), -7));
        interceptors.add(new ProbeInterceptorEntry(new ExceptionalInterceptor(), -8));
        // Reuses ID -14, the persistence probe's own ID, and like the next four entries is tied to
        // the persistence context.
        interceptors.add(new ProbeInterceptorEntry(new HibernateProbeBase(jpaProbe), persistenceProbeContext, -14));
        interceptors.add(
                new ProbeInterceptorEntry(
                        new HibernateBatchInterceptor(jpaProbe),
                        persistenceProbeContext,
                        -15
                )
        );
        interceptors.add(
                new ProbeInterceptorEntry(
                        new PersistenceProviderInterceptor(jpaProbe),
                        persistenceProbeContext,
                        -16
                )
        );
        interceptors.add(
                new ProbeInterceptorEntry(
                        new OpenJpaReflection(jpaProbe),
                        persistenceProbeContext,
                        -17
                )
        );
        interceptors.add(
                new ProbeInterceptorEntry(
                        new PersistenceSessionInterceptor(jpaProbe),
                        persistenceProbeContext,
                        -18
                )
        );

        // Target names are set under the key "JpTarget", the same key applyInterceptions reads to
        // fill in the target class of each interception.
        ProbeDefinition.initTargets(interceptors, "JpTarget");

        /* load additional probes */

        String probeProvider = System.getProperty(PROBE_PROVIDER_PROPERTY);
        // Any failure while loading or registering provider probes is printed and swallowed, so
        // the built-in probes are still returned; provider probes added before the failure stay in
        // both lists.
        try {
            if (probeProvider != null) {
                ProbeProviderAction probeProviderAction = new ProbeProviderAction(probeProvider);
                // ProbeProviderAction runs through AccessController.doPrivileged, and its result
                // is used as the array of probes to register.
                Probe[] providedProbes =
                        (Probe[])AccessController.doPrivileged(probeProviderAction);
                for (int i = 0; i < providedProbes.length; i++) {
                    Probe probe = providedProbes[i];
                    System.err.println("ZendeNo> Registering probe " + probe.getClass().getName());

                    // Provider probes take consecutive IDs from nextProbeId. With two provided
                    // probes and the counter at 1, they get 1 and 2 and the counter ends at 3.
                    int probeID = nextProbeId++;
                    ProbeContext2 probeDefinition =
                            new ProbeContext2(
                                    probe.getClass().getName(), ProbeContextImpl.class, probe, probeID);
                    // Provider probes have their dispatcher enabled by default.
                    probeDefinition.getDispatcher().setEnabledByDefault(true);
                    probes.add(probeDefinition);
                    interceptors.add(probeDefinition);
                }
            }
        } catch (Throwable t) {
            System.err.println("ZendeNo> Error: could not register custom interceptors");
            System.err.println("ZendeNo> " + t);
            t.printStackTrace();
        } finally {
            // Runs even after a failure, so the mark sits just past the IDs given to provider
            // probes, and resetProbeIds returns the counter to it.
            probeIdMark = nextProbeId;
        }

        return interceptors;
    }

    /**
     * Suffix for the next generated custom probe name, giving custom.1, custom.2 and so on.
     */
    static private int customNameCounter = 1;

    /**
     * Rewinds the ID and name counters and forgets the cached metadata, so custom probes
     * registered afterwards get IDs from probeIdMark and names from custom.1 again; probeFactory
     * entries are left in place.
     */
    public static void resetProbeIds() {
        nextProbeId = probeIdMark;
        customNameCounter = 1;
        metaDataToContext.clear();
    }

    /**
     * Maps probe IDs to their ProbeDefinition; applyInterceptions installs a new map built from
     * it, and putProbe adds single entries.
     */
    static public IntObjectMap probeFactory;
    static {
        probeFactory = new IntObjectHashMap();
    }

    /**
     * Register a new probe.
     *
     * @param probe the probe to register.
     * @return the probe context for the registered probe, or null if the probe has no meta data.
     */
    public static ProbeContext2 registerCustomProbe(Probe probe) {
        ProbeContext2 probeContext = null;
        MetaDataImpl metaData = (MetaDataImpl)probe.getMetaData();
        if (metaData == null) {
            return null;
        }

        // The lookup uses MetaDataImpl's equals and hashCode. On a miss, every new metadata gets
        // the next custom name, but only metadata that reports payload gets an ID. For example,
        // with nextProbeId at 4, a payload probe gets ID 4 and custom.1, and a following probe
        // without payload is given no ID here and gets custom.2.
        CustomProbeInfo customProbeInfo = (CustomProbeInfo)metaDataToContext.get(metaData);
        if (customProbeInfo == null) {
            customProbeInfo = new CustomProbeInfo();
            if (metaData.isPayload()) {
                customProbeInfo.probeId = nextProbeId++;
            }
            customProbeInfo.name = "custom." + customNameCounter++;
            metaDataToContext.put(metaData, customProbeInfo);
        }

        // A new context is built on each call, even for cached metadata; with a positive ID it is
        // put into probeFactory under the cached ID again.
        probeContext = new ProbeContext2(customProbeInfo.name, ProbeContextImpl.class, probe);
        probeContext.getDispatcher().setCustom(true);
        if (customProbeInfo.probeId > 0) {
            putProbe(customProbeInfo.probeId, probeContext);
            probeContext.setId(customProbeInfo.probeId);
        }

        // The context is added to the Java collector before its dispatcher is initialized.
        ProbeHandler.getJavaCollector().addProbeContext(probeContext);
        probeContext.getDispatcher().initialize();
        return probeContext;
    }

    /**
     * Retrieve the probe entry belonging to a probe ID
     *
     * @param probeID the probe ID to check for
     * @return the corresponding {@link ProbeEntry} or null if there is no probe for that ID
     */
    public static ProbeEntry lookupProbe(int probeID) {
        return (ProbeEntry) probeFactory.get(probeID);
    }

    public static void applyInterceptions(Collection interceptors) {
        // The new map is seeded from probeFactory, so entries added earlier through putProbe are
        // kept. It is installed only after the loop, so lookups made meanwhile still use the old
        // map.
        IntObjectMap dispatcherFactory = new IntObjectHashMap(probeFactory);
        List interceptions = new ArrayList();

        for (Iterator it = interceptors.iterator(); it.hasNext();) {
            ProbeDefinition probeDefinition = (ProbeDefinition) it.next();
            // Each definition is recorded by ID, even one without interception methods; when two
            // definitions share an ID, the later one in the collection is put last.
            dispatcherFactory.put(probeDefinition.getId(), probeDefinition);

            InterceptionMethod[] interceptionMethods = probeDefinition.getInterceptionMethods();
            if (interceptionMethods == null) {
                continue;
            }
            for (int i = 0; i < interceptionMethods.length; ++i) {
                InterceptionMethod interceptionMethod = interceptionMethods[i];
                InterceptionMethodBuilder comp;
                // A builder supplied by the probe is used and changed in place; any other
                // InterceptionMethod is rebuilt from its class, method and signature with 0 as the
                // last argument.
                if (interceptionMethod instanceof InterceptionMethodBuilder) {
                    comp = (InterceptionMethodBuilder) interceptionMethod;
                } else {
                    comp = new InterceptionMethodBuilder(
                            interceptionMethod.getClassName(),
                            interceptionMethod.getMethodName(),
                            interceptionMethod.getMethodSignature(),
                            0
                    ).build();
                }
                // The class name is turned into internal form, for example "a.b.C" becomes
                // "a/b/C". A builder that names its own hook class keeps it.
                if (comp.getTargetClass() == null) comp.setTargetClass(
                        probeDefinition.getTargetClassName("JpTarget").replace('.', '/')
                );
                // Each interception carries the ID of its definition, which lookupProbe resolves
                // through probeFactory once the new map is installed.
                comp.setProbeId(probeDefinition.getId());
                if (comp.getMethodSignature() == null) {
                    comp.setMethodSignature("*"); // shortcut for 'all methods'
                }
                interceptions.add(comp);
            }
        }

        probeFactory = dispatcherFactory;
        InterceptionMethodBuilder[] interceptionsRegister =
                (InterceptionMethodBuilder[]) interceptions.toArray(new InterceptionMethodBuilder[interceptions.size()]);
        // The builders collected from all definitions are registered in a single call.
        InterceptionCallee.registerInterceptions(interceptionsRegister, true);
    }
    public static void putProbe(int probeID, ProbeDefinition probeDefinition) {
        probeFactory.put(probeID, probeDefinition);
    }

}
