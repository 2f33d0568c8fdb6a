// Stand-in for PRDownloader: initializing only keeps the configuration;
// nothing downloads through it.
package com.downloader;

import android.content.Context;

public class PRDownloader {
    public static PRDownloaderConfig config;

    public static void initialize(Context context) {
        initialize(context, PRDownloaderConfig.newBuilder().build());
    }

    public static void initialize(Context context, PRDownloaderConfig config) {
        PRDownloader.config = config;
    }
}
