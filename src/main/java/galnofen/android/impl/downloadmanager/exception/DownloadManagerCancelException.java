package galnofen.android.impl.downloadmanager.exception;

/**
 * A download that was cancelled; its partial file is gone.
 */
public class DownloadManagerCancelException extends DownloadManagerException {
    public DownloadManagerCancelException(String message) {
        super(message);
    }
}
