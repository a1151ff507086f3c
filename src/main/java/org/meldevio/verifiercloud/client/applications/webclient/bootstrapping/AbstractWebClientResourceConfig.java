/*
 * Builds the Jersey server configuration for the web client. A post-construct initialize sets
 * server properties, enables Freemarker templates, multipart uploads, package scanning for
 * resources and response compression. It then asks the subclass for the WebClientAPI and hands it
 * to a WebClientBinder, so resources can inject it. Subclasses supply the API and may override
 * initialize to adjust properties after this runs.
 */
package org.meldevio.verifiercloud.client.applications.webclient.bootstrapping;

import javax.annotation.PostConstruct;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.message.DeflateEncoder;
import org.glassfish.jersey.message.GZipEncoder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.EncodingFilter;
import org.glassfish.jersey.server.mvc.freemarker.FreemarkerMvcFeature;
import org.meldevio.verifiercloud.client.applications.webclient.api.WebClientAPI;
import org.meldevio.verifiercloud.global.application.ApplicationInitializationException;

public abstract class AbstractWebClientResourceConfig extends ResourceConfig {
    /**
     * Called once from initialize, after every property and feature is set; an exception here
     * leaves initialize unfinished.
     */
    protected abstract WebClientAPI getWebClientAPI() throws ApplicationInitializationException;

    @PostConstruct
    public void initialize() throws ApplicationInitializationException {
        property("jersey.config.beanValidation.enableOutputValidationErrorEntity.server", true);

        property("jersey.config.server.exception.processResponseErrors", true);

        // Multipart parts larger than this many bytes (about 4 MB) are buffered outside memory by
        // Jersey's multipart support.
        property("jersey.config.multipart.bufferThreshold", 4_000_000);

        property("jersey.config.server.mvc.caching.freemarker", true);
        // Relative to the web application root; subclasses can overwrite this key after calling
        // super.initialize.
        property("jersey.config.server.mvc.templateBasePath.freemarker", "/WEB-INF/templates");
        registerClasses(FreemarkerMvcFeature.class);

        registerClasses(MultiPartFeature.class);

        // add resource classes
        packages(true, "org.meldevio.verifiercloud.client.applications.webclient");

        // register content encoding filter
        enableCompression();

        // Fetched last, so building the API happens only once the server configuration is
        // complete.
        WebClientAPI webClientAPI = getWebClientAPI();

        register(new WebClientBinder(webClientAPI));
    }

    /**
     * EncodingFilter picks an encoder from the request's Accept-Encoding header, so responses can
     * be gzip or deflate compressed.
     */
    private void enableCompression() {
        registerClasses(EncodingFilter.class,
                GZipEncoder.class, DeflateEncoder.class);
    }
}
