package miui.provider.yellowpage.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/** Stand-in for the yellow page framework library's account helper: the system's com.xiaomi account. */
public class XiaomiAccount {
    public static final String ACCOUNT_TYPE = "com.xiaomi";

    public static Account getAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    public static boolean hasLogin(Context context) {
        return getAccount(context) != null;
    }
}
