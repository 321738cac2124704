package com.miui.yellowpage.base.mipub.v3.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import com.miui.yellowpage.base.mipub.v3.exception.InvalidCredentialException;

import java.io.IOException;

import miui.provider.yellowpage.utils.XiaomiAccount;

/** Login sessions from the system's com.xiaomi account. */
public class MIAccountHelper {
    private final Context mContext;

    public MIAccountHelper(Context context) {
        mContext = context;
    }

    /**
     * Returns null when there is no account. The service token is the account's auth token of type
     * serviceId; an account that gives none throws InvalidCredentialException.
     */
    public LoginSession getLoginSessionFromSystem(String serviceId, String serviceTokenName)
            throws AuthenticatorException, InvalidCredentialException {
        Account account = XiaomiAccount.getAccount(mContext);
        if (account == null) {
            return null;
        }
        try {
            String token = AccountManager.get(mContext).blockingGetAuthToken(account, serviceId, true);
            if (token == null) {
                throw new InvalidCredentialException("No " + serviceTokenName + " for " + account.name);
            }
            return new LoginSession(account.name, token);
        } catch (OperationCanceledException | IOException e) {
            throw new AuthenticatorException(e);
        }
    }
}
