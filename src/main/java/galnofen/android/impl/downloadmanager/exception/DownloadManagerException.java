package galnofen.android.impl.downloadmanager.exception;

import galnofen.android.GalnofenException;

/**
 * A download that did not complete: a transport error, a refused response or a checksum mismatch.
 */
public class DownloadManagerException extends GalnofenException {
    public DownloadManagerException(String message) {
        super(message);
    }
}
