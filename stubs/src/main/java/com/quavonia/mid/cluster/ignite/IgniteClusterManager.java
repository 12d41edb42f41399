// Stand-in for the MID Server's Apache Ignite cluster manager (com.quavonia.mid.cluster.ignite.IgniteClusterManager):
// starts and stops a real local Ignite server node with loopback discovery (127.0.0.1:47500..47509), tells whether
// this node is the cluster leader (the oldest server node) and gives compute over the server nodes.
// The work directory is the system property "mid.work.dir" (default "work") + "/ignite".
package com.quavonia.mid.cluster.ignite;

import com.quavonia.mid.cluster.event.IgniteNodeStoppedEvent;
import com.quavonia.mid.cluster.event.IgniteNodeStoppingEvent;
import com.quavonia.mid.services.Events;

import java.io.File;
import java.util.Collections;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.IgniteState;
import org.apache.ignite.Ignition;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;

public class IgniteClusterManager {

    private static final String LOCAL_HOST = "127.0.0.1";
    private static final String DISCOVERY_ADDRESSES = "127.0.0.1:47500..47509";

    private static volatile Ignite fIgnite;

    public IgniteClusterManager() {
    }

    /** The running Ignite node of this JVM, or null if none is running. */
    public static Ignite getIgnite() {
        Ignite ignite = fIgnite;
        if (ignite == null || Ignition.state(ignite.name()) != IgniteState.STARTED) {
            return null;
        }
        return ignite;
    }

    public synchronized void start() {
        if (isRunning()) {
            return;
        }
        fIgnite = Ignition.start(createConfiguration());
    }

    public boolean isRunning() {
        return getIgnite() != null;
    }

    public void stop() {
        Ignite ignite;
        synchronized (this) {
            ignite = fIgnite;
            if (ignite == null) {
                return;
            }
            fIgnite = null;
        }
        Events.fire(new IgniteNodeStoppingEvent());
        Ignition.stop(ignite.name(), true);
        Events.fire(new IgniteNodeStoppedEvent());
    }

    public boolean isLeader() {
        Ignite ignite = requireIgnite();
        ClusterNode oldest = ignite.cluster().forServers().forOldest().node();
        return oldest != null && oldest.isLocal();
    }

    public IgniteCompute getCompute() {
        Ignite ignite = requireIgnite();
        return ignite.compute(ignite.cluster().forServers());
    }

    private Ignite requireIgnite() {
        Ignite ignite = getIgnite();
        if (ignite == null) {
            throw new IllegalStateException("The Ignite node is not running");
        }
        return ignite;
    }

    private IgniteConfiguration createConfiguration() {
        TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder();
        ipFinder.setAddresses(Collections.singletonList(DISCOVERY_ADDRESSES));

        TcpDiscoverySpi discovery = new TcpDiscoverySpi();
        discovery.setIpFinder(ipFinder);
        discovery.setLocalAddress(LOCAL_HOST);

        TcpCommunicationSpi communication = new TcpCommunicationSpi();
        communication.setLocalAddress(LOCAL_HOST);

        File workDir = new File(System.getProperty("mid.work.dir", "work"), "ignite");

        IgniteConfiguration cfg = new IgniteConfiguration();
        cfg.setIgniteInstanceName("mid-" + ProcessHandle.current().pid());
        cfg.setLocalHost(LOCAL_HOST);
        cfg.setDiscoverySpi(discovery);
        cfg.setCommunicationSpi(communication);
        cfg.setWorkDirectory(workDir.getAbsolutePath());
        cfg.setClientMode(false);
        cfg.setPeerClassLoadingEnabled(false);
        cfg.setMetricsLogFrequency(0);
        return cfg;
    }
}
