package org.meldevio.verifiercloud.client.applications.webclient.resources;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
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
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.DefaultStartRunInformation;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.StartRunInformation;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.form_format.FormArgumentFilesBean;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.form_format.FormRunConfiguration;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.multi_part_format.MultiPartArgumentFilesBean;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.multi_part_format.MultiPartRunConfiguration;
import org.meldevio.verifiercloud.client.network.exceptions.MasterSummaryNotRetrievableException;
import org.meldevio.verifiercloud.client.network.exceptions.RequestFailureException;
import org.meldevio.verifiercloud.client.network.exceptions.RunSubmissionFailureException;
import org.meldevio.verifiercloud.client.run_builders.RunCollectionCreationException;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

public class RunsResource
{
  /**
   * Premium endpoints accept the same payloads as the normal ones under "runs/premium_priority".
   * They differ only in passing true as the priority flag. There are no HTML-redirect variants for
   * them.
   */
  private final static String PREMIUM_PRIORITY_PATH = "premium_priority";

  public final WebClientAPI vCloud;

  public final String remoteAdress;
  private final String remoteUser;

  public final UriInfo uriInfo;

  @Inject
  public RunsResource(@Context HttpServletRequest request, @Context UriInfo uriInfo, WebClientAPI vCloud)
  {

    // The request may be absent. Placeholders keep logf from printing null, and "anonymousUser"
    // (no authenticated user) stays distinguishable from "unknownUser" (no request at all).
    if (request != null) {
      remoteAdress = request.getRemoteAddr();
      String remoteUser = request.getRemoteUser();
      this.remoteUser = (remoteUser == null) ? "anonymousUser" : remoteUser;

    } else {
      remoteAdress = "unknown";
      this.remoteUser = "unknownUser";
    }

    // Fails at construction rather than later in getRunStateURI or getRunStateHTML, which both
    // depend on uriInfo.
    this.uriInfo = Preconditions.checkNotNull(uriInfo);

    this.vCloud = Preconditions.checkNotNull(vCloud);
  }

  /**
   * Send the HTML Page with which the user can submit programs for analysis.
   */
  @GET
  @Produces("text/html")
  @Template(name = "/runs")
  public Map<String, Object> getHTMLSubmissionPage(@Context UriInfo uriInfo)
  {
    logf("Received HTML submission page request.");

    return vCloud.getModelGenerator().getRunsModel(uriInfo);
  }

  /**
   * Accept the submission of a run which is formated according to
   * the {@link MediaType#APPLICATION_FORM_URLENCODED}.
   * Returns the string representation of the runs id in plain text.
   */
  @POST
  @Produces(MediaType.TEXT_PLAIN)
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  public String postRunFormFormat(
      @BeanParam FormRunConfiguration runConfiguration,
      @Valid @BeanParam FormArgumentFilesBean argumentFiles)
      throws RunSubmissionFailureException, RunCollectionCreationException,RefNotFoundException
  {
    // False marks a normal-priority run; the premium handlers pass true.
    StartRunInformation startRunInformation = new DefaultStartRunInformation(runConfiguration, argumentFiles, false);

    logf("Received submission request: %s", startRunInformation);

    // The run id is returned as text. The HTML variants reuse this string as a path segment, so it
    // must stay URL-usable.
    return vCloud.startTool(startRunInformation).toString();
  }

  /**
   * Accept the submission of a run which is formated according to
   * the {@link MediaType#APPLICATION_FORM_URLENCODED}.
   * Returns a HTTP seeOther Response to the status page.
   */
  @POST
  @Produces(MediaType.TEXT_HTML)
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  public Response postRunFormFormatHTML(
      @BeanParam FormRunConfiguration runConfiguration,
      @Valid @BeanParam FormArgumentFilesBean argumentFiles)
      throws RunSubmissionFailureException, RunCollectionCreationException,RefNotFoundException
  {
    // Delegates so logging and submission happen exactly once per request.
    String id = postRunFormFormat(runConfiguration, argumentFiles);

    URI location = getRunStateURI(id);

    // seeOther answers 303, so the browser fetches the state page with GET and a reload does not
    // resubmit the form.
    return Response.seeOther(location).build();
  }

  /**
   * Accept the submission of a run which is formated according to the
   * {@link MediaType#MULTIPART_FORM_DATA} format.
   * Returns the string representation of the runs id in plain text.
   */
  @POST
  @Produces(MediaType.TEXT_PLAIN)
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  public String postRunMultiPartFormat(
      @BeanParam MultiPartRunConfiguration runConfiguration,
      @Valid @BeanParam MultiPartArgumentFilesBean argumentFiles)
      throws RunSubmissionFailureException, RunCollectionCreationException,RefNotFoundException
  {
    StartRunInformation startRunInformation = new DefaultStartRunInformation(runConfiguration, argumentFiles, false);

    logf("Received submission request: %s", startRunInformation);

    return vCloud.startTool(startRunInformation).toString();
  }

  /**
   * Accept the submission of a run which is formated according to the
   * {@link MediaType#MULTIPART_FORM_DATA} format.
   * Returns a HTTP seeOther Response to the status page.
   */
  @POST
  @Produces(MediaType.TEXT_HTML)
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  public Response postRunMultiPartFormatHTML(
      @BeanParam MultiPartRunConfiguration runConfiguration,
      @Valid @BeanParam MultiPartArgumentFilesBean argumentFiles)
      throws RunSubmissionFailureException, RunCollectionCreationException,RefNotFoundException
  {
    String id = postRunMultiPartFormat(runConfiguration, argumentFiles);

    URI location = getRunStateURI(id);

    return Response.seeOther(location).build();
  }

  /**
   * Accept the submission of a premium priority run which is formated according to
   * the {@link MediaType#APPLICATION_FORM_URLENCODED}.
   * Returns the string representation of the runs id in plain text.
   */
  @POST
  @Path(PREMIUM_PRIORITY_PATH)
  @Produces(MediaType.TEXT_PLAIN)
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  public String postPremiumRunFormFormat(
      @BeanParam FormRunConfiguration runConfiguration,
      @Valid @BeanParam FormArgumentFilesBean argumentFiles)
      throws RunSubmissionFailureException, RunCollectionCreationException,RefNotFoundException
  {
    StartRunInformation startRunInformation = new DefaultStartRunInformation(runConfiguration, argumentFiles, true);

    logf("Received submission request: %s", startRunInformation);

    return vCloud.startTool(startRunInformation).toString();
  }

  /**
   * Accept the submission of a premium priority run which is formated according to the
   * {@link MediaType#MULTIPART_FORM_DATA} format.
   * Returns the string representation of the runs id in plain text.
   */
  @POST
  @Path(PREMIUM_PRIORITY_PATH)
  @Produces(MediaType.TEXT_PLAIN)
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  public String postPremiumRunMultiPartFormat(
      @BeanParam MultiPartRunConfiguration runConfiguration,
      @Valid @BeanParam MultiPartArgumentFilesBean argumentFiles)
      throws RunSubmissionFailureException, RunCollectionCreationException,RefNotFoundException
  {
    StartRunInformation startRunInformation = new DefaultStartRunInformation(runConfiguration, argumentFiles, true);

    logf("Received submission request: %s", startRunInformation);

    return vCloud.startTool(startRunInformation).toString();
  }

  private URI getRunStateURI(String id)
  {
    UriBuilder uriBuilder;
    // A configured base path overrides the address the request arrived on.
    Optional<URI> basePath = vCloud.getConfiguredBasePath();
    if (basePath.isPresent()) {
      uriBuilder = UriBuilder.fromUri(basePath.get());
      uriBuilder.path(WebClientResource.RUNS_PATH);
    } else {
      uriBuilder = uriInfo.getRequestUriBuilder();
    }
    return uriBuilder.path(id).path("state").build();
  }

  /**
   * The id is bound as a UUID, so a malformed id is rejected before this method runs.
   */
  @DELETE
  @Path("{id}")
  public void deleteRun(@PathParam("id") final UUID id)
      throws RequestFailureException, MasterSummaryNotRetrievableException
  {
    logf("Received delete request for run id %s.", id);

    vCloud.removeRun(id);
  }

  /**
   * Get a {@link Response#ok()} with the zipped result
   * and an attachment-header, so the browsers asks to download.
   */
  @GET
  @Path("{id}/result")
  @Produces("application/zip")
  public Response getRunResultAsZip(@PathParam("id") final UUID id)
      throws TimeoutException, IOException, RequestFailureException
  {
    logf("Received result request for run id %s.", id);

    // The result is fetched before the response is built, so timeouts and request failures become
    // errors before any bytes are sent.
    final FileContent result = vCloud.getResult(id);

    // "attachment" makes browsers download the body as "result-<id>.zip" instead of displaying it.
    ContentDisposition contentDisposition = ContentDisposition.type("attachment")
        .fileName("result-" + id + ".zip")
        .build();

    // The content is copied only when the runtime writes the entity. An IOException there occurs
    // after the status has already been sent.
    return Response.ok(
        new StreamingOutput()
        {
          @Override public void write(OutputStream outputStream) throws IOException
          {
            ByteSource content = result.getContentAsByteSource();
            content.copyTo(outputStream);
            outputStream.flush();
          }
        }
    ).header("Content-Disposition", contentDisposition)
        .build();
  }

  /**
   * Get the run state text of some run as plain text.
   */
  @GET
  @Path("{id}/state")
  @Produces(MediaType.TEXT_PLAIN)
  public String getRunState(@PathParam("id") final UUID runID) throws MasterSummaryNotRetrievableException
  {
    logf("Received state request for run id %s.", runID);
    return vCloud.getRunState(runID).toString();
  }

  /**
   * Get the run state of some run.
   * The output format is HTML.
   */
  @GET
  @Path("{id}/state")
  @Produces(MediaType.TEXT_HTML)
  @Template(name = "/state")
  public Map<String, Object> getRunStateHTML(@PathParam("id") final UUID runID)
      throws MasterSummaryNotRetrievableException
  {
    logf("Received state request for run id %s.", runID);
    return vCloud.getModelGenerator().getRunStateModel(uriInfo, runID);
  }

  /**
   * Formats eagerly even when FINE is disabled. The message is a format string, so a literal '%'
   * must be written "%%". Output looks like "unknownUser@unknown: Received info request.".
   */
  private void logf(String message, Object... args)
  {
    String formattedMessage = String.format(message, args);

    vCloud.getLogger().logf(Level.FINE, "%s@%s: %s", remoteUser, remoteAdress, formattedMessage);
  }
}
