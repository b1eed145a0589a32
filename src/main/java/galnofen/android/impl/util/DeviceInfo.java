/*
 * Small device queries: the processor count reported by the runtime, and the text of a file read
 * line by line.
 */
package galnofen.android.impl.util;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DeviceInfo {
    public static int availableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Each line is appended with a newline, so non-empty content ends with one; on an IOException
     * the lines read so far are returned, or an empty string.
     */
    public static final String getDeviceInfoFromFile(String path) {
        String content = "";
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            while (true) {
                String line = file.readLine();
                if (line == null)
                    break;
                content = content + line + '\n';
            }

            return content;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Stream.close(file);
        }

        return content;
    }
}
