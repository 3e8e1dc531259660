package com.hp.sd.hook;

import java.security.ProtectionDomain;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.baseadaptor.loader.BaseClassLoader;
import org.eclipse.osgi.baseadaptor.loader.ClasspathManager;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;
import org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader;

/**
 * One loader is shared by every bundle routed here. Later bundles add their classpaths to it
 * instead of getting their own loader.
 */
public class DelegatingClassLoaderOSGI extends DefaultClassLoader {

    private static final String HOOK_KEY = "com.hp.sd.hook.classloader";

    /**
     * Set by the first createSharedInstance call and never reset.
     */
    private static DefaultClassLoader sharedInstance;

    public static BaseClassLoader createSharedInstance(ServiceDeskClassLoadingHook cpHook,
            ClassLoader parent, ClassLoaderDelegate delegate, ProtectionDomain domain,
            BaseData bundledata, String[] classpath) {

        // First bundle to be loaded by our hook creates a new class loader, other bundles will just
        // merge their own classpath to this one
        if (sharedInstance == null) {
            sharedInstance = new DelegatingClassLoaderOSGI(parent, delegate, domain, bundledata, classpath);

            // Putting our shared instance in a system-wide property so that it can be reused by other class loaders
            System.getProperties().put(HOOK_KEY, sharedInstance);
        } else {
            // A later bundle's parent, delegate and domain are not used. Only its data and
            // classpath are kept for merging.
            cpHook.addBundleClasspath(bundledata.getBundleID(), new ServiceDeskClassLoadingHook.BundleCPWrapper(bundledata, classpath));
        }

        return sharedInstance;
    }

    public static ClasspathManager getSharedCPManager() {

        if (sharedInstance != null) {
            return sharedInstance.getClasspathManager();
        }

        // Null until a first bundle has gone through createSharedInstance.
        return null;
    }

    public DelegatingClassLoaderOSGI(ClassLoader parent, ClassLoaderDelegate delegate, ProtectionDomain domain,
            BaseData bundledata, String[] classpath) {

        super(parent, delegate, domain, bundledata, classpath);
    }

}
