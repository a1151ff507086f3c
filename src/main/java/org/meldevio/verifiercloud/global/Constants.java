/*
 * Holds fixed defaults that the components share, computed once when the class loads from the
 * JVM's system properties. For example, with tmpdir /tmp and user name u1, DEFAULT_VCLOUD_FOLDER
 * is /tmp/vcloud-u1 and the worker folder is /tmp/vcloud-u1/worker. The user configuration folder
 * defaults to .verifiercloud under the home directory, and the VCLOUD_CONFIG variable name is also
 * defined here.
 */
package org.meldevio.verifiercloud.global;

import com.google.common.base.StandardSystemProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public final class Constants {

  private Constants() {
  }

  public static final Path USER_HOME_FOLDER = Paths.get(StandardSystemProperty.USER_HOME.value());
  public static final Path DEFAULT_USER_CONFIGURATION_FOLDER = USER_HOME_FOLDER.resolve(".verifiercloud");
  public static final String USER_CONFIGURATION_FOLDER_ENVIROMENT_VARIABLE = "VCLOUD_CONFIG";

  /**
   * The default path, where files are stored.
   */
  public static final String DEFAULT_VCLOUD_FOLDER = Paths.get(StandardSystemProperty.JAVA_IO_TMPDIR.value()).resolve("vcloud-" + StandardSystemProperty.USER_NAME.value()).toString();

  /**
   * The default path, where worker store files.
   */
  public static final String DEFAULT_WORKER_WORKING_FOLDER = DEFAULT_VCLOUD_FOLDER + "/worker";

  /**
   * The default path, where master store files.
   */
  public static final String DEFAULT_MASTER_WORKING_FOLDER = DEFAULT_VCLOUD_FOLDER + "/master";

  public static final String DEFAULT_WEB_CLIENT_WORKING_FOLDER = DEFAULT_VCLOUD_FOLDER + "/client/web";

  public static final String OPTION_PREFIX = "--";

  public static final MemoryUnit SYSTEM_MEMORY = MemoryUnit.megabyte(256);

  public static final String LOG_FILEENDING = ".log";

  public static final TimeInterval WORKER_STATE_REQUEST_INTERVAL = TimeInterval.seconds(10);
}
