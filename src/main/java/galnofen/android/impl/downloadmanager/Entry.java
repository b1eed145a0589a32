package galnofen.android.impl.downloadmanager;

import java.io.File;

import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One download: where it comes from, the file it goes to, and what the server said of it. save()
 * keeps it as JSON in the SDK's Store under its file name, so a paused download can be resumed
 * after the app restarts.
 */
public class Entry {
    public enum STATUS {
        DOWNLOADING,
        DOWNLOADED,
    }

    private static final Logger LOGGER = new Logger(Entry.class);

    private final Store store;
    private final File directory;
    private final String fileName;
    private String url;
    private String checksum;
    private boolean resumable;
    private STATUS status;
    private long contentLength = -1;
    private String contentType;
    private long expiry;
    private JSONObject httpResponseHeader;

    /**
     * @param checksum the file's lowercase hex MD5, or null to accept any content
     */
    Entry(Store store, File directory, String fileName, String url, String checksum, boolean resumable) {
        this.store = store;
        this.directory = directory;
        this.fileName = fileName;
        this.url = url;
        this.checksum = checksum;
        this.resumable = resumable;
    }

    /**
     * The entry saved under the file name; its url is null when none is saved.
     */
    Entry(Store store, File directory, String fileName) {
        this(store, directory, fileName, null, null, false);
        String saved = store.get(fileName, this);
        if (saved != null) {
            try {
                JSONObject json = new JSONObject(saved);
                url = json.getString("url");
                checksum = json.optString("checksum", null);
                resumable = json.optBoolean("resumable");
                status = json.has("status") ? STATUS.valueOf(json.getString("status")) : null;
                contentLength = json.optLong("contentLength", -1);
                contentType = json.optString("contentType", null);
                expiry = json.optLong("expiry");
                httpResponseHeader = json.optJSONObject("httpResponseHeader");
            } catch (JSONException e) {
                LOGGER.e("Cannot read the saved download " + fileName, e);
            }
        }
    }

    public void save() {
        try {
            JSONObject json = new JSONObject().put("url", url).put("checksum", checksum)
                    .put("resumable", resumable).put("status", status)
                    .put("contentLength", contentLength).put("contentType", contentType)
                    .put("expiry", expiry).put("httpResponseHeader", httpResponseHeader);
            store.save(fileName, json.toString(), this);
        } catch (JSONException e) {
            LOGGER.e("Cannot save the download " + fileName, e);
        }
    }

    /**
     * Forgets the saved entry and, when asked, deletes its file.
     */
    public void delete(boolean deleteFile) {
        store.save(fileName, null, this);
        if (deleteFile) {
            getDownloadFile().delete();
        }
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public File getDownloadFile() {
        return new File(directory, fileName);
    }

    public String getChecksum() {
        return checksum;
    }

    public boolean isResumable() {
        return resumable;
    }

    public STATUS getStatus() {
        return status;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public void setHttpResponseHeader(JSONObject httpResponseHeader) {
        this.httpResponseHeader = httpResponseHeader;
    }
}
