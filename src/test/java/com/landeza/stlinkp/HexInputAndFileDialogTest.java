/*
 * Tests the hex keyboard of InputHexValueActivity and, with CGeneral.isSafUse off, the
 * OpenFileDialog that replaces the document picker. pressKeys fetches the KeyboardView's listener
 * by reflection and feeds it key codes one by one. openLoadAddressInput starts from the main
 * screen with a binary file chosen, then builds the input activity from the intent the main screen
 * started. A test hands the input's result intent back to the main screen through receiveResult.
 * The file dialog test walks into a folder, switches the format filter and picks a file, then
 * checks what the main screen shows.
 */
package com.landeza.stlinkp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;

/**
 * The hex keyboard on InputHexValueActivity, and OpenFileDialog where the document picker is not used.
 */
@RunWith(RobolectricTestRunner.class)
public class HexInputAndFileDialogTest extends CAppTestBase {
    static void pressKeys(Activity activity, int... codes) throws Exception {
        KeyboardView view = activity.findViewById(R.id.keyboardview);
        // KeyboardView's getter for its listener is not public, so reflection reaches it.
        Method getter = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        getter.setAccessible(true);
        KeyboardView.OnKeyboardActionListener listener = (KeyboardView.OnKeyboardActionListener) getter.invoke(view);
        for (int code : codes)
            listener.onKey(code, new int[] {code});
    }

    /** Opens the load address input from the main screen, with a binary file chosen. */
    private Activity openLoadAddressInput() throws Exception {
        startMain();
        chooseFile(writeFile("fw.bin", new byte[] {1}));
        // The load address group is clicked with a binary file chosen, since binary is the format
        // that shows it.
        mMain.findViewById(R.id.gbStartAddress).performClick();
        // peek leaves the intent in the queue, so getNextStartedActivity can still take it when
        // the result is handed back.
        Intent intent = shadowOf(mMain).peekNextStartedActivityForResult().intent;
        // Robolectric does not start the activity itself, so it is built from that intent.
        return Robolectric.buildActivity(InputHexValueActivity.class, intent).setup().get();
    }

    @Test
    public void typedLoadAddressReachesMainScreen() throws Exception {
        Activity input = openLoadAddressInput();
        EditText value = input.findViewById(R.id.edValue);
        assertEquals("08000000", value.getText().toString());
        value.requestFocus();
        assertTrue(input.findViewById(R.id.keyboardview).getVisibility() == View.VISIBLE);
        // Traced: 08000000 loses its last four digits to 0800, typing gives 080040A0, left then
        // delete removes the A to give 0800400, and the 9 after the first digit gives 09800400.
        pressKeys(input, 55003, -5, -5, -5, -5, '4', '0', 'A', '0', 55001, -5, 55000, 55002, '9', -3);
        // to the end, delete 4, type 40A0, left, delete, to the start, right, type 9, done
        assertEquals("09800400", value.getText().toString());
        assertFalse(input.findViewById(R.id.keyboardview).getVisibility() == View.VISIBLE);

        input.findViewById(R.id.btOk).performClick();
        Intent result = shadowOf(input).getResultIntent();
        // The main screen gets the input's result intent as the answer to the intent it started
        // and shows the value with a 0x prefix.
        shadowOf(mMain).receiveResult(shadowOf(mMain).getNextStartedActivity(), Activity.RESULT_OK, result);
        idle();
        assertEquals("0x09800400", ((TextView) mMain.findViewById(R.id.tvBinLoadAddress)).getText().toString());
    }

    @Test
    public void backHidesKeyboardFirst() throws Exception {
        Activity input = openLoadAddressInput();
        input.findViewById(R.id.edValue).requestFocus();
        // The first back only hides the keyboard and the activity stays open; the second back
        // finishes it.
        input.onBackPressed();
        assertFalse(input.findViewById(R.id.keyboardview).getVisibility() == View.VISIBLE);
        assertFalse(input.isFinishing());
        input.onBackPressed();
        assertTrue(input.isFinishing());
    }

    @Test
    public void fileDialogEntersFolderAndReturnsFileWithFormat() throws Exception {
        // A folder fw under external storage holding one hex and one binary file.
        File root = Environment.getExternalStorageDirectory();
        File folder = new File(root, "fw");
        assertTrue(folder.mkdirs() || folder.isDirectory());
        assertTrue(new File(folder, "a.hex").createNewFile());
        assertTrue(new File(folder, "b.bin").createNewFile());
        startMain();
        // as on a phone where plain paths still work
        CGeneral.isSafUse = false;
        mMain.findViewById(R.id.btSelectFile).performClick();
        idle();
        AlertDialog dialog = latestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        assertTrue(items(list), items(list).contains("fw"));

        clickItem(list, "fw");
        // Inside the folder, ".." comes first, and the starting format filter lists only the hex
        // file.
        assertEquals(".. a.hex", items(list));
        Spinner formats = find(dialog.getWindow().getDecorView(), Spinner.class);
        // Filter position 2 lists both files; it is the format that the main screen shows after
        // the pick.
        formats.setSelection(2);
        idle();
        assertEquals(".. a.hex b.bin", items(list));

        clickItem(list, "b.bin");
        // The positive button sends the chosen path and the filter's format to the main screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(new File(folder, "b.bin").getPath(), ((TextView) mMain.findViewById(R.id.tvFilePath)).getText().toString());
        assertEquals(CGeneral.getFileFormatString(2), ((TextView) mMain.findViewById(R.id.tvFileFormat)).getText().toString());

        // The dialog's list still responds after the pick, and ".." goes back to the parent, which
        // lists fw again.
        clickItem(list, "..");
        assertTrue(items(list), items(list).contains("fw"));
    }
}
