// Stand-in for the app's update server, on 127.0.0.1:
// java stubs/UpdateServer.java PORT NEWEST REMARK FILEPATH
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
    }

    public static HttpServer start(int port, String newest, String remark, String filePath) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/manager/bonusTool/checkUpdate.do", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            System.out.println(query);
            String body = ("&" + query + "&").contains("&ver=" + newest + "&") ? "{}"
                    : "{\"remark\":" + quote(remark) + ",\"filePath\":" + quote(filePath) + "}";
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
