/*
 * Runs one slot's correction across two threads. startCorrection checks the flag and the SIM's
 * IMSI under the object lock and then hands the query to a pool thread. That thread asks the
 * server, saves a successful figure with the current time, and posts the rest to the main looper.
 * There the flag is reset and every registered listener gets the status. mFinished is set false on
 * the caller's thread and true only on the main thread, so isFinished can be read from any thread.
 */
package com.miui.networkassistant.traffic.correction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miui.networkassistant.base.asyn.ThreadPool;
import com.miui.networkassistant.model.SimUserInfo;
import com.miui.networkassistant.webapi.WebApiAccessHelper;

import java.util.ArrayList;

/**
 * The correction of one slot: asks the flow-query server for the SIM's used amount and stores
 * it, with the time, in the SIM's SimUserInfo.
 */
public class TrafficCorrection implements ITrafficCorrection {

    private final Context mContext;
    private final int mSlotNum;
    /**
     * Bound to the main looper, so the flag reset and every listener callback happen on the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<TrafficCorrectionListener> mListeners = new ArrayList<TrafficCorrectionListener>();
    /**
     * Starts true so the first call can start. It stays false from a start until the posted
     * completion runs, and is volatile because isFinished may read it from other threads.
     */
    private volatile boolean mFinished = true;

    public TrafficCorrection(Context context, int slotNum) {
        // Keeps the application context, which outlives any activity passed in.
        mContext = context.getApplicationContext();
        mSlotNum = slotNum;
    }

    @Override
    public synchronized boolean startCorrection(boolean isBackground) {
        final SimUserInfo simUserInfo = SimUserInfo.getInstance(mContext, mSlotNum);
        // A second start while one is pending returns false. A failed query still ends the run, so
        // the next call may start again.
        if (!mFinished || !simUserInfo.hasImsi()) {
            return false;
        }
        mFinished = false;
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final TrafficUsedStatus status = WebApiAccessHelper.queryDataUsage(simUserInfo.getImsi(),
                        simUserInfo.getOperator());
                if (status.isSuccess()) {
                    // Only a successful answer overwrites the stored usage. A failure still
                    // reaches the listeners, with isSuccess false.
                    simUserInfo.saveCorrectedNormalDataUsage(status.getUsedTraffic(), System.currentTimeMillis());
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reset before the listeners run, so a listener may start a new correction
                        // from its callback; otherwise that call would return false.
                        mFinished = true;
                        // Iterates a copy, so a listener can unregister itself during its callback
                        // without a ConcurrentModificationException.
                        for (TrafficCorrectionListener listener : new ArrayList<TrafficCorrectionListener>(mListeners)) {
                            listener.onTrafficCorrected(status);
                        }
                    }
                });
            }
        });
        return true;
    }

    @Override
    public boolean isFinished() {
        return mFinished;
    }

    @Override
    public void registerLisener(TrafficCorrectionListener listener) {
        // A listener already present is not added again, so it is called once per correction.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void unRegisterLisener(TrafficCorrectionListener listener) {
        mListeners.remove(listener);
    }
}
