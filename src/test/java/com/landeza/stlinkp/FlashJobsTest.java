/*
 * Robolectric tests of MainActivity working on the CStLinkDevice from the stub package. They cover
 * finding the adapter on start, attach, detach and permission broadcasts; writing hex, S-record
 * and binary files; the write settings; breaking a write; comparing; checking for blank;
 * downloading to a hex file; erasing; and log events after the screen restarts. Most tests seed
 * flash through mStLink, pick a file with chooseFile and start a task through runTask. They then
 * check the result dialog's message, the log text and the bytes the device reads back. The other
 * test classes reuse HEX and HEX_DATA.
 */
package com.landeza.stlinkp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The adapter check and the flash jobs, run from the main screen on the stand-in ST-Link.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashJobsTest extends CAppTestBase {
    /**
     * One 4-byte data record at 0x08000000, after an upper-address record of 0x0800 and before the
     * end record; HEX_DATA holds its bytes.
     */
    static final String HEX = ":020000040800F2\n:0400000001020304F2\n:00000001FF\n";
    static final byte[] HEX_DATA = {1, 2, 3, 4};
    static final int FLASH = 0x08000000;

    /**
     * The idle after the click runs the work the click posted.
     */
    private void click(int id) {
        ((View) mMain.findViewById(id)).performClick();
        idle();
    }

    private String send() {
        return runTask(() -> click(R.id.btSend));
    }

    /**
     * Expected texts come from the app's own string resources, so the checks follow any change to
     * those resources.
     */
    private static String str(int id) {
        return CGeneral.getResString(id);
    }

    private void chooseHex() throws Exception {
        chooseFile(writeFile("fw.hex", HEX.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void adapterCheckButtonAttachDetach() {
        // The device is taken before unplugging because the detach broadcast below must carry this
        // same device.
        UsbDevice device = mStLink.getUsbDevice();
        mStLink.unplug(context());
        // Started with no device present, the screen logs a count of 0 and the adapter stays off.
        startMain();
        assertFalse(CAdapter.getInstance().isStateOn());
        assertTrue(log().contains("Usb devices count:0"));

        mStLink.plugIn(context(), true);
        // The check button makes the screen look for the device again after it was plugged in.
        click(R.id.btCheckStLink);
        assertTrue(CAdapter.getInstance().isStateOn());

        // The detach broadcast carries the device as its extra; the adapter turns off and the log
        // records it.
        context().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
        assertFalse(CAdapter.getInstance().isStateOn());
        assertTrue(log().contains("St-Link was detached"));

        // An attach broadcast turns the adapter on with no button press.
        context().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, mStLink.getUsbDevice()));
        idle();
        assertTrue(CAdapter.getInstance().isStateOn());
    }

    @Test
    public void usbPermissionAnswerOpensAdapter() {
        // With false the device is present but has no permission, so the start logs that and
        // leaves the adapter off.
        UsbDevice device = mStLink.plugIn(context(), false);
        startMain();
        assertTrue(log().contains("No permission for device"));
        assertFalse(CAdapter.getInstance().isStateOn());

        UsbManager usbManager = (UsbManager) context().getSystemService(Context.USB_SERVICE);
        // Permission is granted in the shadow UsbManager before the app's permission broadcast
        // arrives with its granted extra, so the receiver can open the adapter.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        context().sendBroadcast(new Intent(CAdapter.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertTrue(log().contains("Permissions is granted"));
        assertTrue(CAdapter.getInstance().isStateOn());
    }

    @Test
    public void writeHexFile() throws Exception {
        startMain();
        chooseHex();
        String result = send();
        assertTrue(result, result.contains(str(R.string.str_result_success)));
        assertArrayEquals(HEX_DATA, mStLink.readFlash(FLASH, 4));
    }

    @Test
    public void writeSrecFile() throws Exception {
        startMain();
        // The record puts 0A 0B 0C 0D at 0x08000100, which the assertion reads back at FLASH +
        // 0x100.
        chooseFile(writeFile("fw.srec", "S309080001000A0B0C0DBF\n".getBytes(StandardCharsets.US_ASCII)));
        String result = send();
        assertTrue(result, result.contains(str(R.string.str_result_success)));
        assertArrayEquals(new byte[] {10, 11, 12, 13}, mStLink.readFlash(FLASH + 0x100, 4));
    }

    @Test
    public void writeBinFileAtLoadAddress() throws Exception {
        startMain();
        // No load address is entered, so the binary goes to the default 0x08000000 that the load
        // address input shows.
        chooseFile(writeFile("fw.bin", new byte[] {5, 6, 7, 8, 9}));
        String result = send();
        assertTrue(result, result.contains(str(R.string.str_result_success)));
        assertArrayEquals(new byte[] {5, 6, 7, 8, 9}, mStLink.readFlash(FLASH, 5));
    }

    @Test
    public void writeErasingOnlyNeededPagesKeepsOtherSectors() throws Exception {
        // A byte 0x4000 past the base is written before the start; with erase only needed pages
        // on, only page 0 is erased, so 0x55 survives.
        mStLink.writeFlash(FLASH + 0x4000, new byte[] {0x55});
        startMain();
        setWriteSetting(CWriteFlashSettings.SETTING_ERASE_ONLY_NEEDED_PAGES, true);
        chooseHex();
        String result = send();
        assertTrue(result, result.contains(str(R.string.str_result_success)));
        assertTrue(log().contains("Erase flash page 0"));
        assertArrayEquals(HEX_DATA, mStLink.readFlash(FLASH, 4));
        assertEquals(0x55, mStLink.readFlash(FLASH + 0x4000, 1)[0]);
    }

    @Test
    public void writeRemovesProtectionFirstAndProtectsAfter() throws Exception {
        mStLink.writeFlash(FLASH + 0x100, new byte[] {0x55});
        // With these option bytes the first send is refused with the read protection error. Once
        // automatic removal and setting protection again are both on, the write succeeds. The 0x55
        // at FLASH + 0x100 then reads as 0xFF (-1), showing that removing protection erased the
        // flash. Afterwards, bits 8 to 15 of the option bytes no longer equal 0xAA.
        mStLink.setOptionBytes(0x0FFF00EC);
        startMain();
        chooseHex();
        String refused = send();
        assertTrue(refused, refused.contains(str(R.string.str_error_read_protection)));

        setWriteSetting(CWriteFlashSettings.SETTING_AUTO_REMOVE_READOUT_PROTECTION, true);
        setWriteSetting(CWriteFlashSettings.SETTING_SET_READOUT_PROTECTION, true);
        String result = send();
        assertTrue(result, result.contains(str(R.string.str_result_success)));
        // Bytes compare as signed, so erased flash (0xFF) shows as -1.
        assertArrayEquals(new byte[] {1, 2, 3, 4, -1}, mStLink.readFlash(FLASH, 5));
        assertEquals(-1, mStLink.readFlash(FLASH + 0x100, 1)[0]);
        assertTrue(((mStLink.getOptionBytes() >> 8) & 0xFF) != 0xAA);
    }

    @Test
    public void writeConnectingUnderReset() throws Exception {
        startMain();
        setWriteSetting(CWriteFlashSettings.SETTING_CONNECTION_UNDER_RESET, true);
        chooseHex();
        String result = send();
        assertTrue(result, result.contains(str(R.string.str_result_success)));
        // The log line shows that the under-reset connection ran.
        assertTrue(log().contains("Try connect under reset"));
        assertArrayEquals(HEX_DATA, mStLink.readFlash(FLASH, 4));
    }

    @Test
    public void breakingWriteStopsIt() throws Exception {
        startMain();
        chooseHex();
        // the task waits for the adapter until the break is confirmed
        String result = runTask(() -> {
            // Send, break and the confirmation all happen while this thread holds mStLink's
            // monitor, so the task cannot reach the device before the break is confirmed and flash
            // still reads all 0xFF afterwards.
            synchronized (mStLink) {
                click(R.id.btSend);
                click(R.id.btBreakProcess);
                confirm();
            }
        });
        assertEquals(str(R.string.str_result_break_operation), result);
        assertArrayEquals(new byte[] {-1, -1, -1, -1}, mStLink.readFlash(FLASH, 4));
    }

    @Test
    public void compareEqualThenDiffering() throws Exception {
        // Flash is seeded with exactly the file's bytes, so the first compare must report success.
        mStLink.writeFlash(FLASH, HEX_DATA);
        startMain();
        chooseHex();
        assertEquals(str(R.string.str_result_compare_good), menuTask(R.id.menu_action_compare));

        // Zeroing the byte at FLASH + 2 makes the report start with the failure text and
        // 0x08000000 and list the flash bytes 01 02 00 04, after two spaces.
        mStLink.writeFlash(FLASH + 2, new byte[] {0});
        String result = menuTask(R.id.menu_action_compare);
        assertTrue(result, result.startsWith(str(R.string.str_result_compare_failed) + " 0x08000000"));
        assertTrue(result, result.contains("in flash:  01 02 00 04"));
    }

    @Test
    public void compareReportsFailedRead() throws Exception {
        startMain();
        chooseHex();
        // With block reads timing out, the compare reports a failed read at the first address.
        mStLink.setBlockReadTimeout(true);
        String result = menuTask(R.id.menu_action_compare);
        assertTrue(result, result.contains("Read memory failed by address 0x08000000"));
    }

    @Test
    public void checkBlankThenNotBlank() {
        startMain();
        assertEquals(str(R.string.str_result_check_blank_good), menuTask(R.id.menu_action_check_blank));

        // The written byte sits at 0x08000105, but the report names 0x08000104, rounded down to a
        // multiple of four, as the expected text shows.
        mStLink.writeFlash(FLASH + 0x105, new byte[] {0x12});
        String result = menuTask(R.id.menu_action_check_blank);
        assertTrue(result, result.startsWith(str(R.string.str_result_check_blank_failed) + " 0x08000104"));
    }

    /**
     * Stores the download settings through the singleton and saves them, grants storage writing,
     * then opens the download menu item and answers its settings screen with RESULT_OK so the task
     * starts on the saved settings.
     */
    private String download(File file, boolean isFullMemory, long from, long to) {
        CDownloadSettings settings = CDownloadSettings.getInstance();
        settings.setFileUri(Uri.fromFile(file));
        settings.setIsFullMemory(isFullMemory);
        settings.setAddressFrom(from);
        settings.setAddressTo(to);
        settings.save();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String result = runTask(() -> {
            shadowOf(mMain).clickMenuItem(R.id.menu_action_download);
            Intent settingsScreen = shadowOf(mMain).getNextStartedActivity();
            shadowOf(mMain).receiveResult(settingsScreen, Activity.RESULT_OK, null);
        });
        return result;
    }

    /**
     * A 1 MiB page size makes the whole dump read back as a single page, which must start at from.
     */
    private byte[] download(boolean isFullMemory, long from, long to) throws Exception {
        File file = new File(context().getCacheDir(), "dump.hex");
        String result = download(file, isFullMemory, from, to);
        assertTrue(result, result.startsWith(str(R.string.str_result_download_good)));
        CHexFile hex = new CHexFile(file.getPath());
        hex.setMemPageSize(0x100000);
        assertTrue(hex.open());
        CMemPage page = hex.getPage(0);
        assertEquals(1, hex.getPageCount());
        assertEquals((int) from, page.Address);
        return Arrays.copyOf(page.Data, page.Length);
    }

    @Test
    public void downloadWholeFlashAndRange() throws Exception {
        mStLink.writeFlash(FLASH, HEX_DATA);
        mStLink.writeFlash(FLASH + 0xFFFFF, new byte[] {0x77});
        startMain();
        // With full memory on, the dump is the 0x100000 bytes from the flash base, including the
        // 0x77 at the last offset, so a to value of 0 does not limit it.
        assertArrayEquals(mStLink.readFlash(FLASH, 0x100000), download(true, FLASH, 0));
        // The range FLASH + 2 to FLASH + 5 gives 3 bytes, 0x08000002 to 0x08000004, so the end
        // address is not included: 3, 4 and erased 0xFF.
        assertArrayEquals(new byte[] {3, 4, -1}, download(false, FLASH + 2, FLASH + 5));
    }

    @Test
    public void downloadReportsFailedReadAndWrite() {
        startMain();
        mStLink.setBlockReadTimeout(true);
        String result = download(new File(context().getCacheDir(), "dump.hex"), false, FLASH, FLASH + 4);
        assertTrue(result, result.contains("Read memory failed by address 0x08000000"));

        mStLink.setBlockReadTimeout(false);
        // a full disk
        result = download(new File("/dev/full"), false, FLASH, FLASH + 4);
        assertTrue(result, result.contains("Error of writing file file:///dev/full"));
    }

    @Test
    public void eraseAfterConfirmation() {
        mStLink.writeFlash(FLASH, HEX_DATA);
        startMain();
        String result = runTask(() -> {
            // Erase asks for confirmation first, and the task starts only after the positive
            // button.
            shadowOf(mMain).clickMenuItem(R.id.menu_action_erase);
            confirm();
        });
        assertTrue(result, result.contains(str(R.string.str_result_success)));
        assertArrayEquals(new byte[] {-1, -1, -1, -1}, mStLink.readFlash(FLASH, 4));
    }

    @Test
    public void taskEventsArriveOnceAfterAnotherScreen() {
        startMain();
        // The activity goes through a full stop and restart first; the start line must then appear
        // only once in the log, which would not hold if each start added another listener.
        mMainController.pause().stop().restart().start().resume();
        assertTrue(menuTask(R.id.menu_action_check_blank).length() > 0);
        String log = log();
        assertEquals(log.indexOf("Start check for blank"), log.lastIndexOf("Start check for blank"));
    }
}
