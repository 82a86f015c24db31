// Stand-in for the ERP web server (erp.vendor.example), which can't be had here. Run from the project
// root as `java stubs/ErpServer.java [port]`; it listens on 127.0.0.1, port 8080 unless given.
// GET serves the files in stubs/ (page.json, icon.png); POST takes a form-encoded result and answers
// {"url": "<its own address><path>?<the posted body>"}, the ERP page for what it received; anything
// else is a 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ErpServer {
    private static final Path ROOT = Paths.get("stubs").toAbsolutePath().normalize();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ErpServer::handle);
        server.start();
        System.out.println("ERP stand-in on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = ROOT.resolve(path.substring(1)).normalize();
        if (exchange.getRequestMethod().equals("GET") && file.startsWith(ROOT) && Files.isRegularFile(file)) {
            String type = path.endsWith(".json") ? "application/json" : path.endsWith(".png") ? "image/png"
                    : "application/octet-stream";
            reply(exchange, 200, type, Files.readAllBytes(file));
        } else if (exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + path + "?" + body;
            System.out.println("POST " + path + ": " + body);
            reply(exchange, 200, "application/json",
                    ("{\"url\": \"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
