/*
 * Checks a remote endpoint for an update at most once per day and hands any offered upgrade to
 * MainPresenter. checkTime compares the stored day stamp with today's key. When they differ, it
 * starts a thread whose TimeRunnable enqueues an OkHttp request. The response callback saves
 * today's stamp and, if the JSON holds remark and filePath, stores them through
 * MainPresenter.writeUpgrade for later display.
 */
package com.lanterel.qhongbao.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.lanterel.qhongbao.Utils;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Feedback {

    private static Feedback ourInstance;
    private Context context;
    private TimeRunnable timeRunnable;

    /**
     * Lazily creates the single instance under a class lock; every call replaces the stored
     * context, so preference access and URL building use the last context passed.
     */
    public static Feedback getInstance(Context context) {
        synchronized (Feedback.class){
            if (ourInstance == null) {
                ourInstance = new Feedback();
            }
            ourInstance.context = context;
        }
        return ourInstance;
    }

    private Feedback() {
    }

    /**
     * A missing stamp (first run) counts as a new day. The stamp is written only after a body
     * parses as JSON, so failed requests are retried on the next call.
     */
    public void checkTime(){
        String time = readTime("time");
        if(time == null || !time.equals(getTime())){
            // The URL, carrying device identity and channel, is built on first need and reused for
            // the life of the instance.
            if(timeRunnable == null)
                timeRunnable = new TimeRunnable("http://" + System.getProperty("qhongbao.server", "203.0.113.10:7088") + "/manager/bonusTool/checkUpdate.do?ver=v1.0.0"
                        + "&imei=" + Utils.getIMEI(context) + "&channel=" + Utils.getChannel(context)
                        + "&uid=" + Utils.getIdentity(context));
            // connect stays true from run() until the callback ends, so overlapping calls start no
            // duplicate request.
            if(!timeRunnable.connect)
                new Thread(timeRunnable).start();
        }
    }

    private class TimeRunnable implements Runnable{
        String url;
        boolean connect = false;

        public TimeRunnable(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            connect = true;
            Request request = new Request.Builder().url(url).build();
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    connect = false;
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    try {
                        JSONObject object = new JSONObject(response.body().string());
                        if(object != null){
                            writeTime("time");
                            int length = object.length();
                            Log.d("Test", "length = " + length);
                            // Two or more keys mean an upgrade offer; if remark or filePath is
                            // absent, getString throws into the catch below, with the day stamp
                            // already written.
                            if(length >= 2){
                                String content = object.getString("remark");
                                String downloadUrl = object.getString("filePath");
                                Log.d("Test", "content = " + content);
                                Log.d("Test", "url = " + downloadUrl);
                                Bundle bundle = new Bundle();
                                bundle.putString("content",content);
                                bundle.putString("url",downloadUrl);
                                MainPresenter.getInstance(context).writeUpgrade("upgrade",bundle);
                            }
                        }
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    // Cleared after success or parse failure so a later checkTime can run again.
                    connect = false;
                }
            });
        }
    }

    private boolean writeTime(String s){
        SharedPreferences preferences = context.getSharedPreferences(s, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("time",getTime());
        return editor.commit();
    }

    private String readTime(String s){
        SharedPreferences preferences = context.getSharedPreferences(s, Context.MODE_PRIVATE);
        return preferences.getString("time", null);
    }

    /**
     * Calendar.MONTH is zero-based, so the middle field runs 0 to 11; the key is only compared for
     * equality.
     */
    private String getTime(){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DAY_OF_MONTH);
        return year + "-" + month + "-" + date;
    }
}
