package org.meldevio.verifiercloud.master.workerside.bootstrapping;

import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.meldevio.verifiercloud.Modes;
import org.meldevio.verifiercloud.ProgramStartTest;
import org.meldevio.verifiercloud.VerifierCloud;
import org.meldevio.verifiercloud.global.util.system.SystemInformationUtils;

/**
 * The master copies its jar to the host of its WorkerInformation file and starts a worker there,
 * through the ssh/scp stand-in of stubs/. The test JVM's PATH is fixed, so the master runs in a
 * child process from a jar of the compiled classes (it starts no workers from a classes folder).
 */
public class StartWorkerOverSshTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void masterStartsWorkerOnHostOfWorkerFile() throws Exception {
    Path root = tmp.getRoot().toPath();
    Path config = root.resolve("config");
    Path remote = root.resolve("remote");
    Files.createDirectories(config.resolve("master"));
    Files.write(config.resolve("master/WorkerInformation"),
        ("localhost:off:" + remote + ":false\n").getBytes(Charsets.UTF_8));
    String clientPort = ProgramStartTest.freePort();
    ProcessBuilder builder = new ProcessBuilder("java", "-jar", programJar(root).toString(),
        "master", "--local-path", root.resolve("store").toString(),
        "--client-to-master-port", clientPort,
        "--worker-to-master-port", ProgramStartTest.freePort());
    builder.environment().put("PATH",
        Paths.get("stubs").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
    builder.environment().put("VCLOUD_CONFIG", config.toString());
    Process master = builder.redirectErrorStream(true)
        .redirectOutput(root.resolve("master.out").toFile()).start();
    try {
      Path output = root.resolve("summary.txt");
      String summary = "";
      for (int i = 0; i < 90 && !summary.contains("AVAILABLE"); i++) {
        Thread.sleep(1000);
        try {
          ProgramStartTest.start(Modes.INFOCLIENT, config, ImmutableMap.of("master", "localhost",
              "master-port", clientPort, "output", output.toString()));
          summary = new String(Files.readAllBytes(output), Charsets.UTF_8);
        } catch (Exception e) {
          // the master is not listening yet
        }
      }
      assertTrue(summary, summary.contains("AVAILABLE"));
      try (DirectoryStream<Path> logs = Files.newDirectoryStream(remote, "worker-*.log")) {
        assertTrue(logs.iterator().hasNext());
      }
    } finally {
      master.destroy(); // its shutdown hook stops the worker
      master.waitFor();
      // the stopped worker's process may linger a while; it is the one that runs from this folder
      ProcessHandle.allProcesses()
          .filter(p -> p.info().commandLine().orElse("").contains(remote.toString()))
          .forEach(ProcessHandle::destroy);
    }
  }

  /** A jar of the compiled classes whose manifest names the test's class path for the rest. */
  private static Path programJar(Path dir) throws Exception {
    Manifest manifest = new Manifest();
    Attributes attributes = manifest.getMainAttributes();
    attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    attributes.put(Attributes.Name.MAIN_CLASS, VerifierCloud.class.getName());
    StringBuilder classPath = new StringBuilder();
    for (String entry : Splitter.on(File.pathSeparator).split(System.getProperty("java.class.path"))) {
      if (entry.endsWith(".jar")) {
        classPath.append(Paths.get(entry).toUri()).append(' ');
      }
    }
    attributes.put(Attributes.Name.CLASS_PATH, classPath.toString());
    Path classes = SystemInformationUtils.getLocalProgramFile();
    Path jar = dir.resolve("vcloud.jar");
    try (OutputStream file = Files.newOutputStream(jar);
        JarOutputStream out = new JarOutputStream(file, manifest);
        Stream<Path> files = Files.walk(classes)) {
      for (Path path : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        out.putNextEntry(new JarEntry(classes.relativize(path).toString()));
        Files.copy(path, out);
      }
    }
    return jar;
  }
}
