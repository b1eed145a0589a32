package galnofen.android.impl.downloadmanager;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.NetworkStatus;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.downloadmanager.callback.DownloadManagerCallback;
import galnofen.android.impl.downloadmanager.exception.DownloadManagerCancelException;
import galnofen.android.impl.services.Store;

/**
 * Starts, pauses, resumes and cancels downloads into the app's cache, each through a DownloadTask.
 * The tasks share one lock and one thread, so downloads run one after another; each is told of
 * DownloadManagerCallback on the default and system channels.
 */
public class DownloadManager {
    private final ReentrantLock lock = new ReentrantLock();
    private final ConcurrentHashMap<String, DownloadTask> taskMap = new ConcurrentHashMap<String, DownloadTask>();
    private final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "galnofen-download");
                    thread.setDaemon(true);
                    return thread;
                }
            });
    private final GalnofenContext context;
    private final Store store;
    private final CallbackCenter callbackCenter;
    private final File directory;

    public DownloadManager(GalnofenContext context, Store store, CallbackCenter callbackCenter) {
        this.context = context;
        this.store = store;
        this.callbackCenter = callbackCenter;
        directory = new File(context.getContext().getCacheDir(), ".galnofen/downloads");
    }

    /**
     * Downloads the url into the file of that name, once the device is online.
     *
     * @param checksum  the file's lowercase hex MD5; a file that does not match is deleted. Null
     *                  accepts any content.
     * @param resumable whether a failed or paused download keeps its partial file for resume
     */
    public void start(String fileName, String url, String checksum, boolean resumable) {
        Entry entry = new Entry(store, directory, fileName, url, checksum, resumable);
        entry.save();
        run(entry, false);
    }

    /**
     * Stops the download after the bytes it is reading; resume goes on from there.
     */
    public void pause(String fileName) {
        DownloadTask task = taskMap.get(fileName);
        if (task != null) {
            task.setShouldPause(true);
        }
    }

    /**
     * Goes on with a download started in this run or an earlier one, asking the server for the
     * bytes after those on disk.
     *
     * @return false when no download of that name is kept
     */
    public boolean resume(String fileName) {
        Entry entry = new Entry(store, directory, fileName);
        if (entry.getUrl() == null) {
            return false;
        }
        run(entry, true);
        return true;
    }

    /**
     * Stops the download and deletes its file; a download that is not running is forgotten at once.
     */
    public void cancel(String fileName) {
        DownloadTask task = taskMap.get(fileName);
        if (task != null) {
            task.setShouldCancel(true);
            return;
        }
        Entry entry = new Entry(store, directory, fileName);
        if (entry.getUrl() != null) {
            entry.delete(true);
            callbackCenter.getCallbackOnSystemAndDefaultChannel(DownloadManagerCallback.class).onDownloadFinish(
                    new DownloadEntry(entry), ExceptionManager.newException(DownloadManagerCancelException.class, "Download Cancel"));
        }
    }

    private void run(Entry entry, boolean isResume) {
        directory.mkdirs();
        DownloadTask task = new DownloadTask(lock, entry, callbackCenter, taskMap, isResume, threadPoolExecutor);
        // Kept from now, so a download waiting for the network or its turn can be paused or cancelled.
        taskMap.put(entry.getFileName(), task);
        // The task waits on the system channel for the network; tell it where things stand now.
        task.onUpdateNetworkStatus(new NetworkStatus(context.isOnline()));
    }
}
