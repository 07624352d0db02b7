/*
 * The host's part of running the app on Robolectric (a stand-in for the Android device): storage,
 * this app's uid, and binding AMService to its real binder.
 */
package com.obvinia.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import com.obvinia.android.AMService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

public class Host {
    /** The device's storage volume. */
    public static File storage;

    /** Gives the device a storage volume in the folder and registers this app's uid. */
    public static void boot(Application app, File folder) {
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        storage = folder;
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.addExternalDir(storage.getAbsolutePath());
        new File(storage, "Download").mkdirs();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("storage", storage, "Storage", UserHandle.getUserHandleForUid(Process.myUid()), "mounted")
                        .setIsRemovable(true).build());
    }

    /** Creates AMService and hands its binder to every bindService call for it. */
    public static AMService bindScanService(Application app) {
        AMService service = Robolectric.buildService(AMService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AMService.class),
                service.onBind(null));
        return service;
    }
}
