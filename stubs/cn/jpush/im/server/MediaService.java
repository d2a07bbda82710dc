/*
 * Part of the IM server stand-in (see ImServer): GET /media/{media id} answers the bytes of a media file
 * that the server keeps (ServerData.media), 404 when it keeps none under that id.
 */
package cn.jpush.im.server;

import java.io.IOException;
import java.io.OutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class MediaService implements HttpHandler {
    private final ServerData data;

    MediaService(ServerData data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] file = data.media.get(exchange.getRequestURI().getPath().substring("/media/".length()));
        exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (file != null) {
                out.write(file);
            }
        }
    }
}
