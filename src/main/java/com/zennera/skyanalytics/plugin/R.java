package com.zennera.skyanalytics.plugin;

public final class R {
    private R() {

    }
}
