/*
 * Turns a Base64 string supplied by a subclass into bytes, and writes them once to a file under
 * the app cache directory so callers can use the resource as a File. getFile delegates to
 * installIfNeeded, which calls getBytes only when the file is missing or empty. getBytes decodes
 * lazily and keeps the result in the bytes field for later calls.
 */
package galnofen.android.impl.ui.resource;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class FileResource implements Resource {

    /**
     * Decoded content, filled by the first getBytes call; while it is null or empty, the next call
     * decodes again.
     */
    private byte[] bytes;

    public abstract String getBase64();

    /**
     * Returns the file named by getName() inside a fixed folder under the cache directory, writing
     * the decoded bytes only when the file is missing or has length zero, so an existing non-empty
     * file is reused as it is.
     */
    private File installIfNeeded(final Context context) throws IOException {
        final String filePath = "/.galnofen/5.9.4/tmp/res/";
        final File tmpFolder = new File(context.getCacheDir(), filePath);

        if (!tmpFolder.exists()) {
            tmpFolder.mkdirs();
        }

        final File tmpResFile = new File(tmpFolder, getName());

        if (!tmpResFile.exists() || tmpResFile.length() <= 0) {
            tmpResFile.createNewFile();

            // If the file can't be written it is returned empty, and because its length stays zero
            // the next call tries to write it again.
            if (tmpResFile.canWrite()) {

                OutputStream outputStream = null;

                try {
                    outputStream = new BufferedOutputStream(new FileOutputStream(tmpResFile));
                    outputStream.write(getBytes());
                } finally {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            }
        }

        return tmpResFile;
    }

    @Override
    public byte[] getBytes() {
        // An empty decode result is not kept, so in that case every call decodes again.
        if (bytes == null || bytes.length <= 0) {
            bytes = Base64.decode(getBase64(), Base64.DEFAULT);
        }

        return bytes;
    }

    public File getFile(final Context context) throws IOException {
        return installIfNeeded(context);
    }
}
