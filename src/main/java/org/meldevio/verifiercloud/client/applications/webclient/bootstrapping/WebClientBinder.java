/*
 * Exposes objects from an already built WebClientAPI to Jersey's HK2 injection: the API itself,
 * its predefined limitations map and its logger.
 */
package org.meldevio.verifiercloud.client.applications.webclient.bootstrapping;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.inject.Singleton;

import org.glassfish.hk2.api.TypeLiteral;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.meldevio.verifiercloud.client.applications.webclient.api.WebClientAPI;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;

@Singleton
public class WebClientBinder extends AbstractBinder {
    private final WebClientAPI webClientAPI;

    public WebClientBinder(WebClientAPI webClientAPI) {
        // Null is rejected at construction because configure dereferences the API.
        this.webClientAPI = Preconditions.checkNotNull(webClientAPI);
    }

    @Override
    protected void configure() {
        bind(webClientAPI).to(WebClientAPI.class);
        // The limitations and logger are read from the API once, when HK2 runs configure; the
        // TypeLiteral keeps the generic type so resources can inject ImmutableMap<String,
        // Limitations>.
        bind(webClientAPI.getPreDefinedLimitations()).to(new TypeLiteral<ImmutableMap<String, Limitations>>(){});
        bind(webClientAPI.getLogger()).to(Logger.class);
    }
}
