/*
 * Wraps DexClassLoader to log its paths and each class, library and resource lookup. It keeps a
 * single instance, which both core loaders share. The loadClass overrides return classes this
 * loader has already loaded and delegate otherwise, logging which path answered.
 */
package com.zennera.skyAnalytics.skyID.skySecure;

import android.util.Log;

import dalvik.system.DexClassLoader;

import java.net.URL;
import java.util.Enumeration;

public class SkyDexClassLoader extends DexClassLoader {
    /**
     * Set by the first getInstance call and never replaced afterwards.
     */
    private static SkyDexClassLoader single_instance=null;

     public SkyDexClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent
        );
        Log.i("SkyDexClassLoader","dexPath "+dexPath);
        Log.i("SkyDexClassLoader","optimizedDirectory "+optimizedDirectory);
        Log.i("SkyDexClassLoader","librarySearchPath "+librarySearchPath);
        // parent must not be null, because toString() is called on it here.
        Log.i("SkyDexClassLoader","DexClassLoader "+parent.toString());
    }

    /**
     * The arguments are used only when no instance exists yet, so a later call with new paths
     * returns the original loader.
     */
    public static SkyDexClassLoader getInstance(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent){

        if (single_instance == null)
            single_instance = new SkyDexClassLoader(dexPath, optimizedDirectory, librarySearchPath, parent);

        return single_instance;
    }

    @Override
    public Class<?> findClass(String className) throws ClassNotFoundException {
        Log.i("SkyDexClassLoader","findClass:" + className);
        return super.findClass(className);
    }

    @Override
    public String findLibrary(String name) {
        Log.i("SkyDexClassLoader","findLibrary:" + name);
     return super.findLibrary(name);
    }

    @Override
    public URL findResource(String name) {
        Log.i("SkyDexClassLoader","findResource:" + name);
       return super.findResource(name);
    }

    @Override
    public Enumeration<URL> findResources(String name) {
        Log.i("SkyDexClassLoader","findResources:" + name);
        return super.findResources(name);
    }

    @Override
    public synchronized Package getPackage(String name) {
        Log.i("SkyDexClassLoader","getPackage:" + name);
        return super.getPackage(name);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        // A class this loader has already loaded is returned without delegating.
        Class<?> cls = super.findLoadedClass(name);
        if (cls != null){
            Log.d("SkyDexClassLoader","loadClass (findLoadedClass):" + name + "  " + cls.getName() + "  " + cls.getCanonicalName() + "  " + name + "  ");
            return cls;
        }
        // ClassLoader.loadClass(String) calls loadClass(name, false), which is overridden below,
        // so a miss here also writes the resolve log lines.
        cls= super.loadClass(name);
        Log.d("SkyDexClassLoader","loadClass (loadClass):" + name + "  " + cls.getName() + "  " + cls.getCanonicalName() + "  " + name + "  ");

        return cls;
    }

    @Override
    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Log.d("SkyDexClassLoader","loadClass (resolve):" + name + " : " + resolve);
       Class<?> cls = super.findLoadedClass(name);
        if (cls != null){
            Log.d("SkyDexClassLoader","loadClass resolve (findLoadedClass):" + name + "  " + cls.getName() + "  " + cls.getCanonicalName() + "  " + name + "  ");
            return cls;
        }
        // On a miss, the standard delegation asks the parent first and then searches this loader's
        // dex file.
        cls= super.loadClass(name,resolve);
        Log.d("SkyDexClassLoader","loadClass resolve (loadClass):" + name + "  " + cls.getName() + "  " + cls.getCanonicalName() + "  " + name + "  ");

        return cls;
    }
}
