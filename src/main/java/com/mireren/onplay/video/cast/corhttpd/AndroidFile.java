/*
 * A plain File for a path; CorHttpd hands one to WebServer as the folder to serve.
 */
package com.mireren.onplay.video.cast.corhttpd;

import java.io.File;

/**
 * The folder a WebServer serves its files from.
 */
public class AndroidFile extends File {

    public AndroidFile(String path) {
        super(path);
    }
}
