/*
 * Stand-in for the licence server, which is outside code and cannot be had here. It always
 * refuses: every ".../getlicense/<serial>" request gets 402 Payment Required, any other path 404.
 * It grants nothing and holds no key. Listens on 127.0.0.1 only.
 *
 * Run: java stubs/LicenseServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LicenseServer {
    public static void main (String[] args) throws IOException {
        int port = Integer.parseInt (args[0]);
        HttpServer server = HttpServer.create (new InetSocketAddress ("127.0.0.1", port), 0);
        server.createContext ("/", LicenseServer::handle);
        server.start ();
        System.out.println ("Licence server stand-in on http://127.0.0.1:" + port + "/license (refuses every request)");
    }

    private static void handle (HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI ().getPath ();
        int pos = path.lastIndexOf ("/getlicense/");
        int status = 404;

        if (pos >= 0) {
            status = 402;
            Map<String, List<String>> headers = new TreeMap<> ();
            exchange.getRequestHeaders ().forEach ((name, values) -> {
                if (name.toLowerCase ().startsWith ("lansaren-"))
                    headers.put (name, values);
            });
            System.out.println ("serial " + path.substring (pos + "/getlicense/".length ()) + " " + headers + " -> 402");
        }

        exchange.sendResponseHeaders (status, -1);
        exchange.close ();
    }
}
