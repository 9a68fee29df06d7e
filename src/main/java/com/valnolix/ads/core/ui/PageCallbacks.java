/*
 * Bundles a page-finish callback and a landing-page callback into one holder with final fields,
 * which the constructor assigns once.
 */
package com.valnolix.ads.core.ui;

/**
 * 同时持有页面完成回调与落地页回调。
 */
public final class PageCallbacks {
    public final ValnoLixWebActivity.PageFinishCallback pageFinishCallback;
    public final ValnoLixWebActivity.LandingPageCallback landingPageCallback;

    public PageCallbacks(
            ValnoLixWebActivity.PageFinishCallback pageFinishCallback,
            ValnoLixWebActivity.LandingPageCallback landingPageCallback) {
        this.pageFinishCallback = pageFinishCallback;
        this.landingPageCallback = landingPageCallback;
        System.currentTimeMillis();
    }
}
