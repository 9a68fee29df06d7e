/*
 * Shows or hides a sound toggle icon, and keeps its image, its tag and an optional MuteControl in
 * step with the mute state.
 */
package com.milavex.sdk.core;

import android.view.View;
import android.widget.ImageView;

public abstract class SoundToggleHelper {
    public static void setSoundIcon(ImageView imageView, boolean enable, int volumeMode, MuteControl muteControl) {
        if (imageView == null) {
            return;
        }
        if (!enable) {
            imageView.setVisibility(View.GONE);
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        // volumeMode 0 starts muted, and any other value starts with sound on. A new click
        // listener is attached on every enabled call.
        applySoundState(imageView, volumeMode == 0, muteControl);
        imageView.setOnClickListener(new SoundClickListener(imageView, muteControl));
    }

    private static void applySoundState(ImageView imageView, boolean mute, MuteControl muteControl) {
        // A null MuteControl only skips the mute call; the icon and tag still update.
        if (muteControl != null) {
            muteControl.setMute(mute);
        }
        int drawableId = ResourceHelper.getDrawableId(
                imageView.getContext(),
                mute ? "milavex_image_ad_sound_off" : "milavex_image_ad_sound_on"
        );
        imageView.setImageResource(drawableId);
        imageView.setTag(mute ? "sound_off" : "sound_on");
    }

    public static void setSoundIconState(ImageView imageView, boolean mute, MuteControl muteControl) {
        applySoundState(imageView, mute, muteControl);
    }
}
