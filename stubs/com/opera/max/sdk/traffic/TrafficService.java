package com.opera.max.sdk.traffic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the partner saving app's traffic statistics service (component com.trafficctr.miui /
 * com.opera.max.sdk.traffic.TrafficService); the host registers it for that component. It answers
 * from the traffic records given to it (SIM IMSI, package, time, saved and used bytes), counting
 * those of the IMSI last set whose time lies in the asked range.
 */
public class TrafficService extends ITrafficService.Stub {

    private static class Record {
        String imsi;
        String packageName;
        long time;
        long saved;
        long used;
    }

    private final List<Record> mRecords = new ArrayList<Record>();
    private String mImsi;

    public synchronized void addRecord(String imsi, String packageName, long time, long saved, long used) {
        Record record = new Record();
        record.imsi = imsi;
        record.packageName = packageName;
        record.time = time;
        record.saved = saved;
        record.used = used;
        mRecords.add(record);
    }

    @Override
    public synchronized void setImsi(String imsi) {
        mImsi = imsi;
    }

    @Override
    public long getSavingTraffic(long start, long end) {
        long sum = 0;
        for (Record record : select(start, end)) {
            sum += record.saved;
        }
        return sum;
    }

    @Override
    public long getUsedTraffic(long start, long end) {
        long sum = 0;
        for (Record record : select(start, end)) {
            sum += record.used;
        }
        return sum;
    }

    @Override
    public Map<String, Long> getAppSavingTraffic(long start, long end) {
        Map<String, Long> apps = new HashMap<String, Long>();
        for (Record record : select(start, end)) {
            Long saved = apps.get(record.packageName);
            apps.put(record.packageName, (saved == null ? 0 : saved) + record.saved);
        }
        return apps;
    }

    private synchronized List<Record> select(long start, long end) {
        List<Record> selected = new ArrayList<Record>();
        for (Record record : mRecords) {
            if (record.imsi.equals(mImsi) && record.time >= start && record.time < end) {
                selected.add(record);
            }
        }
        return selected;
    }
}
