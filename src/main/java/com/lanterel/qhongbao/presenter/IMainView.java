package com.lanterel.qhongbao.presenter;

public interface IMainView{

    void onConnected(boolean boo);

    void upgradeDialog(String url, String content);

}
