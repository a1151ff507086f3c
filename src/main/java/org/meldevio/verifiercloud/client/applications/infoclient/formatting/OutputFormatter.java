package org.meldevio.verifiercloud.client.applications.infoclient.formatting;

import org.meldevio.verifiercloud.transportable.info.master.MasterSummary;

/**
 * Defines the output of the {@link InfoClient}.
 */
public interface OutputFormatter {
    /**
     * Generate the output for the given {@link MasterSummary}.
     */
    String generateOutput(MasterSummary masterSummary);
}
