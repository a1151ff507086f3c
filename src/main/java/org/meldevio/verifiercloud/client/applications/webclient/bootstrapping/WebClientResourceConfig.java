/*
 * Production Jersey configuration that builds its WebClientAPI through a Guice injector each time
 * getWebClientAPI runs, registers a reloader shared by every instance, and cleans up the latest
 * API on shutdown. The constructor taking an existing API lets the next module copy that API's run
 * states, so a reload keeps known runs.
 */
package org.meldevio.verifiercloud.client.applications.webclient.bootstrapping;

import com.google.common.base.Optional;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Singleton;

import org.meldevio.verifiercloud.VerifierCloud;
import org.meldevio.verifiercloud.client.applications.webclient.api.DefaultWebClientAPI;
import org.meldevio.verifiercloud.client.applications.webclient.api.WebClientAPI;
import org.meldevio.verifiercloud.client.applications.webclient.exception_handling.DefaultWebAppReloader;
import org.meldevio.verifiercloud.client.applications.webclient.exception_handling.WebAppReloader;
import org.meldevio.verifiercloud.global.application.AbstractCloudModule;
import org.meldevio.verifiercloud.global.application.ApplicationInitializationException;

@Singleton
public class WebClientResourceConfig extends AbstractWebClientResourceConfig {
    /**
     * Static, so every configuration instance, including one rebuilt on reload, registers the same
     * reloader.
     */
    protected final static WebAppReloader webAppReloader = new DefaultWebAppReloader();

    // the most recently created web client api; its run states are carried over on rebuild and it is cleaned up in cleanUp
    private Optional<DefaultWebClientAPI> webClientAPI = Optional.absent();

    public WebClientResourceConfig() {
    }

    public WebClientResourceConfig(DefaultWebClientAPI webClientAPI) {
        this.webClientAPI = Optional.of(webClientAPI);
    }

    @PostConstruct
    @Override
    public void initialize() throws ApplicationInitializationException {
        // Skips registering the reloader a second time if this configuration already holds it.
        if (!isRegistered(webAppReloader)) {
            register(webAppReloader);
        }

        super.initialize();
    }

    @Override
    protected WebClientAPI getWebClientAPI() throws ApplicationInitializationException {
        AbstractCloudModule module;

        // With a previous API the module copies its known and finished runs; otherwise the run
        // states start empty.
        if (webClientAPI.isPresent()) {
            module = new WebClientAPIModule(VerifierCloud.getUserConfigurationPath(), webAppReloader, webClientAPI.get());
        } else {
            module = new WebClientAPIModule(VerifierCloud.getUserConfigurationPath(), webAppReloader);
        }

        // Must precede createInjector, because configure installs the configuration objects that
        // initialize loads.
        module.initialize();

        Injector appInjector = Guice.createInjector(new Module[]{module});
        // DefaultWebClientAPI is an eager singleton in the module, so this returns the instance
        // created with the injector.
        DefaultWebClientAPI webClientAPI = appInjector.getInstance(DefaultWebClientAPI.class);
        // The API's own initialize runs only after the injector has built it and all its
        // dependencies.
        webClientAPI.initialize();

        // Stores the new API so that cleanUp and any later rebuild work with it.
        this.webClientAPI = Optional.of(webClientAPI);
        return webClientAPI;
    }

    @PreDestroy
    public void cleanUp() throws IOException {
        // Absent only when no API was passed in and getWebClientAPI has not yet run.
        if (webClientAPI.isPresent()) {
            webClientAPI.get().cleanUp();
        }
    }
}
