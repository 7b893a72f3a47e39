package com.tortebex.easylink.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /** Makes a service answer the action, as an installed app declaring it would. */
    public static void offerService(String action, String packageName, String className) {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.name = className;
        info.serviceInfo.packageName = packageName;
        info.serviceInfo.applicationInfo = new ApplicationInfo();
        info.serviceInfo.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(action), info);
    }

    @Test
    public void getFileContentReadsAFileAndGivesEmptyForAMissingOne() throws Exception {
        File file = folder.newFile("key.bin");
        Files.write(file.toPath(), new byte[]{5, 6, 7});
        assertArrayEquals(new byte[]{5, 6, 7}, CommonUtils.getFileContent(file.getPath()));
        assertArrayEquals(new byte[0], CommonUtils.getFileContent(new File(folder.getRoot(), "none").getPath()));
    }

    @Test
    public void getExplicitIntentNeedsExactlyOneService() {
        assertNull(CommonUtils.getExplicitIntent(context, "test.ACTION"));

        offerService("test.ACTION", "com.terminal", "com.terminal.LinkService");
        Intent explicit = CommonUtils.getExplicitIntent(context, "test.ACTION");
        assertEquals("test.ACTION", explicit.getAction());
        assertEquals("com.terminal", explicit.getComponent().getPackageName());
        assertEquals("com.terminal.LinkService", explicit.getComponent().getClassName());

        offerService("test.ACTION", "com.other", "com.other.LinkService");
        assertNull(CommonUtils.getExplicitIntent(context, "test.ACTION"));
    }

    @Test
    public void getLrcDataPrefixesLengthAndAppendsLrc() {
        byte[] frame = CommonUtils.getLrcData(new byte[]{0x10, 0x20, 0x31});
        assertArrayEquals(new byte[]{0x00, 0x03, 0x10, 0x20, 0x31, 0x03 ^ 0x10 ^ 0x20 ^ 0x31}, frame);
    }
}
