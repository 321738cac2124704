package miui.provider.yellowpage.request;

import android.accounts.Account;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import miui.provider.yellowpage.utils.XiaomiAccount;

/**
 * Stand-in for the yellow page framework library's request: one real HTTP request, sent on the
 * first getStatus or requestData. Its params go in the query (GET) or as a form body (POST); when
 * login is required, the com.xiaomi account's name goes with them as userId, and with no account
 * nothing is sent. The response body is the data.
 */
public class JSONRequest {
    public static final int STATUS_OK = 0;
    public static final int STATUS_NETWORK_ERROR = 1;
    public static final int STATUS_SERVER_ERROR = 2;
    public static final int STATUS_NOT_LOGIN = 3;

    private final Context mContext;
    private final String mUrl;
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();
    private boolean mRequireLogin;
    private String mHttpMethod = "GET";
    private Integer mStatus;
    private String mData;

    public JSONRequest(Context context, String url) {
        mContext = context;
        mUrl = url;
    }

    public void setRequireLogin(boolean requireLogin) {
        mRequireLogin = requireLogin;
    }

    public void setHttpMethod(String method) {
        mHttpMethod = method;
    }

    /** The stand-in server sends its data plain, so there is nothing to decrypt either way. */
    public void setDecryptDownloadData(boolean decrypt) {
    }

    public void addParam(String name, String value) {
        mParams.put(name, value);
    }

    public int getStatus() {
        if (mStatus == null) {
            mStatus = send();
        }
        return mStatus;
    }

    public String requestData() {
        getStatus();
        return mData;
    }

    private int send() {
        if (mRequireLogin) {
            Account account = XiaomiAccount.getAccount(mContext);
            if (account == null) {
                return STATUS_NOT_LOGIN;
            }
            mParams.put("userId", account.name);
        }
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : mParams.entrySet()) {
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), StandardCharsets.UTF_8));
        }
        boolean post = "POST".equals(mHttpMethod);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(post || form.length() == 0 ? mUrl : mUrl + "?" + form).openConnection();
            connection.setRequestMethod(mHttpMethod);
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return STATUS_SERVER_ERROR;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                mData = body.toString(StandardCharsets.UTF_8.name());
            }
            return STATUS_OK;
        } catch (IOException e) {
            return STATUS_NETWORK_ERROR;
        }
    }
}
