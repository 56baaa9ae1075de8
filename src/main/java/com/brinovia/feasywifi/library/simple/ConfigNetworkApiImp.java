/*
 * Singleton that puts a device onto Wi-Fi. startConfig records the mode and the target network's
 * StateResult. Modes 0 and 1 call empty methods, and mode 2 turns SSID, BSSID and password into
 * bytes and runs them through an EsptouchTask. That AsyncTask drives the Esptouch library on a
 * background thread and reports through the static ConfigNetworkCallback. The context, callback
 * and current task live in static fields: the task reads the context set by getInstance(Context),
 * and results reach only the callback given to setCallback. stopConfig cancels the task only when
 * the last mode was 2.
 */
package com.brinovia.feasywifi.library.simple;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.MutableLiveData;

import com.brinovia.feasywifi.library.bean.StateResult;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;

import java.util.List;

public class ConfigNetworkApiImp implements ConfigNetworkApi{


    private static final String TAG = "ConfigNetworkApiImp";
    /**
     * Target network from the last startConfig; startEsptouch reads its ssid and bssid.
     */
    private StateResult result;
    /**
     * Static so that the static nested EsptouchTask can reach it through getCallback when it
     * completes.
     */
    private static ConfigNetworkCallback callback;
    /**
     * Handed to the library task in doInBackground; set only by getInstance(Context), which
     * replaces it on every call.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * Mode from the last startConfig, checked by stopConfig.
     */
    private int state;
    private static ConfigNetworkApiImp instance;

    public static Context getContext() {
        return appContext;
    }

    private ConfigNetworkApiImp() {
    }

    /**
     * Current provisioning task or null; startEsptouch cancels any previous task before replacing
     * it, and onPostExecute sets it to null.
     */
    private static EsptouchTask task;

    /**
     * Returns its argument, so it can be used within an expression.
     */
    public static EsptouchTask setTask(EsptouchTask task) {
        ConfigNetworkApiImp.task = task;
        return task;
    }

    private MutableLiveData<String> stateLiveData;


    /**
     * Builds the five AsyncTask parameters in the order doInBackground reads them: ssid, bssid,
     * password, device count, broadcast flag. The flag byte 1 makes isBroadcast true.
     */
    private void startEsptouch(String password) {

        byte[] ssid = ByteUtil.getBytesByString(result.ssid);
        byte[] password_bytes = ByteUtil.getBytesByString(password);
        byte[] bssid = TouchNetUtil.parseBssid2bytes(result.bssid);
        byte[] deviceCount = "1".getBytes();
        byte[] broadcast = {(byte) 1};
        // Cancelling first means the static reference is never moved off a task that is still
        // running.
        if (task != null) {
            task.cancelTask();
        }
        task = new EsptouchTask();
        task.execute(ssid, bssid, password_bytes, deviceCount, broadcast);
    }

    /**
     * Each device found along the way arrives as an IEsptouchResult progress value; the finished
     * list from executeForResults is the result.
     */
    public static class EsptouchTask extends AsyncTask<byte[], IEsptouchResult, List<IEsptouchResult>> {

        /**
         * Makes creating and setting up the library task one synchronized step; the blocking
         * executeForResults call runs after the lock is released.
         */
        private final Object lock = new Object();
        private static final String TAG = "EsptouchAsyncTask4";
        private IEsptouchTask esptouch;

        private EsptouchTask() {
        }

        /**
         * publishProgress is protected in AsyncTask; this static helper lets the listener lambda
         * call it, which queues onProgressUpdate on the main thread.
         */
        private static void publishResult(EsptouchTask task, IEsptouchResult touchResult) {
            task.publishProgress(touchResult);
        }

        @Override
        public List<IEsptouchResult> doInBackground(byte[]... params) {
            synchronized (lock) {
                byte[] apSsid = params[0];
                byte[] apBssid = params[1];
                byte[] apPassword = params[2];
                // Index 3, the device count, is skipped. The first byte at index 4 equal to 1
                // turns broadcast on, and any other value turns it off.
                byte[] broadcastFlag = params[4];
                boolean isBroadcast = (1 == broadcastFlag[0]);
                esptouch = new com.espressif.iot.esptouch.EsptouchTask(apSsid, apBssid, apPassword, getContext());
                esptouch.setPackageBroadcast(isBroadcast);
                esptouch.setEsptouchListener(touchResult -> publishResult(this, touchResult));
            }
            // Blocks this background thread with an expected result count of 1; the returned list
            // becomes onPostExecute's argument.
            return esptouch.executeForResults(1);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }

        @Override
        public void onPostExecute(List<IEsptouchResult> results) {
            super.onPostExecute(results);
            if (getCallback() == null) return;
            setTask(null);
            if (results == null) {
                getCallback().failure(4);
                return;
            }
            IEsptouchResult firstResult = results.get(0);
            if (firstResult.isCancelled()) {
                return;
            }
            if (!firstResult.isSuc()) {
                getCallback().failure(5);
            } else {
                getCallback().success(results.get(0).getInetAddress().getHostAddress());
            }

        }

        @Override
        public void onProgressUpdate(IEsptouchResult... values) {
            super.onProgressUpdate(values);
        }

        /**
         * cancel(true) marks the AsyncTask cancelled and interrupts its thread, and interrupt also
         * stops a library run already inside executeForResults. esptouch stays null until
         * doInBackground creates it.
         */
        public void cancelTask() {
            cancel(true);
            if (esptouch != null) {
                esptouch.interrupt();
            }
        }

    }

    public static ConfigNetworkCallback getCallback() {
        return callback;
    }

    private void onModeZero() {
    }

    private void onModeOne() {
    }

    /**
     * Creates the instance on first call and leaves appContext as it was.
     */
    public static ConfigNetworkApiImp getInstance() {
        if (instance == null) {
            instance = new ConfigNetworkApiImp();
        }
        return instance;
    }

    /**
     * Replaces the static context on every call, even when the instance already exists.
     */
    public static ConfigNetworkApiImp getInstance(Context appContext) {
        ConfigNetworkApiImp.appContext = appContext;
        if (instance == null) {
            instance = new ConfigNetworkApiImp();
        }
        return instance;
    }


    @Override
    public void setCallback(ConfigNetworkCallback callback) {
        this.callback = callback;
    }


    /**
     * Stores the result and mode before dispatching; a type other than 0, 1 or 2 is stored and
     * nothing runs.
     */
    @Override
    public void startConfig(int type, StateResult stateResult, String password) {
        this.result = stateResult;
        this.state = type;
        switch (type) {
            case 0:
                onModeZero();
                break;
            case 1:
                onModeOne();
                break;
            case 2:
                startEsptouch(password);
                break;
        }
    }

    @Override
    public void stopConfig() {
        // A stop after a mode 0 or 1 start leaves any task from an earlier mode 2 run untouched.
        if (state == 2) {
            if (task != null) {
                task.cancelTask();
            }
        }
    }

}
