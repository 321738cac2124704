/*
 * Binds to TrafficManageService when the view is created and unbinds when it is destroyed.
 * Subclasses read mTrafficManageBinder only while mServiceConnected is true, and fill their views
 * in onTrafficManageServiceConnected.
 */
package com.miui.networkassistant.ui.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.miui.networkassistant.service.tm.TrafficManageService;

/**
 * A screen bound to TrafficManageService while its view exists.
 */
public abstract class TrafficRelatedFragment extends BaseFragment {

    protected TrafficManageService.TrafficManageBinder mTrafficManageBinder;
    protected boolean mServiceConnected;

    private final ServiceConnection mTrafficManageConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for the binder this service hands out within this process.
            mTrafficManageBinder = (TrafficManageService.TrafficManageBinder) service;
            mServiceConnected = true;
            onTrafficManageServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceConnected = false;
            mTrafficManageBinder = null;
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bound after super.onViewCreated, so initView has found the views before the connection
        // callback can touch them.
        mActivity.bindService(new Intent(mActivity, TrafficManageService.class), mTrafficManageConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroyView() {
        mActivity.unbindService(mTrafficManageConnection);
        // unbindService does not call onServiceDisconnected, so the state is cleared here.
        mServiceConnected = false;
        mTrafficManageBinder = null;
        super.onDestroyView();
    }

    /**
     * Empty hook, called on the main thread once the binder is stored.
     */
    protected void onTrafficManageServiceConnected() {
    }
}
