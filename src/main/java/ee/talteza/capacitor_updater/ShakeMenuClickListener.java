/*
 * Click listener that holds a ShakeMenu, an item list and two boolean arrays. On a click it passes
 * them, with the dialog and clicked index, to one of two ShakeMenu handlers. Variant 0 selects
 * handleMenuClick and any other value selects handleSecondaryMenuClick.
 */
package ee.talteza.capacitor_updater;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class ShakeMenuClickListener implements DialogInterface.OnClickListener {
    public final ShakeMenu menu;

    public final ArrayList items;

    /**
     * The array reference is stored as given, so writes by a handler are seen by any other holder
     * of the same array.
     */
    public final boolean[] firstFlags;

    public final boolean[] secondFlags;

    // Selects which ShakeMenu handler receives the click
    public final int variant;

    public ShakeMenuClickListener(ShakeMenu shakeMenu, ArrayList items, boolean[] firstFlags, boolean[] secondFlags, int variant) {
        this.variant = variant;
        this.menu = shakeMenu;
        this.items = items;
        this.firstFlags = firstFlags;
        this.secondFlags = secondFlags;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.variant) {
            case 0:
                ShakeMenu.handleMenuClick(this.menu, this.items, this.firstFlags, this.secondFlags, dialogInterface, which);
                return;
            default:
                ShakeMenu.handleSecondaryMenuClick(this.menu, this.items, this.firstFlags, this.secondFlags, dialogInterface, which);
                return;
        }
    }
}
