/*
 * Renders a master summary as plain text: the detailed description, then the worker table, then
 * the run-collections table.
 */
package org.meldevio.verifiercloud.client.applications.infoclient.formatting;

import org.meldevio.verifiercloud.transportable.info.master.MasterSummary;

/**
 * Just prints out the information in a readable form.
 */
public class PlainOutputFormatter implements OutputFormatter {
    @Override
    public String generateOutput(MasterSummary masterSummary) {
        // Each section is followed by a newline, so the output always ends with one.
        return masterSummary.getDetailedDescription()
                + '\n'
                + masterSummary.getTabularWorkerView()
                + '\n'
                + masterSummary.getTabularRunCollectionsView()
                + '\n';
    }
}
