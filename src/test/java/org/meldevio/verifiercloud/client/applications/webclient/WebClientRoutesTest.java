package org.meldevio.verifiercloud.client.applications.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Guice;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.meldevio.verifiercloud.Modes;
import org.meldevio.verifiercloud.ProgramStartTest;
import org.meldevio.verifiercloud.client.applications.webclient.api.DefaultWebClientAPI;
import org.meldevio.verifiercloud.client.applications.webclient.bootstrapping.DummyWebClientRecourceConfig;
import org.meldevio.verifiercloud.client.applications.webclient.bootstrapping.WebClientAPIModule;
import org.meldevio.verifiercloud.client.applications.webclient.exception_handling.DummyWebAppReloader;
import org.meldevio.verifiercloud.global.application.ApplicationService;

/**
 * The web client's routes over HTTP, wired as WebClientResourceConfig does (WebClientAPIModule,
 * DefaultWebClientAPI, the Jersey setup of AbstractWebClientResourceConfig) in a Tomcat servlet,
 * against a master with zip storage and a Subversion repository of the verifier stand-in.
 */
public class WebClientRoutesTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static ApplicationService master;
  private static DefaultWebClientAPI webClientAPI;
  private static Tomcat tomcat;
  private static Client client;
  private static WebTarget webclient;

  @BeforeClass
  public static void startWebClient() throws Exception {
    Path root = tmp.getRoot().toPath();
    Process svn = new ProcessBuilder("bash", "stubs/make-svn-repository.sh",
        root.resolve("svn").toString(), root.resolve("git").toString())
        .redirectErrorStream(true).redirectOutput(root.resolve("svn.log").toFile()).start();
    assertEquals(0, svn.waitFor());

    String clientPort = ProgramStartTest.freePort();
    Path config = root.resolve("config");
    Files.createDirectories(config.resolve("client"));
    Files.write(config.resolve("client/Config"),
        ("loglevel = WARNING\nmaster = localhost\nmaster-port = " + clientPort + "\n").getBytes(Charsets.UTF_8));
    Files.write(config.resolve("client/WebClient_Config"), ("local-path = " + tmp.newFolder("web") + "\n"
        + "gitRepository = " + root.resolve("git") + "\n"
        + "requiredFilePatterns = config,scripts\n"
        + "buildCommandrequiredFilePatterns = src,build.xml\n").getBytes(Charsets.UTF_8));
    master = ProgramStartTest.start(Modes.MASTER, config, ImmutableMap.of(
        "local-path", tmp.newFolder("master").toString(), "loglevel", "WARNING",
        "zip-storage-location", tmp.newFolder("zips").toString(),
        "client-to-master-port", clientPort, "worker-to-master-port", ProgramStartTest.freePort()));

    // as WebClientResourceConfig.getWebClientAPI, with this configuration folder
    WebClientAPIModule module = new WebClientAPIModule(config, new DummyWebAppReloader());
    module.initialize();
    webClientAPI = Guice.createInjector(module).getInstance(DefaultWebClientAPI.class);
    webClientAPI.initialize();
    DummyWebClientRecourceConfig resourceConfig = new DummyWebClientRecourceConfig(webClientAPI);
    resourceConfig.initialize();

    tomcat = new Tomcat();
    tomcat.setBaseDir(tmp.newFolder("tomcat").toString());
    tomcat.setPort(0);
    Context context = tomcat.addContext("/vcloud", new File(".").getAbsolutePath());
    Tomcat.addServlet(context, "webclient", new ServletContainer(resourceConfig));
    context.addServletMappingDecoded("/*", "webclient");
    tomcat.start();

    client = ClientBuilder.newClient().register(MultiPartFeature.class)
        .property(ClientProperties.FOLLOW_REDIRECTS, false);
    webclient = client.target("http://localhost:" + tomcat.getConnector().getLocalPort() + "/vcloud/webclient/");
  }

  @AfterClass
  public static void stop() throws Exception {
    client.close();
    tomcat.stop();
    tomcat.destroy();
    master.stop();
    webClientAPI.cleanUp();
  }

  @Test
  public void pagesRender() {
    Response root = webclient.request().get();
    assertEquals(303, root.getStatus());
    assertEquals(webclient.path("help/").getUri(), root.getLocation());

    String help = webclient.path("help/").request(MediaType.TEXT_HTML).get(String.class);
    assertTrue(help, help.contains("FINISHED") && help.contains("svnTag: A svn tag name."));

    String runs = webclient.path("runs/").request(MediaType.TEXT_HTML).get(String.class);
    assertTrue(runs, runs.contains("name=\"programText\"") && runs.contains("value=\"300\""));
  }

  @Test
  public void submissionWithoutProgramIsRejected() {
    Response form = webclient.path("runs/").request(MediaType.TEXT_PLAIN)
        .post(Entity.form(new Form("configuration", "default")));
    assertEquals(400, form.getStatus());
    assertTrue(form.readEntity(String.class).startsWith("Missing verification file."));

    Response multiPart = webclient.path("runs/").request(MediaType.TEXT_PLAIN).post(Entity.entity(
        new FormDataMultiPart().field("configuration", "default"), MediaType.MULTIPART_FORM_DATA_TYPE));
    assertEquals(400, multiPart.getStatus());
    assertTrue(multiPart.readEntity(String.class).startsWith("Missing verification file."));
  }

  @Test
  public void unknownRunIsNotFound() {
    WebTarget run = webclient.path("runs/123e4567-e89b-12d3-a456-426614174000");
    assertEquals("UNKNOWN", run.path("state").request(MediaType.TEXT_PLAIN).get(String.class));
    assertEquals(404, run.request().delete().getStatus());
    assertEquals(404, run.path("result").request().get().getStatus());
  }
}
