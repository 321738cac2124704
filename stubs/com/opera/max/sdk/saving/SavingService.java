package com.opera.max.sdk.saving;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the partner saving app's saving service (component com.trafficctr.miui /
 * com.opera.max.sdk.saving.SavingService); the host registers it for that component. Saving
 * states: 1 saving (started, on mobile data), 2 stopped, 3 started but not on mobile data,
 * 4 tunnel unreachable; tunnel states: 1 up, 2 down. Each change is told to the state listeners.
 * A start sets the tunnel up again; tunnelLost() stands for the tunnel failing.
 */
public class SavingService extends ISavingService.Stub {

    private final Context mContext;
    private final List<IStateListener> mListeners = new ArrayList<IStateListener>();
    private final Set<String> mDirectedApps = new HashSet<String>();
    private final Set<String> mDirectedHosts = new HashSet<String>();
    private boolean mStarted;
    private boolean mTunnelLost;
    private int mSavingState = 2;
    private int mTunnelState = 2;

    public SavingService(Context context) {
        mContext = context;
    }

    @Override
    public synchronized void startSaving() {
        mStarted = true;
        mTunnelLost = false;
        update();
    }

    @Override
    public synchronized void stopSaving() {
        mStarted = false;
        update();
    }

    public synchronized void tunnelLost() {
        mTunnelLost = true;
        update();
    }

    @Override
    public synchronized int getSavingState() {
        return mSavingState;
    }

    @Override
    public synchronized int getTunnelState() {
        return mTunnelState;
    }

    @Override
    public synchronized void registerStateListener(IStateListener listener) {
        mListeners.add(listener);
    }

    @Override
    public synchronized void addDirectedApp(String packageName) {
        mDirectedApps.add(packageName);
    }

    @Override
    public synchronized void removeDirectedApp(String packageName) {
        mDirectedApps.remove(packageName);
    }

    @Override
    public synchronized boolean isAppDirected(String packageName) {
        return mDirectedApps.contains(packageName);
    }

    @Override
    public synchronized void addDirectedHost(String host) {
        mDirectedHosts.add(host);
    }

    @Override
    public synchronized void removeAllDirectedHosts() {
        mDirectedHosts.clear();
    }

    public synchronized Set<String> getDirectedHosts() {
        return new HashSet<String>(mDirectedHosts);
    }

    private void update() {
        NetworkInfo info = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        boolean mobile = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
        int saving = !mStarted ? 2 : mTunnelLost ? 4 : mobile ? 1 : 3;
        int tunnel = mStarted && !mTunnelLost ? 1 : 2;
        for (IStateListener listener : new ArrayList<IStateListener>(mListeners)) {
            try {
                if (saving != mSavingState) {
                    listener.onSavingState(saving);
                }
                if (tunnel != mTunnelState) {
                    listener.onTunnelState(tunnel);
                }
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
        mSavingState = saving;
        mTunnelState = tunnel;
    }
}
