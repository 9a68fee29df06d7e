/*
 * Ad source backed by an InterstitialAdManager. load creates a fresh manager wired to a
 * LoadCallback for this instance and starts it, and attachActivity reports the play before
 * showing. release destroys the manager and drops the listener. The rate price equals the bid
 * price, and queries return 0, false or null when no manager exists.
 */
package com.milavex.sdk.core;

import android.app.Activity;

import com.milavex.sdk.api.AdRequest;
import com.milavex.sdk.base.models.MilavexAdUnit;

public class MilaVexSource implements AdSource {

    private InterstitialAdManager adSource;
    private RewardAdCoordinator listener;

    /**
     * Static getter exposing the private listener to other classes in the package.
     */
    public static RewardAdCoordinator getListener(MilaVexSource source) {
        return source.listener;
    }

    public void release() {
        if (this.adSource != null) {
            this.adSource.destroy();
            this.adSource = null;
        }
        this.listener = null;
    }

    @Override
    public int getPrice() {
        return adSource != null ? adSource.getBidPrice() : 0;
    }

    @Override
    public int getRatePrice() {
        return getPrice();
    }

    @Override
    public boolean isReady() {
        return adSource != null && adSource.isReady();
    }

    @Override
    public String getSourceId() {
        return "milavex";
    }

    @Override
    public void attachActivity(Activity activity) {
        if (this.adSource != null) {
            this.adSource.reportPlay();//上报播放
            this.adSource.play(activity);//播放广告
        }
    }

    public void load(AdRequest adRequest, RewardAdCoordinator listener) {
        this.listener = listener;
        // The previous manager is destroyed before being replaced, so a source holds only one
        // active manager.
        if (this.adSource != null) {
            this.adSource.destroy();
        }
        LoadCallback callback = new LoadCallback(this);
        InterstitialAdManager adSource = new InterstitialAdManager(adRequest, null, callback, 5);
        this.adSource = adSource;
        adSource.startTimeout();//开始加载
    }

    public MilavexAdUnit getAdUnit() {
        if (this.adSource != null) {
            return adSource.getAdUnit();//优胜广告
        }
        return null;
    }


    public InterstitialAdManager getAdSource() {
        return this.adSource;
    }


}
