/*
 * Shows the current SIM user's traffic purchase order history. On the first visit a privacy
 * declaration dialog gates loading: accepting loads the data and clears the flag, and declining
 * keeps the flag and closes the activity. Loading draws any cached JSON at once, then fetches a
 * fresh list in an AsyncTask. The fresh list is redrawn only if its JSON differs from the cache,
 * and successful results are written back as the new cache. The empty view holds the "no orders"
 * text and also serves as the area for failure icons and messages.
 */
package com.miui.networkassistant.ui.fragment;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.networkassistant.model.CommonConfig;
import com.miui.networkassistant.ui.adapter.PurchaseHistoryListAdapter;
import com.miui.networkassistant.ui.base.PurchaseRelatedFragment;
import com.miui.networkassistant.ui.view.PrivacyDeclareDialog;
import com.miui.networkassistant.webapi.OrderHistoryListResult;
import com.miui.networkassistant.R;

import java.util.List;

/**
 * Description: Purchase order history fragment, let user check the history order.
 * 流量订购购买订单列表
 */
public class DatausagePurOrderHistoryFragment extends PurchaseRelatedFragment {

    private ListView mOrderHistoryList;

    private TextView mEmptyView;

    private PurchaseHistoryListAdapter mHistoryListAdapter;

    @Override
    protected int onCreateViewLayout() {
        return R.layout.fragment_purchase_order_history;
    }

    @Override
    protected int onCustomizeActionBar(ActionBar actionBar) {
        return 0;
    }

    @Override
    protected void initView() {
        mEmptyView = (TextView)findViewById(R.id.data_usage_purchase_history_empty_view);
        mOrderHistoryList = (ListView)findViewById(R.id.data_usage_purchase_history_list);
        // The empty view is attached before the adapter, so an empty list shows its text rather
        // than a blank area.
        showEmptyView();
        setLoadingText(R.string.datausage_purchase_loading);
        mHistoryListAdapter = new PurchaseHistoryListAdapter(mActivity,null);
        mOrderHistoryList.setAdapter(mHistoryListAdapter);
        trafficPurchaseHistoryDeclare();
    }

    private void trafficPurchaseHistoryDeclare() {
        final CommonConfig commonConfig = CommonConfig.getInstance(mAppContext);
        // The flag stays true until the user accepts the dialog, so the dialog repeats on every
        // visit until then.
        if (commonConfig.getFirstEnterTrafficPurchaseDeclare())
        {
            String title = mAppContext.getResources().
                    getString(R.string.privacy_declare_dialog_title);
            String message = mAppContext.getResources().
                    getString(R.string.privacy_declare_dialog_message);
             PrivacyDeclareDialog trafficPurchaseDialog = new PrivacyDeclareDialog(mActivity,
                     new PrivacyDeclareDialog.OptionDialogListener(){
                         @Override
                         public void onOptionUpdated(boolean option) {
                             if(option)
                             {
                                 getPurchaseOrderHistoryData();
                                 commonConfig.setFirstEnterTrafficPurchaseDeclare(false);
                             }
                             else
                             {
                                 // Declining keeps the flag set, so the dialog returns next time,
                                 // and closes the screen without loading anything.
                                 commonConfig.setFirstEnterTrafficPurchaseDeclare(true);
                                 mActivity.finish();
                             }
                         }
             });
             trafficPurchaseDialog.buildShowDialog(title,message);
        }
        else
        {
            getPurchaseOrderHistoryData();
        }
    }

    private void showEmptyView() {
        mEmptyView.setText(R.string.datausage_purchase_none_history);
        mOrderHistoryList.setEmptyView(mEmptyView);
    }

    private void hideEmptyView() {
        mOrderHistoryList.setEmptyView(null);
        mEmptyView.setVisibility(View.GONE);
    }

    private void getPurchaseOrderHistoryData() {
        final String jsonStr = mSimUserInfo.getTrafficPurchaseHistoryJsonStr();
        // A non-empty cache is drawn at once, with isDataCached false and oldJson null, so it
        // always passes the redraw check. The network fetch still runs afterwards to refresh it.
        final boolean isDataCached = !TextUtils.isEmpty(jsonStr);
        if (isDataCached) {
            setOrderHistoryData(new OrderHistoryListResult(jsonStr),false, null);
        }
        new AsyncTask<Void, Void, OrderHistoryListResult>() {
            @Override
            protected void onPreExecute() {
                // The loading view appears only when nothing is cached, so a cached list stays
                // visible while the refresh runs.
                if (!isDataCached) {
                    showLoadingView();
                    hideEmptyView();
                }
            }

            @Override
            protected OrderHistoryListResult doInBackground(Void... params) {
                return mPurchaseManager.getOrderHistoryList(mSimUserInfo);
            }

            @Override
            protected void onPostExecute(OrderHistoryListResult result) {
                // UI updates are skipped once the fragment is detached, but the cache below is
                // still saved.
                if (isAttatched()) {
                    setOrderHistoryData(result, isDataCached, jsonStr);
                    hideLoadingView();
                }
                if (result.isSuccess()) {
                    mSimUserInfo.saveTrafficPurchaseHistoryJsonStr(result.toJson());
                }
            }
        }.execute();
    }

    private void setOrderHistoryData(OrderHistoryListResult result,
            boolean isDataCached, String oldJson) {
        // There are three outcomes: no response, a response reporting failure, or success. A null
        // result counts as no response.
        boolean isResponsed = result != null && result.isResponsed();
        if (isResponsed) {
            if (result.isSuccess()) {
                // Redraws are skipped when the cached list is already shown and the fresh JSON
                // equals it. With cache "A" and fresh "A", nothing happens. With fresh "B", the
                // new JSON is saved and the list is updated.
                if(!(isDataCached && TextUtils.equals(result.toJson(), oldJson)))
                {
                    mSimUserInfo.saveTrafficPurchaseHistoryJsonStr(result.toJson());
                    List<OrderHistoryListResult.OrderHistoryDataItem> orderHistoryDataItems = result.getmOrderHistoryDataItems();
                    if (orderHistoryDataItems != null && orderHistoryDataItems.size() > 0) {
                        mHistoryListAdapter.updateData(orderHistoryDataItems);
                    } else {
                        // A successful but empty list replaces any cached one and falls back to
                        // the "no orders" empty view.
                        mHistoryListAdapter.updateData(orderHistoryDataItems);
                        showEmptyView();
                    }
                }
            } else {
                // Failure tips appear only when no cached list is on screen, so a shown cached
                // list is never replaced by an error.
                if (!isDataCached) {
                    showFailedTips(R.drawable.purchase_server_error, R.string.datausage_purchase_pkglist_servererror);
                }
            }
        } else {
            if (!isDataCached) {
                showFailedTips(R.drawable.purchase_network_error, R.string.datausage_purchase_pkglist_networkerror);
            }
        }
    }

    /**
     * Puts the given icon above the given text inside the empty view.
     */
    private void showFailedTips(int imageResource,int localString) {
        Drawable topDrawable = getResources().getDrawable(imageResource);
        mEmptyView.setText(localString);
        mEmptyView.setCompoundDrawablesWithIntrinsicBounds(null,topDrawable,null,null);
        mOrderHistoryList.setEmptyView(mEmptyView);
    }

    @Override
    protected int getTitle() {
        return R.string.datausage_purchase_order_history;
    }

}
