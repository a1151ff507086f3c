package org.meldevio.verifiercloud.master.workerside.bootstrapping;

import com.google.common.collect.ImmutableList;

import java.util.Collection;

import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation;

/**
 * Responsible for starting the correct number of workers.
 *
 */
public interface WorkerDispatcher {

    /**
     * Start dispatching workers for given hosts.
     *
     * As long as at least a single host is present, the master will try to start a
     * worker on each host in order to offer worker services.
     *
     * @param hosts Potential target hosts for starting workers.
     */
    public void start(final Collection<WorkerStartInformation> hosts);

    public void stop();

    /**
     * Mark a specific host as available or not.
     *
     * A host might need to be marked as unavailable temporarily e.g. if it is down
     * or otherwise not reachable.
     *
     * @param workerId ID of worker (equal to the host's hostname!)
     * @param available True if worker shall be made available again or false if it shall be marked as unavailable.
     */
    public void setHostStatus(final String workerId, final boolean available);

    /**
     * List hostnames of all available worker hosts.
     *
     * @return WorkerIDs (hostnames) of all currently available worker hosts.
     */
    public ImmutableList<String> availableHosts();

    /**
     * Remove an active host.
     *
     * A worker on the host identified by given hostname might already be running, but no
     * new worker will be spawned there.
     *
     * @param hostname Hostname of the host which will be removed.
     * @return True if host existed and thus was removed, false otherwise.
     */
    public boolean removeAvailableHost(final String hostname);

    /**
     * Add a host.
     *
     * This will make the master attempt to spawn a worker at that host and try to do so
     * repeatedly in a fixed interval until this specific host is removed.
     *
     * @param host {@link WorkerStartInformation} identifying the host at which a worker should be spawned.
     */
    public void addHost(WorkerStartInformation host);
}
