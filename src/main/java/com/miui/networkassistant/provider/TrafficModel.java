/*
 * Carries two package names, mobile and Wi-Fi byte counts each split into received and sent, a
 * storage time and an IMSI, through plain getters and setters with no validation.
 */
package com.miui.networkassistant.provider;

public class TrafficModel {
    private String mFromPkgName;
    private String mToPkgName;
    /**
     * Byte counts start at 0 and the strings at null until set; no total field exists, so totals
     * must be summed from the four counts.
     */
    private long mMobileRxBytes;
    private long mMobileTxBytes;
    private long mWifiRxBytes;
    private long mWifiTxBytes;
    /**
     * Kept exactly as given; nothing here sets or converts its unit.
     */
    private long mStorageTime;
    private String mImsi;

    public String getFromPkgName() {
        return mFromPkgName;
    }

    public void setFromPkgName(String fromPkgName) {
        this.mFromPkgName = fromPkgName;
    }

    public String getToPkgName() {
        return mToPkgName;
    }

    public void setToPkgName(String toPkgName) {
        this.mToPkgName = toPkgName;
    }

    public long getMobileRxBytes() {
        return mMobileRxBytes;
    }

    /**
     * Accepts any long, including negative values; none of the setters check their input.
     */
    public void setMobileRxBytes(long rxBytes) {
        this.mMobileRxBytes = rxBytes;
    }

    public long getMobileTxBytes() {
        return mMobileTxBytes;
    }

    public void setMobileTxBytes(long txBytes) {
        this.mMobileTxBytes = txBytes;
    }

    public long getWifiRxBytes() {
        return mWifiRxBytes;
    }

    public void setWifiRxBytes(long rxBytes) {
        this.mWifiRxBytes = rxBytes;
    }

    public long getWifiTxBytes() {
        return mWifiTxBytes;
    }

    public void setWifiTxBytes(long txBytes) {
        this.mWifiTxBytes = txBytes;
    }

    public long getStorageTime() {
        return mStorageTime;
    }

    public void setStorageTime(long storageTime) {
        this.mStorageTime = storageTime;
    }

    public String getImsi() {
        return mImsi;
    }

    public void setImsi(String imsi) {
        mImsi = imsi;
    }
}
