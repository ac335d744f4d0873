/*
 * Base for the Robolectric tests that drive the app's screens against the CStLinkDevice from the
 * stub package. Before each test it clears the app's static singleton fields and plugs the device
 * in with permission, so every test starts from the same state. Subclasses call startMain, act
 * through clicks and menu items, and read results through runTask. runTask waits until a new
 * result dialog shows and the send button is enabled again. While it waits, waitFor keeps draining
 * the main looper so work posted from task threads is delivered. The list and view helpers read
 * and click rows and find views by type.
 */
package com.landeza.stlinkp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.landeza.stlinkp.stub.CStLinkDevice;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Starts the screens as the app does, with the stand-in ST-Link plugged in.
 */
public abstract class CAppTestBase {
    protected CStLinkDevice mStLink;
    protected ActivityController<MainActivity> mMainController;
    protected MainActivity mMain;

    @Before
    public void plugInStLink() throws Exception {
        // the app's singletons outlive a test in Robolectric's class loader
        for (Class<?> c : new Class<?>[] {CAdapter.class, CAppInfo.class, CDownloadSettings.class,
                COptionBytes.class, CSwoSettings.class, CWriteFlashSettings.class}) {
            // A field is cleared only when it is static and its type is the class itself, so each
            // getInstance-style accessor builds a fresh object on first use; static fields of
            // other types keep their values.
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        mStLink = CStLinkDevice.get();
        // The true argument gives the app permission for the device; FlashJobsTest passes false to
        // get the "No permission for device" path.
        mStLink.plugIn(context(), true);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected MainActivity startMain() {
        // setup() takes the activity through create, start and resume; the idle after it runs
        // whatever those steps posted.
        mMainController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        mMain = mMainController.get();
        return mMain;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while the task threads run. */
    protected static void waitFor(BooleanSupplier condition) {
        // Thirty seconds is the limit; past it the wait fails with "timed out" rather than hanging
        // the test run.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The sleep gives task threads time to work, and the idle delivers what they posted to
            // the main looper; without idling, a condition that depends on the UI would never
            // change.
            idle();
        }
    }

    protected static File writeFile(String name, byte[] data) throws IOException {
        File file = new File(context().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Picks the file in the document picker that "File…" opens. */
    protected void chooseFile(File file) {
        ((Button) mMain.findViewById(R.id.btSelectFile)).performClick();
        // The click started the picker intent; answering it with RESULT_OK and a file Uri does
        // what a picked document would, then idle lets the activity handle the answer.
        Intent picker = shadowOf(mMain).getNextStartedActivity();
        shadowOf(mMain).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void confirm() {
        AlertDialog dialog = latestDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Runs the action and waits for the task's result dialog; returns its message. */
    protected String runTask(Runnable action) {
        // The dialog showing before the action is kept, so one left over from an earlier task is
        // not mistaken for this task's result.
        AlertDialog before = latestDialog();
        action.run();
        idle();
        // A new dialog alone is not enough: the send button is enabled again only once the task is
        // over, so both must hold.
        waitFor(() -> latestDialog() != before && latestDialog().isShowing()
                && ((Button) mMain.findViewById(R.id.btSend)).isEnabled());
        return shadowOf(latestDialog()).getMessage().toString();
    }

    protected String menuTask(int menuId) {
        return runTask(() -> shadowOf(mMain).clickMenuItem(menuId));
    }

    protected void setWriteSetting(int id, boolean value) {
        CWriteFlashSettings.getInstance().setValueById(id, value);
    }

    /**
     * Depth-first search in child order that checks the root itself first; it returns the first
     * match, or null when no view in the tree has the type.
     */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    protected static void clickItem(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built anew with no recycled view and is taken to be a TextView; the
            // first row whose text equals the name exactly is clicked, with its position also
            // passed as the id.
            TextView item = (TextView) list.getAdapter().getView(i, null, list);
            if (item.getText().toString().equals(name)) {
                list.performItemClick(item, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    protected static String items(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.append(((TextView) list.getAdapter().getView(i, null, list)).getText()).append(' ');
        // Row texts joined by single spaces; an empty list gives an empty string.
        return names.toString().trim();
    }

    protected String log() {
        return ((android.widget.TextView) mMain.findViewById(R.id.tvLog)).getText().toString();
    }
}
