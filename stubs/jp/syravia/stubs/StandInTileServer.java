package jp.syravia.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.osmdroid.http.HttpClientFactory;
import org.osmdroid.http.IHttpClientFactory;

/**
 * STAND-IN for the online standard-map tile server, which cannot be reached here. Installed through
 * osmdroid's HttpClientFactory hook, it answers each request for a tile URL ending in
 * z/x/y.png with a plain generated 256 px PNG tile (a pale fill, alternating like a chessboard, and
 * a grey border), and
 * any other request with 404. The start and the tests install it; the app itself does not.
 */
public class StandInTileServer implements IHttpClientFactory {

    private static final Pattern TILE = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)\\.png$");

    public static void install() {
        HttpClientFactory.setFactoryInstance(new StandInTileServer());
    }

    @Override
    public HttpClient createHttpClient() {
        return new CloseableHttpClient() {
            @Override
            protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) {
                return answer(request.getRequestLine().getUri());
            }

            @Override
            public HttpParams getParams() {
                return new BasicHttpParams();
            }

            @Override
            public ClientConnectionManager getConnectionManager() {
                return null;
            }

            @Override
            public void close() {
            }
        };
    }

    static Response answer(String uri) {
        Matcher tile = TILE.matcher(uri);
        if (!tile.matches()) {
            return new Response(HttpStatus.SC_NOT_FOUND, "Not Found");
        }
        Response response = new Response(HttpStatus.SC_OK, "OK");
        response.setEntity(new ByteArrayEntity(draw(Integer.parseInt(tile.group(2)) + Integer.parseInt(tile.group(3)))));
        return response;
    }

    /** Drawn with the JVM's own imaging, as a server would, not with the app's Android graphics. */
    private static byte[] draw(int parity) {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(parity % 2 == 0 ? new Color(250, 250, 250) : new Color(236, 239, 241));
        graphics.fillRect(0, 0, 256, 256);
        graphics.setColor(new Color(176, 190, 197));
        graphics.drawRect(0, 0, 255, 255);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }

    static class Response extends BasicHttpResponse implements CloseableHttpResponse {
        Response(int status, String reason) {
            super(HttpVersion.HTTP_1_1, status, reason);
        }

        @Override
        public void close() {
        }
    }
}
