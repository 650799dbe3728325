/*
 * Drives AppExternaLink with the VIEW intents another app would send for mtdownloader links: each
 * link is first resolved through the manifest, then the activity's reaction is checked. A file
 * link starts the downloader with the scanner's values for that file and hands the downloader's
 * outcome back as its own result; a folder link starts terminal select limited to that folder; a
 * malformed link shows a toast and closes.
 */
package com.dranodex.soldev.mobileterminaldownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppExternaLinkTest {

    /** The link as a calling app sends it, resolved through the manifest. */
    static ActivityController<AppExternaLink> link(String uri) {
        // Resolving through the package manager checks the manifest's intent filter, not just the
        // class.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        String target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
        assertEquals(AppExternaLink.class.getName(), target);
        return Robolectric.buildActivity(AppExternaLink.class, intent).setup();
    }

    @Test
    public void fileLinkDownloadsAndHandsBackTheResult() throws Exception {
        File file = AppTermSelectActivityTest.put(Environment.getExternalStorageDirectory(), "CB00100.bin", 10);
        Activity main = AppMainActivityTest.launch();

        ActivityController<AppExternaLink> link = link("mtdownloader://link?code=down&path=" + file.getPath());
        // A link closes the main screen that was already open.
        assertTrue(main.isFinishing());
        Intent started = shadowOf(link.get()).getNextStartedActivity();
        assertEquals(AppDownloaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(101, started.getIntExtra("extraShowMode", 0));
        assertEquals("T281", started.getStringExtra("extraTermName"));
        assertEquals(1, started.getIntExtra("extraProtocolType", 0));
        assertEquals(201, started.getIntExtra("extraDnSetType", 0));
        assertEquals(file.getPath(), started.getStringExtra("extraFilepath"));

        // The link is stopped while the downloader runs, as when that screen covers it, and
        // restarted once the downloader finishes.
        link.pause().stop();
        Activity downloader = Robolectric.buildActivity(AppDownloaderActivity.class, started).setup().get();
        // Cancelling at once, before any transfer, is the outcome the link must hand back.
        downloader.findViewById(R.id.btn_cancel).performClick();
        assertTrue(downloader.isFinishing());
        link.restart().start().resume();

        assertTrue(link.get().isFinishing());
        // On restart the link finishes with result code 4000 and resultval "3" for that cancel.
        assertEquals(4000, shadowOf(link.get()).getResultCode());
        assertEquals("3", shadowOf(link.get()).getResultIntent().getStringExtra("resultval"));
    }

    @Test
    public void badLinksToastAndClose() {
        // Cases: a missing code, an empty path, no query at all, and a path to a file that does
        // not exist; each shows its own toast.
        String[][] cases = {
                {"mtdownloader://link?path=/x.bin", "수신된 파라미터에 오류가 있습니다."},
                {"mtdownloader://link?code=down&path=", "수신된 파라미터 값이 비어있습니다."},
                {"mtdownloader://link", "수신 파라미터 분석 도중 오류가 발생되었습니다."},
                {"mtdownloader://link?code=down&path=/no/such/CB00100.bin", "존재하지 않는 파일입니다."},
        };
        for (String[] c : cases) {
            ActivityController<AppExternaLink> link = link(c[0]);
            // The URI is the message, so a failure names its case.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            assertTrue(link.get().isFinishing());
        }
    }

    @Test
    public void folderLinkListsThatFolder() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "firmware");
        AppTermSelectActivityTest.put(folder, "CD00100.bin", 10);
        // CD00200 sits outside the linked folder, so it must not appear.
        AppTermSelectActivityTest.put(Environment.getExternalStorageDirectory(), "CD00200.bin", 10);
        ActivityController<AppExternaLink> link = link("mtdownloader://link?code=down&path=" + folder.getPath());
        Intent started = shadowOf(link.get()).getNextStartedActivity();
        // Mode 2 is the same mode the main screen's btn_1k_mode starts.
        assertEquals(2, started.getIntExtra("extranDownloadMode", 0));

        ActivityController<AppTermSelectActivity> select = Robolectric.buildActivity(AppTermSelectActivity.class, started).setup();
        // Position 1 is where CD00100 shows; its button list then holds that file alone.
        AppTermSelectActivityTest.select(select, 1, "일반 (CD00100)");
        assertEquals("일반 (CD00100);", AppTermSelectActivityTest.labels(select.get()));
        select.pause().stop().destroy();
    }
}
