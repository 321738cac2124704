package com.miui.networkassistant.model;

/** Received and sent bytes of one app in one period. */
public class AppDataUsage {
    private long mRxBytes;
    private long mTxBytes;

    public void addRxBytes(long bytes) {
        mRxBytes += bytes;
    }

    public void addTxBytes(long bytes) {
        mTxBytes += bytes;
    }

    public long getRxBytes() {
        return mRxBytes;
    }

    public long getTxBytes() {
        return mTxBytes;
    }

    public long getTotal() {
        return mRxBytes + mTxBytes;
    }
}
