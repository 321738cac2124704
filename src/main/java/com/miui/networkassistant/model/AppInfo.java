package com.miui.networkassistant.model;

/**
 * An installed app that may use the network, with its traffic per network. Every long[3] is
 * indexed by period: 0 yesterday, 1 today, 2 this month.
 */
public class AppInfo {
    public String packageName;
    public CharSequence lable;
    public int uid;
    public boolean isSystemApp;
    public AppStatistic[] mMobiles = new AppStatistic[] { new AppStatistic(), new AppStatistic() };
    public AppStatistic mWifi = new AppStatistic();

    public static class AppStatistic {
        public long[] mRxBytes = new long[3];
        public long[] mTxBytes = new long[3];
        public long[] mTotalBytes = new long[3];
        public long[] mForegroundBytes = new long[3];
        public long[] mBackgroundBytes = new long[3];

        AppStatistic() {
        }

        AppStatistic(AppStatistic other) {
            mRxBytes = other.mRxBytes.clone();
            mTxBytes = other.mTxBytes.clone();
            mTotalBytes = other.mTotalBytes.clone();
            mForegroundBytes = other.mForegroundBytes.clone();
            mBackgroundBytes = other.mBackgroundBytes.clone();
        }
    }

    public AppInfo() {
    }

    /** A copy whose figures no longer change with the original's. */
    public AppInfo(AppInfo other) {
        packageName = other.packageName;
        lable = other.lable;
        uid = other.uid;
        isSystemApp = other.isSystemApp;
        mMobiles = new AppStatistic[] { new AppStatistic(other.mMobiles[0]), new AppStatistic(other.mMobiles[1]) };
        mWifi = new AppStatistic(other.mWifi);
    }
}
