/*
 * Frame layout laid over the video, holding a full-size cover image, a centered play button and a
 * top-right mute button. The constructor sets every flag before it builds the child views, so
 * buildControls sees playButtonHidden and muted as false. Cover visibility follows frameRendered:
 * FrameRenderedRunnable sets it to true when the first frame is drawn, which hides the cover.
 * MuteButtonClickListener reaches the player only through controlListener, so setOnControlListener
 * must be called before mute clicks can reach the player.
 */
package com.valnolix.ads.common.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.utils.DensityUtils;
import com.valnolix.ads.core.ValnoLixAssets;

public final class VideoControlOverlay extends FrameLayout {
    public boolean controlsVisible;
    public boolean playButtonHidden;
    public boolean muted;
    public boolean playButtonShownOnce;
    public boolean muteButtonHidden;
    public boolean frameRendered;
    public VideoControlListener controlListener;
    public ImageView frameCover;
    public ImageView muteButton;
    public ImageView playButton;

    public VideoControlOverlay(Context context) {
        super(context);


        // controlsVisible starts as true, so the showControls branch at the end of buildControls
        // is skipped during construction.
        this.controlsVisible = true;
        this.playButtonHidden = false;
        this.muted = false;
        this.playButtonShownOnce = false;
        this.muteButtonHidden = false;
        this.frameRendered = false;
        buildControls();
    }

    public final void buildControls() {
        AdLog.info("VideoControlOverlay", "init");
        GradientDrawable background = new GradientDrawable();
        // The background is fully transparent, so the video behind the overlay stays visible.
        background.setColor(Color.parseColor("#00000000"));
        setBackground(background);


        this.frameCover = new ImageView(getContext());
        // -1 is MATCH_PARENT in both directions and gravity 17 is Gravity.CENTER, so the cover
        // fills the overlay.
        FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams(-1, -1);
        coverParams.gravity = 17;
        addView(this.frameCover, coverParams);

        this.playButton = new ImageView(getContext());
        this.playButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        this.playButton.setImageBitmap(ValnoLixAssets.getAsset2Bitmap(getContext(), "valnolix/ic_auto_play.webp"));
        int iA = DensityUtils.dpToPx(getContext(), 12.0f);
        // The same padding on all four sides insets the icon inside its square box.
        this.playButton.setPadding(iA, iA, iA, iA);
        int iA2 = DensityUtils.dpToPx(getContext(), 64.0f);
        FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(iA2, iA2);
        playParams.gravity = 17;
        if (this.playButtonHidden) {
            // 8 is View.GONE and 0 is View.VISIBLE; at build time playButtonHidden is false, so
            // the button is shown.
            this.playButton.setVisibility(8);
        } else {
            this.playButton.setVisibility(0);
        }
        this.playButton.setOnClickListener(new ControlOverlayClickListener(this));
        addView(this.playButton, playParams);

        this.muteButton = new ImageView(getContext());
        this.muteButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int iA3 = DensityUtils.dpToPx(getContext(), 12.0f);
        this.muteButton.setPadding(iA3, iA3, iA3, iA3);
        int iA4 = DensityUtils.dpToPx(getContext(), 48.0f);
        FrameLayout.LayoutParams muteParams = new FrameLayout.LayoutParams(iA4, iA4);
        // Gravity 53 is TOP (48) combined with RIGHT (5), which pins the mute button to the
        // top-right corner.
        muteParams.gravity = 53;
        // muted is false at build time, so the volume-on icon is shown first.
        if (this.muted) {
            this.muteButton.setImageBitmap(ValnoLixAssets.getAsset2Bitmap(getContext(), "valnolix/ic_volume_off.webp"));
        } else {
            this.muteButton.setImageBitmap(ValnoLixAssets.getAsset2Bitmap(getContext(), "valnolix/ic_volume_on.webp"));
        }
        this.muteButton.setOnClickListener(new MuteButtonClickListener(this));
        addView(this.muteButton, muteParams);

        // This runs only when controlsVisible is false. It forces the overlay visible and logs the
        // change if a listener is set.
        if (!this.controlsVisible) {
            AdLog.info("VideoControlOverlay", "showControls");
            this.controlsVisible = true;
            setVisibility(VISIBLE);
            if (this.controlListener != null) {
                AdLog.info("ValnoLixVideoPlayer", "Control overlay visibility changed: true");
            }
        }
    }

 
    @Override
    public void onMeasure(int i, int i2) {
        super.onMeasure(i, i2);
        // The measured size is forced to the raw spec sizes whatever the mode, so the overlay
        // takes all the space its parent offers, even under AT_MOST.
        int size = View.MeasureSpec.getSize(i);
        int size2 = View.MeasureSpec.getSize(i2);
        AdLog.info("VideoControlOverlay", "onMeasure: " + size + "x" + size2);
        setMeasuredDimension(size, size2);
    }

    public void setFrameRendered(boolean z) {
        this.frameRendered = z;
        // The cover is VISIBLE until a frame has rendered and GONE after that; for example,
        // setFrameRendered(true) hides it. frameCover is used without a null check, so this needs
        // buildControls to have run.
        this.frameCover.setVisibility(true ^ z ? VISIBLE : GONE);
    }

    public void setMuteButtonVisible(boolean z) {
        // muteButtonHidden stores the inverse of the argument; the null check lets the flag be set
        // before the button exists.
        this.muteButtonHidden = !z;
        if (this.muteButton != null) {
            this.muteButton.setVisibility(z ? VISIBLE : GONE);
        }
    }

    public void setOnControlListener(VideoControlListener videoControlListener) {
        this.controlListener = videoControlListener;
    }

    // true hides the play button, false shows it
    public final void setPlayButtonVisible(boolean z) {
        // The button's visibility changes only when the flag actually changes, but the cover is
        // re-synced with frameRendered on every call.
        if (this.playButtonHidden != z) {
            this.playButtonHidden = z;
            if (this.playButtonHidden) {
                this.playButton.setVisibility(GONE);
            } else {
                this.playButton.setVisibility(VISIBLE);
            }
        }
        if (this.frameCover != null) {
            this.frameCover.setVisibility((true ^ this.frameRendered) ? VISIBLE : GONE);
        }
        // playButtonShownOnce latches: once true, later calls return here before the assignment.
        // It becomes true on the first call with true, which is the first time the button is
        // hidden.
        if (this.playButtonShownOnce) {
            return;
        }
        this.playButtonShownOnce = z;
    }

}
