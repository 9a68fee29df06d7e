/*
 * Turns one network native ad data object into the framework's self-rendered native ad. The
 * constructor copies title, text, images, icon and logo into the base class. prepare later binds
 * the data to the host's view with a set of click views, and routes the network's exposure, click
 * and close events to the framework's impression, click and dislike callbacks. The media view is
 * fetched lazily and cached. After destroy releases the data object, prepare, onResume and onPause
 * do nothing.
 */
package com.anythink.network.valnolix;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.anythink.nativead.api.ATNativePrepareInfo;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;
import com.valnolix.ads.core.modle.AdError;
import com.valnolix.ads.core.nativead.ValnoLixNativeAdData;
import com.valnolix.ads.core.nativead.NativeAdEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JTATFeedAd extends CustomNativeAd {
    private static final String TAG = JTATFeedAd.class.getSimpleName();

    private Context context;
    private ValnoLixNativeAdData nativeAdData;
    private View mediaView;

    public JTATFeedAd(Context context, ValnoLixNativeAdData nativeAdData) {
        this.context = context;
        this.nativeAdData = nativeAdData;
        // Runs in the constructor, so the fields the framework reads are filled before the ad
        // object is handed out.
        bindAdData();
    }

    private void bindAdData() {
        if (nativeAdData == null) {
            return;
        }

        try {
            // title / desc / main image
            setTitle(nativeAdData.getTitle());
            setDescriptionText(nativeAdData.getDescription());

            String imgUrl = nativeAdData.getImgUrl();
            if (!TextUtils.isEmpty(imgUrl)) {
                setMainImageUrl(imgUrl);
            }

            // When an image list exists, its first entry replaces the single image URL set above
            // as the main image.
            List<String> imgUrls = nativeAdData.getImgUrls();
            if (imgUrls != null && !imgUrls.isEmpty()) {
                setMainImageUrl(imgUrls.get(0));
                setImageUrlList(imgUrls);
            }

            // icon
            setIconImageUrl(nativeAdData.getLogoUrl());

            // ad logo
            Bitmap sdkBitmap = nativeAdData.getSdkLogoBitmap();
            // The network's logo bitmap is shown through a new ImageView built with the stored
            // context.
            if (sdkBitmap != null) {
                ImageView logoView = new ImageView(context);
                logoView.setImageBitmap(sdkBitmap);
                setAdLogoView(logoView);
            }

            // Defaults to "2" and becomes "1" only when the material type is 2.
            mAdSourceType = "2";
            if (nativeAdData.getAdMaterialType() == 2) {
                mAdSourceType = "1";
            }

        } catch (Throwable e) {
            e.getMessage();
        }
    }

    @Override
    public void prepare(View view, ATNativePrepareInfo nativePrepareInfo) {
        try {
            // Binding needs the data, a context and a ViewGroup root; without all three it returns
            // without binding or registering listeners.
            if (nativeAdData == null || context == null || !(view instanceof ViewGroup)) {
                return;
            }

            List<View> clickViews = new ArrayList<>();

            // Click views supplied by the host take priority; without them, leaf views under the
            // root are collected.
            if (nativePrepareInfo != null && nativePrepareInfo.getClickViewList() != null
                    && !nativePrepareInfo.getClickViewList().isEmpty()) {
                clickViews.addAll(nativePrepareInfo.getClickViewList());
            } else {
                // collect all children views as click areas
                collectClickViews(clickViews, view);
            }

            View closeView = null;
            if (nativePrepareInfo != null) {
                closeView = nativePrepareInfo.getCloseView();
            }

            nativeAdData.setNativeAdEventListener(new NativeAdEventListener() {
                @Override
                public void onAdExposed() {
                    notifyAdImpression();
                }

                @Override
                public void onAdClicked() {
                    notifyAdClicked();
                }

                @Override
                public void onShowError(AdError error) {
                    // The error is only turned into a string and discarded, so show errors reach
                    // no framework callback.
                    Objects.toString(error);
                }

                @Override
                public void onAdClose() {
                    notifyAdDislikeClick();
                }
            });

            nativeAdData.bindAdToView(view.getContext(), (ViewGroup) view, clickViews, closeView);

        } catch (Throwable e) {
            e.getMessage();
        }
    }

    @Override
    public View getAdMediaView(Object... object) {
        // Fetched from the network once and cached; later calls, even after destroy, return the
        // cached view.
        if (nativeAdData != null && mediaView == null) {
            mediaView = nativeAdData.getAdMediaView();
        }
        return mediaView;
    }

    @Override
    public void clear(View view) {
        // Only leaf views lose their click listener and clickable state; ViewGroups in the tree
        // keep theirs.
        clearClickListeners(view);
    }

    @Override
    public void destroy() {
        if (nativeAdData != null) {
            try {
                nativeAdData.destroy();
            } catch (Throwable e) {
                // ignore
            }
            nativeAdData = null;
        }
        context = null;
    }

    @Override
    public void onResume() {
        if (nativeAdData != null) {
            try {
                nativeAdData.onResume();
            } catch (Throwable e) {
                // ignore
            }
        }
    }

    @Override
    public void onPause() {
        if (nativeAdData != null) {
            try {
                nativeAdData.onPause();
            } catch (Throwable e) {
                // ignore
            }
        }
    }

    private void collectClickViews(List<View> clickViews, View view) {
        // The mediaView test leaves the media view and everything inside it out of the click
        // areas, but only after getAdMediaView has cached it; before that it matches nothing,
        // because null views have already returned.
        if (view == null || view == mediaView) {
            return;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectClickViews(clickViews, group.getChildAt(i));
            }
        } else {
            clickViews.add(view);
        }
    }

    private void clearClickListeners(View view) {
        if (view == null) {
            return;
        }
        if (!(view instanceof ViewGroup)) {
            view.setOnClickListener(null);
            view.setClickable(false);
            return;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            clearClickListeners(group.getChildAt(i));
        }
    }
}
