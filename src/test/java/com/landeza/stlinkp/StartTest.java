/*
 * Starts MainActivity through the base class's startMain, prints the main screen's title, file
 * path and format, adapter state and log to standard output, then checks that the log reports one
 * USB device and that the CAdapter singleton is on.
 */
package com.landeza.stlinkp;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity with the stand-in ST-Link plugged in, and what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends CAppTestBase {
    @Test
    public void startShowsAdapterFound() {
        MainActivity activity = startMain();
        TextView log = activity.findViewById(R.id.tvLog);
        // The printout only helps a reader of the test run; the assertions below do not depend on
        // it.
        System.out.println("== Main screen ==");
        System.out.println("title: " + activity.getTitle());
        System.out.println("file: " + ((TextView) activity.findViewById(R.id.tvFilePath)).getText()
                + " (" + ((TextView) activity.findViewById(R.id.tvFileFormat)).getText() + ")");
        System.out.println("ST-Link: " + (CAdapter.getInstance().isStateOn() ? "on" : "off"));
        System.out.println("log:\n" + log.getText());
        assertTrue(log.getText().toString().contains("Usb devices count:1"));
        assertTrue(CAdapter.getInstance().isStateOn());
    }
}
