package org.meldevio.verifiercloud.client.applications.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.google.inject.Guice;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
 * against a master with zip storage, a worker and a Subversion repository of the verifier stand-in.
 */
public class WebClientRoutesTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static ApplicationService master;
  private static ApplicationService worker;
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
    String workerPort = ProgramStartTest.freePort();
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
        "client-to-master-port", clientPort, "worker-to-master-port", workerPort));
    worker = ProgramStartTest.start(Modes.WORKER, config,
        ImmutableMap.of("master", "localhost", "master-port", workerPort, "loglevel", "WARNING"));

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
    worker.stop();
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
  public void submission() throws Exception {
    String id = submit(new Form("programText", program("safe_counter.c")));
    assertEquals(id, UUID.fromString(id).toString());

    Response html = webclient.path("runs/").request(MediaType.TEXT_HTML).post(Entity.entity(
        new FormDataMultiPart().field("programText", program("reach_error.c")), MediaType.MULTIPART_FORM_DATA_TYPE));
    assertEquals(303, html.getStatus());
    assertTrue(html.getLocation().getPath().matches("/vcloud/webclient/runs/[-0-9a-f]{36}/state"));

    Response form = webclient.path("runs/").request(MediaType.TEXT_PLAIN)
        .post(Entity.form(new Form("configuration", "default")));
    assertEquals(400, form.getStatus());
    assertTrue(form.readEntity(String.class).startsWith("Missing verification file."));
    Response multiPart = webclient.path("runs/").request(MediaType.TEXT_PLAIN).post(Entity.entity(
        new FormDataMultiPart().field("configuration", "default"), MediaType.MULTIPART_FORM_DATA_TYPE));
    assertEquals(400, multiPart.getStatus());
    assertTrue(multiPart.readEntity(String.class).startsWith("Missing verification file."));

    Response tooLong = webclient.path("runs/premium_priority").request(MediaType.TEXT_PLAIN)
        .post(Entity.form(new Form("programText", "int main() {}").param("timeLimitation", "1h")));
    assertTrue(tooLong.readEntity(String.class).startsWith("The time limiations 01h 00min 00s is greater"));
  }

  @Test
  public void stateResultAndDelete() throws Exception {
    WebTarget run = webclient.path("runs/" + submit(new Form("programText", program("reach_error.c"))));
    String state = "";
    for (int i = 0; i < 60 && !state.equals("FINISHED"); i++) {
      Thread.sleep(1000);
      state = run.path("state").request(MediaType.TEXT_PLAIN).get(String.class);
    }
    assertEquals("FINISHED", state);
    assertTrue(run.path("state").request(MediaType.TEXT_HTML).get(String.class).contains("<b>FINISHED</b>"));
    String output = zipEntries(run.path("result").request("application/zip").get(byte[].class)).get("output.log");
    assertTrue(output, output.contains("Verification result: FALSE"));

    // no worker has such a cpu, so the run stays pending until it is deleted
    WebTarget pending = webclient.path("runs/"
        + submit(new Form("programText", program("safe_counter.c")).param("cpuModel", "NoSuchCpu")));
    Thread.sleep(6000);
    assertEquals("PENDING", pending.path("state").request(MediaType.TEXT_PLAIN).get(String.class));
    assertEquals(204, pending.request().delete().getStatus());
    assertEquals(404, pending.request().delete().getStatus());

    WebTarget unknown = webclient.path("runs/123e4567-e89b-12d3-a456-426614174000");
    assertEquals("UNKNOWN", unknown.path("state").request(MediaType.TEXT_PLAIN).get(String.class));
    assertEquals(404, unknown.path("result").request().get().getStatus());
  }

  @Test
  public void toolDownload() throws Exception {
    Map<String, String> revision2 = zipEntries(webclient.path("tool/").queryParam("revision", "2")
        .request("application/zip").get(byte[].class));
    Map<String, String> head = zipEntries(webclient.path("tool/").request("application/zip").get(byte[].class));
    assertTrue(revision2.containsKey("cpachecker.jar") && revision2.containsKey("scripts/cpa.sh"));
    assertFalse(revision2.get("config/default.properties").contains("# revision 3"));
    assertTrue(head.get("config/default.properties").contains("# revision 3"));
  }

  private static String submit(Form form) {
    return webclient.path("runs/").request(MediaType.TEXT_PLAIN).post(Entity.form(form), String.class);
  }

  private static String program(String name) throws Exception {
    return new String(Files.readAllBytes(Paths.get("stubs/test-input/programs", name)), Charsets.UTF_8);
  }

  private static Map<String, String> zipEntries(byte[] zip) throws Exception {
    Map<String, String> entries = new HashMap<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        entries.put(entry.getName(), new String(ByteStreams.toByteArray(in), Charsets.UTF_8));
      }
    }
    return entries;
  }
}
