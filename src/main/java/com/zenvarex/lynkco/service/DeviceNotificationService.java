/*
 * Holds a TCP connection to a fixed device address on a background thread and rebroadcasts each
 * message read from it inside the app. Bound clients call start() and stop() on the binder.
 * start() runs one SocketThread, whose loop connects, reads with a short timeout, hands each chunk
 * to dispatchDeviceNotification, and reconnects after end of stream or a read failure. The
 * dispatch step parses the chunk as XML into a Status and sends its command and status as a local
 * broadcast.
 */
package com.zenvarex.lynkco.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvarex.lynkco.entity.Status;
import com.zenvarex.lynkco.parser.Parser;
import com.zenvarex.lynkco.parser.XmlParser;
import com.zenvarex.lynkco.util.URLConstant;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class DeviceNotificationService extends Service {
    private static final String TAG = DeviceNotificationService.class.getSimpleName();
    /**
     * A single binder is handed to every client, so all of them control the same socketThread.
     */
    private MBinder binder = new MBinder();
    /**
     * Null until the binder's start(); stop() sets it back to null once the thread has ended.
     */
    private SocketThread socketThread = null;

    /**
     * Receivers filter on this action; the extras below carry the parsed command as an int and the
     * status as a string.
     */
    public static final String ACTION_DEVICE_NOTIFICATION = "action_device_notification";
    public static final String EXTRA_NOTIFICATION_KEY = "extra_notification_key";
    public static final String EXTRA_NOTIFICATION_VALUE = "extra_notification_value";

    private Parser parser = new XmlParser();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Drops empty input and anything the parser rejects or returns as null. Otherwise the Status
     * cmd text is read as an integer, so "5" becomes key 5, and is sent along with the status
     * text.
     */
    protected void dispatchDeviceNotification(String notifyMsg){
        if(TextUtils.isEmpty(notifyMsg)){
            return;
        }
        Status status = null;
        try {
            status = parser.parse(notifyMsg, Status.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(status == null){
            return;
        }
        int type = Integer.parseInt(status.getCmd());
        String value = status.getStatus();
        Intent intent = new Intent(ACTION_DEVICE_NOTIFICATION);
        intent.putExtra(EXTRA_NOTIFICATION_KEY, type);
        intent.putExtra(EXTRA_NOTIFICATION_VALUE, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; no socket work
     * begins here, only through the binder.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    public class SocketThread extends Thread {
        private static final int CONNECT_TIMEOUT = 1000;
        /**
         * Reads block for at most 100 ms, so the loop rechecks running about that often and
         * abort() takes effect without anyone closing the socket from outside.
         */
        private static final int READ_TIMEOUT = 100;
        /**
         * Port 3333 on URLConstant.HOST; InetSocketAddress resolves the host once, when the thread
         * object is built.
         */
        private final SocketAddress socketAddress = new InetSocketAddress(URLConstant.HOST, 3333);

        /**
         * Volatile because abort() writes it from the caller's thread while run() reads it.
         */
        private volatile boolean running = false;
        private Socket socket = null;
        private InputStream is = null;
        /**
         * Each read fills at most these 2048 bytes, the same size requested for the socket's
         * receive buffer.
         */
        private final byte[] buff = new byte[2048];
        /**
         * createSocket requests a new connection on the next pass; error marks the current
         * connection for teardown.
         */
        private boolean createSocket = true;
        private boolean error = false;

        @Override
        public void run() {
            super.run();
            if(running){
                return;
            }
            running = true;
            Log.d(TAG, "device notification service begging");
            while(running){
                // A failed connect leaves createSocket true, so the next pass tries again; each
                // connect attempt waits at most 1000 ms.
                if(createSocket){
                    try {
                        socket = new Socket();
                        socket.setKeepAlive(true);
                        socket.setReceiveBufferSize(2048);
                        socket.setSoTimeout(READ_TIMEOUT);
                        socket.setReuseAddress(true);
                        socket.setTcpNoDelay(true);
                        socket.connect(socketAddress, CONNECT_TIMEOUT);
                        is = socket.getInputStream();
                        createSocket = false;
                    }catch (Exception e){
                        continue;
                    }
                }
                try{
                    // A return of -1 means the peer closed the stream, which counts as an error
                    // and forces a reconnect.
                    int size = is.read(buff);
                    if(size > 0){
                        // Decodes with the platform default charset and treats the bytes of one
                        // read as one whole message.
                        String msg = new String(buff, 0, size);
                        Log.e(TAG, "receive notification msg: " + msg);
                        dispatchDeviceNotification(msg);
                    }else {
                        error = true;
                    }

                } catch (Exception e){
                    // A timeout only means no data arrived within 100 ms; any other failure drops
                    // the connection.
                    if(e instanceof SocketTimeoutException) {// read timeout do nothing
                    }else {
                        error = true;
                    }
                }
                // The stream is closed before the socket and both are nulled, so the next pass
                // builds a fresh connection.
                if(error){
                    error = false;
                    createSocket = true;
                    try {
                        if(is != null){
                            is.close();
                            is = null;
                        }
                    } catch (Exception e1){

                    }
                    try {
                        if(socket != null){
                            socket.close();
                            socket = null;
                        }
                    } catch (Exception e1){

                    }
                }
            }
            try {
                if(is != null){
                    is.close();
                    is = null;
                }
            } catch (Exception e1){

            }
            try {
                if(socket != null){
                    socket.close();
                    socket = null;
                }
            } catch (Exception e1){

            }
            Log.d(TAG, "device notification service end");
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Only clears the flag; the loop notices it after the current read timeout or connect
         * attempt.
         */
        public void abort() {
            running = false;
        }
    }

    public class MBinder extends Binder {
        /**
         * At most one live socket thread. A call while one is started does nothing, even before it
         * has entered run().
         */
        public void start() {
            if(socketThread != null && socketThread.isAlive()){
                return;
            }
            socketThread = new SocketThread();
            socketThread.start();
        }

        /**
         * Waits for the thread to close its connection before forgetting it, so a later start()
         * does not overlap the old socket. An interrupted wait still drops the reference.
         */
        public void stop(){
            if(socketThread == null){
                return;
            }
            socketThread.abort();
            try {
                socketThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            socketThread = null;
        }
    }
}
