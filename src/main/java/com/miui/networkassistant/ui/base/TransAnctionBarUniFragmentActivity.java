/*
 * Opens fragments in an activity whose window requests the action-bar overlay feature before it is
 * created.
 */
package com.miui.networkassistant.ui.base;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * UniversalFragmentActivity with the action bar laid over the fragment's content.
 */
public class TransAnctionBarUniFragmentActivity extends UniversalFragmentActivity {

    /**
     * Hides the parent's one-argument starter; the inherited form that takes arguments still opens
     * UniversalFragmentActivity.
     */
    public static void startWithFragment(Context context, Class<? extends Fragment> fragment) {
        start(context, TransAnctionBarUniFragmentActivity.class, fragment, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate adds any content.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
    }
}
