/*
 * Hex-encodes byte arrays and computes message digests, either of a file's content or of a
 * string's UTF-8 bytes, returning them as lowercase hex. The algorithm name is passed straight to
 * MessageDigest.getInstance, and both hash methods return null when the algorithm is unknown.
 */
package galnofen.android.impl.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Conversion {
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Each byte becomes two lowercase hex digits, high nibble first; e.g. byte -1 gives ff, byte
     * 10 gives 0a, and an empty array gives an empty string.
     */
    public static String convertStringToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns the signed byte into 0..255 so the right shift brings in no
            // sign bits.
            int v = bytes[j] & 0xFF;

            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Reads the whole file through a DigestInputStream so the digest is updated as bytes pass, and
     * returns null on any exception while opening, reading or closing.
     */
    public static String hash(File file, String algorithm) {
        DigestInputStream in = null;
        BufferedInputStream bis = null;
        FileInputStream fis = null;
        String result = null;

        try {
            final MessageDigest md = MessageDigest.getInstance(algorithm);

            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis, 1024);
            in = new DigestInputStream(bis, md);
            byte[] buffer = new byte[1024];

            // The loop body is empty on purpose: reading alone feeds the digest, and the buffer
            // contents are thrown away.
            while (in.read(buffer) != -1)
                ;

            result = Conversion.convertStringToHex(in.getMessageDigest().digest());
        } catch (Exception e) {
            // Unreadable file or unknown algorithm: no hash
        } finally {
            try {
                in.close();
                bis.close();
                fis.close();
            } catch (Exception e) {
                // Any exception while closing the three streams makes the result null, even after
                // a digest was computed.
                result = null;
            }
        }

        return result;
    }

    /**
     * Digests the UTF-8 bytes of name in one update; e.g. the same name and algorithm always give
     * the same hex string.
     */
    public static String hash(String name, String algorithm) {

        try {
            MessageDigest md5 = MessageDigest.getInstance(algorithm);

            byte[] nameBytes = name.getBytes("UTF-8");
            md5.update(nameBytes, 0, nameBytes.length);

            return Conversion.convertStringToHex(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }
}
