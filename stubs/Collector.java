// Stand-in for the reporting server, which can't be had here: a small collector on 127.0.0.1 that
// takes each POST from the SDK, decodes its Base64 body, prints one line a record with the record id
// from the X-Record-Id header, and answers 200. Run: java stubs/Collector.java 8099
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Collector {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8099");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String text = new String(Base64.getDecoder().decode(body.trim()), StandardCharsets.UTF_8);
                if (!"POST".equals(exchange.getRequestMethod())) status = 405;
                else System.out.println("record " + exchange.getRequestHeaders().getFirst("X-Record-Id") + ": " + text);
            } catch (IllegalArgumentException e) {
                status = 400;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("collector listening on http://127.0.0.1:" + port + "/");
    }
}
