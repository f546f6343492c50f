/*
 * Creates one shared CoreClassLoader lazily, on the first getInstance call, and returns it on
 * every later call.
 */
package com.zennera.skyAnalytics.skyID.loader;

public class CoreClassLoader extends ClassLoader {

    private static CoreClassLoader instance = null;

    public static CoreClassLoader getInstance() {
        if (instance == null) {
            instance = new CoreClassLoader();
        }
        return instance;
    }
}
