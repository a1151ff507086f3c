/*
 * Turns the parts of a multipart/form-data request into the program, specification, property and
 * error-witness texts that the ArgumentFilesBean getters return. The constructor is called once
 * per request and first makes blank optional texts absent. It then pairs each programText part's
 * content with that part's Content-Disposition, so the content is keyed by the uploaded file name.
 * toRelativePath checks each name to be relative, to not start with "..", and to be non-empty.
 * After construction the bean is read-only.
 */
package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.multi_part_format;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.inject.Inject;
import javax.validation.constraints.NotNull;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.ArgumentFilesBean;

public class MultiPartArgumentFilesBean implements ArgumentFilesBean {

  private static final String PROGRAM_TEXT = "programText",
                              SPEC         = "specificationText",
                              PROP         = "propertyText",
                              WITNESS      = "errorWitnessText";

  // only injected so that a missing program text fails validation
  @NotNull(message = "Missing verification file. Use parameter '" + PROGRAM_TEXT + "'.")
  @FormDataParam(PROGRAM_TEXT)
  private String firstCFileContent;

  private final ImmutableMap<Path, String> programTexts;
  private final Optional<String>           specificationText,
                                           propertyText,
                                           errorWitnessText;

  @Inject
  public MultiPartArgumentFilesBean(
      @FormDataParam(PROGRAM_TEXT)          final List<FormDataContentDisposition> fileDispositions,
      @FormDataParam(PROGRAM_TEXT)          final List<String> programContents,
      @FormDataParam(SPEC)                  final String specificationText,
      @FormDataParam(PROP)                  final String propertyText,
      @FormDataParam(WITNESS)               final String errorWitnessText) {

    this.specificationText =
        Optional.fromNullable(Strings.emptyToNull(specificationText));

    this.propertyText =
        Optional.fromNullable(Strings.emptyToNull(propertyText));

    this.errorWitnessText =
        Optional.fromNullable(Strings.emptyToNull(errorWitnessText));

    // A request without a program part binds both lists as null; the @NotNull field above then
    // rejects it with its message.
    if (programContents == null || fileDispositions == null) {
      this.programTexts = ImmutableMap.of();
      return;
    }

    // Both lists are bound from the same programText parts, one entry per part, so index i in each
    // describes the same upload. A size mismatch throws IllegalArgumentException.
    Preconditions.checkArgument(programContents.size() == fileDispositions.size());

    ImmutableMap.Builder<Path, String> programTextsBuilder = ImmutableMap.builder();

    for (int i = 0; i < programContents.size(); i++) {
      String cFileContent = programContents.get(i);
      String fileName = fileDispositions.get(i).getFileName();

      // A part without a file name is named by its position, as in the form variant; for example,
      // an unnamed third part becomes cFile2.c.
      if (fileName == null || fileName.isEmpty()) {
        fileName = "cFile" + i + ".c";
      }

      // Empty contents are skipped. Two parts whose names normalize to the same path make build()
      // throw IllegalArgumentException.
      if (!Strings.isNullOrEmpty(cFileContent)) {
        programTextsBuilder.put(toRelativePath(fileName), cFileContent);
      }
    }

    this.programTexts = programTextsBuilder.build();
  }

  /**
   * Normalizes the name and throws IllegalArgumentException for any name that is absolute, begins
   * with a ".." component or collapses to nothing. For example, "src/../main.c" becomes main.c,
   * while "../main.c", "/tmp/main.c" and "src/.." are rejected.
   */
  private static Path toRelativePath(String fileName) {
    Path path = Paths.get(fileName).normalize();
    Preconditions.checkArgument(
        path.getRoot() == null && !path.startsWith("..") && !path.toString().isEmpty(),
        "Invalid file name '%s'.", fileName);
    return path;
  }

  @Override
  public Optional<String> getSpecificationText() {
    return specificationText;
  }

  @Override
  public Optional<String> getPropertyText() {
    return propertyText;
  }

  @Override
  public Optional<String> getErrorWitnessText() {
    return errorWitnessText;
  }

  @Override
  public ImmutableMap<Path, String> getProgramTexts() {
    return programTexts;
  }
}
