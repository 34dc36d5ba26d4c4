package com.garrobex.nuanceshim;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the prediction engine's language-pack download server, which can't be had: a plain
 * HTTP server on this machine's loopback address that serves the packs ("&lt;language&gt;.words")
 * lying in a folder. "/index" lists one pack a line, tab-separated: its language, its version
 * (the file's modification time in milliseconds), the SHA-256 of its bytes and its size, as they
 * were when the server started; "/&lt;language&gt;.words" serves the pack. NuanceSession downloads
 * from it. Run: {@code java stubs/com/garrobex/nuanceshim/PackServer.java stubs/packs 8080}
 */
public final class PackServer {
    private final HttpServer server;

    /** Serves the packs of the folder on the port (0: any free one). */
    public PackServer(File folder, int port) throws IOException {
        final StringBuilder index = new StringBuilder();
        final Set<String> packs = new HashSet<>();
        final File[] files = folder.listFiles();
        if (files == null) {
            throw new IOException("no folder " + folder);
        }
        for (File file : files) {
            final String name = file.getName();
            if (name.endsWith(".words")) {
                final byte[] bytes = Files.readAllBytes(file.toPath());
                index.append(name, 0, name.length() - ".words".length()).append('\t')
                        .append(file.lastModified()).append('\t').append(sha256(bytes)).append('\t')
                        .append(bytes.length).append('\n');
                packs.add(name);
            }
        }
        final byte[] indexBytes = index.toString().getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                final String name = exchange.getRequestURI().getPath().substring(1);
                final byte[] body = name.equals("index") ? indexBytes
                        : packs.contains(name) ? Files.readAllBytes(new File(folder, name).toPath()) : null;
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
            }
        });
        server.start();
    }

    /** The base URL that NuanceSession.SERVER_URL_PROPERTY takes. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static String sha256(byte[] bytes) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Arguments: the packs' folder and the port. */
    public static void main(String[] args) throws IOException {
        final PackServer server = new PackServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " at " + server.getUrl());
    }
}
