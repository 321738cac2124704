package com.miui.networkassistant.dual;

import android.telephony.SubscriptionManager;

/** The slot that the screens act on, and the slot that carries mobile data. */
public class Sim {
    private static volatile int sOperateSlotNum = 0;

    public static void operateOnSlotNum(int slotNum) {
        sOperateSlotNum = slotNum;
    }

    public static int getCurrentOptSlotNum() {
        return sOperateSlotNum;
    }

    /** The slot of the default data subscription, 0 when there is none. */
    public static int getCurrentActiveSlotNum() {
        int slot = SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId());
        return slot == 1 ? 1 : 0;
    }
}
