/*
 * Forwards each dialog button click, with the dialog and button index, to
 * CapacitorUpdaterPlugin.handleDialogClick.
 */
package ee.talteza.capacitor_updater;

import android.content.DialogInterface;

public final class PluginDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        CapacitorUpdaterPlugin.handleDialogClick(dialogInterface, which);
    }
}
