/*
 * Runs a JDK HTTP server on a loopback port for the tests: serve registers a fixed body under a
 * path and returns its URL, url only builds one, and tagged makes an ID3v1-tagged body.
 */
package com.tellabex.rayyan;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/** Serves files over HTTP on 127.0.0.1 for the tests; a path it was not given answers 404. */
final class TrackServer implements AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which url reads back.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    TrackServer() throws IOException {
        server.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    String serve(String name, String type, byte[] body) {
        server.createContext("/" + name, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return url(name);
    }

    /** An audio file whose ID3v1 tag holds the title, artist, album and comment given. */
    static byte[] tagged(String title, String artist, String album, String comment) {
        // 1000 filler bytes, then the 128-byte ID3v1 tag at the file's end: 127 bytes formatted,
        // genre byte zero. Fields over 30 characters aren't cut.
        byte[] file = new byte[1128];
        byte[] tag = String.format("TAG%-30s%-30s%-30s2020%-30s", title, artist, album, comment).getBytes();
        System.arraycopy(tag, 0, file, 1000, tag.length);
        return file;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
