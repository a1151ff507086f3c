/*
 * Contract between client command handling and run tracking: submit a collection for a client,
 * then by collection id change its priority, stop it, or find the submitting client.
 */
package org.meldevio.verifiercloud.master.clientside.results;

import com.google.common.base.Optional;

import org.meldevio.verifiercloud.master.clientside.client.ClientAbstraction;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;

public interface RunResultManagement {
	public void addRunCollection(RunCollection runCollection, boolean detachable, ClientAbstraction runner);

	public boolean changeRunCollectionPriority(String runCollectionId, SchedulingPriority priority);

	public boolean stopRunCollection(String runCollectionId);

	public Optional<ClientAbstraction> getClientForRunCollection(String runCollectionId);
}
