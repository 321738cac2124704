/*
 * Adapts a Telephony.SIMInfo to ISimInfo by returning its id, slot, display name and ICCID fields
 * on each call, holding no state beyond the wrapped object.
 */
package com.miui.networkassistant.dual;

import android.provider.Telephony;

public class DualSimInfo implements ISimInfo {
    private Telephony.SIMInfo mSimInfo;

    public DualSimInfo(Telephony.SIMInfo simInfo) {
        this.mSimInfo = simInfo;
    }

    @Override
    public long getSimId() {
        return mSimInfo.mSimId;
    }

    @Override
    public int getSlotNum() {
        return mSimInfo.mSlot;
    }

    @Override
    public String getSimName() {
        return mSimInfo.mDisplayName;
    }

    @Override
    public String getIccid() {
        return mSimInfo.mICCId;
    }
}
