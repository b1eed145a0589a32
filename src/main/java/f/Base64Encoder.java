package f;

/**
 * Base64 with the URL-safe alphabet and padding, for platforms without android.util.Base64.
 */
public class Base64Encoder {
    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    /**
     * @param wrap true breaks the output into lines of 76 characters, as MIME does
     */
    public static byte[] encode(byte[] data, boolean wrap) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < data.length; i += 3) {
            int b = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                b |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                b |= data[i + 2] & 0xFF;
            }
            out.append(ALPHABET[(b >> 18) & 63]).append(ALPHABET[(b >> 12) & 63]);
            out.append(i + 1 < data.length ? ALPHABET[(b >> 6) & 63] : '=');
            out.append(i + 2 < data.length ? ALPHABET[b & 63] : '=');
            if (wrap && (i / 3 + 1) % 19 == 0) {
                out.append('\n');
            }
        }
        return out.toString().getBytes();
    }
}
