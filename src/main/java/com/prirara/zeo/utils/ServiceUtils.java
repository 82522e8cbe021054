package com.prirara.zeo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.prirara.zeo.ui.MainActivity;
import com.prirara.zeo.ui.generic.AppState;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The account on the operator's account server: balance and session cleanup.
 */
public final class ServiceUtils {

    static String subscriberId;
    static String subscriberPwd;

    /** Reads the account from user_acc_pref and the account server's base URL. */
    public static void initialize() {
        SharedPreferences prefs = MainActivity.appContext.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
        subscriberId = prefs.getString("PREF_USER_NAME", null);
        subscriberPwd = prefs.getString("PREF_USER_PASSWORD", null);
        AppState.baseUrl = prefs.getString("PREF_BALANCE_URL", null);
    }

    /** The SIM's operator code (MCC and MNC), empty without a SIM. */
    public static String getSimOperatorCode(Context context) {
        String code = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        return code == null ? "" : code;
    }

    /** The account's balance, the server's message when it refuses, or empty when it can't be reached. */
    public static String getBalance() {
        try {
            JSONObject answer = post("subscriber/balance");
            return answer.getInt("code") == 200 ? answer.getString("balance") : answer.getString("message");
        } catch (Exception e) {
            return "";
        }
    }

    /** The account's number. */
    public static String getPhoneNumber() {
        return subscriberId;
    }

    /** Ends the account's session on the server. */
    public static void clearSession() throws Exception {
        post("subscriber/clearsession");
    }

    /** Reads the account first: the screen may ask before its service connection has. */
    private static JSONObject post(String path) throws Exception {
        initialize();
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(AppState.baseUrl + path);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("subscriberId", subscriberId));
        nameValuePairs.add(new BasicNameValuePair("subscriberPwd", subscriberPwd));
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        return new JSONObject(EntityUtils.toString(httpclient.execute(httppost).getEntity()));
    }
}
