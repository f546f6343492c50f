/*
 * Holds one lazily created ClassLoader with no overrides, which is passed as the dex loader's
 * parent.
 */
package com.zennera.skyAnalytics.skyID.skySecure;

public class SkyClassLoader extends ClassLoader {

    private static SkyClassLoader single_instance=null;


    public static SkyClassLoader getInstance(){

        if (single_instance == null)
            single_instance = new SkyClassLoader();

        return single_instance;
    }
}
