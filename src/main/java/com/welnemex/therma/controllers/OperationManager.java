package com.welnemex.therma.controllers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.Semaphore;

/**
 * Enforces single query at a time using a queue
 */
class OperationManager extends Handler {

    static Operation mCurrentOp;
    final static OperationManager mHandler;
    static BluetoothLeService mService;
    long millis;

    static {
        HandlerThread thread = new HandlerThread("Bluetooth Operation Manager");
        thread.start();
        mHandler = new OperationManager(thread.getLooper());
    }

    public static void setService(BluetoothLeService service) {
        mService = service;
    }

    OperationManager(Looper looper) {
        super(looper);
    }

    /**
     * One permit, so at most one operation is in flight across all devices.
     */
    private final Semaphore querySemaphore = new Semaphore(1);

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        try {
            // Runs on the handler thread and blocks its looper until operationComplete releases
            // the permit, so later messages wait in the queue.
            querySemaphore.acquire();
            mCurrentOp = (Operation) msg.obj;

            millis = System.currentTimeMillis();

            BlueGeckoController ble = mService.getBleDevice(mCurrentOp.getBluetoothDevice());
            boolean success = ble.perform(mCurrentOp);
            // A failed start releases the permit at once; otherwise nothing would ever release it
            // and the queue would stall.
            if (!success) {
                Log.wtf("com.welnemex.therma", "failed to start op: " + mCurrentOp + "  addr: " + mCurrentOp.getBluetoothDevice().getAddress());
                operationComplete();
            }
        }
        catch (Exception e) {
            // in case of an InterruptedException or NPE... Once the permit is taken, a failure
            // (a device without a controller) releases it as a failed start does.
            e.printStackTrace();
            if (mCurrentOp == msg.obj) {
                operationComplete();
            }
        }
    }

    /**
     * Queues ops to be performed.
     *
     * @param op the operation to be performed
     */
    static void request(Operation op) {
        Log.d("com.welnemex.therma", "request: op: " + op.getClass().getName() + " addr: " + op.getBluetoothDevice().getAddress());
        // The message code is the hash of the device address, so all messages for one device share
        // a code.
        Message.obtain(
                mHandler,
                op.getBluetoothDevice().getAddress().hashCode(),
                op).sendToTarget();
    }

    static Semaphore getQuerySemaphore() {
        return mHandler.querySemaphore;
    }

    static Operation getCurrentOperation() {
        return mCurrentOp;
    }

    /**
     * Releases the lock and starts new tasks
     */
    static void operationComplete() {
        // Measures the time since the operation started in handleMessage.
        long millis = System.currentTimeMillis() - mHandler.millis;
        Log.d("com.welnemex.therma", "[op completed]  took: " + millis + " ms " + mCurrentOp);
        mCurrentOp = null;
        mHandler.querySemaphore.release();
    }
}
