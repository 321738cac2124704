package miui.os;

/**
 * Stand-in for the device OS's build flags (not this project's code): an international build is one
 * whose ro.product.mod_device ends in "_global".
 */
public class Build {
    public static final boolean IS_INTERNATIONAL_BUILD =
            android.os.SystemProperties.get("ro.product.mod_device", "").endsWith("_global");
}
