/*
 * Hosts any fragment class given by name. The static starters pack the class name and an optional
 * argument bundle into the intent. On a first start only, onCreate instantiates that class and
 * puts it in the activity's content view.
 */
package com.miui.networkassistant.ui.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows one android.app.Fragment, named by class in the starting intent, with its arguments.
 */
public class UniversalFragmentActivity extends Activity {

    public static final String EXTRA_FRAGMENT_NAME = "fragment_name";
    public static final String EXTRA_FRAGMENT_ARGS = "fragment_args";

    public static void startWithFragment(Context context, Class<? extends Fragment> fragment) {
        startWithFragment(context, fragment, null);
    }

    public static void startWithFragment(Context context, Class<? extends Fragment> fragment, Bundle args) {
        start(context, UniversalFragmentActivity.class, fragment, args);
    }

    protected static void start(Context context, Class<? extends Activity> activity,
            Class<? extends Fragment> fragment, Bundle args) {
        Intent intent = new Intent(context, activity);
        intent.putExtra(EXTRA_FRAGMENT_NAME, fragment.getName());
        // A null args bundle reads back as null, and Fragment.instantiate then sets no arguments.
        intent.putExtra(EXTRA_FRAGMENT_ARGS, args);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restart the fragment manager brings the fragment back by itself.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // The named class needs a public no-argument constructor for instantiate to build it.
            Fragment fragment = Fragment.instantiate(this, intent.getStringExtra(EXTRA_FRAGMENT_NAME),
                    intent.getBundleExtra(EXTRA_FRAGMENT_ARGS));
            // android.R.id.content is the window's content frame, so no layout has to be set.
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
