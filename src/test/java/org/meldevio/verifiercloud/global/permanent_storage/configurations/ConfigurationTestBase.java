package org.meldevio.verifiercloud.global.permanent_storage.configurations;

import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

/**
 * A base class for testing a {@link Configuration}. Tests the behavior of a newly created
 * {@link Configuration}: all calls to set must succeed.
 */
public abstract class ConfigurationTestBase {

  Configuration configuration;

  @Before
  public void setUp() {
    configuration = getDefaultConfigurationBuilder().getDefaultConfiguration();
  }

  /**
   * Returns a new builder of {@link Configuration}s.
   */
  protected abstract DefaultConfigurationBuilder<? extends Configuration> getDefaultConfigurationBuilder();

  @Test
  public void defaultValaueSetTest() throws InvalidOptionException {
    Set<ConfigurationOption<?>> options = configuration.getAllConfigurationOptions();

    for (ConfigurationOption<?> option : options) {
      Object initialValue = option.getValue();
      configuration.set(option, option.getValueAsString());

      Assert.assertEquals(initialValue, option.getValue());
    }
  }
}
