/*
 * Looks up which SIM sits in a slot by asking SubscriptionManager for the slot's active
 * subscription, and reads the subscriber id through a TelephonyManager narrowed to that
 * subscription. A single shared instance serves all callers and is rebuilt only when another
 * application context is passed.
 */
package com.miui.networkassistant.dual;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

/** The SIM cards in the slots, from SubscriptionManager and TelephonyManager. */
public class SimCardHelper {
    private static SimCardHelper sInstance;
    private final Context mContext;

    private SimCardHelper(Context context) {
        mContext = context;
    }

    public static synchronized SimCardHelper getInstance(Context context) {
        // Passing an activity still reuses the instance, because the comparison and the stored
        // context both use the application context, so no activity is ever held here.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new SimCardHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private SubscriptionInfo getSubscription(int slot) {
        // A null result means no active subscription in that slot, and every public method reads
        // that as no card.
        return mContext.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoForSimSlotIndex(slot);
    }

    /** The subscriber id (IMSI) of the card in the slot, null when the slot is empty. */
    public String getSimImsi(int slot) {
        SubscriptionInfo info = getSubscription(slot);
        return info == null ? null : mContext.getSystemService(TelephonyManager.class)
                .createForSubscriptionId(info.getSubscriptionId()).getSubscriberId();
    }

    public boolean isSim1Inserted() {
        // Only slot 0 is checked; slot 1 alone does not count.
        return getSubscription(0) != null;
    }

    public boolean isDualSimInserted() {
        return getSubscription(0) != null && getSubscription(1) != null;
    }
}
