/*
 * Installs app, service pack and hotfix bundles that all export p, then expects a class to come
 * from the hotfix when it has one, otherwise from the service pack.
 */
package com.hp.sd.hook;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

public class HotfixOrderTest {

    @Test
    public void hotfixWinsOverServicePackWhichWinsOverTheRest() throws Exception {
        Framework framework = Bundles.start();
        try {
            Bundles.install(framework, "com.hp.sd.base", null, "B").getResource("none");
            Bundle app = Bundles.install(framework, "com.hp.sd.app", null, "C", "D");
            Bundle servicePack = Bundles.install(framework, "com.hp.sd.servicepack", null, "C", "D");
            Bundle hotfix = Bundles.install(framework, "com.hp.sd.hotfix", null, "C");
            // Resolves each bundle before any class is loaded.
            for (Bundle bundle : new Bundle[] { app, servicePack, hotfix })
                bundle.getResource("none");

            assertEquals("com.hp.sd.hotfix", Bundles.from(app.loadClass("p.C")));
            // The hotfix defines only C, so D is expected from the service pack rather than the
            // app.
            assertEquals("com.hp.sd.servicepack", Bundles.from(app.loadClass("p.D")));
        } finally {
            framework.stop();
        }
    }
}
