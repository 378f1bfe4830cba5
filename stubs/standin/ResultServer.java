// Stand-in for the result server, which can't be reached here: an HTTP server on loopback whose
// POST /dtuResultUp2 judges an upload, one check per field a result needs. Usage: ResultServer <port>
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ResultServer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/dtuResultUp2", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("dtuResultUp2 " + body);
            JsonObject upload = JsonParser.parseString(body).getAsJsonObject();
            JsonArray checkList = new JsonArray();
            boolean result = true;
            for (String name : new String[]{"MAC", "VERSION"}) {
                JsonElement value = upload.get(name);
                boolean passed = value != null && !value.getAsString().isEmpty();
                JsonObject check = new JsonObject();
                check.addProperty("name", name);
                check.addProperty("checkResult", passed);
                checkList.add(check);
                result &= passed;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("result", result);
            answer.add("checkList", checkList);
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }
}
