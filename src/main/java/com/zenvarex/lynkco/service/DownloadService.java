/*
 * Downloads files in three separate lanes, VIDEO, PHOTO and EVIDEO, each with its own FIFO queue,
 * at most one current task and its own listener. Binder calls add or remove tasks. addTask queues
 * a task, and getNextTask submits it to the shared pool when its lane is idle. When a task
 * completes, fails or is cancelled, its lane's listener broadcasts the state, clears the lane's
 * slot and starts the next queued task under the service lock. Progress reaches the UI only as
 * local broadcasts, one action per lane.
 */
package com.zenvarex.lynkco.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvarex.lynkco.util.DownloadListener;
import com.zenvarex.lynkco.util.DownloadTask;
import com.zenvarex.lynkco.util.FileType;
import com.zenvarex.lynkco.util.FileUtil;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class DownloadService extends Service {
    /**
     * There is one broadcast action per lane, so a receiver can listen to a single file type; the
     * three extras below go with each of them.
     */
    public static final String ACTION_VIDEO_DOWNLOAD = "action_video_download";
    public static final String ACTION_PHOTO_DOWNLOAD = "action_photo_download";
    public static final String ACTION_EVIDEO_DOWNLOAD = "action_evideo_download";
    public static final String EXTRA_FILE_NAME = "extra_file_name";
    public static final String EXTRA_DOWNLOAD_PROGRESS = "extra_download_progress";
    public static final String EXTRA_DOWNLOAD_STATE = "extra_download_state";

    private final static String TAG = DownloadService.class.getSimpleName();
    /**
     * Each queue holds the tasks waiting in its lane; the running task is polled out into the
     * matching current field.
     */
    private Queue<DownloadTask> videoDownloadTaskQueue;
    private Queue<DownloadTask> photoDownloadTaskQueue;
    private Queue<DownloadTask> eVideoDownloadTaskQueue;
    /**
     * Null when the lane is idle. After construction these fields are assigned only under the
     * service lock, by addTask and by the lane's listener callbacks.
     */
    private DownloadTask currentVideoTask;
    private DownloadTask currentPhotoTask;
    private DownloadTask currentEVideoTask;
    private MBinder binder;
    /**
     * Four threads: the Keeper holds one for the service's whole life, leaving three for the
     * lanes, which run at most one current task each.
     */
    private ExecutorService threadPool;
    /**
     * Cleared in onDestroy so that the Keeper loop ends.
     */
    private boolean running = false;

    /**
     * Everything is built here rather than in onCreate, so the binder and pool already exist when
     * the system calls onCreate and onBind.
     */
    public DownloadService() {
        videoDownloadTaskQueue = new LinkedBlockingQueue<>();
        photoDownloadTaskQueue = new LinkedBlockingQueue<>();
        eVideoDownloadTaskQueue = new LinkedBlockingQueue<>();
        currentVideoTask = null;
        currentPhotoTask = null;
        currentEVideoTask = null;
        binder = new MBinder();
        threadPool = Executors.newFixedThreadPool(4);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "download service oncreate");
        // The flag must be set before the Keeper is submitted, or its loop would exit at once.
        running = true;
        threadPool.execute(new Keeper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "download service ondestroy");
        running = false;
        // shutdownNow interrupts the pool threads, which ends the Keeper's sleep. Tasks waiting in
        // the lane queues were never submitted, so clearing the queues discards them.
        threadPool.shutdownNow();
        videoDownloadTaskQueue.clear();
        photoDownloadTaskQueue.clear();
        eVideoDownloadTaskQueue.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "download service onbind");
        return binder;
    }

    public class MBinder extends Binder {
        /**
         * Rejects a name that is already queued or running in the same lane; the same name may
         * still be added to another lane.
         */
        public void addDownloadTask(String url, String filename, int type) {
            if (checkTask(filename, type)) {
                Log.e(TAG, "task already added");
                return;
            }
            DownloadService.this.addTask(url, filename, type);
        }

        public void removeDownloadTask(String filename, int type) {
            DownloadService.this.removeTask(filename, type);
        }

        /**
         * Looks at the running task and the queue of the given lane only.
         */
        public boolean downloadTaskExists(String filename, int type) {
            return DownloadService.this.checkTask(filename, type);
        }
    }

    /**
     * These values are sent as EXTRA_DOWNLOAD_STATE; START, ERROR and CANCEL carry progress 0, and
     * COMPLETE carries 100.
     */
    public interface DownloadState {
        int START = 0;
        int DOWNLOADING = 1;
        int COMPLETE = 2;
        int ERROR = 3;
        int CANCEL = 4;
    }

    /**
     * One listener per lane, shared by every task in that lane. Because only one task per lane
     * runs at a time, the fileName stored in onStart names the running task.
     */
    private DownloadListener videoDownloadListener = new DownloadListener() {
        private String fileName;

        @Override
        public void onStart(String fileName) {
            this.fileName = fileName;
            Log.d(TAG, "file: " + this.fileName + " download start");
            sendProgress(ACTION_VIDEO_DOWNLOAD, this.fileName, 0, DownloadState.START);
        }

        @Override
        public void onProgress(long current, long total) {
            // The percent is a float, so 512 of 2048 bytes gives 25.0. Float division makes a
            // total of 0 yield Infinity, or NaN when current is also 0.
            float progress = (current * 100.0f) / total;
            sendProgress(ACTION_VIDEO_DOWNLOAD, fileName, progress, DownloadState.DOWNLOADING);
        }

        @Override
        public void onComplete() {
            Log.d(TAG, "file: " + fileName + " download complete");
            sendProgress(ACTION_VIDEO_DOWNLOAD, fileName, 100, DownloadState.COMPLETE);
            // The slot is cleared first so that getNextTask starts the queue head instead of
            // handing back the finished task.
            synchronized (DownloadService.this) {
                currentVideoTask = null;
                currentVideoTask = DownloadService.this.getNextTask(videoDownloadTaskQueue, currentVideoTask);
            }
        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, "download file: " + fileName + " catch an exception: " + e);
            sendProgress(ACTION_VIDEO_DOWNLOAD, fileName, 0, DownloadState.ERROR);
            synchronized (DownloadService.this) {
                currentVideoTask = null;
                currentVideoTask = DownloadService.this.getNextTask(videoDownloadTaskQueue, currentVideoTask);
            }
        }

        @Override
        public void onCancel() {
            Log.w(TAG, "file: " + fileName + " download canceled");
            sendProgress(ACTION_VIDEO_DOWNLOAD, fileName, 0, DownloadState.CANCEL);
            synchronized (DownloadService.this) {
                currentVideoTask = null;
                currentVideoTask = DownloadService.this.getNextTask(videoDownloadTaskQueue, currentVideoTask);
            }
        }
    };

    /**
     * Follows the same pattern as the video listener, bound to the photo queue, slot and action.
     */
    private DownloadListener photoDownloadListener = new DownloadListener() {
        private String fileName;

        @Override
        public void onStart(String fileName) {
            this.fileName = fileName;
            Log.d(TAG, "file: " + this.fileName + " download start");
            sendProgress(ACTION_PHOTO_DOWNLOAD, this.fileName, 0, DownloadState.START);
        }

        @Override
        public void onProgress(long current, long total) {
            float progress = (current * 100.0f) / total;
            sendProgress(ACTION_PHOTO_DOWNLOAD, fileName, progress, DownloadState.DOWNLOADING);
        }

        @Override
        public void onComplete() {
            Log.d(TAG, "file: " + fileName + " download complete");
            sendProgress(ACTION_PHOTO_DOWNLOAD, fileName, 100, DownloadState.COMPLETE);
            synchronized (DownloadService.this) {
                currentPhotoTask = null;
                currentPhotoTask = DownloadService.this.getNextTask(photoDownloadTaskQueue, currentPhotoTask);
            }
        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, "download file: " + fileName + " catch an exception: " + e);
            sendProgress(ACTION_PHOTO_DOWNLOAD, fileName, 0, DownloadState.ERROR);
            synchronized (DownloadService.this) {
                currentPhotoTask = null;
                currentPhotoTask = DownloadService.this.getNextTask(photoDownloadTaskQueue, currentPhotoTask);
            }
        }

        @Override
        public void onCancel() {
            Log.w(TAG, "file: " + fileName + " download canceled");
            sendProgress(ACTION_PHOTO_DOWNLOAD, fileName, 0, DownloadState.CANCEL);
            synchronized (DownloadService.this) {
                currentPhotoTask = null;
                currentPhotoTask = DownloadService.this.getNextTask(photoDownloadTaskQueue, currentPhotoTask);
            }
        }
    };

    /**
     * Follows the same pattern as the video listener, bound to the EVIDEO queue, slot and action.
     */
    private DownloadListener eVideoDownloadListener = new DownloadListener() {
        private String fileName;

        @Override
        public void onStart(String fileName) {
            this.fileName = fileName;
            Log.d(TAG, "file: " + this.fileName + " download start");
            sendProgress(ACTION_EVIDEO_DOWNLOAD, this.fileName, 0, DownloadState.START);
        }

        @Override
        public void onProgress(long current, long total) {
            float progress = (current * 100.0f) / total;
            sendProgress(ACTION_EVIDEO_DOWNLOAD, fileName, progress, DownloadState.DOWNLOADING);
        }

        @Override
        public void onComplete() {
            Log.d(TAG, "file: " + fileName + " download complete");
            sendProgress(ACTION_EVIDEO_DOWNLOAD, fileName, 100, DownloadState.COMPLETE);
            synchronized (DownloadService.this) {
                currentEVideoTask = null;
                currentEVideoTask = DownloadService.this.getNextTask(eVideoDownloadTaskQueue, currentEVideoTask);
            }
        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, "download file: " + fileName + " catch an exception: " + e);
            sendProgress(ACTION_EVIDEO_DOWNLOAD, fileName, 0, DownloadState.ERROR);
            synchronized (DownloadService.this) {
                currentEVideoTask = null;
                currentEVideoTask = DownloadService.this.getNextTask(eVideoDownloadTaskQueue, currentEVideoTask);
            }
        }

        @Override
        public void onCancel() {
            Log.w(TAG, "file: " + fileName + " download canceled");
            sendProgress(ACTION_EVIDEO_DOWNLOAD, fileName, 0, DownloadState.CANCEL);
            synchronized (DownloadService.this) {
                currentEVideoTask = null;
                currentEVideoTask = DownloadService.this.getNextTask(eVideoDownloadTaskQueue, currentEVideoTask);
            }
        }
    };

    /**
     * 发送下载进度到UI界面
     *
     * @param filename 下载文件名
     * @param percent  下载进度
     * @param state    下载状态
     */
    public void sendProgress(String action, String filename, float percent, int state) {
        // The action picks the lane; receivers read the name, the float percent and the
        // DownloadState value from the extras.
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_FILE_NAME, filename);
        intent.putExtra(EXTRA_DOWNLOAD_PROGRESS, percent);
        intent.putExtra(EXTRA_DOWNLOAD_STATE, state);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Starts the head of the queue only when no task of that type is active. Otherwise the current
     * task is returned as is. Callers hold the service's lock while they store the result, so a
     * task that ends at once cannot clear its slot before it is stored.
     */
    private DownloadTask getNextTask(Queue<DownloadTask> queue, DownloadTask currentTask) {
        // Example: with an empty slot and queue [a, b], it polls a, submits it to the pool and
        // returns it, while b waits for a's listener callback.
        if (currentTask != null) {
            return currentTask;
        }
        if (queue.isEmpty()) {
            return null;
        }
        currentTask = queue.poll();
        if (currentTask == null) {
            return null;
        }
        threadPool.execute(currentTask);
        return currentTask;
    }

    /**
     * Logs a heartbeat every 3 seconds while running is set; an interrupt from shutdownNow also
     * ends the loop.
     */
    private class Keeper implements Runnable {
        @Override
        public void run() {
            while (running) {
                try {
                    Log.i(TAG, "download service heartbeat");
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Matches the exact name against the running task first, then against each queued task in
     * order.
     */
    private boolean checkQueue(Queue<DownloadTask> queue, DownloadTask currentTask, String filename){
        if(currentTask != null && currentTask.getName().equals(filename)){
            return true;
        }
        for(DownloadTask task : queue){
            if(task.getName().equals(filename)){
                return true;
            }
        }
        return false;
    }

    /**
     * An unknown type matches nothing, so addDownloadTask goes on to addTask, which ignores that
     * type as well.
     */
    private boolean checkTask(String filename, int type) {
        if(type == FileType.VIDEO){
            return checkQueue(videoDownloadTaskQueue, currentVideoTask, filename);
        } else if (type == FileType.PHOTO){
            return checkQueue(photoDownloadTaskQueue, currentPhotoTask, filename);
        } else if(type == FileType.EVIDEO){
            return checkQueue(eVideoDownloadTaskQueue, currentEVideoTask, filename);
        }
        return false;
    }

    /**
     * Synchronized on the service, the same lock the listeners take, so a newly queued task and a
     * lane that has just gone idle cannot both miss starting it.
     */
    private synchronized void addTask(String url, String filename, int type) {
        if(type == FileType.VIDEO){
            // Each lane saves to its own FileUtil directory and reports through its own listener.
            DownloadTask task = new DownloadTask(url, FileUtil.VIDEO_DIR, filename, videoDownloadListener);
            videoDownloadTaskQueue.add(task);
            // Starts the new task right away only if the lane was idle; otherwise it waits its
            // turn in the queue.
            currentVideoTask = getNextTask(videoDownloadTaskQueue, currentVideoTask);
        } else if (type == FileType.PHOTO){
            DownloadTask task = new DownloadTask(url, FileUtil.PHOTO_DIR, filename, photoDownloadListener);
            photoDownloadTaskQueue.add(task);
            currentPhotoTask = getNextTask(photoDownloadTaskQueue, currentPhotoTask);
        } else if(type == FileType.EVIDEO){
            DownloadTask task = new DownloadTask(url, FileUtil.EVIDEO_DIR, filename, eVideoDownloadListener);
            eVideoDownloadTaskQueue.add(task);
            currentEVideoTask = getNextTask(eVideoDownloadTaskQueue, currentEVideoTask);
        }
    }

    /**
     * Removes only the first task with that name; addDownloadTask keeps names unique within a
     * lane.
     */
    private void removeTaskFromQueue(Queue<DownloadTask> queue, String filename){
        for(Iterator<DownloadTask> iterator = queue.iterator(); iterator.hasNext();){
            DownloadTask task = iterator.next();
            if(task.getName().equals(filename)){
                iterator.remove();
                return;
            }
        }
    }

    /**
     * A running task is only asked to cancel, and its slot stays set until a listener callback
     * clears it and starts the next task. A queued match is simply dropped, and an unknown type or
     * name changes nothing.
     */
    private void removeTask(String filename, int type) {
        if(type == FileType.VIDEO){
            if(currentVideoTask != null && currentVideoTask.getName().equals(filename)){
                currentVideoTask.cancel();
            } else{
                removeTaskFromQueue(videoDownloadTaskQueue, filename);
            }
        } else if (type == FileType.PHOTO){
            if(currentPhotoTask != null && currentPhotoTask.getName().equals(filename)){
                currentPhotoTask.cancel();
            } else{
                removeTaskFromQueue(photoDownloadTaskQueue, filename);
            }
        } else if(type == FileType.EVIDEO){
            if(currentEVideoTask != null && currentEVideoTask.getName().equals(filename)){
                currentEVideoTask.cancel();
            } else{
                removeTaskFromQueue(eVideoDownloadTaskQueue, filename);
            }
        }
    }
}
