/*
 * Storage is prepared first, then providers, then the launcher activity, and the activity's
 * controller is returned already through setup (created, started and resumed).
 */
package testsupport;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * What Android does at process start, where Robolectric leaves it out: it creates the manifest's
 * providers, mounts shared storage with the machine's real disk space, and opens the launcher activity.
 */
public final class AndroidStart {
    private AndroidStart() {
    }

    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        File data = app.getFilesDir().getParentFile();
        File external = app.getExternalFilesDir(null);
        for (File dir : new File[]{data, external}) {
            if (dir == null) continue;
            // Space is counted in ShadowStatFs.BLOCK_SIZE blocks and capped at Integer.MAX_VALUE
            // because registerStats takes ints. With 4096-byte blocks, 100 GiB free gives
            // 26,214,400 blocks, well under the cap. Total, free and available are all set to the
            // usable space.
            long blocks = Math.min(Integer.MAX_VALUE, dir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
            ShadowStatFs.registerStats(dir, (int) blocks, (int) blocks, (int) blocks);
        }
        // Providers are created with their manifest ProviderInfo before the activity starts, as at
        // a real process start.
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers != null) {
            for (ProviderInfo info : providers) {
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
            }
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Needs a launcher activity in the manifest; without one, launch is null and this line
        // throws NullPointerException.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, launch).setup();
    }
}
