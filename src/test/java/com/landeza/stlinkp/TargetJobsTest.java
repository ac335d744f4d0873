/*
 * Drives the main screen's target jobs against the simulated ST-Link in mStLink: each test picks a
 * menu item, works the dialog or activity it brings up, then checks both the text the job reports
 * and the option word or flash contents the device holds afterwards. Option-byte edits go from a
 * menu click to an OptionByteActivity built from main's started intent, then back to main as the
 * editor's result code, after which main writes them. The SWO and locomotive-number tests work
 * through SwoViewerActivity and a dialog in the same way, and also check that settings and stored
 * values come back on a later visit.
 */
package com.landeza.stlinkp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Option bytes, readout protection, testing, the SWO viewer and the locomotive number, run from
 * the main screen on the stand-in ST-Link.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetJobsTest extends CAppTestBase {
    /**
     * Base address of the target flash; the page table the testing job logs starts three 16 KB
     * pages below 0x0800C000, that is, here.
     */
    static final int FLASH = 0x08000000;

    private static String str(int id) {
        return CGeneral.getResString(id);
    }

    /**
     * Bits 8 to 15 of the option word are the readout-protection byte, e.g. 0x0000AA00 gives 0xAA,
     * the value the removal test expects once protection is off.
     */
    private int rdp() {
        return (mStLink.getOptionBytes() >> 8) & 0xFF;
    }

    /** Reads the option bytes from the menu and opens the editor the main screen starts. */
    private OptionByteActivity openOptionBytes() {
        shadowOf(mMain).clickMenuItem(R.id.menu_action_option_bytes);
        waitFor(() -> shadowOf(mMain).peekNextStartedActivityForResult() != null);
        // The peek leaves the started intent queued, so returnFromOptionBytes can still take it
        // with getNextStartedActivity.
        Intent intent = shadowOf(mMain).peekNextStartedActivityForResult().intent;
        // Robolectric does not launch started activities, so the editor is built by hand from the
        // same intent, with whatever main put in its extras.
        return Robolectric.buildActivity(OptionByteActivity.class, intent).setup().get();
    }

    private void returnFromOptionBytes(Activity editor) {
        // Passes the editor's result code back to main as if the editor had finished; the data
        // intent is null, so only the code carries the outcome.
        shadowOf(mMain).receiveResult(shadowOf(mMain).getNextStartedActivity(), shadowOf(editor).getResultCode(), null);
        idle();
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The listener is called directly, with the position as both position and id and a null
        // view, so the editor reacts at once instead of on a later layout pass.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    private static CheckBox row(ListView list, int position) {
        // Each call builds a new row view from the adapter, so the checkbox shows the adapter's
        // current data, and a click on it counts only if its listener stores the change.
        return (CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.cbConfig);
    }

    @Test
    public void optionBytesReadEditedWrittenAndReadBack() {
        startMain();
        OptionByteActivity editor = openOptionBytes();
        Spinner bor = editor.findViewById(R.id.spBOR);
        ListView wrp = editor.findViewById(R.id.lvWriteProtection);
        assertEquals(0, ((Spinner) editor.findViewById(R.id.spROP)).getSelectedItemPosition());
        // BOR_LEV 3 is BOR off, the first entry
        assertEquals(0, bor.getSelectedItemPosition());
        // One write-protection row per sector, the same 12 pages the testing job lists.
        assertEquals(12, wrp.getAdapter().getCount());
        assertFalse(row(wrp, 0).isChecked());

        editor.findViewById(R.id.btCheckAll).performClick();
        assertTrue(row(wrp, 11).isChecked());
        editor.findViewById(R.id.btUncheckAll).performClick();
        assertFalse(row(wrp, 11).isChecked());
        select(bor, 1);
        CheckBox sector2 = row(wrp, 2);
        sector2.performClick();
        editor.findViewById(R.id.btApply).performClick();
        // The write happens only once main receives the result, so that step runs inside runTask,
        // whose returned text is then searched.
        String result = runTask(() -> returnFromOptionBytes(editor));
        assertTrue(result, result.contains(str(R.string.str_result_success)));
        // BOR level 1 (BOR_LEV 2) and sector 2 write protected (nWRP2 cleared)
        assertEquals(2, (mStLink.getOptionBytes() >> 2) & 3);
        // Bits 16 to 27 are nWRP0 to nWRP11, one per sector, where a set bit means unprotected;
        // 0xFFB has only bit 2 clear, so only sector 2 is protected.
        assertEquals(0xFFB, (mStLink.getOptionBytes() >> 16) & 0xFFF);

        // Reopening reads the option bytes from the device again, so these selections show what
        // was stored, not what was edited.
        OptionByteActivity again = openOptionBytes();
        assertEquals(1, ((Spinner) again.findViewById(R.id.spBOR)).getSelectedItemPosition());
        assertTrue(row(again.findViewById(R.id.lvWriteProtection), 2).isChecked());
    }

    @Test
    public void optionBytesBorLevelOfSeries10() {
        startMain();
        CCpuDevice cpu = new CCpuDevice();
        COptionBytes optionBytes = COptionBytes.getInstance();
        // series 10: the level in the low three bits
        cpu.init(0x470, 0);
        optionBytes.setDevice(cpu);
        // For this device the value 3 must pass through unchanged, both into BORLevel and back out
        // of getBORData, with no BOR_LEV remapping.
        optionBytes.setBORData((byte) 3);
        assertEquals(3, optionBytes.BORLevel);
        assertEquals(3, optionBytes.getBORData());
    }

    @Test
    public void optionBytesCancelWritesNothing() {
        startMain();
        int before = mStLink.getOptionBytes();
        OptionByteActivity editor = openOptionBytes();
        // A selection is changed before Cancel so that the unchanged option word shows the edit
        // was discarded.
        select(editor.findViewById(R.id.spBOR), 0);
        editor.findViewById(R.id.btCancel).performClick();
        returnFromOptionBytes(editor);
        // gbStage staying gone shows that main started nothing for the cancel result.
        assertEquals(View.GONE, mMain.findViewById(R.id.gbStage).getVisibility());
        assertEquals(before, mStLink.getOptionBytes());
    }

    @Test
    public void optionBytesLevel2IsRefused() {
        startMain();
        OptionByteActivity editor = openOptionBytes();
        // Position 2 is level 2, which the editor must refuse with a message instead of applying.
        select(editor.findViewById(R.id.spROP), 2);
        AlertDialog before = latestDialog();
        editor.findViewById(R.id.btApply).performClick();
        // A reference comparison: only a new dialog counts, not one left over from earlier.
        assertTrue(latestDialog() != before);
        assertEquals(str(R.string.msg_read_protection_restrict), shadowOf(latestDialog()).getMessage().toString());
        assertFalse(editor.isFinishing());
    }

    /**
     * Clicks the menu item and confirms its dialog inside runTask, returning the text the job
     * reports.
     */
    private String confirmedTask(int menuId) {
        return runTask(() -> {
            shadowOf(mMain).clickMenuItem(menuId);
            confirm();
        });
    }

    @Test
    public void readoutProtectionSetThenRemovedWithRefusals() {
        // Known bytes are written before start so the erase that comes with removing protection
        // can be seen.
        mStLink.writeFlash(FLASH, new byte[] {1, 2, 3, 4});
        startMain();
        String set = confirmedTask(R.id.menu_action_set_readout_protect);
        assertTrue(set, set.contains(str(R.string.str_result_success)));
        // Any byte other than 0xAA counts as protected; no particular level is required.
        assertTrue(rdp() != 0xAA);
        String setAgain = confirmedTask(R.id.menu_action_set_readout_protect);
        assertTrue(setAgain, setAgain.contains("Readout protection is set already"));

        String removed = confirmedTask(R.id.menu_action_remove_readout_protect);
        assertTrue(removed, removed.contains(str(R.string.str_result_success)));
        assertEquals(0xAA, rdp());
        // Removing protection erased flash, so the four bytes read back as 0xFF, which is -1 as a
        // Java byte.
        assertArrayEquals(new byte[] {-1, -1, -1, -1}, mStLink.readFlash(FLASH, 4));
        String removeAgain = confirmedTask(R.id.menu_action_remove_readout_protect);
        assertTrue(removeAgain, removeAgain.contains("Readout protection is not set"));
    }

    @Test
    public void testingListsThePageTable() {
        startMain();
        menuTask(R.id.menu_action_testing);
        String log = log();
        assertTrue(log, log.contains("Try connect under reset"));
        assertTrue(log, log.contains("page count: 12"));
        assertTrue(log, log.contains("p3: page 3, bank 1, address 0x0800C000, size 16384"));
        // Sizes grow from 16 KB to 64 KB to 128 KB: 0x08010000 + 65536 gives 0x08020000, and seven
        // 128 KB pages from there put p11 at 0x08020000 + 6 * 0x20000 = 0x080E0000.
        assertTrue(log, log.contains("p4: page 4, bank 1, address 0x08010000, size 65536"));
        assertTrue(log, log.contains("p11: page 11, bank 1, address 0x080E0000, size 131072"));
    }

    @Test
    public void swoViewerShowsPortTextAndKeepsSettings() {
        startMain();
        ActivityController<SwoViewerActivity> controller = Robolectric.buildActivity(SwoViewerActivity.class).setup();
        SwoViewerActivity swo = controller.get();
        TextView log = swo.findViewById(R.id.tvLog);
        ((Spinner) swo.findViewById(R.id.spPort)).setSelection(2);
        ((EditText) swo.findViewById(R.id.edSysFreq)).setText("168000000");
        swo.findViewById(R.id.btStart).performClick();
        // Both texts are sent again on every poll until hello shows, since the viewer may not be
        // listening yet at first; port 0 gets as many sends as port 1, so the missing "other"
        // shows the port filter.
        waitFor(() -> {
            mStLink.sendSwo(0, "other ");
            mStLink.sendSwo(1, "hello ");
            return log.getText().toString().contains("hello");
        });
        assertFalse(log.getText().toString().contains("other"));
        // Spinner position 2 is logged as port 1, so positions are not port numbers.
        assertTrue(log.getText().toString().contains("sysFreq 168000000, port 1"));
        swo.findViewById(R.id.btStop).performClick();
        waitFor(() -> log.getText().toString().contains("Finished"));
        assertTrue(swo.findViewById(R.id.btStart).isEnabled());

        ((CheckBox) swo.findViewById(R.id.cbAutoscroll)).setChecked(false);
        shadowOf(swo).clickMenuItem(R.id.action_swo_share_log);
        Intent chooser = shadowOf(swo).getNextStartedActivity();
        // The share menu starts a chooser, and the send intent with the log text is wrapped in its
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("hello"));
        shadowOf(swo).clickMenuItem(R.id.action_swo_clear_log);
        assertEquals("", log.getText().toString());

        // kept for the next time
        controller.pause().stop().destroy();
        // A fresh activity must restore the port and frequency left by the destroyed one.
        SwoViewerActivity next = Robolectric.buildActivity(SwoViewerActivity.class).setup().get();
        assertEquals(2, ((Spinner) next.findViewById(R.id.spPort)).getSelectedItemPosition());
        assertEquals("168000000", ((EditText) next.findViewById(R.id.edSysFreq)).getText().toString());
    }

    /**
     * Opens the set dialog, whose view is the EditText; null leaves the prefilled text untouched
     * so it can be read.
     */
    private AlertDialog lokoDialog(String number) {
        shadowOf(mMain).clickMenuItem(R.id.menu_action_set_loko_number);
        AlertDialog dialog = latestDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        if (number != null)
            input.setText(number);
        return dialog;
    }

    @Test
    public void lokoNumberSetKeptAndChecked() {
        startMain();
        String set = runTask(() -> {
            lokoDialog("1234");
            confirm();
        });
        assertTrue(set, set.contains(str(R.string.str_result_success)));
        // 1234 is 0x04D2, stored little-endian as D2 04 00 00 at 0x080C0000, the address p10 gets
        // in the page table.
        assertArrayEquals(new byte[] {(byte) 0xD2, 0x04, 0, 0}, mStLink.readFlash(0x080C0000, 4));

        String check = menuTask(R.id.menu_action_check_loko_number);
        // The whole reported text must be the result label, a space and the stored number, nothing
        // more.
        assertEquals(str(R.string.str_result_lokomotive_number) + " 1234", check);

        AlertDialog dialog = lokoDialog(null);
        assertEquals("1234", ((EditText) shadowOf(dialog).getView()).getText().toString());
        ((EditText) shadowOf(dialog).getView()).setText("");
        AlertDialog before = latestDialog();
        confirm();
        // Confirming an empty number must open no new dialog, and btSend staying enabled shows the
        // screen is left usable.
        assertTrue(latestDialog() == before);
        assertTrue(((View) mMain.findViewById(R.id.btSend)).isEnabled());
    }
}
