/*
 * Answers each request by mapping its URI onto the root folder and refusing anything outside it or
 * not a regular file. It then returns either the whole file or one byte range, with the
 * Accept-Ranges and Content-Range headers a media player uses to seek. Both constructors start the
 * listener with NanoHTTPD's socket read timeout on daemon threads, so an instance serves as soon
 * as it exists.
 */
package com.mireren.onplay.video.cast.corhttpd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the files under wwwRoot over HTTP, whole or by a single "Range: bytes=a-b", on the
 * server of org.nanohttpd. The constructors start listening.
 */
public class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {
    /**
     * Matches a single range only: in "bytes=-n" group 1 is empty, in "bytes=n-" group 2 is empty,
     * and a list such as "bytes=0-1,5-9" does not match, so the whole file is sent.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final AndroidFile wwwRoot;

    public NanoHTTPD(InetSocketAddress inetSocketAddress, AndroidFile wwwRoot) throws IOException {
        super(inetSocketAddress.getHostString(), inetSocketAddress.getPort());
        this.wwwRoot = wwwRoot;
        start(SOCKET_READ_TIMEOUT, true);
    }

    public NanoHTTPD(int port, AndroidFile wwwRoot) throws IOException {
        super(port);
        this.wwwRoot = wwwRoot;
        start(SOCKET_READ_TIMEOUT, true);
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            // The URI is joined to the root as given; the check below compares canonical paths,
            // which resolve ".." and symbolic links, so a URI such as /../x ends outside the root
            // and gets 404.
            File file = new File(wwwRoot, session.getUri());
            // Only files inside the root are served.
            if (!file.getCanonicalFile().toPath().startsWith(wwwRoot.getCanonicalFile().toPath()) || !file.isFile()) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            }
            String mime = getMimeTypeForFile(file.getName());
            long length = file.length();
            // NanoHTTPD stores header names in lower case, so "range" finds a "Range" header.
            String range = session.getHeaders().get("range");
            Matcher m = range == null ? null : RANGE.matcher(range.trim());
            // No header, a header in another form, or "bytes=-" all get 200 with the whole file,
            // still advertising byte ranges.
            if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
                Response res = newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), length);
                res.addHeader("Accept-Ranges", "bytes");
                return res;
            }
            long start, end;
            // Suffix form: for 1000 bytes, "bytes=-100" gives 900-999, and "bytes=-5000" clamps
            // start to 0 and so sends the whole file as a range.
            if (m.group(1).isEmpty()) {
                // "bytes=-n" asks for the last n bytes.
                start = Math.max(0, length - Long.parseLong(m.group(2)));
                end = length - 1;
            } else {
                start = Long.parseLong(m.group(1));
                // An end past the file is cut to the last byte: with 1000 bytes, "bytes=200-5000"
                // gives 200-999 and "bytes=500-" gives 500-999.
                end = m.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(m.group(2)), length - 1);
            }
            // A start at or past the end, such as "bytes=1000-" on 1000 bytes, or a reversed range
            // such as "bytes=9-3", gets 416 with the total length; an empty file lands here for
            // any range.
            if (start >= length || start > end) {
                Response res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                res.addHeader("Content-Range", "bytes */" + length);
                return res;
            }
            InputStream in = new FileInputStream(file);
            in.skip(start);
            // Both ends are inclusive, so 200-999 sends 800 bytes.
            Response res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, in, end - start + 1);
            res.addHeader("Accept-Ranges", "bytes");
            res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            return res;
        } catch (IOException e) {
            // A failure after the checks, in resolving paths or opening the file, becomes a 500
            // with the exception text.
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }
}
