/*
 * Runs the web client configuration around a WebClientAPI handed in by the caller instead of
 * building one, and reads Freemarker templates from a folder on disk below the working directory.
 */
package org.meldevio.verifiercloud.client.applications.webclient.bootstrapping;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.meldevio.verifiercloud.client.applications.webclient.api.WebClientAPI;
import org.meldevio.verifiercloud.global.application.ApplicationInitializationException;

public class DummyWebClientRecourceConfig extends AbstractWebClientResourceConfig {
    private final WebClientAPI webClientAPI;

    public DummyWebClientRecourceConfig(WebClientAPI webClientAPI) {
        // Null is rejected here so the binder never receives a missing API.
        this.webClientAPI = Preconditions.checkNotNull(webClientAPI);
    }

    @Override
    public void initialize() throws ApplicationInitializationException {
        super.initialize();

        // Must run after super.initialize to replace the base path set there; started in
        // /work/proj, this gives /work/proj/WebContent/WEB-INF/templates.
        Path templateDir = Paths.get(".").resolve("WebContent/WEB-INF/templates/").toAbsolutePath();
        property("jersey.config.server.mvc.templateBasePath.freemarker", templateDir.toString());
    }

    @Override
    protected WebClientAPI getWebClientAPI() throws ApplicationInitializationException {
        return webClientAPI;
    }
}
