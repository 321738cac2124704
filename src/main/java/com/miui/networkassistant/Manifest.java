/*
 * Holds the miui.permission.EXTRA_NETWORK permission name as a compile-time constant.
 */
package com.miui.networkassistant;

public final class Manifest {
    public static final class permission
    {
        public static final String EXTRA_NETWORK = "miui.permission.EXTRA_NETWORK";
    }
}
