package com.opera.max.sdk.saving;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the partner saving app's saving service interface: the members
 * this app calls. The stand-in service runs in this process, so asInterface hands back the local
 * object that the binder carries.
 */
public interface ISavingService extends IInterface {

    void startSaving() throws RemoteException;

    void stopSaving() throws RemoteException;

    int getSavingState() throws RemoteException;

    int getTunnelState() throws RemoteException;

    void registerStateListener(IStateListener listener) throws RemoteException;

    void addDirectedApp(String packageName) throws RemoteException;

    void removeDirectedApp(String packageName) throws RemoteException;

    boolean isAppDirected(String packageName) throws RemoteException;

    void addDirectedHost(String host) throws RemoteException;

    void removeAllDirectedHosts() throws RemoteException;

    abstract class Stub extends Binder implements ISavingService {
        private static final String DESCRIPTOR = "com.opera.max.sdk.saving.ISavingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISavingService asInterface(IBinder binder) {
            return binder == null ? null : (ISavingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
