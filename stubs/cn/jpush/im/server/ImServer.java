/*
 * Stand-in for the IM server: a small HTTP server on the loopback address, on a port chosen at start, that
 * answers the commands' packets (POST /packet, see PacketService), the tasks' requests (RestApi) and media
 * downloads (MediaService) from the data it keeps (ServerData). The SDK reaches it through
 * ClientConfig.setServerUrl(server.url()).
 */
package cn.jpush.im.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public final class ImServer {
    private final HttpServer http;
    private final ServerData data = new ServerData();

    private ImServer(HttpServer http) {
        this.http = http;
    }

    public static ImServer start() throws IOException {
        ImServer server = new ImServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        server.http.createContext("/packet", new PacketService(server.data));
        RestApi.register(server.http, server.data);
        server.http.createContext("/media/", new MediaService(server.data));
        server.http.start();
        return server;
    }

    public String url() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    public ServerData data() {
        return data;
    }

    public void stop() {
        http.stop(0);
    }
}
