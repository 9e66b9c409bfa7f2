/*
 * Holds app-wide connection state and a list of listening views, and shows a stored upgrade offer
 * at most once per day. setConnected stores the flag and notifies each registered view.
 * checkUpgrade reads the offer that Feedback saved through writeUpgrade and passes it to each view
 * when today's record is absent.
 */
package com.lanterel.qhongbao.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainPresenter {

    private static MainPresenter ourInstance;
    private Context context;
    private List<IMainView> list;
    private boolean connected;

    /**
     * Lazily creates the single instance under a class lock and overwrites its context on every
     * call.
     */
    public static MainPresenter getInstance(Context context) {
        synchronized (MainPresenter.class){
            if (ourInstance == null) {
                ourInstance = new MainPresenter();
            }
            ourInstance.context = context;
        }
        return ourInstance;
    }

    private MainPresenter() {
        list = new ArrayList<>();
        connected = false;
    }

    /**
     * A view already in the list is not added again, so it is notified once per event.
     */
    public void addListener(IMainView iMainView){
        if(!list.contains(iMainView))
            list.add(iMainView);
    }

    public void removeListener(IMainView iMainView){
        if(list.contains(iMainView))
            list.remove(iMainView);
    }

    public void setConnected(boolean connected){
        this.connected = connected;
        for( IMainView iMainView : list){
            iMainView.onConnected(connected);
        }
    }

    public boolean isConnected(){
        return connected;
    }

    /**
     * Both content and url must be non-empty. The day record is written inside the loop, so with
     * no listeners it is never written and the offer is tried again on the next call.
     */
    public void checkUpgrade(){
        String time = readTime("upgraderecord");
        if(time == null || !time.equals(getTime())){
            Bundle bundle = readUpgrade("upgrade");
            String content = bundle.getString("content", null);
            String url = bundle.getString("url",null);
            if(!TextUtils.isEmpty(content) && !TextUtils.isEmpty(url))
                for( IMainView iMainView : list){
                    iMainView.upgradeDialog(url, content);
                    writeTime("upgraderecord");
                }
        }
    }

    public boolean writeUpgrade(String s, Bundle bundle){
        SharedPreferences preferences = context.getSharedPreferences(s, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("content",bundle.getString("content",null));
        editor.putString("url", bundle.getString("url", null));
        return editor.commit();
    }

    /**
     * Missing keys come back as null entries, which checkUpgrade treats as no offer.
     */
    public Bundle readUpgrade(String s){
        SharedPreferences preferences = context.getSharedPreferences(s, Context.MODE_PRIVATE);
        Bundle bundle = new Bundle();
        bundle.putString("content",preferences.getString("content",null));
        bundle.putString("url",preferences.getString("url",null));
        return bundle;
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
     * Same day key as in Feedback, with a zero-based month; equal strings mean the same calendar
     * day.
     */
    private String getTime(){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DAY_OF_MONTH);
        return year + "-" + month + "-" + date;
    }
}
