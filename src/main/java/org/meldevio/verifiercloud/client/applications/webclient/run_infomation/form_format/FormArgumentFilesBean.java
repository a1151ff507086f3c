/*
 * Turns URL-encoded form fields into the program, specification, property and error-witness texts
 * that the ArgumentFilesBean getters return. The runtime calls the injected constructor once per
 * request. The constructor makes blank optional texts absent and names each non-empty program text
 * by its position; after that the bean is read-only. The public constants are both the field names
 * bound here and the names in getOptionsDescription, so renaming one changes both.
 */
package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.form_format;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.inject.Inject;
import javax.validation.constraints.NotNull;
import javax.ws.rs.FormParam;

import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.ArgumentFilesBean;

public class FormArgumentFilesBean implements ArgumentFilesBean {

  public static final String PROGRAM_TEXT = "programText", SPEC = "specificationText",
      PROP = "propertyText", WITNESS = "errorWitnessText";

  // only injected so that a missing program text fails validation
  @NotNull(message = "Missing verification file. Use POST parameter '" + PROGRAM_TEXT + "'.")
  @FormParam(PROGRAM_TEXT)
  private String firstProgramText;

  private final ImmutableMap<Path, String> programTexts;
  private final Optional<String>           specificationText,
                                           propertyText,
                                           errorWitnessText;

  @Inject
  public FormArgumentFilesBean(
      @FormParam(PROGRAM_TEXT) final List<String> programTexts,
      @FormParam(SPEC)         final String specificationText   ,
      @FormParam(PROP)         final String propertyText       ,
      @FormParam(WITNESS)      final String errorWitnessText) {

    // Strings.emptyToNull followed by fromNullable makes a missing field and an empty one both
    // absent; the property and witness texts below are handled the same way.
    this.specificationText =
        Optional.fromNullable(Strings.emptyToNull(specificationText));

    this.propertyText =
        Optional.fromNullable(Strings.emptyToNull(propertyText));

    this.errorWitnessText =
        Optional.fromNullable(Strings.emptyToNull(errorWitnessText));


    ImmutableMap.Builder<Path, String> cFilesBuilder = ImmutableMap.builder();
    // The name comes from the position among all submitted texts, not among the kept ones: for
    // texts "a", "", "b" the map holds cFile0.c and cFile2.c. Distinct indices keep the keys
    // unique, so build() cannot fail on duplicate keys.
    for (int i = 0; i < programTexts.size(); i++) {
      String cFileContent = programTexts.get(i);
      String fileName = "cFile" + i + ".c";

      if (!Strings.isNullOrEmpty(cFileContent)) {
        cFilesBuilder.put(Paths.get(fileName), cFileContent);
      }
    }
    this.programTexts = cFilesBuilder.build();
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

  public static Iterable<String> getOptionsDescription() {
    return ImmutableList.of(
        PROGRAM_TEXT + ": The file(s) as program text to verify (not optional). " +
            "It can be used several times, once for each program text.",

        SPEC + ": A specification as text (optional).",

        PROP + ": A property as text (optional).",

        WITNESS + ": An error-witness automaton (optional).");
  }
}
