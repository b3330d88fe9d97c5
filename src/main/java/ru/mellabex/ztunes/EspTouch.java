/*
 * Runs one EspTouch provisioning round on a background AsyncTask and reports its progress to
 * native code as integer codes through the native state method. execute first interrupts any
 * running round, then converts the SSID, password and BSSID to bytes and hands five byte arrays to
 * EsptouchAsyncTask. That task's doInBackground builds an EsptouchTask and waits for results. The
 * static espTouchTask field holds the latest round so that interrupt can stop it. Codes reach
 * native code from onPreExecute, onPostExecute and onCancelled, which AsyncTask runs on the main
 * thread.
 */
package ru.mellabex.ztunes;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class EspTouch {
    private static final String TAG = EspTouch.class.getSimpleName();
    /**
     * Latest round started by execute; interrupt clears it, so at most one round is tracked at a
     * time.
     */
    private static EsptouchAsyncTask espTouchTask = null;

    private static native void state(int state, String bssid, String ipAddress);

    /**
     * Catches UnsatisfiedLinkError so that a state change made before the native library is linked
     * is only logged and does not crash the callback.
     */
    protected static void setState(int state, String bssid, String ipAddress) {
        try {
            Log.d(TAG, "state code = " + state);
            EspTouch.state(state, bssid, ipAddress);
        }
        catch( UnsatisfiedLinkError ul)
        {
            Log.e(TAG, ul.getMessage());
        }
    }

    public static void interrupt()
    {
        // Calling this when no round is tracked does nothing, so execute can call it
        // unconditionally.
        if(espTouchTask != null)
        {
            espTouchTask.interrupt();
            espTouchTask = null;
        }
    }

    public static void execute(Context context,
                               String ssid,
                               String bssid,
                               String password) {
        // Прерываем текущую задачу, если она есть
        interrupt();

        Log.d(TAG, "=== ESP-Touch v1 Parameters ===");
        Log.d(TAG, "SSID: " + ssid);
        Log.d(TAG, "BSSID: " + bssid);
        // Only the password length is logged, for example "[8 chars]", never its text.
        Log.d(TAG, "Password: " + (password.isEmpty() ? "[empty]" : "[" + password.length() + " chars]"));

        try {
            byte[] ssidBytes = ByteUtil.getBytesByString(ssid);
            byte[] passwordBytes = ByteUtil.getBytesByString(password);
            byte[] bssidBytes = TouchNetUtil.parseBssid2bytes(bssid);
            // doInBackground parses this text back with Integer.parseInt, so "1" asks
            // executeForResults for one device.
            byte[] countBytes = "1".getBytes(); // Ищем 1 устройство
            // doInBackground reads only element 0; the value 1 turns package broadcast on.
            byte[] broadcastBytes = {1}; // Используем широковещательную рассылку

            // Проверяем корректность BSSID
            if (bssidBytes == null || bssidBytes.length != 6) {
                Log.e(TAG, "Invalid BSSID: " + bssid);
                // The earlier round has already been interrupted at this point, yet no new task
                // starts and no state code is sent.
                return;
            }

            espTouchTask = new EsptouchAsyncTask(context);
            // The argument order must match the indices 0 to 4 that doInBackground reads.
            espTouchTask.execute(ssidBytes, bssidBytes, passwordBytes, countBytes, broadcastBytes);
            Log.d(TAG, "Task started successfully");

        } catch (Exception e) {
            Log.e(TAG, "Error starting task: " + e.getMessage());
        }
    }

    private static class EsptouchAsyncTask extends AsyncTask<byte[], IEsptouchResult, List<IEsptouchResult>> {

        private final WeakReference<Context> mContext;
        /**
         * Guards mEsptouchTask so that interrupt and the start of doInBackground cannot
         * interleave.
         */
        private final Object mLock = new Object();
        private IEsptouchTask mEsptouchTask;

        EsptouchAsyncTask(Context context) {
            mContext = new WeakReference<>(context);
        }

        /**
         * cancel(true) runs first so that a doInBackground still waiting for the lock sees
         * isCancelled and never creates the task; if the task already exists, it is interrupted
         * here under the same lock.
         */
        public void interrupt()
        {
            cancel(true);
            synchronized (mLock) {
                if(mEsptouchTask!=null)
                {
                    mEsptouchTask.interrupt();
                    Log.d(TAG, "Task interrupt");
                }
            }
        }

        @Override
        protected List<IEsptouchResult> doInBackground(byte[]... byteArrays) {
            int taskResultCount;
            synchronized (mLock) {
                if (isCancelled()) return null; // interrupted before the task was created
                byte[] apSsid = byteArrays[0];
                byte[] apBssid = byteArrays[1];
                byte[] apPassword = byteArrays[2];
                byte[] taskResultCountByte = byteArrays[3];
                byte[] packageByte = byteArrays[4];

                // An empty count array becomes -1; the array {'1'} from execute becomes 1.
                String taskResultCountStr = taskResultCountByte.length == 0? "-1" : new String(taskResultCountByte);
                taskResultCount = Integer.parseInt(taskResultCountStr);
                boolean packageBroadcast = packageByte[0] == 1;

                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, mContext.get());
                mEsptouchTask.setPackageBroadcast(packageBroadcast);
                // publishProgress moves each result to onProgressUpdate on the main thread, where
                // it is only logged.
                mEsptouchTask.setEsptouchListener(result -> {
                    publishProgress(result);
                });
            }
            // This call runs outside the lock, so interrupt can take the lock and stop the task
            // while it is still waiting for results.
            return mEsptouchTask.executeForResults(taskResultCount);
        }

        @Override
        protected void onPreExecute() {
            setState(1, "", "");
            Log.d(TAG, "Task preexecute");
        }

        @Override
        protected void onProgressUpdate(IEsptouchResult... values) {
            IEsptouchResult result = values[0];
            Log.d(TAG, "Task progress update " + result);
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            if (result == null) {
                Log.d(TAG, "Task post execute: result == null");
                setState(-1, "", "");
                return;
            }

            if (result.isEmpty()) {
                Log.d(TAG, "Task onPostExecute: No results received");
                setState(-2, "", "");
                return;
            }

            // Only the first entry is checked for cancellation; a cancelled first entry stops
            // processing of the whole list.
            IEsptouchResult firstResult = result.get(0);
            if (firstResult.isCancelled()) {
                Log.d(TAG, "Task onPostExecute: Task was cancelled");
                setState(-3, "", "");
                return;
            }

            boolean ok = false;
            // Every successful entry sends code 2 with its BSSID and IP, so two found devices give
            // two code-2 calls followed by one code 4.
            for (IEsptouchResult item : result) {
                if (item.isSuc()) {
                    Log.d(TAG, "Device found - IP: " + item.getInetAddress().getHostAddress() +
                            ", BSSID: " + item.getBssid());
                    setState(2, "" + item.getBssid(), "" + item.getInetAddress().getHostAddress());
                    ok = true;
                } else {
                    Log.e(TAG, "Failure: " + item.toString());
                }
            }

            if (ok) {
                Log.d(TAG, "✅ SUCCESS!");
                setState(4, "", ""); // Установка соединения успешно
            } else {
                Log.e(TAG, "❌ FAILED");
                setState(-4, "", ""); // Ошибка соединения
            }
        }

        @Override
        protected void onCancelled() {
            if (mEsptouchTask != null) {
                Log.d(TAG, "Task cancelled");
                setState(-3, "", ""); // Отмена
                mEsptouchTask.interrupt();
            }
        }
    }
}
