/*
 * Checks that two com.hp.sd bundles defining the same class p.C both get one
 * DelegatingClassLoaderOSGI, the same one stored in the com.hp.sd.hook.classloader system
 * property. A bundle with another name keeps its own loader.
 */
package com.hp.sd.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.osgi.framework.launch.Framework;

public class SharedLoaderTest {

    @Test
    public void hpBundlesShareOneLoaderAndOthersKeepTheirOwn() throws Exception {
        Framework framework = Bundles.start();
        try {
            Class<?> first = Bundles.install(framework, "com.hp.sd.first", null, "C").loadClass("p.C");
            Class<?> second = Bundles.install(framework, "com.hp.sd.second", null, "C").loadClass("p.C");
            Class<?> other = Bundles.install(framework, "org.example.other", null, "C").loadClass("p.C");

            assertTrue(first.getClassLoader() instanceof DelegatingClassLoaderOSGI);
            assertSame(first.getClassLoader(), second.getClassLoader());
            assertSame(first.getClassLoader(), System.getProperties().get("com.hp.sd.hook.classloader"));
            assertNotSame(first.getClassLoader(), other.getClassLoader());
            // Confirms that the other bundle's C is its own class and is not supplied through the
            // shared loader.
            assertEquals("org.example.other", Bundles.from(other));
        } finally {
            framework.stop();
        }
    }
}
