/*
 * Maps the application root "webclient/" and its fixed subpaths. It hands "runs/" requests to
 * RunsResource, streams a tool zip for a requested source revision, serves the status HTML and the
 * rendered help page, redirects the bare root to help, and triggers a repository update. The
 * constructor records the caller's user and address, and each handler passes them to logf.
 * Redirect targets prefer the base path configured in WebClientAPI over the incoming request URI.
 */
package org.meldevio.verifiercloud.client.applications.webclient.resources;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Map;
import java.util.logging.Level;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.glassfish.jersey.server.mvc.Template;
import org.meldevio.verifiercloud.client.applications.webclient.api.WebClientAPI;
import org.meldevio.verifiercloud.client.applications.webclient.program_files.ProgramNotAvailableException;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.beans.QuerySvnRevisionBean;
import org.meldevio.verifiercloud.client.network.exceptions.MasterSummaryNotRetrievableException;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

/**
 * This class is the main resource. It maps to the start page of the application
 * and forwards the client to the sub resources.
 */
@Path(WebClientResource.WEBCLIENT_PATH)
public class WebClientResource
{
  /**
   * These constants are public because RunsResource builds its run state URI from the configured
   * base path plus RUNS_PATH, so a change here moves both the route and that redirect.
   */
  public final static String WEBCLIENT_PATH = "webclient/";
  public final static String RUNS_PATH = "runs/";
  public final static String MASTER_SUMMARY_PATH = "master/info";
  public final static String TOOL = "tool/";
  public final static String HELP_PATH = "help/";

  private final WebClientAPI vCloud;

  private final String remoteAdress;
  private final String remoteUser;

  @Inject
  public WebClientResource(@Context HttpServletRequest request, WebClientAPI vCloud)
  {
    // When no request is injected, placeholder strings are used, so every log line still carries a
    // user@address prefix.
    if (request != null) {
      remoteAdress = request.getRemoteAddr();
      String remoteUser = request.getRemoteUser();
      // The servlet API returns null from getRemoteUser for unauthenticated requests, which is why
      // the fallback name is used.
      this.remoteUser = (remoteUser == null) ? "anonymousUser" : remoteUser;

    } else {
      remoteAdress = "unknown";
      this.remoteUser = "unknownUser";
    }
    this.vCloud = Preconditions.checkNotNull(vCloud);
  }

  /**
   * This is a sub resource locator.
   * Requests to .../webclient/runs will be directed to this class.
   */
  @Path(RUNS_PATH)
  public Class<RunsResource> getHTMLSubmissionPage(@Context UriInfo uriInfo)
  {
    // Returning the class rather than an instance lets JAX-RS create RunsResource itself and
    // inject its HttpServletRequest, UriInfo and WebClientAPI.
    return RunsResource.class;
  }

  /**
   * Get the zip file of the tool requested to the corresponding source code revision.
   */
  @Path(TOOL)
  @GET
  @Produces("application/zip")
  public Response getTool(@BeanParam QuerySvnRevisionBean revisionBean)
      throws RefNotFoundException, IOException, ProgramNotAvailableException
  {
    SvnRevision svnRevision = revisionBean.getSvnRevision();
    logf("Received tool request for revision %s.", svnRevision);
    // The tool is fetched before the response is built, so RefNotFoundException or
    // ProgramNotAvailableException surfaces as an error before any zip bytes are written.
    final FileContent tool = vCloud.getTool(svnRevision);
    String svnName = svnRevision.getBranchOrTagName();

    // The download name comes from the branch or tag, so the name "trunk" gives "tool-trunk.zip".
    ContentDisposition contentDisposition = ContentDisposition.type("attachment")
        .fileName("tool-" + svnName + ".zip")
        .build();

    return Response.ok(
        new StreamingOutput()
        {
          // The container calls write only after getTool has returned, which is why tool is final
          // and captured here.
          @Override public void write(OutputStream outputStream) throws IOException
          {
            ByteSource content = tool.getContentAsByteSource();
            content.copyTo(outputStream);
            outputStream.flush();
          }
        }
    ).header("Content-Disposition", contentDisposition)
        .build();
  }

  /**
   * Get the vcloud status information as HTML.
   */
  @GET
  @Path(MASTER_SUMMARY_PATH)
  @Produces(MediaType.TEXT_HTML)
  public String getVcloudStatus() throws MasterSummaryNotRetrievableException
  {
    logf("Received info request.");
    return vCloud.getVcloudInfo();
  }

  /**
   * When the client requests the root of this application,
   * the client is forwarded to the help page.
   */
  @GET
  public Response redirectToHelpText(@Context UriInfo uriInfo)
  {
    UriBuilder uriBuilder;
    Optional<URI> basePath = vCloud.getConfiguredBasePath();
    if (basePath.isPresent()) {
      uriBuilder = UriBuilder.fromUri(basePath.get());
    } else {
      uriBuilder = uriInfo.getRequestUriBuilder();
    }
    URI redirectUri = uriBuilder.path(HELP_PATH).build();
    return Response.seeOther(redirectUri).build();
  }

  /**
   * The API of the vcloud is documented here.
   */
  @GET
  @Path(HELP_PATH)
  @Produces(MediaType.TEXT_HTML)
  @Template(name = "/help")
  public Map<String, Object> getHelpHTML(@Context UriInfo uriInfo)
  {
    logf("Received GET request. Response is help text as HTML.");

    return vCloud.getModelGenerator().getHelpModel(uriInfo);
  }

  /**
   * Supply a method to trigger the repository update.
   */
  @GET
  @Path("update_repository")
  public Response triggerRepositoryUpdate()
  {
    logf("Received repository update trigger.");

    // The 200 response is sent only after updateRepository returns, with an empty body.
    vCloud.updateRepository();

    return Response.ok().build();
  }

  private void logf(String message, Object... args)
  {
    // Callers' arguments must match the % placeholders in message; the result is logged at FINE as
    // "user@address: message".
    String formattedMessage = String.format(message, args);

    vCloud.getLogger().logf(Level.FINE, "%s@%s: %s", remoteUser, remoteAdress, formattedMessage);
  }
}
