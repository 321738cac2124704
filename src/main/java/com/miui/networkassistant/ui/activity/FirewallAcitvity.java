/*
 * Joins two asynchronous sources: MonitorCenter supplies the network-using apps through its
 * listener, and the bound FirewallService supplies each app's rules through its binder.
 * RuleAdapter reports no rows until the binder is connected, so getView can call the binder
 * freely. Both callbacks call notifyDataSetChanged, so the list fills in whichever order they
 * arrive. Each row's two check boxes show the current rules and write every change straight back
 * through the binder. onDestroy undoes the registration and the binding made in onCreate.
 */
package com.miui.networkassistant.ui.activity;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.networkassistant.R;
import com.miui.networkassistant.base.ui.BaseActivity;
import com.miui.networkassistant.model.AppInfo;
import com.miui.networkassistant.model.FirewallRule;
import com.miui.networkassistant.monitor.MonitorCenter;
import com.miui.networkassistant.service.FirewallService;

import java.util.ArrayList;

/**
 * The firewall screen: every app that may use the network, with its mobile and Wi-Fi rule (checked
 * is Allow). A change goes to FirewallService at once. The list fills once both the app list and
 * the service are there.
 */
public class FirewallAcitvity extends BaseActivity {

    private MonitorCenter mMonitorCenter;
    private FirewallService.FirewallBinder mFirewallBinder;
    /**
     * Replaced as a whole on the UI thread and never changed in place. It starts empty, so the
     * adapter has nothing to show before the first update.
     */
    private ArrayList<AppInfo> mApps = new ArrayList<AppInfo>();
    private final RuleAdapter mAdapter = new RuleAdapter();

    private final MonitorCenter.MonitorCenterListener mMonitorCenterListener =
            new MonitorCenter.MonitorCenterListener() {
        @Override
        public void onAppListUpdated() {
            // Fetched on the listener's calling thread. Only the assignment and the refresh move
            // to the UI thread, where the adapter reads mApps.
            final ArrayList<AppInfo> apps = mMonitorCenter.getNetworkAccessedAppList();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mApps = apps;
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mFirewallBinder = (FirewallService.FirewallBinder) service;
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the binder gone, getCount returns 0 and the list empties, so no row keeps boxes
            // that would call a null binder.
            mFirewallBinder = null;
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected int onCreateContentView() {
        return R.layout.firewall_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.firewall_activity_lable);
        ((ListView) findViewById(R.id.firewall_list)).setAdapter(mAdapter);
        // Binding is asynchronous, so rows appear only after onServiceConnected sets the binder.
        bindService(new Intent(this, FirewallService.class), mConnection, Context.BIND_AUTO_CREATE);
        mMonitorCenter = MonitorCenter.getInstance(getApplicationContext());
        // The app list arrives through onAppListUpdated once the monitor reports it.
        mMonitorCenter.registerLisener(mMonitorCenterListener);
    }

    @Override
    protected void onDestroy() {
        mMonitorCenter.unRegisterLisener(mMonitorCenterListener);
        unbindService(mConnection);
        super.onDestroy();
    }

    @Override
    protected void onCustomizeActionBar(ActionBar actionBar) {
    }

    private class RuleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows until the binder arrives; this is what lets getView use mFirewallBinder
            // without checking it.
            return mFirewallBinder == null ? 0 : mApps.size();
        }

        @Override
        public AppInfo getItem(int position) {
            return mApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.firewall_list_item, parent, false);
            final String packageName = getItem(position).packageName.toString();
            ((TextView) view.findViewById(R.id.app_name)).setText(getItem(position).lable);
            CheckBox mobile = (CheckBox) view.findViewById(R.id.firewall_mobile);
            // A recycled view still carries the previous row's listener, which captured that row's
            // package. Without clearing it, setChecked would fire it and write this row's state
            // into the other app's rule.
            mobile.setOnCheckedChangeListener(null);
            // Any rule other than Allow shows as unchecked.
            mobile.setChecked(mFirewallBinder.getMobileRule(packageName) == FirewallRule.Allow);
            mobile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // Checked maps to Allow and unchecked to Restrict, through toRule.
                    mFirewallBinder.setMobileRule(packageName, toRule(checked));
                }
            });
            CheckBox wifi = (CheckBox) view.findViewById(R.id.firewall_wifi);
            wifi.setOnCheckedChangeListener(null);
            wifi.setChecked(mFirewallBinder.getWifiRule(packageName) == FirewallRule.Allow);
            wifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    mFirewallBinder.setWifiRule(packageName, toRule(checked));
                }
            });
            return view;
        }
    }

    private static FirewallRule toRule(boolean allowed) {
        return allowed ? FirewallRule.Allow : FirewallRule.Restrict;
    }
}
