package com.opera.max.sdk.saving;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the partner saving app's state listener interface: the saving
 * service calls it with each new saving state (1 to 4) and tunnel state.
 */
public interface IStateListener extends IInterface {

    void onSavingState(int state) throws RemoteException;

    void onTunnelState(int state) throws RemoteException;

    abstract class Stub extends Binder implements IStateListener {
        public Stub() {
            attachInterface(this, "com.opera.max.sdk.saving.IStateListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
