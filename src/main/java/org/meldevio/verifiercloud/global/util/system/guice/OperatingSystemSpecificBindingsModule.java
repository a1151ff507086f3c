/*
 * Guice module that chooses platform-specific implementations when the injector is configured, by
 * reading the os.name system property once. When the name starts with "Linux", system information
 * and dependency checks come from the Linux classes. Any other name gets the unimplemented
 * provider and the check that reports nothing available. SoftwareDependencyRegistry is linked to
 * SoftwareDependencyCheck, so the registry resolves to whichever check the branch below picks.
 */
package org.meldevio.verifiercloud.global.util.system.guice;

import com.google.common.base.StandardSystemProperty;
import com.google.inject.AbstractModule;

import org.meldevio.verifiercloud.global.util.dependencies.LinuxSoftwareDependencyCheck;
import org.meldevio.verifiercloud.global.util.dependencies.NothingAvailableSoftwareDependencyCheck;
import org.meldevio.verifiercloud.global.util.dependencies.SoftwareDependencyCheck;
import org.meldevio.verifiercloud.global.util.dependencies.SoftwareDependencyRegistry;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.global.util.system.linux.LinuxSystemInformationProvider;
import org.meldevio.verifiercloud.global.util.system.unimplemented.UnimplementedSystemInformationProvider;

/**
 * Module for (transitive) bindings which require information about the underlying
 * operating system.
 *
 */
public class OperatingSystemSpecificBindingsModule extends AbstractModule {
  @Override
  protected void configure() {
    String osName = StandardSystemProperty.OS_NAME.value();

    // This is a linked binding, so a request for the registry follows the link to the
    // SoftwareDependencyCheck target chosen in the branch below.
    bind(SoftwareDependencyRegistry.class).to(SoftwareDependencyCheck.class);

    // This is a prefix match, so any os.name that begins with "Linux" selects the Linux
    // implementations.
    if (osName.startsWith("Linux")) {
      bind(SystemInformationProvider.class).to(LinuxSystemInformationProvider.class);
      bind(SoftwareDependencyCheck.class).to(LinuxSoftwareDependencyCheck.class);
    } else {
      bind(SystemInformationProvider.class).to(UnimplementedSystemInformationProvider.class);
      bind(SoftwareDependencyCheck.class).to(NothingAvailableSoftwareDependencyCheck.class);
    }
  }
}
