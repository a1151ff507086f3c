/*
 * Checks how the info client's format, output and interval options become Guice bindings. This
 * includes the '-' and '0' values, which leave the output and interval absent, and an unknown
 * format, which is refused.
 */
package org.meldevio.verifiercloud.client.configuration.infoclient;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.client.applications.infoclient.formatting.InfoClientOutputFormat;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.ConfigurationTestBase;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class InfoClientConfigurationTest extends ConfigurationTestBase {

  @Override
  protected DefaultConfigurationBuilder<InfoClientConfiguration> getDefaultConfigurationBuilder() {
    return InfoClientConfiguration.getDefaultConfigurationBuilder();
  }

  /**
   * Optional bindings are looked up through a TypeLiteral subclass because the generic type is
   * erased at run time.
   */
  private static Optional<TimeInterval> interval(Injector injector) {
    return injector.getInstance(Key.get(new TypeLiteral<Optional<TimeInterval>>() {}, Names.named("interval")));
  }

  /**
   * Same lookup, for the output path.
   */
  private static Optional<Path> output(Injector injector) {
    return injector.getInstance(Key.get(new TypeLiteral<Optional<Path>>() {}, Names.named("output")));
  }

  @Test
  public void formatOutputAndIntervalAreConverted() throws Exception {
    // 'html' in lower case selects HTML, and '2min' becomes a two-minute interval.
    Injector injector = claim(ImmutableMap.of("format", "html", "output", "/tmp/info.html", "interval", "2min"));
    Assert.assertEquals(InfoClientOutputFormat.HTML,
        injector.getInstance(Key.get(InfoClientOutputFormat.class, Names.named("format"))));
    Assert.assertEquals(Optional.of(Paths.get("/tmp/info.html")), output(injector));
    Assert.assertEquals(Optional.of(TimeInterval.minutes(2)), interval(injector));
  }

  @Test
  public void dashAndZeroMeanStandardOutAndOneOutput() throws Exception {
    // '-' for the output and '0' for the interval both yield absent values rather than a path or a
    // zero interval.
    Injector injector = claim(ImmutableMap.of("output", "-", "interval", "0"));
    Assert.assertFalse(output(injector).isPresent());
    Assert.assertFalse(interval(injector).isPresent());
  }

  @Test(expected = InvalidOptionException.class)
  public void unknownFormatIsRejected() throws Exception {
    // 'pdf' is not one of the formats, so claiming fails.
    claim(ImmutableMap.of("format", "pdf"));
  }
}
