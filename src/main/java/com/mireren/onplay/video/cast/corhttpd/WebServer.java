/*
 * A thin NanoHTTPD subclass whose two constructors pass either a socket address or a port, plus
 * the served root, straight to the parent.
 */
package com.mireren.onplay.video.cast.corhttpd;

import java.io.IOException;
import java.net.InetSocketAddress;

public class WebServer extends NanoHTTPD {

    public WebServer(InetSocketAddress inetSocketAddress, AndroidFile wwwRoot) throws IOException {
        super(inetSocketAddress, wwwRoot);
    }

    public WebServer(int port, AndroidFile wwwRoot) throws IOException {
        super(port, wwwRoot);
    }


}
