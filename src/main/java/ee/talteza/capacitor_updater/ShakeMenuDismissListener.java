/*
 * Dismiss listener that hands a ShakeMenu, two boolean arrays and the dismissed dialog to one of
 * two ShakeMenu handlers. Variant 0 selects handleMenuDismiss and any other value selects
 * handleSecondaryMenuDismiss. The arrays are kept as the same references, so state written by
 * click handlers is visible at dismissal.
 */
package ee.talteza.capacitor_updater;

import android.content.DialogInterface;

public final class ShakeMenuDismissListener implements DialogInterface.OnDismissListener {
    public final ShakeMenu menu;

    public final boolean[] firstFlags;

    public final boolean[] secondFlags;

    // Selects which ShakeMenu handler receives the dismissal
    public final int variant;

    public ShakeMenuDismissListener(ShakeMenu shakeMenu, boolean[] firstFlags, boolean[] secondFlags, int variant) {
        this.variant = variant;
        this.menu = shakeMenu;
        this.firstFlags = firstFlags;
        this.secondFlags = secondFlags;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.variant) {
            case 0:
                ShakeMenu.handleMenuDismiss(this.menu, this.firstFlags, this.secondFlags, dialogInterface);
                return;
            default:
                ShakeMenu.handleSecondaryMenuDismiss(this.menu, this.firstFlags, this.secondFlags, dialogInterface);
                return;
        }
    }
}
