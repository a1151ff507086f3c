package org.meldevio.verifiercloud.client.applications.infoclient.formatting;

import com.google.common.base.Optional;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

/**
 * Enumeration of available output formats of the {@link InfoClient}.
 */
public enum InfoClientOutputFormat {
    PLAIN,
    HTML;

    /**
     * Get the {@link OutputFormatter} for the output format represented by this enum.
     */
    public OutputFormatter createFormatter(String masterHostname,
                                           Optional<TimeInterval> repetitionInterval,
                                           Logger logger) {
        // Only the HTML formatter uses the hostname, repetition interval and logger; the plain
        // formatter ignores them.
        switch (this) {
            case PLAIN:
                return new PlainOutputFormatter();
            case HTML:
                return new HTMLOutputFormatter(masterHostname, repetitionInterval, logger);
            default:
                // Reached only if a constant is added without a matching case here.
                throw new RuntimeException("Missing case in switch statement.");
        }
    }
}
