package com.miui.networkassistant.traffic.saving;

import android.content.Context;

import com.miui.networkassistant.base.asyn.ThreadPool;
import com.miui.networkassistant.utils.AssetPreStoreHelper;

/** Runs the saving tunnel tool (the tunman asset) that the saving service relies on. */
public class TunmanManager {

    public interface TunmanListener {
        void onTunmanExit(int exitCode);
    }

    /**
     * Stores the tool from the assets and runs it with the shell on the thread pool. The listener,
     * if any, gets the exit code, or -1 when the tool could not be stored or run.
     */
    public static void runTunman(final Context context, final TunmanListener listener) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                int exitCode = -1;
                String path = AssetPreStoreHelper.storeTunman(context);
                if (path != null) {
                    try {
                        exitCode = new ProcessBuilder("sh", path).redirectErrorStream(true).start().waitFor();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (listener != null) {
                    listener.onTunmanExit(exitCode);
                }
            }
        });
    }
}
