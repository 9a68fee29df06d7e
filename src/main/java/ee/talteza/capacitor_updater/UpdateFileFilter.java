/*
 * FilenameFilter that passes the directory and name unchanged to CapgoUpdater.acceptFile when kind
 * is 0 and to DownloadService.acceptFile for any other kind.
 */
package ee.talteza.capacitor_updater;

import java.io.File;
import java.io.FilenameFilter;

public final class UpdateFileFilter implements FilenameFilter {
    // 0 filters for CapgoUpdater, otherwise for DownloadService
    public final int kind;

    public UpdateFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File file, String name) {
        switch (this.kind) {
            case 0:
                return CapgoUpdater.acceptFile(file, name);
            default:
                return DownloadService.acceptFile(file, name);
        }
    }
}
