/*
 * Lists apps whose row button adds the app to mSelected, tells the listener, and redraws. Two
 * modes are fixed at construction. With drawables of 0 (the two-argument constructor), the button
 * reads add or added. With drawable ids, it gets a pressed and a normal background and always
 * reads remove. In both modes a selected app's button stays disabled until clearSelected empties
 * the set. setData swaps the list but keeps the set.
 */
package com.miui.networkassistant.ui.adapter;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.miui.networkassistant.R;
import com.miui.networkassistant.model.AppInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Lists apps, each with a button that reports the app to the selection listener. Without button
 * drawables the button adds the app (and shows it as added until clearSelected); with them it
 * removes it.
 */
public class AppSelectionListAdapter extends BaseAdapter {

    public interface OnAppSelectionAdapterListener {
        void onAppSelected(View v, AppInfo appinfo, int position);
    }

    private final Context mContext;
    private final int mButtonDrawable;
    private final int mButtonPressedDrawable;
    private List<AppInfo> mData;
    /**
     * Checked with contains, so after setData an item still shows as selected only if it equals a
     * selected AppInfo.
     */
    private final HashSet<AppInfo> mSelected = new HashSet<AppInfo>();
    private OnAppSelectionAdapterListener mListener;

    public AppSelectionListAdapter(Context context, ArrayList<AppInfo> list) {
        this(context, list, 0, 0);
    }

    public AppSelectionListAdapter(Context context, ArrayList<AppInfo> list, int buttonDrawable,
            int buttonPressedDrawable) {
        mContext = context;
        mData = list;
        mButtonDrawable = buttonDrawable;
        mButtonPressedDrawable = buttonPressedDrawable;
    }

    public void setData(List<AppInfo> list) {
        mData = list;
        notifyDataSetChanged();
    }

    public void clearSelected() {
        mSelected.clear();
        notifyDataSetChanged();
    }

    public void setOnSelectionListener(OnAppSelectionAdapterListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public AppInfo getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(mContext)
                .inflate(R.layout.app_selection_list_item, parent, false);
        final AppInfo appInfo = getItem(position);
        ((TextView) view.findViewById(R.id.app_name)).setText(appInfo.lable);
        Button button = (Button) view.findViewById(R.id.app_button);
        boolean selected = mSelected.contains(appInfo);
        // 0 marks the mode without drawables, as the two-argument constructor passes.
        if (mButtonDrawable != 0) {
            StateListDrawable background = new StateListDrawable();
            // The pressed state goes first: StateListDrawable uses the first matching state set,
            // and the empty set added next matches every state.
            background.addState(new int[] { android.R.attr.state_pressed },
                    mContext.getDrawable(mButtonPressedDrawable));
            background.addState(new int[0], mContext.getDrawable(mButtonDrawable));
            button.setBackground(background);
            button.setText(R.string.traffic_saving_whitelist_btn_remove);
        } else {
            button.setText(selected ? R.string.traffic_saving_whitelist_btn_added
                    : R.string.traffic_saving_whitelist_btn_add);
        }
        // Disabled once selected, so a second tap cannot report the same app again.
        button.setEnabled(!selected);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Added before the listener runs, so the listener sees the app already selected.
                // The later notify redraws the row disabled.
                mSelected.add(appInfo);
                if (mListener != null) {
                    mListener.onAppSelected(v, appInfo, position);
                }
                notifyDataSetChanged();
            }
        });
        return view;
    }
}
