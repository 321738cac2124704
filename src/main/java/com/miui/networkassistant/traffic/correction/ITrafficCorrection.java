package com.miui.networkassistant.traffic.correction;

/**
 * A correction of one SIM's used amount by its operator's figures. Listeners are called on the
 * main thread when a correction ends.
 */
public interface ITrafficCorrection {

    /**
     * Starts a correction unless one runs or the SIM has no IMSI; true if it started. isBackground
     * tells a correction that the app starts by itself from one the user asked for; both ask the
     * server the same way.
     */
    boolean startCorrection(boolean isBackground);

    boolean isFinished();

    void registerLisener(TrafficCorrectionListener listener);

    void unRegisterLisener(TrafficCorrectionListener listener);

    interface TrafficCorrectionListener {
        void onTrafficCorrected(TrafficUsedStatus trafficStatus);
    }

    /** The flow-query server's answer: whether it succeeded, and the used bytes. */
    class TrafficUsedStatus {
        private final boolean mSuccess;
        private final long mUsedTraffic;

        public TrafficUsedStatus(boolean success, long usedTraffic) {
            mSuccess = success;
            mUsedTraffic = usedTraffic;
        }

        public boolean isSuccess() {
            return mSuccess;
        }

        public long getUsedTraffic() {
            return mUsedTraffic;
        }
    }
}
