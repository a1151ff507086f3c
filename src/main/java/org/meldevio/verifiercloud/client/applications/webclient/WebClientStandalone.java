/*
 * Runs an embedded Tomcat server that serves a web archive under /vcloud on port 8088 until the
 * process ends. main reads an optional --war=path argument (by default vcloud.war in the current
 * directory), registers a shutdown hook, wipes and recreates the tomcat working directory, then
 * starts the server and blocks on it.
 */
package org.meldevio.verifiercloud.client.applications.webclient;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.meldevio.verifiercloud.global.logging.LoggerBuilder;
import org.meldevio.verifiercloud.global.util.FileUtils;

/**
 * A program allowing to run the WebClient from a standalone application.
 */
public class WebClientStandalone {
    /**
     * Splits only at the first '=' and trims both parts, so "--war = a=b.war" yields key "--war"
     * and value "a=b.war".
     */
    private static final Splitter argSplitter = Splitter.on('=').limit(2).trimResults();
    private static final Path TOMCAT_WORKING_DIR = Paths.get("tomcat").toAbsolutePath();

    public static void main(String[] args) throws ServletException, LifecycleException, IOException {
        Path webClientWar = Paths.get("vcloud.war").toAbsolutePath();

        for(String arg : args) {
            List<String> tokens = argSplitter.splitToList(arg);
            // An argument without '=' fails here; any key other than --war, compared
            // case-insensitively, is rejected below.
            Preconditions.checkArgument(tokens.size() == 2, arg + " is not a key vlaue pair.");

            if (tokens.get(0).equalsIgnoreCase("--war")) {
                webClientWar = Paths.get(tokens.get(1)).toAbsolutePath();
            }
            else {
                throw new IllegalArgumentException();
            }
        }

        Tomcat tomcat = new Tomcat();

        // Registered before startup so that a normal JVM shutdown also stops the server and
        // deletes its working directory.
        addShutdownHook(tomcat);
        prepareTomcatWoringDir();
        startTomcat(webClientWar, tomcat);
    }

    private static void addShutdownHook(final Tomcat tomcat) {
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    tomcat.stop();
                    tomcat.destroy();
                    FileUtils.deleteDirectory(TOMCAT_WORKING_DIR, LoggerBuilder.create().build());
                } catch (LifecycleException | IOException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    private static void prepareTomcatWoringDir() throws IOException {
        // Created first so the delete always finds a directory; leftovers from a previous run are
        // then wiped and only an empty webapps folder is recreated.
        Files.createDirectories(TOMCAT_WORKING_DIR);
        FileUtils.deleteDirectory(TOMCAT_WORKING_DIR, LoggerBuilder.create().build());
        Files.createDirectories(TOMCAT_WORKING_DIR.resolve("webapps"));
    }

    private static void startTomcat(Path webClientWar, Tomcat tomcat) throws IOException, ServletException, LifecycleException {
        tomcat.setBaseDir(TOMCAT_WORKING_DIR.toString());
        tomcat.setPort(8088);
        tomcat.addWebapp("/vcloud", webClientWar.toString());
        tomcat.start();
        // Blocks the main thread until the server receives a shutdown command or the process ends.
        tomcat.getServer().await();
    }
}
