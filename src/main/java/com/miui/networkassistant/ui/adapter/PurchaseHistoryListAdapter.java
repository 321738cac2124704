/*
 * Shows order-history items in the platform's two-line list layout. text1 holds the product name,
 * and text2 holds the price and time filled into the datausage_purchase_history_item string.
 * updateData replaces the list and redraws.
 */
package com.miui.networkassistant.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miui.networkassistant.R;
import com.miui.networkassistant.webapi.OrderHistoryListResult.OrderHistoryDataItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the order history: the product on the first line, its price and order time below.
 */
public class PurchaseHistoryListAdapter extends BaseAdapter {

    private final Context mContext;
    private List<OrderHistoryDataItem> mItems;

    public PurchaseHistoryListAdapter(Context context, List<OrderHistoryDataItem> items) {
        mContext = context;
        // A null list at construction becomes empty, so getCount returns 0.
        mItems = items == null ? new ArrayList<OrderHistoryDataItem>() : items;
    }

    public void updateData(List<OrderHistoryDataItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public OrderHistoryDataItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and both text views are rewritten on every bind, so no earlier
        // row's text remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        OrderHistoryDataItem item = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.productName);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(
                mContext.getString(R.string.datausage_purchase_history_item, item.productPrice, item.productTime));
        return convertView;
    }
}
