/*
 * Builds a list screen on BaseFragment's inflation. It finds the list and empty views by the
 * platform ids, adds the optional header and footer, and installs the subclass adapter. A data set
 * observer, registered while the view exists, keeps the empty text in step with the adapter.
 */
package com.miui.networkassistant.ui.base;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.networkassistant.R;

/**
 * A screen with one list: the subclass gives the adapter and, or null for none, a header and a
 * footer. Its empty text shows while the adapter has no rows, or when showEmptyView() asks.
 */
public abstract class ListFragment extends BaseFragment {

    private ListView mListView;
    private TextView mEmptyView;
    private ListAdapter mAdapter;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Only onChanged is handled, so the empty text follows notifyDataSetChanged calls, and
            // a showEmptyView call holds until the next one.
            mEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    protected int onCreateViewLayout() {
        return R.layout.list_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        mListView = (ListView) root.findViewById(android.R.id.list);
        mEmptyView = (TextView) root.findViewById(android.R.id.empty);
        View header = onCreateHeaderView(inflater, mListView);
        if (header != null) {
            // Headers and footers go in before setAdapter, which older ListView versions require;
            // the false flag makes them unselectable.
            mListView.addHeaderView(header, null, false);
        }
        View footer = onCreateFooterView(inflater, mListView);
        if (footer != null) {
            mListView.addFooterView(footer, null, false);
        }
        mAdapter = onCreateListAdapter();
        mAdapter.registerDataSetObserver(mObserver);
        mListView.setAdapter(mAdapter);
        // Registering does not fire the observer, so one manual call sets the empty text for the
        // adapter's starting contents.
        mObserver.onChanged();
        return root;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the views go, since each onCreateView makes a new adapter.
        mAdapter.unregisterDataSetObserver(mObserver);
        super.onDestroyView();
    }

    protected void setEmptyText(int resId) {
        mEmptyView.setText(resId);
    }

    protected void showEmptyView() {
        mEmptyView.setVisibility(View.VISIBLE);
    }

    protected abstract ListAdapter onCreateListAdapter();

    protected abstract View onCreateHeaderView(LayoutInflater inflater, ViewGroup headerLayout);

    protected abstract View onCreateFooterView(LayoutInflater inflater, ViewGroup footerLayout);
}
