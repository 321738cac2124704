/*
 * Base for the app's fragment screens: it keeps the host activity and its application context
 * while attached, inflates the layout the subclass names, and once the view exists runs the
 * subclass hooks in order: initView, then setTitle, then onCustomizeActionBar when the activity
 * has an action bar. findViewById searches only this fragment's root view.
 */
package com.miui.networkassistant.ui.base;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The base of the app's screens: the subclass names its layout, finds its views in initView, and
 * gives the title and the action bar's look. mActivity is set while the fragment is attached.
 */
public abstract class BaseFragment extends Fragment {

    protected Activity mActivity;
    protected Context mAppContext;
    private View mRootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mAppContext = activity.getApplicationContext();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(onCreateViewLayout(), container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView runs first, so the views it finds exist before the title and the action bar are
        // set.
        initView();
        setTitle();
        ActionBar actionBar = mActivity.getActionBar();
        if (actionBar != null) {
            onCustomizeActionBar(actionBar);
        }
    }

    public boolean isAttatched() {
        return mActivity != null && isAdded();
    }

    public View findViewById(int id) {
        // Null before onCreateView has run, so subclasses should look up views only from initView
        // onward.
        return mRootView == null ? null : mRootView.findViewById(id);
    }

    protected void setTitle() {
        int title = getTitle();
        if (title != 0) {
            mActivity.setTitle(title);
        }
    }

    protected abstract int onCreateViewLayout();

    protected abstract void initView();

    protected abstract int getTitle();

    protected abstract int onCustomizeActionBar(ActionBar actionBar);
}
