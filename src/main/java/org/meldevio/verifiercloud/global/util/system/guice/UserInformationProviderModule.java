/*
 * Guice module that binds UserInformationProvider to the Linux implementation when os.name starts
 * with "Linux", and to the unimplemented one otherwise. The choice is made once, when the injector
 * is configured.
 */
package org.meldevio.verifiercloud.global.util.system.guice;

import com.google.common.base.StandardSystemProperty;
import com.google.inject.AbstractModule;

import org.meldevio.verifiercloud.global.util.system.UserInformationProvider;
import org.meldevio.verifiercloud.global.util.system.linux.LinuxUserInformationProvider;
import org.meldevio.verifiercloud.global.util.system.unimplemented.UnimplementedUserInformationProvider;

public class UserInformationProviderModule extends AbstractModule {
  @Override
  protected void configure() {
    String osName = StandardSystemProperty.OS_NAME.value();
    // This uses the same prefix test as OperatingSystemSpecificBindingsModule, so both modules
    // choose the Linux side together.
    if (osName.startsWith("Linux")) {
      bind(UserInformationProvider.class).to(LinuxUserInformationProvider.class);
    } else {
      bind(UserInformationProvider.class).to(UnimplementedUserInformationProvider.class);
    }
  }
}
