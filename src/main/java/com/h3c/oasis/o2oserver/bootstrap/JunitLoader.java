/*
 * Loads and unloads an O2OServer in the current JVM through one shared instance. setImcHome sets
 * o2o.home to an existing directory. start otherwise falls back to the working directory, points
 * log4j at conf/log4j.properties under the home and loads the server; stop unloads it.
 */
package com.h3c.oasis.o2oserver.bootstrap;

import java.io.File;
import java.io.IOException;

public class JunitLoader {
    private static JunitLoader instance = new JunitLoader();

    public static JunitLoader getInstance() {
        return instance;
    }

    private O2OServer server;

    public void setImcHome(String home) {
        if (!new File(home).exists()) {
            throw new IllegalArgumentException("path doesnot exist, " + home);
        }
        System.setProperty("o2o.home", home);
    }

    public void start() {
        String o2oHome = System.getProperty("o2o.home");
        if (o2oHome == null || o2oHome.trim().length() == 0) {
            // new File("") resolves to the working directory once made canonical.
            File file = new File("");
            try
            {
                o2oHome = file.getCanonicalPath();
                System.setProperty("o2o.home", o2oHome);
            } catch (IOException e) {
                throw new IllegalArgumentException("setImcHome should be invoked first.");
            }
        }

        // load log4j
        try
        {
            // Needs the slf4j binding on the classpath; only its presence is checked. It is not
            // initialized here, as that would configure log4j before log4j.configuration is set.
            Class.forName("org.slf4j.impl.StaticLoggerBinder", false, JunitLoader.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("slf4j-log4j*.jar should be included in classpath.");
        }
        // Set before the O2OServer is created, so log4j reads this file when logging starts.
        System.setProperty("log4j.configuration", new File(o2oHome, "conf/log4j.properties").toURI()
                .toString());

        server = new O2OServer();
        server.load();
    }

    /**
     * Needs a prior start, since server is only assigned there.
     */
    public void stop() {
        server.unload();
    }
}
