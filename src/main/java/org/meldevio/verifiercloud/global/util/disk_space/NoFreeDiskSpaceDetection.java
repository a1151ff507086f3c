package org.meldevio.verifiercloud.global.util.disk_space;

/**
 * start begins periodic free-space checks; stop ends them.
 */
public interface NoFreeDiskSpaceDetection {

  void start();


  void stop();
}
