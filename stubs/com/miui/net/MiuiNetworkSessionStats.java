package com.miui.net;

import android.net.NetworkStats;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.net.TrafficStats;

import java.util.ArrayList;

/**
 * Stand-in for the device framework's traffic counters (a session on the system's network
 * statistics). It answers summary and history queries from the traffic records given to it through
 * addRecord, the one source of traffic figures for the whole app.
 */
public class MiuiNetworkSessionStats {

    private static class Record {
        int uid;
        int set;
        String subscriberId;
        long time;
        long rxBytes;
        long txBytes;
    }

    private static final ArrayList<Record> sRecords = new ArrayList<Record>();

    /**
     * Records traffic of uid at time. set is NetworkStats.SET_DEFAULT (background) or
     * SET_FOREGROUND; subscriberId is the mobile network's IMSI, null for Wi-Fi.
     */
    public static void addRecord(int uid, int set, String subscriberId, long time, long rxBytes, long txBytes) {
        Record record = new Record();
        record.uid = uid;
        record.set = set;
        record.subscriberId = subscriberId;
        record.time = time;
        record.rxBytes = rxBytes;
        record.txBytes = txBytes;
        synchronized (sRecords) {
            sRecords.add(record);
        }
    }

    /** The app of uid was uninstalled: its records move to TrafficStats.UID_REMOVED, as the framework's do. */
    public static void removeUid(int uid) {
        synchronized (sRecords) {
            for (Record record : sRecords) {
                if (record.uid == uid) {
                    record.uid = TrafficStats.UID_REMOVED;
                }
            }
        }
    }

    public static void clearRecords() {
        synchronized (sRecords) {
            sRecords.clear();
        }
    }

    public void openSession() {
    }

    public void closeSession() {
    }

    /** A null template (a slot with no SIM) matches no record. */
    private static boolean matches(NetworkTemplate template, Record record) {
        if (template == null) {
            return false;
        }
        if (template.getMatchRule() == NetworkTemplate.MATCH_WIFI) {
            return record.subscriberId == null;
        }
        return record.subscriberId != null && template.matchesSubscriberId(record.subscriberId);
    }

    private static ArrayList<Record> records() {
        synchronized (sRecords) {
            return new ArrayList<Record>(sRecords);
        }
    }

    /** One row per uid and set with the traffic in [start, end). */
    public NetworkStats getSummaryForAllUid(NetworkTemplate template, long start, long end, boolean includeTags) {
        NetworkStats stats = new NetworkStats(end, 16);
        for (Record record : records()) {
            if (matches(template, record) && record.time >= start && record.time < end) {
                stats = stats.combineValues(null, record.uid, record.set, NetworkStats.TAG_NONE,
                        record.rxBytes, 0, record.txBytes, 0, 0);
            }
        }
        return stats;
    }

    /** The uid's traffic in the set over time, in one-millisecond buckets so that any period is exact. */
    public NetworkStatsHistory getHistoryForUid(NetworkTemplate template, int uid, int set, int tag, int fields) {
        NetworkStatsHistory history = new NetworkStatsHistory(1, 16, fields);
        for (Record record : records()) {
            if (matches(template, record) && record.uid == uid && record.set == set) {
                history.recordData(record.time, record.time + 1, new NetworkStats.Entry(null, uid, set,
                        tag, 0, 0, 0, record.rxBytes, 0, record.txBytes, 0, 0));
            }
        }
        return history;
    }
}
