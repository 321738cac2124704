/*
 * Lets the user pick apps from a list and reports the picks back to a listener supplied by the
 * caller. The caller uses startInActivity, which stores the listener in a static SparseArray keyed
 * by its hash code and passes that key in the fragment's arguments. initView looks the listener up
 * by that key and asks it for the apps to show. Each tap is forwarded to the listener as it
 * happens, and the accumulated picks are handed over on every onPause. Every access to the shared
 * static map synchronizes on the map.
 */
package com.miui.networkassistant.ui.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.miui.networkassistant.R;
import com.miui.networkassistant.model.AppInfo;
import com.miui.networkassistant.ui.adapter.AppSelectionListAdapter;
import com.miui.networkassistant.ui.base.ListFragment;
import com.miui.networkassistant.ui.base.UniversalFragmentActivity;

import java.util.ArrayList;

/**
 * Description: Selection fragment for selection with Apps.
 * 应用名称选择列表fragment
 */
public class AppSelectionFragment extends ListFragment {

    /**
     * Shared by all instances. It maps a listener's hash code to the listener, because only the
     * int key travels in the argument Bundle. Entries are only ever added here.
     */
    private static SparseArray<AppSelectionListener> sListeners =
            new SparseArray<AppSelectionFragment.AppSelectionListener>();

    /**
     * Holds every app tapped during this visit, in tap order. add is unchecked, so tapping the
     * same app twice records it twice.
     */
    private ArrayList<AppInfo> mSelectedApps;
    private AppSelectionListAdapter mAdapter;
    private AppSelectionListener mListener;

    private AppSelectionListAdapter.OnAppSelectionAdapterListener mOnAppSelectionListener =
            new AppSelectionListAdapter.OnAppSelectionAdapterListener() {

        @Override
        public void onAppSelected(View v, AppInfo appinfo, int position) {
            selectAppItem(appinfo);
        }

    };

    @Override
    protected ListAdapter onCreateListAdapter() {
        // The adapter starts with no data; loadData fills it later from the listener.
        mAdapter = new AppSelectionListAdapter(mActivity, null);
        mAdapter.setOnSelectionListener(mOnAppSelectionListener);
        // Created here, with the adapter, so it exists before any tap can reach selectAppItem.
        mSelectedApps = new ArrayList<AppInfo>();
        return mAdapter;
    }

    @Override
    protected View onCreateHeaderView(LayoutInflater inflater,
            ViewGroup headerLayout) {
        return null;
    }

    @Override
    protected View onCreateFooterView(LayoutInflater inflater,
            ViewGroup footerLayout) {
        return null;
    }

    @Override
    protected int onCustomizeActionBar(ActionBar actionBar) {
        return 0;
    }

    @Override
    protected void initView() {
        // applyListener must run first, because loadData reads mListener. With no registered
        // listener the list stays empty and shows the empty text.
        applyListener();
        loadData();
        setEmptyText(R.string.list_empty_text);
    }

    @Override
    protected int getTitle() {
        return R.string.app_selection_title;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The result is delivered on every pause, not only on exit. A screen paused twice reports
        // the growing list twice.
        setResultData();
    }

    private void applyListener() {
        // If the key is absent, getInt yields 0, and the lookup then finds a listener only if one
        // happened to be stored under hash 0.
        int listenerKey = getArguments().getInt("app_selection_listener_key");
        synchronized (sListeners) {
            mListener = sListeners.get(listenerKey);
        }
    }

    private void loadData() {
        if (mListener != null) {
            mAdapter.setData(mListener.onLoadApps());
        }
    }

    private void selectAppItem(AppInfo appinfo) {
        mSelectedApps.add(appinfo);
        if (mListener != null) {
            mListener.onAppSelected(appinfo);
        }
    }

    private void setResultData() {
        if (mListener != null) {
            mListener.onResult(mSelectedApps);
        }
    }

    public static void startInActivity(Context context,
            AppSelectionListener listener) {
        // A null listener starts nothing.
        if (listener != null) {
            // Two listeners with equal hash codes share a slot, and put replaces the earlier one.
            int hashCode = listener.hashCode();
            synchronized (sListeners) {
                sListeners.put(hashCode, listener);
            }
            Bundle bundle = new Bundle();
            bundle.putInt("app_selection_listener_key", hashCode);
            UniversalFragmentActivity.startWithFragment(context,
                    AppSelectionFragment.class, bundle);
        }
    }

    public interface AppSelectionListener {

        public void onAppSelected(AppInfo appinfo);

        public void onResult(ArrayList<AppInfo> selectedApps);

        public ArrayList<AppInfo> onLoadApps();
    }
}
