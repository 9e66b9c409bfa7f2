/*
 * Callbacks through which MainPresenter reports connection changes and upgrade offers.
 */
package com.lanterel.qhongbao.presenter;

public interface IMainView{

    void onConnected(boolean connected);

    void upgradeDialog(String url, String content);

}
