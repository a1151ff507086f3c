package org.meldevio.verifiercloud.client.applications.webclient.run_infomation;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;

/**
 * Canonical interface to get the contents of the source argumentFiles.
 */
public interface ArgumentFilesBean {
  /**
   * Each program text is keyed by its path. The other three texts are optional.
   */
  Optional<String> getSpecificationText();
  Optional<String> getPropertyText();
  ImmutableMap<Path, String> getProgramTexts();
  Optional<String> getErrorWitnessText();
}
