/*
 * Tests main-screen work: choosing files and their shown format, the load address input and its
 * checks, and the write and download settings screens. It also covers the question when a file's
 * content does not match the chosen format, the log sent by email, the about screen, donations and
 * the ads block, and the messages shown when the adapter or file is missing. restartMain destroys
 * the activity and builds a new one; the singletons are not reset there, so what must survive is
 * whatever the new screen reads back. Donations are answered through the activity's billing
 * listener, which the test reaches by reflection.
 */
package com.landeza.stlinkp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

/**
 * The main screen's jobs that need no adapter, and the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest extends CAppTestBase {
    private static String str(int id) {
        return CGeneral.getResString(id);
    }

    private String text(int id) {
        return ((TextView) mMain.findViewById(id)).getText().toString();
    }

    /**
     * The singletons are cleared only before each test, so a restart here keeps them.
     */
    private void restartMain() {
        mMainController.pause().stop().destroy();
        startMain();
    }

    @Test
    public void chosenFileShowsFormatAndIsKeptAfterRestart() throws Exception {
        startMain();
        File hex = writeFile("fw.hex", FlashJobsTest.HEX.getBytes(StandardCharsets.US_ASCII));
        chooseFile(hex);
        assertEquals(hex.getPath(), text(R.id.tvFilePath));
        // As chosen here, fw.hex shows format 0, the one-byte fw.s19 shows format 1, and fw.img
        // shows format 2 and makes the load address group visible.
        assertEquals(CGeneral.getFileFormatString(0), text(R.id.tvFileFormat));
        chooseFile(writeFile("fw.s19", new byte[] {'S'}));
        assertEquals(CGeneral.getFileFormatString(1), text(R.id.tvFileFormat));
        File bin = writeFile("fw.img", new byte[] {1});
        chooseFile(bin);
        assertEquals(CGeneral.getFileFormatString(2), text(R.id.tvFileFormat));
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.gbStartAddress).getVisibility());

        restartMain();
        assertEquals(bin.getPath(), text(R.id.tvFilePath));
        assertEquals(CGeneral.getFileFormatString(2), text(R.id.tvFileFormat));
    }

    private Activity openLoadAddressInput() {
        mMain.findViewById(R.id.gbStartAddress).performClick();
        // peek keeps the intent queued, so enterLoadAddress can still pass it to receiveResult.
        Intent intent = shadowOf(mMain).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(InputHexValueActivity.class, intent).setup().get();
    }

    private void enterLoadAddress(String value) {
        Activity input = openLoadAddressInput();
        ((EditText) input.findViewById(R.id.edValue)).setText(value);
        input.findViewById(R.id.btOk).performClick();
        // The input's own result code and intent go back, so a refused value returns whatever the
        // input set.
        shadowOf(mMain).receiveResult(shadowOf(mMain).getNextStartedActivity(), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        idle();
    }

    @Test
    public void loadAddressIsCheckedAndKeptPerFile() throws Exception {
        startMain();
        chooseFile(writeFile("fw.bin", new byte[] {1}));
        enterLoadAddress("08010000");
        assertEquals("0x08010000", text(R.id.tvBinLoadAddress));

        // 07FFFFFF is below the flash base 08000000, so a message names it and the earlier address
        // stays.
        enterLoadAddress("07FFFFFF");
        assertEquals("0x08010000", text(R.id.tvBinLoadAddress));
        assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith(str(R.string.msg_address_lower_flash_base_1) + "\n0x07FFFFFF"));

        Activity input = openLoadAddressInput();
        ((EditText) input.findViewById(R.id.edValue)).setText("XYZ");
        input.findViewById(R.id.btOk).performClick();
        assertEquals(str(R.string.msg_incorrect_hex_value), ShadowToast.getTextOfLatestToast());
        assertFalse(input.isFinishing());

        // After a restart, the address accepted for this file is still shown.
        restartMain();
        assertEquals("0x08010000", text(R.id.tvBinLoadAddress));
    }

    private String mainSettingState(int position) {
        ListView list = mMain.findViewById(R.id.lvWriteSettings);
        // Reads the yes/no text of a row in the main screen's list of write settings.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvState)).getText().toString();
    }

    private void editWriteSettings(boolean apply) {
        mMain.findViewById(R.id.btWriteFlashSettings).performClick();
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(WriteFlashSettingsActivity.class, intent).setup().get();
        ListView list = settings.findViewById(R.id.lvSettings);
        // the second row: erase only needed pages
        CheckBox box = list.getAdapter().getView(1, null, list).findViewById(R.id.cbConfig);
        box.performClick();
        settings.findViewById(apply ? R.id.btApply : R.id.btCancel).performClick();
        // The settings screen's own result code goes back, and the main screen updates its list
        // from it.
        shadowOf(mMain).receiveResult(intent, shadowOf(settings).getResultCode(), null);
        idle();
    }

    @Test
    public void writeSettingsApplyKeepsCancelRestores() {
        startMain();
        // Row 1 starts at no; applying the toggle turns it to yes, sets the singleton, and stores
        // true under the preference key WFS:eonp.
        assertEquals(str(R.string.alert_dialog_no), mainSettingState(1));
        editWriteSettings(true);
        assertEquals(str(R.string.alert_dialog_yes), mainSettingState(1));
        assertTrue(CWriteFlashSettings.getInstance().getEraseOnlyNeededPages());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("WFS:eonp", false));

        // The box is toggled back, but cancel discards that, so both the row and the setting stay
        // yes.
        editWriteSettings(false);
        assertEquals(str(R.string.alert_dialog_yes), mainSettingState(1));
        assertTrue(CWriteFlashSettings.getInstance().getEraseOnlyNeededPages());
    }

    private String applyDownloadSettings(Activity settings) {
        AlertDialog before = latestDialog();
        settings.findViewById(R.id.btApply).performClick();
        // Returns null when no new dialog appeared, that is, when the settings were accepted.
        return latestDialog() == before ? null : shadowOf(latestDialog()).getMessage().toString();
    }

    @Test
    public void downloadSettingsMessagesAndApply() {
        startMain();
        shadowOf(mMain).clickMenuItem(R.id.menu_action_download);
        Activity settings = Robolectric.buildActivity(DownloadSettingsActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
        assertEquals(str(R.string.txt_no_file_selected), ((TextView) settings.findViewById(R.id.tvFilePath)).getText().toString());
        // Applying with no file chosen shows the instruction to set a file path.
        assertEquals(str(R.string.str_instruction_set_filepath), applyDownloadSettings(settings));

        File dump = new File(context().getCacheDir(), "dump.hex");
        settings.findViewById(R.id.btSelectFile).performClick();
        Intent picker = shadowOf(settings).getNextStartedActivity();
        // The picker is asked to create a document, since the dump is a new file.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dump)));
        assertEquals(dump.getPath(), ((TextView) settings.findViewById(R.id.tvFilePath)).getText().toString());

        ((CheckBox) settings.findViewById(R.id.cbIsFullMemory)).setChecked(false);
        EditText from = settings.findViewById(R.id.edAddressFrom);
        EditText to = settings.findViewById(R.id.edAddressTo);
        // The checks as traced: an empty from, a to of G, and a to equal to from are each refused
        // with their own message; 08000200 after 08000100 is accepted with RESULT_OK.
        from.setText("");
        assertEquals(str(R.string.str_instruction_set_address_from), applyDownloadSettings(settings));
        from.setText("08000100");
        to.setText("G");
        assertEquals(str(R.string.str_instruction_set_address_to), applyDownloadSettings(settings));
        to.setText("08000100");
        assertEquals(str(R.string.str_instruction_set_address_range), applyDownloadSettings(settings));
        to.setText("08000200");
        assertNull(applyDownloadSettings(settings));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // The accepted values are kept in the download settings singleton.
        CDownloadSettings kept = CDownloadSettings.getInstance();
        assertFalse(kept.isFullMemory());
        assertEquals(0x08000100L, kept.getAddressFrom());
        assertEquals(0x08000200L, kept.getAddressTo());
        assertEquals(Uri.fromFile(dump), kept.getFileUri());
    }

    @Test
    public void formatQuestionForBinaryThatReadsAsHex() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "fw");
        assertTrue(folder.mkdirs() || folder.isDirectory());
        // HEX records are saved under a hex name but picked with format filter 2 in the file
        // dialog.
        java.nio.file.Files.write(new File(folder, "fw.hex").toPath(), FlashJobsTest.HEX.getBytes(StandardCharsets.US_ASCII));
        startMain();
        // as on a phone where plain paths still work: the user picks fw.hex as a binary
        CGeneral.isSafUse = false;
        mMain.findViewById(R.id.btSelectFile).performClick();
        AlertDialog chooser = latestDialog();
        clickItem(find(chooser.getWindow().getDecorView(), ListView.class), "fw");
        Spinner formats = find(chooser.getWindow().getDecorView(), Spinner.class);
        formats.setSelection(2);
        idle();
        clickItem(find(chooser.getWindow().getDecorView(), ListView.class), "fw.hex");
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(CGeneral.getFileFormatString(2), text(R.id.tvFileFormat));

        String result = runTask(() -> {
            mMain.findViewById(R.id.btSend).performClick();
            AlertDialog question = latestDialog();
            // On send the app asks whether the file is really format 0, the format its content
            // matches; the positive button switches to it. The file is then written as hex, and
            // its bytes land at 0x08000000.
            assertTrue(shadowOf(question).getMessage().toString().startsWith(str(R.string.str_question_clarify_firmware_format_1) + " " + CGeneral.getFileFormatString(0)));
            question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        });
        assertTrue(result, result.contains(str(R.string.str_result_success)));
        assertEquals(CGeneral.getFileFormatString(0), text(R.id.tvFileFormat));
        assertArrayEquals(FlashJobsTest.HEX_DATA, mStLink.readFlash(0x08000000, 4));
    }

    @Test
    public void logSentByEmailCarriesDeviceVersionsCountAndLog() throws Exception {
        startMain();
        chooseFile(writeFile("fw.hex", FlashJobsTest.HEX.getBytes(StandardCharsets.US_ASCII)));
        // One write runs first, so the message shows a load count of 1.
        runTask(() -> mMain.findViewById(R.id.btSend).performClick());
        shadowOf(mMain).clickMenuItem(R.id.menu_action_send_email);
        Intent mail = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The recipient list holds a single fixed address.
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String message = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The message starts with the model, Android version and app version on separate lines;
        // the log follows after <log start>.
        assertTrue(message, message.startsWith(CAppInfo.getModelName() + "\n" + CAppInfo.getAndroidVersion() + "\n" + CAppInfo.getApplicationVersion()));
        assertTrue(message, message.contains("Load count: 1 (0x413)"));
        assertTrue(message, message.contains("<log start>\nStart write program"));
    }

    @Test
    public void aboutShowsVersionCountAndLinks() {
        startMain();
        shadowOf(mMain).clickMenuItem(R.id.menu_action_about);
        Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
        // Before any write, the upload count reads " : 0".
        assertEquals("0.71a", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
        assertEquals(" : 0", ((TextView) about.findViewById(R.id.tvUploadCount)).getText().toString());
        // A long click on the email line opens a send-to intent for the app's email string; a
        // click on the site line opens a view intent whose URL ends with the app version.
        about.findViewById(R.id.tvEmail).performLongClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[] {str(R.string.email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        about.findViewById(R.id.tvSite).performClick();
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertTrue(site.getDataString().endsWith("?appver=0.71a"));
        about.findViewById(R.id.btClose).performClick();
        assertTrue(about.isFinishing());
    }

    private Intent mDonationIntent;

    /**
     * The donation menu asks for confirmation first; the intent it then starts is kept in
     * mDonationIntent so a test can answer it later.
     */
    private DonationActivity openDonation() {
        shadowOf(mMain).clickMenuItem(R.id.menu_action_donation);
        confirm();
        mDonationIntent = shadowOf(mMain).getNextStartedActivity();
        DonationActivity donation = Robolectric.buildActivity(DonationActivity.class, mDonationIntent).setup().get();
        idle();
        return donation;
    }

    private static void selectRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    public void donationListsProductsAndPurchaseIsAnsweredUnpaid() {
        startMain();
        DonationActivity donation = openDonation();
        ListView list = donation.findViewById(R.id.lvDonate);
        // Five products are listed; purchase stays disabled until a row is selected.
        assertEquals(5, list.getAdapter().getCount());
        assertFalse(donation.findViewById(R.id.btMakePurchase).isEnabled());
        selectRow(list, 2);
        assertTrue(donation.findViewById(R.id.btMakePurchase).isEnabled());
        assertEquals("Donation 5", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tvTitle)).getText().toString());
        // When only the purchase button is pressed, with no paid answer, the stored count stays 0
        // and the screen's result is canceled.
        donation.findViewById(R.id.btMakePurchase).performClick();
        idle();
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context()).getInt("Donate.donat05", 0));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(donation).getResultCode());
    }

    /** The billing service's answer to a paid purchase: test code alone gives it. */
    private static void answerPaid(DonationActivity donation, String sku) throws Exception {
        // The listener field is private and BillingResult's int constructor is not public, so both
        // are reached by reflection.
        Field field = DonationActivity.class.getDeclaredField("mPurchasesUpdatedListener");
        field.setAccessible(true);
        Constructor<BillingResult> ok = BillingResult.class.getDeclaredConstructor(int.class);
        ok.setAccessible(true);
        Purchase paid = new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"paid.1\",\"purchaseState\":0}", "");
        ((PurchasesUpdatedListener) field.get(donation)).onPurchasesUpdated(ok.newInstance(BillingClient.BillingResponseCode.OK), Collections.singletonList(paid));
        idle();
    }

    private void writeOnce() throws Exception {
        chooseFile(writeFile("fw.hex", FlashJobsTest.HEX.getBytes(StandardCharsets.US_ASCII)));
        runTask(() -> mMain.findViewById(R.id.btSend).performClick());
    }

    private void waitForAds() {
        waitFor(() -> mMain.findViewById(R.id.tvAdsMessage).getVisibility() == View.VISIBLE);
    }

    @Test
    public void adsShownAfterWriteHiddenAfterPaidDonation() throws Exception {
        startMain();
        // Before any write the ads block is hidden; after one write and a restart it shows, and
        // waitFor polls until the ad message view is visible.
        assertEquals(View.GONE, mMain.findViewById(R.id.adsBlock).getVisibility());
        writeOnce();
        restartMain();
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.adsBlock).getVisibility());
        waitForAds();
        assertEquals("Ad", ((TextView) mMain.findViewById(R.id.adView)).getText().toString());

        DonationActivity donation = openDonation();
        ListView list = donation.findViewById(R.id.lvDonate);
        selectRow(list, 2);
        answerPaid(donation, "donat05");
        // The paid purchase is counted under Donate.donat05, its row shows one bar, the screen
        // thanks the user and returns RESULT_OK.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context()).getInt("Donate.donat05", 0));
        assertEquals("|", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tvCount)).getText().toString());
        assertEquals(str(R.string.msg_gratitude_for_donation), ((TextView) donation.findViewById(R.id.tvMessage)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(donation).getResultCode());
        // Given RESULT_OK, the main screen hides the ads block, and it stays hidden after another
        // restart.
        shadowOf(mMain).receiveResult(mDonationIntent, Activity.RESULT_OK, null);
        idle();
        assertEquals(View.GONE, mMain.findViewById(R.id.adsBlock).getVisibility());

        restartMain();
        assertEquals(View.GONE, mMain.findViewById(R.id.adsBlock).getVisibility());
    }

    @Test
    public void adsNotShownInUkrainian() throws Exception {
        // The default locale is restored in finally so later tests do not run in Ukrainian.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("uk", "UA"));
            startMain();
            writeOnce();
            restartMain();
            // Even after a write and a restart, the ads block stays hidden in this locale.
            assertEquals(View.GONE, mMain.findViewById(R.id.adsBlock).getVisibility());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void taskMessagesWithoutAdapterFileOrReadableFile() throws Exception {
        mStLink.unplug(context());
        startMain();
        // With no adapter, send only gives a toast and a log line; no task starts.
        mMain.findViewById(R.id.btSend).performClick();
        assertEquals(str(R.string.txt_stlink_not_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(log().contains(str(R.string.txt_stlink_not_connected)));

        mStLink.plugIn(context(), true);
        // The check button finds the device again; then send and compare, with no file chosen,
        // each show their own toast.
        mMain.findViewById(R.id.btCheckStLink).performClick();
        mMain.findViewById(R.id.btSend).performClick();
        assertEquals(str(R.string.txt_msg_no_file_selected), ShadowToast.getTextOfLatestToast());
        shadowOf(mMain).clickMenuItem(R.id.menu_action_compare);
        assertEquals(str(R.string.txt_msg_no_file_to_compare), ShadowToast.getTextOfLatestToast());

        File gone = writeFile("gone.hex", new byte[] {':'});
        chooseFile(gone);
        // The file is deleted after it was chosen, so the task's message puts the opening failure,
        // the file's Uri and the no-file text on separate lines.
        assertTrue(gone.delete());
        String result = runTask(() -> mMain.findViewById(R.id.btSend).performClick());
        assertTrue(result, result.contains(str(R.string.str_error_opening_file_failed) + "\n" + Uri.fromFile(gone) + "\n" + str(R.string.str_error_no_file)));
    }
}
