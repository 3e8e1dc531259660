/*
 * Checks that in development mode, with dev.properties mapping com.hp.sd.dev to bin, the class
 * read from that bundle's bin directory is defined by the loader stored in the
 * com.hp.sd.hook.classloader system property.
 */
package com.hp.sd.hook;

import static org.junit.Assert.assertSame;

import java.io.File;

import org.junit.Test;
import org.osgi.framework.launch.Framework;

public class DevModeTest {

    @Test
    public void devClasspathOfAnHpBundleIsInTheSharedLoader() throws Exception {
        File devProperties = new File(Bundles.DIR, "dev.properties");
        Bundles.write(devProperties.toPath(), "com.hp.sd.dev=bin\n");
        Framework framework = Bundles.start("osgi.dev", devProperties.toURI().toString());
        try {
            // Loading a resource forces the base bundle to resolve before the dev bundle is
            // installed.
            Bundles.install(framework, "com.hp.sd.base", null, "B").getResource("none");
            Class<?> cls = Bundles.install(framework, "com.hp.sd.dev", "bin", "C").loadClass("p.C");

            assertSame(System.getProperties().get("com.hp.sd.hook.classloader"), cls.getClassLoader());
        } finally {
            framework.stop();
        }
    }
}
