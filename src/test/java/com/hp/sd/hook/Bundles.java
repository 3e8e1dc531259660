/*
 * Test helper that starts an Equinox framework and builds small bundles on the fly for the hook
 * tests. Each bundle exports package p, whose classes each carry a FROM constant equal to the
 * bundle's symbolic name, so from() can tell which bundle supplied a loaded class. install writes
 * the sources, compiles them with the system Java compiler, adds a manifest, and then installs the
 * result by reference, either as a jar or as a plain directory.
 */
package com.hp.sd.hook;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.eclipse.osgi.launch.EquinoxFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

final class Bundles {

    /**
     * The nanoTime suffix gives each run its own directory, and every framework and bundle in that
     * run shares it.
     */
    static final File DIR = new File(System.getProperty("java.io.tmpdir"), "hook-" + System.nanoTime());

    /**
     * props holds alternating keys and values, so start("osgi.dev", url) adds one entry; an odd
     * count makes props[i + 1] throw. The extra entries are put after the defaults, so they can
     * override them.
     */
    static Framework start(String... props) throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put("osgi.java.profile", "JavaSE-1.8.profile");
        config.put("osgi.configuration.area", new File(DIR, "configuration").getPath());
        // Makes the framework discard cached state in the configuration area when it starts.
        config.put("osgi.clean", "true");
        for (int i = 0; i < props.length; i += 2)
            config.put(props[i], props[i + 1]);
        Framework framework = new EquinoxFactory().newFramework(config);
        framework.start();
        return framework;
    }

    // Installs by reference a bundle whose classes p.<name> hold FROM = symbolicName; a jar unless classesDir is set
    static Bundle install(Framework framework, String symbolicName, String classesDir, String... classes) throws Exception {
        File root = new File(DIR, symbolicName + "_1.0.0");
        File src = new File(DIR, "src/" + symbolicName + "/p");
        List<String> args = new ArrayList<String>();
        args.add("-d");
        // With classesDir null, classes are written directly under root, which later becomes the
        // jar's content.
        args.add(new File(root, classesDir == null ? "" : classesDir).getPath());
        for (String name : classes) {
            File file = new File(src, name + ".java");
            // For example, bundle "com.hp.sd.app" with name "C" produces p/C.java holding FROM =
            // "com.hp.sd.app".
            write(file.toPath(), "package p; public class " + name + " { public static final String FROM = \"" + symbolicName + "\"; }");
            args.add(file.getPath());
        }
        // Null stream arguments make the compiler use the process's standard streams.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0]));
        write(root.toPath().resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: "
                + symbolicName + "\nBundle-Version: 1.0.0\nExport-Package: p\n");
        File location = root;
        // Directory mode leaves the classes under classesDir inside root, which lets a dev
        // classpath entry such as bin point at them.
        if (classesDir == null) {
            location = new File(DIR, symbolicName + "_1.0.0.jar");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(location))) {
                // Zips every regular file under root, including the manifest, as the jar's
                // content.
                for (Path path : (Iterable<Path>) Files.walk(root.toPath()).filter(Files::isRegularFile)::iterator) {
                    // Entry names are relative to root and use '/' whatever the platform separator
                    // is.
                    zip.putNextEntry(new ZipEntry(root.toPath().relativize(path).toString().replace(File.separatorChar, '/')));
                    zip.write(Files.readAllBytes(path));
                }
            }
        }
        // A reference: location makes the framework read the jar or directory in place instead of
        // copying it.
        return framework.getBundleContext().installBundle("reference:" + location.toURI());
    }

    static void write(Path path, String text) throws Exception {
        Files.createDirectories(path.getParent());
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    static String from(Class<?> cls) throws Exception {
        return (String) cls.getField("FROM").get(null);
    }
}
