package com.opera.max.sdk.traffic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

/**
 * Stand-in for the partner saving app's traffic statistics interface: the
 * members this app calls. Figures are bytes of the SIM last given by setImsi, over [start, end).
 * The stand-in service runs in this process, so asInterface hands back the local object.
 */
public interface ITrafficService extends IInterface {

    void setImsi(String imsi) throws RemoteException;

    long getSavingTraffic(long start, long end) throws RemoteException;

    long getUsedTraffic(long start, long end) throws RemoteException;

    /** Saved bytes by package name. */
    Map<String, Long> getAppSavingTraffic(long start, long end) throws RemoteException;

    abstract class Stub extends Binder implements ITrafficService {
        private static final String DESCRIPTOR = "com.opera.max.sdk.traffic.ITrafficService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITrafficService asInterface(IBinder binder) {
            return binder == null ? null : (ITrafficService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
