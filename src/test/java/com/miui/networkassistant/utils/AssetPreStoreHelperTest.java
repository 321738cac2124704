/*
 * Checks that bundled assets are copied into the app's files directory and copied again when the
 * stored file's size or the asset version kept in CommonConfig no longer matches. It also checks
 * that the traffic-saving white-list flag is kept per package and survives a new config instance.
 */
package com.miui.networkassistant.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.miui.networkassistant.config.TrafficSavingWhiteListConfig;
import com.miui.networkassistant.model.CommonConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AssetPreStoreHelperTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private byte[] asset(String name) throws Exception {
        // Reads the bundled asset whole, to compare byte for byte with the copy on disk.
        try (InputStream in = mContext.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void copiesAssetsAndCopiesAgainWhenVersionOrSizeDiffers() throws Exception {
        // storeTunman copies the asset to files/tunman and returns that file's absolute path.
        String path = AssetPreStoreHelper.storeTunman(mContext);
        File file = new File(mContext.getFilesDir(), "tunman");
        assertEquals(file.getAbsolutePath(), path);
        assertArrayEquals(asset("tunman"), Files.readAllBytes(file.toPath()));
        // After the copy, the asset's version is recorded in CommonConfig as 5.
        assertEquals(5, CommonConfig.getInstance(mContext).getAssetFileVersion("tunman"));
        assertArrayEquals(asset("p"), Files.readAllBytes(new File(AssetPreStoreHelper.storeZftLib(mContext)).toPath()));
        assertArrayEquals(asset("p2"), Files.readAllBytes(new File(AssetPreStoreHelper.storeZftLib2(mContext)).toPath()));

        // same version, other size: copied again
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write("stale tail".getBytes());
        }
        AssetPreStoreHelper.storeTunman(mContext);
        assertArrayEquals(asset("tunman"), Files.readAllBytes(file.toPath()));

        // other stored version, same size: copied again and the version is stored
        byte[] same = new byte[(int) file.length()];
        Files.write(file.toPath(), same);
        CommonConfig.getInstance(mContext).setAssetFileVersion("tunman", 4);
        AssetPreStoreHelper.storeTunman(mContext);
        assertArrayEquals(asset("tunman"), Files.readAllBytes(file.toPath()));
        assertEquals(5, CommonConfig.getInstance(mContext).getAssetFileVersion("tunman"));
    }

    @Test
    public void whiteListFlagIsKeptPerPackage() {
        TrafficSavingWhiteListConfig config = TrafficSavingWhiteListConfig.getInstance(mContext);
        assertFalse(config.isInWhiteList("com.example.a"));
        config.setWhiteList("com.example.a", true);
        // A false entry is stored as well, and it must read back as not listed.
        config.setWhiteList("com.example.b", false);

        // a new instance over the same file, as after a restart of the process
        ReflectionHelpers.setStaticField(TrafficSavingWhiteListConfig.class, "sInstance", null);
        config = TrafficSavingWhiteListConfig.getInstance(mContext);
        assertTrue(config.isInWhiteList("com.example.a"));
        assertFalse(config.isInWhiteList("com.example.b"));
    }
}
