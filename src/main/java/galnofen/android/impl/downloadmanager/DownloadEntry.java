package galnofen.android.impl.downloadmanager;

import java.io.File;

/**
 * What a DownloadManagerCallback is told of a download: the entry as it was at that moment.
 */
public class DownloadEntry {
    private final String fileName;
    private final String url;
    private final File downloadFile;
    private final Entry.STATUS status;

    public DownloadEntry(Entry entry) {
        fileName = entry.getFileName();
        url = entry.getUrl();
        downloadFile = entry.getDownloadFile();
        status = entry.getStatus();
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public File getDownloadFile() {
        return downloadFile;
    }

    public Entry.STATUS getStatus() {
        return status;
    }
}
