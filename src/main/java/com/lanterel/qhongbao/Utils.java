/*
 * Static helpers for device and app identifiers. getIMEI and getChannel return an empty string
 * when a permission or package lookup fails. getIdentity keeps a random UUID in private
 * preferences, so it stays the same across launches.
 */
package com.lanterel.qhongbao;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class Utils {

    public static String getIMEI(Context context){
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // getDeviceId throws SecurityException without the phone-state permission, and that
            // case returns "".
            return manager.getDeviceId();
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getChannel(Context context){
        try {
            // Reads the CHANNEL meta-data entry from this package's own manifest.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getIdentity(Context context){
        SharedPreferences preferences = context.getSharedPreferences("identity", Context.MODE_PRIVATE);
        String uid = preferences.getString("uid", null);
        if(uid == null){
            uid = UUID.randomUUID().toString();
            // commit() writes synchronously, so the new id is stored before it is returned.
            preferences.edit().putString("uid", uid).commit();
        }
        return uid;
    }
}
