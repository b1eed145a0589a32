/*
 * Downloads one Entry's URL into its local file over HttpURLConnection, resuming with a Range
 * request when asked and when the entry is resumable. It reports start, progress, pause and finish
 * to the DownloadManagerCallback found through the CallbackCenter. The constructor wraps
 * doDownload in a Runnable that holds the shared ReentrantLock, so tasks sharing one lock download
 * one at a time, and it registers the task on the system channel. The Runnable reaches the
 * executor only when onUpdateNetworkStatus reports online. While running, the task sits in the
 * shared taskMap under its file name, and the pause and cancel flags are polled between buffer
 * reads.
 */
package galnofen.android.impl.downloadmanager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.NetworkStatus;
import galnofen.android.impl.UpdateNetworkStatusCallback;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.downloadmanager.callback.DownloadManagerCallback;
import galnofen.android.impl.downloadmanager.exception.DownloadManagerCancelException;
import galnofen.android.impl.downloadmanager.exception.DownloadManagerException;
import galnofen.android.impl.util.Conversion;
import galnofen.android.impl.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTask implements UpdateNetworkStatusCallback {
    public enum MODE {
        START,
        RESUME,
    };
    
    /**
     * Progress events fire only when progress climbs by more than this many points over the last
     * report, so from 0 the first event comes at 11.
     */
    private static final int PROGRESS_REPORT_INTERVAL = 10; // 10%
    private static final int BUFFER_SIZE = 1024 * 8; // 8KB
    private static final Logger LOGGER = new Logger(DownloadTask.class);

    private Entry entry;
    private AtomicBoolean shouldPause = new AtomicBoolean(false);
    private AtomicBoolean shouldCancel = new AtomicBoolean(false);
    private ConcurrentHashMap<String, DownloadTask> taskMap;
    private CallbackCenter callbackCenter;
    private Runnable runnable;
    private ThreadPoolExecutor threadPoolExecutor;
    private ReentrantLock lock;
    /**
     * The resume the caller asked for; doDownload clears it when the entry reports itself not
     * resumable.
     */
    private boolean isResume = false;

    public DownloadTask(final ReentrantLock lock, final Entry entry, CallbackCenter callbackCenter, ConcurrentHashMap<String,DownloadTask> taskMap, boolean isResume, ThreadPoolExecutor threadPoolExecutor) {
        this.lock = lock;
        this.entry = entry;
        this.callbackCenter = callbackCenter;
        this.taskMap= taskMap;
        this.isResume = isResume;
        this.threadPoolExecutor = threadPoolExecutor;

        // Anything doDownload throws is reported here as a failed finish, and the lock is released
        // on every path.
        runnable = new Runnable() {
            @Override
            public void run() {
                lock.lock();
                try {
                    doDownload(entry);
                }catch (Exception e) {
                    getCallback().onDownloadFinish(new DownloadEntry(entry), ExceptionManager.newException(DownloadManagerException.class, e));
                }finally {
                    lock.unlock();
                }
            }
        };
        
        
        this.callbackCenter.addCallbackToSystemChannel(this);
        
    }
    
    /**
     * Runs one attempt: it saves the entry as DOWNLOADING, stores length, type, expiry and headers
     * from the answer, streams the body into the file and checks the MD5 on a clean end. Any
     * exception becomes a failed finish.
     */
    private void doDownload(final Entry entry) {

        LOGGER.d("start download, filename:" + entry.getFileName());
        taskMap.put(entry.getFileName(), this);
        
        HttpURLConnection connection = null;
        
        try {
            // initialize download request
            entry.setStatus(Entry.STATUS.DOWNLOADING);
            
            getCallback().onDownloadStart(new DownloadEntry(entry));
            
            // save to db
            entry.save();
            URL url = new URL(entry.getUrl());
            connection = (HttpURLConnection) url.openConnection();
            
            isResume = isResume && entry.isResumable();
            if(isResume) {
                // For a 4000-byte partial file this sends "bytes=4000-", asking for everything
                // from offset 4000 to the end.
                connection.setRequestProperty("Range",
                        "bytes=" + Long.toString(entry.getDownloadFile().length()) + "-");
                getCallback().onDownloadProgressChange(new DownloadEntry(entry), getProgress(entry));
            }
            
            // ask the server not to compress files
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.connect();
            // A 416 answer carries no file to read: ask again, without the Range, for all of it.
            if (isResume && connection.getResponseCode() == 416) {
                connection.disconnect();
                // The new connection is not connected explicitly; getContentLength below opens it.
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Accept-Encoding", "identity");
            }

            long contentLength = connection.getContentLength();
            // A 206 answer's length counts only what follows the bytes already on disk.
            if (contentLength >= 0 && connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                // For example, 4000 bytes on disk and a 206 carrying 6000 store 10000 as the full
                // size.
                contentLength += entry.getDownloadFile().length();
            }
            entry.setContentLength(contentLength);
            entry.setContentType(connection.getContentType());
            entry.setExpiry(connection.getExpiration());
            entry.setHttpResponseHeader(mapListToJson(connection.getHeaderFields()));
            entry.save();
            boolean append = false;
            // check resumable
            int responseCode = connection.getResponseCode();
            // A fresh 200 overwrites and a resumed 206 appends. A resumed 200 or 416 starts the
            // file over. Anything else, such as a 404, throws into the catch below.
            if (!isResume && responseCode == HttpURLConnection.HTTP_OK) {
                append = false;
            } else if (isResume && responseCode == HttpURLConnection.HTTP_PARTIAL) {
                // partial content, append to the existing file
                append = true;
            } else if (isResume && (responseCode == 416 || responseCode == HttpURLConnection.HTTP_OK)) {
                // do complete download
                append = false;
            } else {
                throw new IOException("response code:" + responseCode);
            }

            InputStream input = new BufferedInputStream(
                    connection.getInputStream());

            // With append false the existing file is truncated, once the answer can be read.
            OutputStream output = new FileOutputStream(entry.getDownloadFile(),
                    append);
            
            int progress = 0;
            try {
                byte buffer[] = new byte[BUFFER_SIZE];
    
                progress = getProgress(entry);
                
                // Flags are checked after each read but before the write, so on pause or cancel
                // the buffer just read is dropped. A later resume asks for it again, because the
                // Range starts at the file length.
                for (int n = input.read(buffer); true; n = input.read(buffer)) {
                    if (n == -1) {                     
                        // download complete
                        entry.setStatus(Entry.STATUS.DOWNLOADED);                     
                        break;
                    }
    
                    if (shouldCancel.get()) {
                        LOGGER.d("%s cancel", entry.getFileName());
        
                        // The inner finally below still runs on this return, closing the streams
                        // and saving the entry.
                        entry.delete(true);         
                        
                        getCallback().onDownloadFinish(new DownloadEntry(entry), ExceptionManager.newException(
                                DownloadManagerCancelException.class, "Dwonload Cancel"));
                        return;
                    }
                    
                    if (shouldPause.get()) {
                        LOGGER.d("%s paused", entry.getFileName());
    
                        getCallback().onDownloadPause(new DownloadEntry(entry));
                        return;
                    }
                    
                    // With 10000 bytes expected, a 5500-byte file gives 5500*99/10000 = 54; after
                    // a last report of 43, that jump of 11 triggers a new event.
                    if (getProgress(entry) - progress > PROGRESS_REPORT_INTERVAL) {
                        progress = getProgress(entry);
                        getCallback().onDownloadProgressChange(new DownloadEntry(entry), progress);
                    }
                    // write the buffer to the disk file
                    output.write(buffer, 0, n);
                }
            } finally {
                // Runs on end of stream, pause and cancel alike, so the streams are closed and the
                // entry saved before any of those paths leaves.
                connection.disconnect();
                input.close();
                output.flush();
                output.close();
                entry.save();
            }

            if (entry.getStatus() == Entry.STATUS.DOWNLOADED) {
                LOGGER.d("download complete, filename:" + entry.getFileName());
                getCallback().onDownloadProgressChange(new DownloadEntry(entry), 100);
                boolean isChecksumMatched = true;
                // check checksum
                if (entry.getChecksum() != null) {
                    // The comparison uses String.equals, so the stored checksum must match the
                    // exact text Conversion.hash gives, letter case included.
                    String fileChecksum = Conversion.hash(
                            entry.getDownloadFile(), "MD5");
                    if (!entry.getChecksum().equals(fileChecksum)) {
                        isChecksumMatched = false;
                    }
                }
                if(isChecksumMatched) {
                    // get callback
                    getCallback().onDownloadFinish(new DownloadEntry(entry), null);
                }else{
                    entry.delete(true);
                    // get callback
                    getCallback().onDownloadFinish(new DownloadEntry(entry), ExceptionManager.newException(DownloadManagerException.class, "Checksum does not match"));
                }
            }
        } catch (Exception e) {
            // On any failure, the partial file is kept only when the entry is resumable, so a
            // later resume can continue it.
            getCallback().onDownloadFinish(new DownloadEntry(entry), ExceptionManager.newException(DownloadManagerException.class, e));
            if(!entry.isResumable()) {
                entry.delete(true);  
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on every path, including the pause and cancel returns, so a finished or stopped
            // task is no longer found by file name.
            taskMap.remove(entry.getFileName());
        }
    }

    private DownloadManagerCallback getCallback() {
        return callbackCenter.getCallback(
                DownloadManagerCallback.class,
                callbackCenter.getChannelManager().getDefaultChannel(),
                callbackCenter.getChannelManager().getSystemChannel());
    }

    /**
     * Returns 0 to 99: 0 when the length is unknown or the file is missing, otherwise the file
     * size times 99 over the expected length, capped at 99. For example, 2500 of 10000 bytes gives
     * 24; 100 is sent only after a full download.
     */
    private int getProgress(Entry entry) {
        int progress = 0;
        File file = entry.getDownloadFile();
        if (entry.getContentLength() > 0 && file.exists()) {
            progress = (int)(file.length() * 99 / entry.getContentLength());
            if(progress > 99) {
                progress = 99;
            }
        }

        return progress;
    }

    /**
     * Each header's value list becomes a JSONArray. The null key, which HttpURLConnection uses for
     * the status line, is skipped, and on a JSONException the headers built so far are returned.
     */
    private JSONObject mapListToJson(Map<String, List<String>> responseHeader) {
        JSONObject entryHeader = new JSONObject();

        try {
            for (String key : responseHeader.keySet()) {
                if (key != null) {
                    entryHeader.put(key, new JSONArray(responseHeader.get(key)));
                }
            }
        } catch (JSONException e) {
            LOGGER.d(e);
        }
        return entryHeader;
    }

    public Entry getEntry() {
        return entry;
    }

    @Override
    public void onUpdateNetworkStatus(NetworkStatus status) {
        if(status.isOnline()) {
            threadPoolExecutor.execute(runnable);
            callbackCenter.removeCallbackOnSystemChannel(this);
        }
    }

    /**
     * Polled only inside the read loop, so it acts at the next buffer read.
     */
    public void setShouldCancel(boolean shouldCancel) {
        this.shouldCancel.set(shouldCancel);
    }

    public void setShouldPause(boolean shouldPause) {
        this.shouldPause.set(shouldPause);
    }

}
