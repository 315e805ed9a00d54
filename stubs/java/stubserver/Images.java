/* Stand-in for the app's backend server (not served by any registry here): the picture files it serves. */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Real PNG bytes for the picture paths the server hands out (products, banners, categories,
 * avatars, detail pictures): one solid colour per path, chosen from the path's hash.
 */
final class Images {

    private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<String, byte[]>();

    private Images() {
    }

    static boolean isImagePath(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".gif")
                || p.endsWith(".webp") || p.endsWith(".bmp");
    }

    /** The colour used for a path, 0xRRGGBB. */
    static int colour(String path) {
        int h = path.hashCode();
        int r = 48 + ((h >>> 16) & 0xff) % 176;
        int g = 48 + ((h >>> 8) & 0xff) % 176;
        int b = 48 + (h & 0xff) % 176;
        return (r << 16) | (g << 8) | b;
    }

    static byte[] png(String path) throws IOException {
        byte[] cached = CACHE.get(path);
        if (cached != null) {
            return cached;
        }
        int w = 96;
        int h = 96;
        String p = path.toLowerCase();
        if (p.contains("/detail/")) {
            w = 320;
            h = 480;
        } else if (p.contains("/banner/")) {
            w = 320;
            h = 160;
        }
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = colour(path);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        byte[] data = out.toByteArray();
        CACHE.put(path, data);
        return data;
    }
}
