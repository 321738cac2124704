/*
 * Sorts apps from most to least combined traffic of one traffic type, adding one SIM slot's mobile
 * bytes to Wi-Fi bytes; the slot is fixed when the comparator is built.
 */
package com.miui.networkassistant.traffic.statistic;

import com.miui.networkassistant.dual.Sim;
import com.miui.networkassistant.model.AppInfo;
import com.miui.networkassistant.utils.DeviceUtil;

import java.util.Comparator;

public class TotalTrafficComparator implements Comparator<AppInfo> {
    private int mSlotNum = 0;
    /**
     * Index into each mTotalBytes array, so every compared app must have an entry at this index.
     */
    private int mType;

    public TotalTrafficComparator(int type) {
        this.mType = type;
        // Other devices keep slot 0; here the current slot is read once, so a later slot change
        // isn't seen by this instance.
        if (DeviceUtil.IS_HONGMI) {
            this.mSlotNum = Sim.getCurrentOptSlotNum();
        }
    }

    // Orders apps by mobile plus Wi-Fi traffic, largest first.
    @Override
    public int compare(AppInfo appInfo1, AppInfo appInfo2) {
        long total1 = appInfo1.mMobiles[this.mSlotNum].mTotalBytes[this.mType] + appInfo1.mWifi.mTotalBytes[this.mType];
        long total2 = appInfo2.mMobiles[this.mSlotNum].mTotalBytes[this.mType] + appInfo2.mWifi.mTotalBytes[this.mType];
        // App2's total minus app1's, so a positive result puts app2 first.
        long difference = total2 - total1;
        // Mapping the long difference to its sign avoids casting it to int, where a difference of
        // 4294967296 would truncate to 0.
        if (difference > 0) {
            return 1;
        }
        return difference == 0 ? 0 : -1;
    }
}
