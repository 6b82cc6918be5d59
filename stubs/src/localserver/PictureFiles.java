/*
 * Stand-in for the picture folders of the app's server (they cannot be had here): GET
 * <PATH>/<file> answers a stored picture and <PATH>/thumbnails/<file> its thumbnail. PATH matches
 * the app's settings server_picture_path / server_picture_dir_name / server_thumbnail_dir_name.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;

final class PictureFiles implements HttpHandler {
    static final String PATH = "/disaster/pictures/";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String rest = exchange.getRequestURI().getPath().substring(PATH.length());
        boolean thumbnail = rest.startsWith("thumbnails/");
        String fileName = thumbnail ? rest.substring("thumbnails/".length()) : rest;
        byte[] data = fileName.startsWith("spot_") ? SpotPosts.pictureFile(fileName, thumbnail) : CommentCommands.pictureFile(fileName, thumbnail);
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
