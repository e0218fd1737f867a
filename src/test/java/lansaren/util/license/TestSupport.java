package lansaren.util.license;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A loopback HTTP server that answers every request with one status and body, and a way to run a
 * main class in its own JVM with a given environment.
 */
final class TestSupport {
    static final class Server implements AutoCloseable {
        final HttpServer http;
        final List<String> paths = new ArrayList<String>();
        final List<Headers> headers = new ArrayList<Headers>();

        Server(int status, String body) throws IOException {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                synchronized (this) {
                    paths.add(exchange.getRequestURI().getPath());
                    headers.add(exchange.getRequestHeaders());
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            http.start();
        }

        String url() {
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/license";
        }

        @Override
        public void close() {
            http.stop(0);
        }
    }

    /**
     * Runs mainClass with this JVM's class path and the https proxy settings of the build; returns
     * "exit=N" followed by what it printed.
     */
    static String runJava(Map<String, String> env, Class<?> mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("-Dhttps.proxyHost=" + System.getProperty("https.proxyHost"));
        command.add("-Dhttps.proxyPort=" + System.getProperty("https.proxyPort"));
        command.add(mainClass.getName());
        command.addAll(List.of(args));

        File output = File.createTempFile("run", ".txt");
        output.deleteOnExit();
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output);
        builder.environment().putAll(env);
        int exit = builder.start().waitFor();
        return "exit=" + exit + "\n" + new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
    }
}
