/*
 * Turns the inserted-SIM list from Telephony.SIMInfo into ISimInfo wrappers ordered by slot.
 */
package com.miui.networkassistant.dual;

import android.content.Context;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DualSimInfoManager {

     /**
      * Returns null, not an empty list, when nothing is inserted or any exception is thrown, so
      * callers must check for null; otherwise it returns a new list sorted by ascending slot, e.g.
      * slots 1, 0 become 0, 1.
      */
     public static List<ISimInfo> getSimInfoList(Context context) {
        try {
            List<Telephony.SIMInfo> simInfoLists = Telephony.SIMInfo.getInsertedSIMList(context);
            List<ISimInfo> simInfos = null;
            if (simInfoLists == null || simInfoLists.size() == 0) {
                return simInfos;
            }
            if(simInfoLists.size()>0){
                Collections.sort(simInfoLists, new SIMInfoComparable());
            }
            simInfos = new ArrayList<ISimInfo>();
            for (Telephony.SIMInfo sim : simInfoLists) {
                ISimInfo simInfo = new DualSimInfo(sim);
                simInfos.add(simInfo);
            }
            return simInfos;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        
     }

    // Orders SIM cards by slot
    private static final class SIMInfoComparable implements Comparator<Telephony.SIMInfo>{
        @Override
        public int compare(Telephony.SIMInfo sim1, Telephony.SIMInfo sim2) {
            // The result is negative when sim1 has the lower slot, so sorting puts slot 0 first.
            return sim1.mSlot - sim2.mSlot;
        }
    }
}
