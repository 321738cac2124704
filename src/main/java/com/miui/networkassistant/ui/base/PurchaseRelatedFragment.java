/*
 * Gives purchase screens the SIM info of the slot operated at attach time and a new
 * PurchaseManager, plus helpers that show, hide and label the loading view.
 */
package com.miui.networkassistant.ui.base;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.miui.networkassistant.R;
import com.miui.networkassistant.dual.Sim;
import com.miui.networkassistant.model.SimUserInfo;
import com.miui.networkassistant.traffic.purchase.PurchaseManager;

/**
 * A purchase screen for the SIM of the operated slot. Its layout holds the loading view
 * (R.id.loading_view with the text R.id.loading_text).
 */
public abstract class PurchaseRelatedFragment extends BaseFragment {

    protected SimUserInfo mSimUserInfo;
    protected PurchaseManager mPurchaseManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs after super.onAttach, which sets mAppContext.
        mSimUserInfo = SimUserInfo.getInstance(mAppContext, Sim.getCurrentOptSlotNum());
        mPurchaseManager = new PurchaseManager();
    }

    protected void showLoadingView() {
        // BaseFragment.findViewById is null before the view exists, so these helpers work only
        // once onCreateView has run.
        findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
    }

    protected void hideLoadingView() {
        findViewById(R.id.loading_view).setVisibility(View.GONE);
    }

    protected void setLoadingText(int resId) {
        ((TextView) findViewById(R.id.loading_text)).setText(resId);
    }
}
