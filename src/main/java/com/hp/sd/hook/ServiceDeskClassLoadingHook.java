/*
 * Routes class-loader creation for bundles whose symbolic name starts with "com.hp" to one shared
 * loader kept by DelegatingClassLoaderOSGI. The first such bundle creates that loader, and each
 * later one only records its bundle data and classpath in bundleClasspaths, keyed by bundle id.
 * When the shared loader's classpath manager asks for entries, addClassPathEntry walks the
 * recorded bundles in registration order and adds their dev and regular paths. It then sorts the
 * list so hotfix entries come first and service-pack entries second. Requests from any other
 * manager fall through to the inherited behavior.
 */
package com.hp.sd.hook;

import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.baseadaptor.HookConfigurator;
import org.eclipse.osgi.baseadaptor.HookRegistry;
import org.eclipse.osgi.baseadaptor.loader.BaseClassLoader;
import org.eclipse.osgi.baseadaptor.loader.ClasspathEntry;
import org.eclipse.osgi.baseadaptor.loader.ClasspathManager;
import org.eclipse.osgi.framework.adaptor.BundleProtectionDomain;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;
import org.eclipse.osgi.internal.baseadaptor.DevClassLoadingHook;
import org.eclipse.osgi.internal.baseadaptor.DevClassPathHelper;

public class ServiceDeskClassLoadingHook extends DevClassLoadingHook implements HookConfigurator {

    public static class BundleCPWrapper {
        BaseData data;
        String[] classpath;

        public BundleCPWrapper(BaseData data, String[] classpath) {
            this.data = data;
            this.classpath = classpath;
        }
    }

    /**
     * The insertion order of LinkedHashMap sets the order of the entry loop. Putting an existing
     * bundle id again replaces its wrapper but keeps its original position.
     */
    private Map<Long, BundleCPWrapper> bundleClasspaths = Collections.synchronizedMap(new LinkedHashMap<Long, BundleCPWrapper>());

    public ServiceDeskClassLoadingHook() {
    }

    @Override
    public BaseClassLoader createClassLoader(ClassLoader parent, ClassLoaderDelegate delegate, BundleProtectionDomain domain,
            BaseData data, String[] bundleclasspath) {
        // Returning null means this hook supplies no loader for bundles outside the "com.hp"
        // prefix.
        if (data.getBundle().getSymbolicName().startsWith("com.hp")) {
            return DelegatingClassLoaderOSGI.createSharedInstance(this, parent, delegate, domain, data, bundleclasspath);
        }
        return null;
    }

    @Override
    public boolean addClassPathEntry(ArrayList cpEntries, String cp, ClasspathManager hostmanager, BaseData sourcedata,
            ProtectionDomain sourcedomain) {

        // Am I the one invoking this method ?
        if (DelegatingClassLoaderOSGI.getSharedCPManager() != hostmanager) {
            // No, let default behavior handle it.
            return super.addClassPathEntry(cpEntries, cp, hostmanager, sourcedata, sourcedomain);
        }

        // Becomes true once any path of any recorded bundle yields an entry; the |= keeps an
        // earlier true.
        boolean result = false;

        // Order of entries may be important
        for (Entry<Long, BundleCPWrapper> clEntry : bundleClasspaths.entrySet()) {

            BundleCPWrapper bcw = clEntry.getValue();
            String[] classpath = bcw.classpath;
            BaseData bd = bcw.data;

            // Is it OK to include dev paths first ? see consequences of classpath comparator below.
            String[] devClassPath = DevClassPathHelper.inDevelopmentMode() ? DevClassPathHelper.getDevClassPath(bd.getSymbolicName()) : null;

            // Dev paths are added before the bundle's own paths, so they precede them among
            // entries of equal rank after the sort.
            if (devClassPath != null && devClassPath.length != 0)
                result |= addClasspath(cpEntries, hostmanager, devClassPath, bd, sourcedomain);

            result |= addClasspath(cpEntries, hostmanager, classpath, bd, sourcedomain);
        }

        // Rule : if an entry comes from the hotfix bundle always place it first in list, then service pack entries
        // Warn : default behavior delegates loading entry per entry, not source bundle per bundle,
        // this may be a problem (!). May have to handle overload "per bundle" rather than "per class inside bundle"
        Comparator<ClasspathEntry> comparator = new Comparator<ClasspathEntry>() {

            // Ranks entries as hotfix, then service pack, then the rest, and returns 0 within a
            // rank. For example, [other, servicepack, hotfix] sorts to [hotfix, servicepack,
            // other].
            public int compare(ClasspathEntry e1, ClasspathEntry e2) {
                if (isHotfixEntry(e1)) {
                    if (isHotfixEntry(e2))
                        return 0;

                    return -1;
                } else {
                    if (isHotfixEntry(e2))
                        return 1;

                    if (isServicePackEntry(e1)) {
                        if (isServicePackEntry(e2))
                            return 0;

                        return -1;
                    } else {
                        if (isServicePackEntry(e2))
                            return 1;
                    }
                }
                return 0;
            }

        };
        // Collections.sort is stable, so entries of equal rank keep the order the loop produced.
        // The sort covers every entry in cpEntries, including any that were there before this
        // call.
        Collections.sort(cpEntries, comparator);

        return result;
    }

    private static boolean isHotfixEntry(ClasspathEntry entry) {
        // The match is a case-insensitive substring test on the whole base file path, so the
        // marker can appear in any directory name, not just the file name.
        String filename = entry.getBundleFile().getBaseFile().toString().toLowerCase();
        return filename.contains("com.hp.sd.hotfix");
    }

    private static boolean isServicePackEntry(ClasspathEntry entry) {
        String filename = entry.getBundleFile().getBaseFile().toString().toLowerCase();
        return filename.contains("com.hp.sd.servicepack");
    }

    private boolean addClasspath(ArrayList cpEntries, ClasspathManager hostmanager, String[] classpath, BaseData bd,
            ProtectionDomain sourcedomain) {
        boolean result = false;
        for (String cpath : classpath) {
            // The path is first resolved inside the bundle. Only when that adds nothing does it
            // try an external classpath location through the host manager.
            if (ClasspathManager.addClassPathEntry(cpEntries, cpath, hostmanager, bd, sourcedomain))
                result = true;
            else {
                ClasspathEntry entry = hostmanager.getExternalClassPath(cpath, bd, sourcedomain);
                if (entry != null) {
                    cpEntries.add(entry);
                    result = true;
                }
            }
        }
        return result;
    }

    public void addBundleClasspath(Long key, BundleCPWrapper bcw) {
        bundleClasspaths.put(key, bcw);
    }

    @Override
    public void addHooks(HookRegistry hookRegistry) {
        // Registers a new instance, so the bundleClasspaths filled during loading belong to that
        // registered hook, not to this configurator.
        hookRegistry.addClassLoadingHook(new ServiceDeskClassLoadingHook());
    }
}
