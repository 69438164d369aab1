/*
 * Stand-in for the app store's listing pages and the connectivity check, served on 127.0.0.1:
 * a HEAD of /store/apps/details?id=PACKAGE answers 200 for the packages it was given and 404 for
 * others; any other path answers 200.
 */
package com.privenex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoreServer {
    private static final Pattern ID = Pattern.compile("(?:^|&)id=([^&]+)");
    private final HttpServer mServer;

    /** Starts on a free port and lists the given packages. */
    public StoreServer(String... listedPackages) throws IOException {
        Set<String> listed = new HashSet<>(Arrays.asList(listedPackages));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int code = 200;
                if (exchange.getRequestURI().getPath().equals("/store/apps/details")) {
                    String query = exchange.getRequestURI().getQuery();
                    Matcher m = ID.matcher(query == null ? "" : query);
                    code = m.find() && listed.contains(m.group(1)) ? 200 : 404;
                }
                exchange.sendResponseHeaders(code, -1);
                exchange.close();
            }
        });
        mServer.start();
    }

    /** The address of this server, such as http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }
}
