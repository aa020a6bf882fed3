/*
 * Checks Helper and StorageUtils against the Robolectric device after a full app start. Helper
 * must give version code 390, API level 35, and "fr" for both country and language once the
 * default locale is France. The storage checks compare paths with the activity's own external
 * cache and OBB directories, which depend on AndroidStart mounting shared storage with disk space
 * registered.
 */
package com.norroro.merge3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.minovex.unitytools.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import testsupport.AndroidStart;

@RunWith(RobolectricTestRunner.class)
public class UnityToolsTest {
    @Test
    public void toolsAnswerFromTheDevice() throws Exception {
        Activity activity = AndroidStart.launch().get();
        Locale.setDefault(Locale.FRANCE);
        assertEquals(390, Helper.getVersionCode(activity));
        assertEquals(35, Helper.GetAndroidCode());
        assertEquals("fr", Helper.getCountry());
        assertEquals("fr", Helper.getLanguage());

        assertTrue(StorageUtils.checkAvailableStorage(activity));
        assertTrue(new java.io.File(StorageUtils.getDiskFileDir(activity)).isDirectory());
        assertEquals(new java.io.File(activity.getExternalCacheDir(), "img"), StorageUtils.getDiskCacheDir(activity, "img"));
        assertEquals(new java.io.File(activity.getObbDir(), "backup_3"), StorageUtils.getDiskBackupFileDir(activity, "backup_3"));
    }
}
