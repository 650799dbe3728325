/*
 * Tests AppTermSelectActivity, which lists the files found on storage by terminal in a cover flow
 * and builds the downloader intent from the button pressed. The static helpers are shared with the
 * other screen tests: waitFor polls a condition while letting the main looper and background
 * threads run, put writes files for the scan, openFromMain reaches this screen through the main
 * screen's buttons, and select moves the cover flow and presses a button by its label.
 */
package com.dranodex.soldev.mobileterminaldownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTermSelectActivityTest {

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 s: each round idles the main looper so posted UI work runs, then
        // sleeps 20 ms so background threads can move; the condition is checked before the
        // deadline, so a late success still passes.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    static File put(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // The file is filled with size zero bytes, and an existing file is overwritten.
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /** Terminal select opened by the main screen's button for the given mode. */
    static ActivityController<AppTermSelectActivity> openFromMain(int buttonId) throws Exception {
        Activity main = AppMainActivityTest.launch();
        main.findViewById(buttonId).performClick();
        return Robolectric.buildActivity(AppTermSelectActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    static List<Button> buttons(Activity activity) {
        // Only Button children of the bottom bar count, in layout order; other views there are
        // skipped.
        LinearLayout container = activity.findViewById(R.id.linearylayout_bottom_buttons);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof Button) buttons.add((Button) container.getChildAt(i));
        }
        return buttons;
    }

    static String labels(Activity activity) {
        StringBuilder labels = new StringBuilder();
        // Each label ends with ';', so an exact match on the joined string also fixes the number
        // of buttons.
        for (Button button : buttons(activity)) labels.append(button.getText()).append(';');
        return labels.toString();
    }

    static Intent select(ActivityController<AppTermSelectActivity> controller, int position, String label) throws Exception {
        AppTermSelectActivity activity = controller.get();
        FancyCoverFlow coverFlow = activity.findViewById(R.id.com_FancyConverFlow);
        // The buttons before the move are kept to tell when the list has been rebuilt.
        List<Button> before = buttons(activity);
        boolean moved = coverFlow.getSelectedItemPosition() != position;
        coverFlow.setSelection(position, false);
        // A move is seen once the selection watcher has had the buttons drawn again.
        waitFor(() -> labels(activity).contains(label) && (!moved || !before.equals(buttons(activity))));
        // Every button whose text contains the label is pressed, so callers pick labels that match
        // one button.
        for (Button button : buttons(activity)) {
            if (button.getText().toString().contains(label)) button.performClick();
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void normalModeListsFilesByTerminalAndOpensDownloader() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        put(storage, "CB00100.bin", 10);
        put(storage, "CB00200.tgz", 10);
        File j6 = put(new File(storage, "fw"), "J600240.tar.gz", 10);
        File ce = put(storage, "CE001.bin", 10);
        put(storage, "XY123456.bin", 10);
        for (String name : new String[] {"KA100.bin", "YA100.bin", "KB100.bin", "YB100.bin", "KC100.bin"}) put(storage, name, 10);
        put(storage, "notes.txt", 10);

        ActivityController<AppTermSelectActivity> controller = openFromMain(R.id.btn_1k_mode);
        AppTermSelectActivity activity = controller.get();
        // At position 0 the two CB files each get one button, named after the file without its
        // extension.
        waitFor(() -> labels(activity).equals("일반 (CB00100);GS 자영 (CB00200);"));

        // The file in the fw subfolder is found too; its label drops only the last extension,
        // J600240.tar, and the intent names T262.
        Intent download = select(controller, 4, "GS 직영 (J600240.tar)");
        assertEquals(AppDownloaderActivity.class.getName(), download.getComponent().getClassName());
        assertEquals(101, download.getIntExtra("extraShowMode", 0));
        assertEquals(201, download.getIntExtra("extraDnSetType", 0));
        assertEquals(1, download.getIntExtra("extraProtocolType", 0));
        assertEquals(j6.getPath(), download.getStringExtra("extraFilepath"));
        assertEquals("T262", download.getStringExtra("extraTermName"));

        // A versioned name shorter than seven characters still gets its button.
        assertEquals(ce.getPath(), select(controller, 2, "특수 (CE001)").getStringExtra("extraFilepath"));

        // Without a version, a name starting with K takes download set 204 and any other 99.
        select(controller, 13, "XY123456");
        // Position 13 lists the names the scanner could not version: XY123456 and the five K and Y
        // names make 6, while notes.txt is left out.
        assertEquals(6, buttons(activity).size());
        for (Button button : buttons(activity)) {
            button.performClick();
            String name = button.getText().toString();
            // Each press starts one intent, read back at once so every button is checked against
            // its own.
            assertEquals(name, name.startsWith("K") ? 204 : 99, shadowOf(activity).getNextStartedActivity().getIntExtra("extraDnSetType", 0));
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void terminalWithoutFilesOffersRescan() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        put(storage, "CB00100.bin", 10);
        ActivityController<AppTermSelectActivity> controller = openFromMain(R.id.btn_1k_mode);
        AppTermSelectActivity activity = controller.get();
        waitFor(() -> labels(activity).startsWith("일반"));

        // Position 1 has no files yet, so its only button offers a rescan, which asks first in a
        // dialog.
        select(controller, 1, "다시 검색");
        // The new file is written before the dialog is confirmed, so confirming must pick it up.
        put(storage, "CD00200.bin", 10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> labels(activity).equals("GS 자영 (CD00200);"));
        controller.pause().stop().destroy();
    }

    @Test
    public void nothingFoundOpensShowMode102() throws Exception {
        // A search path pointing at an empty temp folder leaves the scan with nothing to show.
        Intent intent = new Intent().putExtra("extranDownloadMode", 2)
                .putExtra("extranSearchPath", Files.createTempDirectory("empty").toString());
        ActivityController<AppTermSelectActivity> controller = Robolectric.buildActivity(AppTermSelectActivity.class, intent).setup();
        AppTermSelectActivity activity = controller.get();
        waitFor(activity::isFinishing);
        controller.pause().stop().destroy();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Show mode 102 makes the downloader show the storage-failed title.
        assertEquals(102, next.getIntExtra("extraShowMode", 0));
        Activity screen = Robolectric.buildActivity(AppDownloaderActivity.class, next).setup().get();
        assertEquals(screen.getString(R.string.cmt_external_storage_failed_title), AppMainActivityTest.text(screen, R.id.tv_status_top));
    }

    @Test
    public void stmsAndSmtcommButtonsPickDnSetBySelectability() throws Exception {
        // Each row is a main button, then the download set expected at position 0 and at position
        // 7; both relay modes send protocol 0.
        int[][] modes = {{R.id.btn_stms_mode, 203, 202}, {R.id.btn_smtcomm_mode, 207, 206}};
        String[] labels = {"STMS로 다운로드 시작", "SMTCOMM 모드 시작"};
        for (int m = 0; m < modes.length; m++) {
            ActivityController<AppTermSelectActivity> controller = openFromMain(modes[m][0]);
            Intent selectable = select(controller, 0, labels[m]);
            assertEquals(modes[m][1], selectable.getIntExtra("extraDnSetType", 0));
            assertEquals(0, selectable.getIntExtra("extraProtocolType", -1));
            // Position 7 is the T200 terminal, the one the downloader tests open at 38400.
            Intent old = select(controller, 7, labels[m]);
            assertEquals(modes[m][2], old.getIntExtra("extraDnSetType", 0));
            assertEquals("T200", old.getStringExtra("extraTermName"));
            controller.pause().stop().destroy();
        }
    }
}
