// Stand-in for the platform's API server (not available here): placeholder media made in code,
// PNG pictures (a vertical shade of one colour), a one-colour GIF, and a few bytes standing in
// for a video.
package server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Media {

    /** The file for a media entry of data/media.json: {w, h, color} for .png/.gif, {text} else. */
    static byte[] make(String name, Map<String, Object> spec) throws Exception {
        if (name.endsWith(".png") || name.endsWith(".gif")) {
            int w = ((Number) spec.get("w")).intValue();
            int h = ((Number) spec.get("h")).intValue();
            int rgb = Integer.parseInt(((String) spec.get("color")).substring(1), 16);
            return name.endsWith(".png") ? png(w, h, rgb) : gif(w, h, rgb);
        }
        return String.valueOf(spec.get("text")).getBytes(StandardCharsets.UTF_8);
    }

    static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static byte[] png(int w, int h, int rgb) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0); // filter: none
                double shade = 1.0 - 0.35 * y / Math.max(1, h - 1);
                for (int x = 0; x < w; x++) {
                    z.write((int) (((rgb >> 16) & 255) * shade));
                    z.write((int) (((rgb >> 8) & 255) * shade));
                    z.write((int) ((rgb & 255) * shade));
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        int32(ihdr, w);
        int32(ihdr, h);
        ihdr.write(new byte[]{8, 2, 0, 0, 0}); // 8 bits, RGB
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        int32(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** A one-colour GIF; the LZW stream sends a clear code after every two pixels so the codes
     *  stay 3 bits wide and no dictionary is needed. */
    private static byte[] gif(int w, int h, int rgb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("GIF89a".getBytes(StandardCharsets.US_ASCII));
        int16(out, w);
        int16(out, h);
        out.writeBytes(new byte[]{(byte) 0x80, 0, 0}); // global table of 2 colours
        out.writeBytes(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, -1, -1, -1});
        out.write(0x2c);
        int16(out, 0);
        int16(out, 0);
        int16(out, w);
        int16(out, h);
        out.write(0);
        out.write(2); // minimum code size
        ByteArrayOutputStream lzw = new ByteArrayOutputStream();
        int bits = 0, nbits = 0;
        int pixels = w * h;
        for (int p = 0; p <= pixels; p++) {
            int code = p == pixels ? 5 : (p % 2 == 0 ? 4 : -1); // EOI at the end, clear before each pair
            for (int c : code == 4 ? new int[]{4, 0} : code == 5 ? new int[]{5} : new int[]{0}) {
                bits |= c << nbits;
                nbits += 3;
                while (nbits >= 8) {
                    lzw.write(bits & 255);
                    bits >>= 8;
                    nbits -= 8;
                }
            }
        }
        if (nbits > 0) lzw.write(bits & 255);
        byte[] data = lzw.toByteArray();
        for (int off = 0; off < data.length; off += 255) {
            int len = Math.min(255, data.length - off);
            out.write(len);
            out.write(data, off, len);
        }
        out.write(0);
        out.write(0x3b);
        return out.toByteArray();
    }

    private static void int16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }
}
