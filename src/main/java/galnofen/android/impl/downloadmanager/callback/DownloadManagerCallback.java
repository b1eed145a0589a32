package galnofen.android.impl.downloadmanager.callback;

import galnofen.android.Callback;
import galnofen.android.impl.downloadmanager.DownloadEntry;
import galnofen.android.impl.downloadmanager.exception.DownloadManagerException;

/**
 * Told of each download on the default and system channels, on the download thread.
 */
public interface DownloadManagerCallback extends Callback {
    void onDownloadStart(DownloadEntry entry);

    /**
     * @param progress 0 to 99 while downloading, 100 once the whole file is on disk
     */
    void onDownloadProgressChange(DownloadEntry entry, int progress);

    void onDownloadPause(DownloadEntry entry);

    /**
     * @param exception null when the file is complete and matches its checksum, else why not
     */
    void onDownloadFinish(DownloadEntry entry, DownloadManagerException exception);
}
