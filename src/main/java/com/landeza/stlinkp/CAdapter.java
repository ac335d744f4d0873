package com.landeza.stlinkp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.widget.Toast;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

//! отладочный программатор STlink
public class CAdapter {
    /**
     * Broadcast actions. USB_PERMISSION is the action of the PendingIntent that check() passes
     * with a permission request, and processReceiveIntent handles the reply; the CADAPTER actions
     * are sent by the task threads for a log line, a stage, progress, task start and task finish.
     * updateProgressMax sends its maximum under ACTION_PROGRESS together with the max extra.
     */
    public static final String ACTION_USB_PERMISSION = "com.landeza.stlinkp.USB_PERMISSION";
    public static final String ACTION_LOG_STR = "com.landeza.stlinkp.CADAPTER_LOG_STR";
    public static final String ACTION_SET_STAGE = "com.landeza.stlinkp.CADAPTER_SET_STAGE";
    public static final String ACTION_PROGRESS = "com.landeza.stlinkp.CADAPTER_PROGRESS";
    public static final String ACTION_PROGRESS_MAX = "com.landeza.stlinkp.CADAPTER_PROGRESS_MAX";
    public static final String ACTION_START = "com.landeza.stlinkp.CADAPTER_START";
    public static final String ACTION_FINISH = "com.landeza.stlinkp.CADAPTER_FINISH";

    /**
     * Extra keys for those broadcasts: postTask fills the task, result, message, warning and
     * timing keys, updateStage the stage keys, updateProgress the position, and CLoadThread adds
     * EXTRA_CPU_ID to its finish intent.
     */
    public static final String EXTRA_CPU_ID = "cpuid";
    public static final String EXTRA_LOG_STR = "logstr";
    public static final String EXTRA_STAGE_NUMBER = "stagenumber";
    public static final String EXTRA_STAGE_CURRENT = "stagecurrent";
    public static final String EXTRA_STAGE_PROGRESS_MAX = "stageprogressmax";
    public static final String EXTRA_STAGE_PROGRESS_POS = "stageprogresspos";
    public static final String EXTRA_STAGE_NAME = "stagename";
    public static final String EXTRA_TASK_ID = "taskid";
    public static final String EXTRA_TASK_CAPTION = "taskcaption";
    public static final String EXTRA_TASK_BREAK_SUPPORTED = "breaksupported";
    public static final String EXTRA_SECONDS = "seconds";
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_WARNING_MESSAGE = "warning_msg";
    public static final String EXTRA_WARNING_COUNT = "warning_count";
    public static final String EXTRA_ERROR_MESSAGE = "errormsg";
    public static final String EXTRA_FINISH_MESSAGE = "finishmsg";
    public static final String EXTRA_SHOW_FINISH_MESSAGE = "showfinishmsg";
    public static final String EXTRA_EXECUTION_TIME = "exectime";

    /**
     * Values sent as EXTRA_TASK_ID. Only the SWO, write and readout-protection threads set mId;
     * every other task reports the default 0. stopSwoMonitor uses TASK_ID_SWO to recognise a
     * running monitor.
     */
    public static int TASK_ID_INIT = 1;
    public static int TASK_ID_ERASE = 2;
    public static int TASK_ID_WRITE = 3;
    public static int TASK_ID_CHECK_BLANC = 4;
    public static int TASK_ID_COMPARE = 5;
    public static int TASK_ID_SWO = 6;
    public static int TASK_ID_REMOVE_READOUT_PROTECTION = 7;
    public static int TASK_ID_REMOVE_WRITE_PROTECTION = 8;
    public static int TASK_ID_SET_READOUT_PROTECTION = 9;

    /**
     * check() accepts a USB device only when its vendor id equals VENDOR_ID and its product id is
     * one of PRODUCT_ID; on detach processReceiveIntent compares the vendor id alone.
     */
    public static final int VENDOR_ID = 1155;
    public static final int[] PRODUCT_ID = {14152, 14154, 14155, 14162, 14157, 14158, 14159, 14163};

    /**
     * Timeout in milliseconds that sendData substitutes when a caller passes 0.
     */
    public static final int USB_SEND_MAX_TIMEOUT = 1000;

    /**
     * isLowVoltageLevel compares the value from getTargetVoltage with this; at or below it the
     * low-voltage loaders and a PSIZE field of 0 are chosen, and a FlashType 3 page erase waits
     * 4000 polls instead of 2000.
     */
    public static final int LOW_VOLTAGE_LEVEL = 2700;
    /**
     * Same address as the literal the number check and set threads read and write; sector index 10
     * is the page CSetLokoNumberThread erases.
     */
    public static final int LOKO_ADDRESS = 0x080C0000; // loko number store address
    public static final int LOKO_SECTOR_NUMBER = 10; // loko sector number

    /**
     * Levels for CBaseThread.logStr: a message is broadcast when its level is at or below
     * mActiveLogLevel or mTempLogLevel, so level 0 goes out at any non-negative active level and
     * level 3 carries the raw USB dumps of sendData and getData.
     */
    protected static final int LOG_LEVEL_ALWAYS = 0;
    protected static final int LOG_LEVEL_GENERAL = 1;
    protected static final int LOG_LEVEL_STEP_INFO = 2;
    protected static final int LOG_LEVEL_STLINK_DATA = 3;

    private static final String ADAPTER_NAME = "St-Link";

    /**
     * Flash page table of the target, cleared and rebuilt by fillPageInfo and read by the page
     * erase steps of the number and write tasks through getPage.
     */
    protected static CPageInfo sPageInfo = CPageInfo.get();

    /**
     * USB side of the probe. Inside the task threads the name mDevice means CTaskThread's own
     * CCpuDevice field, which hides this one, so chip data is read from that field there.
     */
    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    /**
     * Filled by setDevice: the first bulk IN endpoint takes all command replies (getData), the
     * second carries trace data (getDataEp2) and may stay null, and the last bulk OUT endpoint
     * found takes every command (sendData).
     */
    private UsbEndpoint mEndpointIn1;
    private UsbEndpoint mEndpointIn2;
    private UsbEndpoint mEndpointOut1;
    private UsbManager mUsbManager;

    private CLogger.IOnLogStr mOnLogStr;
    private Context mContext = null;
    /**
     * True once setDevice has opened the device and claimed its interface; a detach clears it.
     * Listeners hear of changes only through setStateOn.
     */
    private boolean mStateOn = false;

    /**
     * Most recently started task. Every job method overwrites it, so breakOperation and
     * stopSwoMonitor reach only the last one started.
     */
    private CBaseThread mTaskThread;
    /**
     * Shared by all task threads. mTempLogLevel lets code raise the level for a while;
     * clearTempLogLevel sets it back to mActiveLogLevel.
     */
    public int mActiveLogLevel = LOG_LEVEL_GENERAL;
    public int mTempLogLevel = mActiveLogLevel;

    /**
     * Set by checkFlashOperationSuccess after a write-protect error on FlashType 2; the next
     * connectToCpu then goes straight to connecting under reset and clears it again.
     */
    protected boolean mIsMandatoryReset = false;

    private static CAdapter sAdapter;

    private CAdapter() {
    }

    /**
     * Lazily creates the one adapter on the first call. init(Context) has to run before check(),
     * since check uses mUsbManager.
     */
    public static CAdapter getInstance() {
        if (sAdapter == null) {
            sAdapter = new CAdapter();
        }
        return sAdapter;
    }

    public interface IOnStateChanged {
        void onStateChanged(boolean state);
    }

    private IOnStateChanged mOnStateChanged = null;

    /**
     * Each job method creates a fresh thread for its task, stores it in mTaskThread and starts it;
     * the caller learns the outcome only from the ACTION_FINISH broadcast sent by postTask.
     */
    public void downloadFromFlashToFile(CFirmwareFile file) {
        mTaskThread = new CDownloadThread(file);
        mTaskThread.start();
    }

    public void checkForBlank() {
        mTaskThread = new CCheckBlankThread();
        mTaskThread.start();
    }

    public void checkLokoNumber() {
        mTaskThread = new CCheckLokoNumberThread();
        mTaskThread.start();
    }

    public void setLokoNumber(int lokoNumber) {
        mTaskThread = new CSetLokoNumberThread(lokoNumber);
        mTaskThread.start();
    }

    public void erase() {
        mTaskThread = new CEraseThread();
        mTaskThread.start();
    }

    public void initOptionBytes() {
        mTaskThread = new COptionByteInitThread();
        mTaskThread.start();
    }

    public void setOptionBytes() {
        mTaskThread = new COptionByteSetThread();
        mTaskThread.start();
    }

    public void compare(CFirmwareFile file) {
        mTaskThread = new CCompareThread(file);
        mTaskThread.start();
    }

    public void write(CFirmwareFile file) {
        mTaskThread = new CLoadThread(file);
        mTaskThread.start();
    }

    public void startSwoMonitor(CSwo.IMonitor monitor) {
        mTaskThread = new CSwoThread(monitor);
        mTaskThread.start();
    }

    /**
     * Only a running SWO task is told to stop; its monitor loop sees mIsBreaked within about one
     * 10 ms poll and then sends the stop-trace command.
     */
    public void stopSwoMonitor() {
        if (mTaskThread != null && mTaskThread.getTaskId() == TASK_ID_SWO) {
            mTaskThread.breakOperation();
        }
    }

    public void removeReadoutProtection() {
        mTaskThread = new CRemoveReadoutProtectionThread();
        mTaskThread.start();
    }

    public void setReadoutProtection() {
        mTaskThread = new CSetReadoutProtectionThread();
        mTaskThread.start();
    }

    public void test() {
        mTaskThread = new CTestThread();
        mTaskThread.start();
    }

    public void setOnLogStr(CLogger.IOnLogStr onLogStr) {
        mOnLogStr = onLogStr;
    }

    public void setOnStateChanged(IOnStateChanged onStateChanged) {
        mOnStateChanged = onStateChanged;
    }

    /**
     * Adapter-level log used outside tasks; it goes to the callback from setOnLogStr and is
     * dropped when none is set, unlike the task log, which is broadcast.
     */
    private void logStr(String logStr) {
        if (mOnLogStr != null) {
            mOnLogStr.onLogStr(logStr);
        }
    }

    /**
     * Keeps the context for toasts and permission requests. check() and setDevice use mUsbManager,
     * so this has to find the USB service first.
     */
    public void init(Context context) {
        mContext = context;
        mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        if (mUsbManager == null) {
            logStr("ERROR! USB_SERVICE not supported");
        }
    }

    /**
     * Sets the break flag of the last started task; tasks that poll checkForBreaking stop at their
     * next check, the rest run to their end.
     */
    public void breakOperation() {
        if (mTaskThread != null) {
            mTaskThread.breakOperation();
        }
    }

    /**
     * The listener is told only on a real change; calling with the current value does nothing.
     */
    private void setStateOn(boolean stateOn) {
        if (mStateOn == stateOn) {
            return;
        }
        mStateOn = stateOn;

        boolean state = mStateOn;
        if (mOnStateChanged != null) {
            mOnStateChanged.onStateChanged(state);
        }
    }

    public boolean isStateOn() {
        return mStateOn;
    }

    /**
     * Picks the first interface of vendor-specific class, records its bulk endpoints, then opens
     * the device and claims that interface with force. Returns true and turns the state on only
     * when both open and claim succeed. With isCreateStartMessage false only the open failure is
     * logged, which is how check() and the permission path call it.
     */
    private boolean setDevice(boolean isCreateStartMessage) {
        boolean rc = false;

        if (isCreateStartMessage) {
            logStr("SetDevice " + mDevice);
        }

        int i = 0;
        int interfaceCount = 0;

        interfaceCount = mDevice.getInterfaceCount();
        if (isCreateStartMessage) {
            logStr("interfaceCount = " + Integer.toString(interfaceCount));
        }

        int interfaceIndex = -1;
        for (i = 0; i < interfaceCount; i++) {
            UsbInterface intf = mDevice.getInterface(i);
            if (isCreateStartMessage) {
                logStr(intf.toString());
                logStr("");
            }

            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                interfaceIndex = i;
                break;
            }
        }

        if (interfaceIndex < 0) {
            if (isCreateStartMessage) {
                logStr("could not find interface");
            }
            return false;
        }

        mInterface = mDevice.getInterface(interfaceIndex);

        if (mInterface.getEndpointCount() == 0) {
            if (isCreateStartMessage) {
                logStr("could not find endpoint");
            }
            return false;
        }

        if (isCreateStartMessage) {
            logStr("Endpoints Count: " + mInterface.getEndpointCount());
        }

        // Cleared first so endpoints of an earlier device cannot remain when the new interface
        // lacks some of them.
        mEndpointIn1 = null;
        mEndpointIn2 = null;
        mEndpointOut1 = null;
        for (i = 0; i < mInterface.getEndpointCount(); i++) {
            int epType1 = mInterface.getEndpoint(i).getType();
            int epType2 = mInterface.getEndpoint(i).getDirection();

            if (isCreateStartMessage) {
                logStr("Endpoint " + i + " type = " + epType1 + " dir = " + epType2);
            }

            // Non-bulk endpoints are ignored. IN endpoints fill In1 and then In2, a third is
            // dropped; each bulk OUT endpoint overwrites Out1, so the last one listed is used.
            if (epType1 == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (epType2 == UsbConstants.USB_DIR_IN) {
                    if (mEndpointIn1 == null) {
                        mEndpointIn1 = mInterface.getEndpoint(i);
                    } else {
                        if (mEndpointIn2 == null) {
                            mEndpointIn2 = mInterface.getEndpoint(i);
                        }
                    }

                    if (isCreateStartMessage) {
                        logStr("IN endpoint: " + mInterface.getEndpoint(i));
                    }
                } else {
                    mEndpointOut1 = mInterface.getEndpoint(i);

                    if (isCreateStartMessage) {
                        logStr("OUT endpoint: " + mInterface.getEndpoint(i));
                    }
                }
            }
        }

        if (mDevice != null) {
            // A connection left from an earlier check is closed, so that its claim does not block
            // the new one.
            if (mConnection != null)
                mConnection.close();
            mConnection = mUsbManager.openDevice(mDevice);
            // The claim is only tried on a non-null connection; on any failure the connection is
            // closed and set to null, so no half-open connection is kept.
            if ((mConnection != null) && mConnection.claimInterface(mInterface, true)) {
                if (isCreateStartMessage) {
                    logStr("open device SUCCESS!");
                }
                rc = true;
                setStateOn(true);
            } else {
                logStr("open device FAIL!");
                if (mConnection != null)
                    mConnection.close();
                mConnection = null;
            }
        }

        return rc;
    }

    /**
     * Handles two broadcasts. Detaching any device with our vendor id while the state is on turns
     * the state off and closes the connection; a permission reply opens the device that check()
     * stored, but only when permission was granted.
     */
    public void processReceiveIntent(Intent intent) {
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null) {
                if (device.getVendorId() == VENDOR_ID) {
                    if (isStateOn()) {
                        logStr(ADAPTER_NAME + " was detached");
                        setStateOn(false);
                        if (mConnection != null)
                            mConnection.close();
                    }
                }
            }
        }

        if (ACTION_USB_PERMISSION.equals(action)) {
            logStr("Usb permissions is got");

            boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (permission) {
                logStr("Permissions is granted");
                setDevice(false);
            } else {
                logStr("Permissions is not granted");
            }
        }
    }

    /**
     * Linear search of PRODUCT_ID; any id not listed is rejected.
     */
    private boolean checkProductId(int productId) {
        for (int id : PRODUCT_ID) {
            if (id == productId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans the attached USB devices in the map's order. A matching probe with permission is
     * opened and the scan ends on success, or moves to the next device if opening fails; a
     * matching probe without permission gets a permission request and the scan ends, the reply
     * arriving later through processReceiveIntent. The 'not connected' toast appears only when the
     * loop runs out.
     */
    public void check() {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        logStr("Usb devices count:" + deviceList.size());
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            logStr("VendorID: " + device.getVendorId() + ", ProductId: " + device.getProductId());

            if (device.getVendorId() == VENDOR_ID) {
                if (checkProductId(device.getProductId())) {
                    logStr(ADAPTER_NAME + " is found");

                    mDevice = device;
                    if (mUsbManager.hasPermission(mDevice)) {
                        // a device that cannot be opened is skipped and the search goes on
                        if (setDevice(false)) {
                            return;
                        }
                    } else {
                        logStr("No permission for device");
                        if (mContext != null) {
                            // The reply arrives as an ACTION_USB_PERMISSION broadcast, so the app
                            // has to pass it to processReceiveIntent for the device to be opened.
                            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
                            mUsbManager.requestPermission(mDevice, mPermissionIntent);
                        } else {
                            logStr("Can't request permission. No context");
                        }
                        return;
                    }
                }
            }
        }

        showMessage(R.string.str_msg_stlink_not_connected);
    }

    /**
     * Shows the toast only when init gave a context; otherwise nothing happens.
     */
    private void showMessage(int msgResId) {
        if (mContext != null) {
            Toast.makeText(mContext, msgResId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Connects, mass erases and resets. The erase stage takes mFlashEraseWaitSecond as its
     * progress maximum, the same count of one-second steps the generic massErase path reports
     * while it waits.
     */
    private class CEraseThread extends CTaskThread {
        public CEraseThread() {
            super();
        }

        @Override
        public int makeTask() {
            super.makeTask();
            mTaskCaption = CGeneral.getResString(R.string.menu_cap_erase);
            logStr("Start erase", LOG_LEVEL_GENERAL);
            mShowFinishMessage = true;
            mStage.Max = 2;
            mStage.NextStage("Connecting to CPU", 1);
            updateStage(mStage);
            if (!connectToCpu(true)) {
                return 1;
            }
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_erasing), mFlashEraseWaitSecond);
            updateStage(mStage);
            logStr("\nMass erase", LOG_LEVEL_GENERAL);
            if (!massErase()) {
                logError("Erase failed");
                return 1;
            }
            // Reset runs only after a successful erase; sysReset also sets the watchdog freeze
            // bits again through turnOffWatchdogs.
            sysReset();
            return 0;
        }
    }

    /**
     * Diagnostic task: connects under reset whatever the settings say, then rebuilds and logs the
     * page table. It ignores the connection result and returns 0.
     */
    private class CTestThread extends CTaskThread {
        private CTestThread() {
            super();
        }

        @Override
        public int makeTask() {
            mTaskCaption = CGeneral.getResString(R.string.menu_cap_testing);
            logStr("Start test", LOG_LEVEL_GENERAL);
            connectToCpuUnderReset();
            fillPageInfo();
            printPageInfo();
            return 0;
        }
    }

    /**
     * Fails early when protection is not set, so the result tells whether the removal itself
     * worked; the last stage reads the protection state again to confirm it is gone.
     */
    private class CRemoveReadoutProtectionThread extends CTaskThread {
        public CRemoveReadoutProtectionThread() {
            super();
            mId = TASK_ID_REMOVE_READOUT_PROTECTION;
        }

        @Override
        public int makeTask() {
            super.makeTask();
            mTaskCaption = CGeneral.getResString(R.string.task_cap_remove_readout_protect);
            logStr("Start removing readout protection", LOG_LEVEL_GENERAL);
            mShowFinishMessage = true;
            mStage.Max = 3;
            mStage.NextStage("Connecting to CPU", 1);
            updateStage(mStage);
            if (!connectToCpu(true)) {
                return 1;
            }
            logStr("", LOG_LEVEL_GENERAL);
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_remove_readout_protection), 1);
            updateStage(mStage);
            if (!checkReadProtection()) {
                setErrorString("Readout protection is not set");
                return 1;
            }
            if (!unsetReadoutProtection()) {
                return 1;
            }
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_set_readout_protection_check), 1);
            updateStage(mStage);
            // This read follows unsetReadoutProtection, which on several families reloads option
            // bytes, reconnects or resets, so it sees the state that results.
            if (checkReadProtection()) {
                logError("Readout protection is not removed");
                return 1;
            }
            logStr("success", LOG_LEVEL_GENERAL);
            return 0;
        }
    }

    /**
     * Mirror of the removal task: fails when protection is already set, applies it, then reads the
     * state back and fails if it still reads as unprotected.
     */
    private class CSetReadoutProtectionThread extends CTaskThread {
        public CSetReadoutProtectionThread() {
            super();
            mId = TASK_ID_SET_READOUT_PROTECTION;
        }

        @Override
        public int makeTask() {
            super.makeTask();
            mTaskCaption = CGeneral.getResString(R.string.task_cap_set_readout_protect);
            logStr("Start setting readout protection", LOG_LEVEL_GENERAL);
            mShowFinishMessage = true;
            mStage.Max = 3;
            mStage.NextStage("Connecting to CPU", 1);
            updateStage(mStage);
            if (!connectToCpu(true)) {
                return 1;
            }
            logStr("", LOG_LEVEL_GENERAL);
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_set_readout_protection), 1);
            updateStage(mStage);
            if (checkReadProtection()) {
                setErrorString("Readout protection is set already");
                return 1;
            }
            if (!setReadoutProtection()) {
                return 1;
            }
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_set_readout_protection_check), 1);
            updateStage(mStage);
            if (!checkReadProtection()) {
                logError("Readout protection is not set");
                return 1;
            }
            logStr("success", LOG_LEVEL_GENERAL);
            return 0;
        }
    }

    /**
     * Streams SWO trace output to the monitor until broken. After connecting it enables trace in
     * the core, sets up ITM and DWT, resumes the core if it is halted, asks the probe to capture
     * trace and then polls the probe about every 10 ms. Trace bytes come on the second IN
     * endpoint.
     */
    private class CSwoThread extends CTaskThread {
        private static final int PORT_NUMBER = 32;
        /**
         * Output rate given to both the TPIU prescaler and the probe's start command, so the two
         * agree.
         */
        private int mSwvFrequency = 2000000;
        private CSwo.IMonitor mMonitor;
        private CSwoSettings mSwoSettings;
        private String[] mOutStr;
        /**
         * Receive buffer for one poll of trace data.
         */
        private byte[] mTraceBuf;

        public CSwoThread(CSwo.IMonitor monitor) {
            super();
            mId = TASK_ID_SWO;
            mMonitor = monitor;
            mSwoSettings = CSwoSettings.getInstance();
            mOutStr = new String[PORT_NUMBER];
            mTraceBuf = new byte[65536];
        }

        private void clearOutStrings() {
            for (int i = 0; i < PORT_NUMBER; i++) {
                mOutStr[i] = "";
            }
        }

        private void logServiceStr(String str) {
            if (mMonitor != null) {
                mMonitor.logSwoService(str);
            }
        }

        private void logDataStr(String str, int port) {
            if (mMonitor != null) {
                mMonitor.logSwoData(str, port);
            }
        }

        /**
         * Runs from postTask, so the monitor is told it has finished even when connecting failed.
         */
        @Override
        protected void addPostTaskExtra(Intent intent) {
            if (mMonitor != null) {
                mMonitor.setFinished();
            }
        }

        // port setting 0 means all ports, otherwise the port number is setting - 1
        private String getPortString() {
            int port = mSwoSettings.getPort();
            if (port == 0) {
                return "All";
            }
            // For example, setting 3 is shown as port 2.
            port--;
            return Integer.toString(port);
        }

        @Override
        public int makeTask() {
            mTaskCaption = CGeneral.getResString(R.string.menu_cap_swo_viewer);
            logStr("SWO monitor start", LOG_LEVEL_GENERAL);
            logServiceStr("SWO monitor start");
            logStr(String.format("sysFreq: %d", mSwoSettings.getSystemFrequency()), LOG_LEVEL_GENERAL);
            logServiceStr(String.format("sysFreq %d, port %s", mSwoSettings.getSystemFrequency(),
                    getPortString()));
            if (!connectToCpu(true)) {
                logServiceStr(CGeneral.getResString(R.string.str_result_cannot_connect));
                return 1;
            }
            enableTrace();
            initITM();
            initDWT();
            // connectToCpu leaves the core halted through forceDebug; it is resumed here so the
            // target program runs while trace is captured.
            if (isCoreHalted2()) {
                runCore();
            }
            startTrace();
            // The loop ends only through breakOperation, as from stopSwoMonitor; a failed read
            // inside getTrace just skips that poll.
            while (!mIsBreaked) {
                getTrace();
                SystemClock.sleep(10L);
            }
            stopTrace();
            return 0;
        }

        /**
         * Only the DBGMCU_CR write is read-modify-write, so that register keeps its other bits;
         * the TPIU registers get whole new values.
         */
        private void enableTrace() {
            readMemDWORD(0xE000EDF0); // DHCSR
            writeMemDWORD(0xE000EDFC, 0x01000000); // DEMCR: TRCENA
            writeMemDWORD(0xE0042004, readMemDWORD(0xE0042004) | 0x20 | 7); // DBGMCU_CR
            writeMemDWORD(0xE0040004, 1); // TPIU current port size
            writeMemDWORD(0xE00400F0, 2); // TPIU selected pin protocol
            // The prescaler is the integer ratio minus one: a system frequency of 72000000 with
            // the 2000000 output gives 36 - 1 = 35.
            writeMemDWORD(0xE0040010, mSwoSettings.getSystemFrequency() / mSwvFrequency - 1); // TPIU prescaler
            writeMemDWORD(0xE0040304, 0); // TPIU formatter control
        }

        /**
         * Sets bits 0 and 10 of DWT_CTRL while keeping the rest.
         */
        private void initDWT() {
            writeMemDWORD(0xE0001000, readMemDWORD(0xE0001000) | 0x401); // DWT_CTRL
            readMemDWORD(0xE0001000);
        }

        /**
         * The lock access key is written before the trace control, enable and privilege registers.
         */
        private void initITM() {
            writeMemDWORD(0xE0000FB0, 0xC5ACCE55); // ITM lock access
            writeMemDWORD(0xE0000E80, 0x10005); // ITM trace control
            int port = mSwoSettings.getPort();
            // Setting 0 enables all 32 stimulus ports (mask -1) with privilege mask 15; setting 3
            // enables only port 2 (mask 4) and privilege mask 1 << (2 >> 3) = 1.
            writeMemDWORD(0xE0000E00, port == 0 ? -1 : 1 << (port - 1)); // ITM trace enable
            writeMemDWORD(0xE0000E40, port == 0 ? 15 : 1 << ((port - 1) >> 3)); // ITM trace privilege
        }

        /**
         * Command layout: debug command, start-trace subcommand, byte 3 set to 16 and the output
         * frequency little-endian from byte 4. The 2-byte reply is read but not checked.
         */
        private void startTrace() {
            clearSendBuf();
            mSendBuf[0] = ST_Link.COMMAND_DEBUG;
            mSendBuf[1] = ST_Link.DEBUG_APIV2_START_TRACE_RX;
            mSendBuf[3] = 16;
            copyDWORDToBuf(mSendBuf, 4, mSwvFrequency);
            sendData(mSendBuf, 16, 10);
            getData(mGetBuf, 2, 10);
        }

        /**
         * Counterpart of startTrace, sent once after the poll loop ends.
         */
        private void stopTrace() {
            clearSendBuf();
            mSendBuf[0] = ST_Link.COMMAND_DEBUG;
            mSendBuf[1] = ST_Link.DEBUG_APIV2_STOP_TRACE_RX;
            sendData(mSendBuf, 16, 10);
            getData(mGetBuf, 2, 10);
        }

        /**
         * One poll: asks how many trace bytes the probe holds, reads that many from the second IN
         * endpoint, groups the data bytes by stimulus port and hands each port's text to the
         * monitor in one call. A count of 0 or a failed read leaves the monitor untouched.
         */
        private void getTrace() {
            clearSendBuf();
            mSendBuf[0] = ST_Link.COMMAND_DEBUG;
            mSendBuf[1] = ST_Link.DEBUG_APIV2_GET_TRACE_NB;
            sendData(mSendBuf, 16, 10);
            getData(mGetBuf, 2, 10);
            int traceSize = CTools.getUWordFromBytes(mGetBuf, 0);
            if (traceSize == 0) {
                return;
            }
            // Timeout grows by 20 ms per full 512 bytes: 1024 bytes wait (2 + 1) * 20 = 60 ms.
            if (!getDataEp2(mTraceBuf, traceSize, ((traceSize >> 9) + 1) * 20)) {
                return;
            }
            clearOutStrings();
            // trace data comes as pairs: header byte (port in the upper bits) and one data byte
            int pairCount = traceSize >> 1;
            for (int i = 0; i < pairCount; i++) {
                int index = i << 1;
                if ((mTraceBuf[index] & 1) != 0) {
                    // Only pairs whose header byte has bit 0 set carry data. An unsigned byte
                    // shifted right by 3 is at most 31, so the port always indexes one of the 32
                    // strings; header 0x09 goes to port 1. An odd last byte has no pair and is
                    // ignored.
                    int port = CTools.ByteToUInt(mTraceBuf[index]) >> 3;
                    mOutStr[port] = mOutStr[port] + (char) mTraceBuf[index + 1];
                }
            }
            // Strings are emptied at the start of each poll by clearOutStrings, so each call
            // carries only this poll's text.
            for (int port = 0; port < PORT_NUMBER; port++) {
                if (mOutStr[port].length() > 0) {
                    logDataStr(mOutStr[port], port);
                }
            }
        }
    }


    /**
     * Base for tasks that use a firmware file; subclasses set mFile, and set mMemPageSize before
     * calling openFile.
     */
    private class CFirmwareThread extends CTaskThread
    {
        protected CFirmwareFile mFile;
        /**
         * Page size the file is split into by openFile; compare sets 256 and write sets 8 KiB
         * before opening.
         */
        protected int mMemPageSize = 2048;

        private CFirmwareThread()
        {
            super();
        }

        /**
         * Opens the file with the current page size and turns known error codes into a user
         * message: 1 no file, 2 corrupted, 3 empty. Any other code gives only the generic line and
         * the file name.
         */
        protected boolean openFile()
        {
            mFile.setMemPageSize(mMemPageSize);
            if (!mFile.open()) {
                String S;
                S = CGeneral.getResString(R.string.str_error_opening_file_failed)+"\n"+mFile.mFileName+"\n";
                switch (mFile.getLastErrorCode())
                {
                    case 1:
                        S += CGeneral.getResString(R.string.str_error_no_file);
                        break;
                    case 2:
                        S += CGeneral.getResString(R.string.str_error_file_corrupted);
                        break;
                    case 3:
                        S += CGeneral.getResString(R.string.str_error_file_empty);
                        break;
                }
                this.setErrorString(S);
                return false;
            }
            else
                return true;
        }
    }

    /**
     * Reads flash into a file in 256-byte chunks, either the whole flash from 0x08000000 or the
     * configured range. It refuses when readout protection is set. A break stops after the current
     * chunk, and once rewrite has succeeded the file is closed on every path.
     */
    private class CDownloadThread extends CFirmwareThread
    {

        public CDownloadThread(CFirmwareFile file)
        {
            mFile = file;
            mIsBreakSupported = true;
        }

        @Override
        public int makeTask()
        {
            super.makeTask();
            CDownloadSettings downloadSettings = CDownloadSettings.getInstance();
            mTaskCaption = CGeneral.getResString(R.string.menu_cap_download_flash_to_file);
            logStr("Downloading flash memory to file  \n"+ mFile.getFileName(), LOG_LEVEL_GENERAL);
            if (!mFile.rewrite())
            {
                setErrorString(mFile.getLastErrorStr());
                return 1;
            }
            // connect to cpu
            mStage.Max = 2;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_connecting_to_cpu), 1);
            updateStage(mStage);

            if (!connectToCpu(true))
            {
                mFile.close();
                return 1;
            }

            if (checkReadProtection())
            {
                mFile.close();
                setErrorString(CGeneral.getResString(R.string.msg_readout_protection_is_set));
                return 1;
            }

            getFlashSize();
            long N, addr;
            if (downloadSettings.isFullMemory()) {
                N = mFlashSize;
                addr = 0x08000000L; // start of flash
            }
            else
            {
                // The range runs from 'from' up to but not including 'to': 0x08000000 to
                // 0x08000400 reads 0x400 bytes.
                addr = downloadSettings.getAddressFrom();
                N = downloadSettings.getAddressTo()-addr;
            }

            int J;
            int chunkCount, chunkSize, chunkMod, lastJ;
            chunkSize = 256;
            lastJ = chunkSize;
            // Whole chunks plus one shorter last chunk: N = 1000 gives 3 chunks of 256 bytes and a
            // fourth of 232 bytes (lastJ).
            chunkCount = (int) (N/chunkSize);
            chunkMod = (int) (N%chunkSize);
            if (chunkMod != 0)
            {
                chunkCount++;
                lastJ = chunkMod;
            }
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_downloading), chunkCount);
            updateStage(mStage);

            // flash download
            J = chunkSize ;
            byte[] buf = new byte[256];
            // With 4096 chunks the mask is 63, so progress is sent on every 64th chunk; below 128
            // chunks it is 0 and every chunk reports.
            final int cupdateProgressMask = getUpdateProgressMask(chunkCount);
            logStr("chunkNumber = "+Integer.toString(chunkCount), LOG_LEVEL_GENERAL);
            boolean success = true;
            for (int i = 0; i < chunkCount; i++) {
                if (checkForBreaking())
                {
                    success = false;
                    break;
                }
                if (i == chunkCount-1)
                    J = lastJ;
                if (!readMemBlock((int)addr, buf, J))
                {
                    setErrorString(String.format("Read memory failed by address 0x%08X", addr));
                    success = false;
                    break;
                }
                // Write errors are not checked per chunk; they show up after close through
                // getLastErrorCode.
                mFile.writeData((int)addr, buf, J);
                addr += J;
                if ((i & cupdateProgressMask) == 0)
                {
                    updateProgress(i);
                }
                // checkWatchDog reloads the watchdog only when 20 ms or more have passed since the
                // last reload.
                checkWatchDog();
            }

            mFile.close();
            if (success && (mFile.getLastErrorCode() != 0))
            {
                setErrorString(mFile.getLastErrorStr());
                success = false;
            }
            mShowFinishMessage = true;
            // The target is reset, and resumed if it comes out halted, whether or not the download
            // succeeded.
            finishReset();
            if (!success)
                return 1;
            else {
                mFinishMessage = CGeneral.getResString(R.string.str_result_download_good)+"\n"+mFile.getFileName();
                return 0;
            }
        }
    }

    /**
     * Reads the 4-byte number stored at the fixed flash address, shows it in the finish message
     * and resets the target.
     */
    private class CCheckLokoNumberThread extends CTaskThread
    {
        private CCheckLokoNumberThread()
        {
            super();
        }

        @Override
        public int makeTask()
        {
            mTaskCaption = CGeneral.getResString(R.string.menu_cap_check_loko_number);
            logStr("Check lokomotive number", LOG_LEVEL_GENERAL);
            mStage.Max = 2;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_connecting_to_cpu), 1);
            updateStage(mStage);

            boolean success;
            // connect to cpu
            success = connectToCpu(true);
            if (!success) return 1;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_read_compare), mFlashEraseWaitSecond);
            updateStage(mStage);
            byte b[] = new byte[4];
            // flash address where the lokomotive number is stored
            final int ofs = 0x080C0000;
            logStr("Read number from address = 0x"+YarConverter.DWordToHex(ofs), LOG_LEVEL_GENERAL);
            int lokoNumber = 0;
            success = readMemBlock(ofs, b, 4);
            if (success)
            {
                // Bytes are little-endian: 39 30 00 00 read as 12345.
                lokoNumber = copyDWORDFromBuf(b, 0);
            }
            logStr("Reset", LOG_LEVEL_GENERAL);
            // The reset runs even when the read failed.
            sysReset();
            mShowFinishMessage = true;
            if (!success)
                return 1;
            else {
                mFinishMessage = CGeneral.getResString(R.string.str_result_lokomotive_number)+" "+Integer.toString(lokoNumber);
                return 0;
            }
        }
    }

    /**
     * Compares flash with the file in 256-byte pages and stops at the first differing byte,
     * reporting the aligned 4-byte word around it. A break, a read failure or a mismatch all still
     * end with finishReset.
     */
    private class CCompareThread extends CFirmwareThread
    {

        public CCompareThread(CFirmwareFile file)
        {
            mFile = file;
            mIsBreakSupported = true;
        }

        @Override
        public int makeTask()
        {
            mTaskCaption = CGeneral.getResString(R.string.menu_cap_compare);
            logStr("Comparing flash memory with file \n"+mFile.getFileName(), LOG_LEVEL_GENERAL);
            mStage.Max = 2;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_connecting_to_cpu), 1);
            updateStage(mStage);

            boolean success;
            // connect to cpu
            success = connectToCpu(true);
            if (!success) return 1;

            if (checkReadProtection())
            {
                setErrorString(CGeneral.getResString(R.string.msg_readout_protection_is_set));
                return 1;
            }

            // read flash page by page and compare with memory model
            mMemPageSize = 256;
            // The file is split with the 256-byte size set just above, so each file page matches
            // one flash read.
            if (!openFile())
                return 1;

            mStage.NextStage(CGeneral.getResString(R.string.str_stage_read_compare), mFile.getPageCount());
            updateStage(mStage);

            byte[] buf = new byte[mMemPageSize];
            int count = mFile.getPageCount();
            final int cupdateProgressMask = getUpdateProgressMask(count);
            String S;
            success = true;
            for (int i = 0; i < count; i++)
            {
                if (checkForBreaking())
                {
                    success = false;
                    break;// for
                }
                checkWatchDog();
                if ((i & cupdateProgressMask) == 0)
                {
                    updateProgress(i);
                }
                CMemPage page = mFile.getPage(i);
                if (!readMemBlock(page.Address, buf, page.Length))
                {
                    this.setErrorString(String.format("Read memory failed by address 0x%08X", page.Address));
                    success = false;
                    break;
                }
                else
                {
                    for (int j = 0; j < page.Length; j++)
                    {
                        if (buf[j] == page.Data[j])
                        {
                            continue;
                        }
                        else
                        {
                            // найдено различие: show the whole 4-byte word that holds it
                            int mempageaddr = j-j%4;
                            // A difference at j = 6 reports the word at page offset 4, bytes 4 to
                            // 7 from file and from flash.
                            mFinishMessage = CGeneral.getResString(R.string.str_result_compare_failed)+" 0x"+YarConverter.DWordToHex(page.Address+mempageaddr)+"\n";
                            S = "";
                            String S1 = "";
                            for (int k = mempageaddr; k < mempageaddr+4; k++)
                            {
                                S1 += " "+YarConverter.ByteToHex(page.Data[k]);
                                S += " "+YarConverter.ByteToHex(buf[k]);
                            }
                            mFinishMessage += "in file:  "+S1+"\n";
                            mFinishMessage += "in flash: "+S+"\n";
                            logStr(mFinishMessage, LOG_LEVEL_GENERAL);
                            success = false;
                            break;
                        }
                    }
                    if (!success)
                        break;
                }
            }
            finishReset();
            mShowFinishMessage = true;
            if (!success)
                return 1;
            else {
                mFinishMessage = CGeneral.getResString(R.string.str_result_compare_good);
                return 0;
            }
        }
    }

    /**
     * Reads the whole flash in 256-byte blocks from 0x08000000 and fails at the first byte that
     * differs from the blank value, which is decided by the very first byte read.
     */
    private class CCheckBlankThread extends CTaskThread
    {
        public CCheckBlankThread()
        {
            mIsBreakSupported = true;
        }

        @Override
        public int makeTask()
        {
            mTaskCaption = CGeneral.getResString(R.string.menu_cap_check_blank);
            logStr("Start check for blank", LOG_LEVEL_GENERAL);
            mStage.Max = 2;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_connecting_to_cpu), 1);
            updateStage(mStage);
            // connect to cpu
            if (!connectToCpu(true))
                return 1;
            getFlashSize();

            if (checkReadProtection())
            {
                setErrorString(CGeneral.getResString(R.string.msg_readout_protection_is_set));
                return 1;
            }

            int mempageSize = 256;
            // Whole blocks only: 64 KiB gives 256 blocks, and any remainder under 256 bytes is not
            // read.
            int count = mFlashSize/mempageSize;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_read_compare), count);
            updateStage(mStage);
            byte[] buf = new byte[256];
            final int cupdateProgressMask = getUpdateProgressMask(count);
            int addr = 0x08000000; // start of flash
            boolean success, firstRead;
            byte blankByte = 0;
            firstRead = true;
            success = true;
            for (int i = 0; i < count; i ++)
            {
                if (checkForBreaking())
                {
                    success = false;
                    break;// for
                }

                if (!readMemBlock(addr, buf, mempageSize))
                {
                    mFinishMessage = CGeneral.getResString(R.string.str_result_read_mem_block_failed)+String.format(" 0x%1$08X\n", addr);
                    success = false;
                    break;
                }
                // the first byte read decides whether blank means 0x00 or 0xFF
                if (firstRead)
                {
                    firstRead = false;
                    // A first byte of 0xFF (-1 as a signed byte) makes 0xFF the blank value; any
                    // other first byte keeps 0x00, so a first byte that is not 0x00 fails at
                    // offset 0.
                    if (buf[0] == -1)
                    {
                        blankByte = -1;
                    }
                }
                for (int j = 0; j < mempageSize; j++)
                {
                    if (buf[j] == blankByte)
                        continue;
                    else
                    {
                        // данные не пустые: show the whole 4-byte word that holds it
                        int mempageaddr = j-j%4;
                        mFinishMessage = CGeneral.getResString(R.string.str_result_check_blank_failed)+" 0x"+YarConverter.DWordToHex(addr+mempageaddr)+"\n";
                        String S = "";
                        for (int k = mempageaddr; k < mempageaddr+4; k++)
                        {
                            S += " "+YarConverter.ByteToHex(buf[k]);
                        }
                        mFinishMessage = mFinishMessage + "in flash: "+S+"\n";
                        logStr(mFinishMessage, LOG_LEVEL_GENERAL);
                        success = false;
                        break;
                    }
                }
                if (!success)
                    break;
                // The address moves on only after a block passes, so the failure message names the
                // block that failed.
                addr += mempageSize;
                if ((i & cupdateProgressMask) == 0)
                {
                    updateProgress(i);
                }
                checkWatchDog();
            }
            finishReset();
            mShowFinishMessage = true;
            if (!success)
                return 1;
            else
            {
                mFinishMessage = CGeneral.getResString(R.string.str_result_check_blank_good);
                return 0;
            }
        }
    }


    /**
     * Writes the option bytes held by the COptionBytes singleton. It connects, erases the option
     * bytes first on FlashType 1 only, then dispatches on FlashType to a routine that packs the
     * values into that family's registers or into an SRAM image. It extends CWriteThread for
     * writeLoaderInSRAM and runFlashLoader, which the FlashType 1 routine uses.
     */
    private class COptionByteSetThread extends CWriteThread {
        private byte[] mOptBuf;
        private int mOptBufSize;
        private COptionBytes mOptionBytes;

        private COptionByteSetThread() {
            super();
        }

        /**
         * Only FlashType 1 erases before writing; the other routines program their registers in
         * place.
         */
        private boolean isEraseNeed() {
            return mDevice.FlashType == 1;
        }

        /**
         * Builds the 16-byte image for runFlashLoader: byte 0 RDP, byte 2 user config 0, bytes 4
         * and 6 user data, bytes 8, 10, 12 and 14 the four WRP bytes; odd bytes stay 0. In the
         * leveled branch level 1 maps to 0.
         */
        private void fillOptBuf() {
            int protectionLevel;
            mOptBufSize = 16;
            this.mOptBuf = new byte[mOptBufSize];
            // RDP byte: 0xAA level 0, 0xCC level 2; legacy mode uses 0xFF / 0xA5
            if (mOptionBytes.isROPleveled()) {
                protectionLevel = mOptionBytes.readOutProtectionLevel;
                if (protectionLevel != 0) {
                    protectionLevel = protectionLevel != 2 ? 0 : 0xCC;
                } else {
                    protectionLevel = 0xAA;
                }
            } else {
                protectionLevel = mOptionBytes.readOutProtectionEnabled ? 0xFF : 0xA5;
            }
            this.mOptBuf[0] = (byte) protectionLevel;
            this.mOptBuf[2] = mOptionBytes.getUserConfig(0);
            int i = 0;
            while (i < 2) {
                this.mOptBuf[(i * 2) + 4] = mOptionBytes.getUserData(i);
                i++;
            }
            for (i = 0; i < 4; i++) {
                this.mOptBuf[(i * 2) + 8] = mOptionBytes.getWRP(i);
            }
        }

        private void lockOptionBytes() {
            logStr("Unlock option bytes", LOG_LEVEL_GENERAL);
            if (isOptionBytesWriteEnabled()) {
            }
        }

        /**
         * Writes four WRP bytes, starting at index offsetOPtBuff, as two option words at the given
         * offset and offset + 4, two bytes per word, low byte first.
         */
        public boolean writeWrpL0(int offset, int offsetOPtBuff) {
            int regValue1;
            int regValue2;
            // offset from the option bytes base address
            int address = 0x1FF80000 + offset;
            // WRP bytes 0x01 and 0x02 give 0x0201; writeOptionByteWordL0 then puts the complement
            // in the upper half.
            regValue1 = CTools.ByteToUInt(mOptionBytes.getWRP(offsetOPtBuff)) | (CTools.ByteToUInt(mOptionBytes.getWRP(offsetOPtBuff + 1)) << 8);
            if (!writeOptionByteWordL0(address, regValue1)) {
                return false;
            }
            address += 4;
            regValue2 = CTools.ByteToUInt(mOptionBytes.getWRP(offsetOPtBuff + 2)) | (CTools.ByteToUInt(mOptionBytes.getWRP(offsetOPtBuff + 3)) << 8);
            if (writeOptionByteWordL0(address, regValue2) == false) {
                return false;
            }
            return true;
        }

        /**
         * Writes only the parts marked changed, in order: the RDP word, the BOR/user word and the
         * WRP words, each through writeOptionByteWordL0, then reloads the option bytes. It stops
         * at the first failed write.
         */
        public boolean setOptionBytesL0() {
            int regValue;
            if (unlockFlashIf(true) == false) {
                return false;
            }
            if (mOptionBytes.isROPLevelChanged()) {
                // Level 0 becomes 0xAA, level 2 0xDD, and level 1 or any other value 0.
                regValue = mOptionBytes.readOutProtectionLevel;
                if (regValue != 0) {
                    if (regValue != 2) {
                        regValue = 0;
                    } else {
                        regValue = 0xdd;
                    }
                } else {
                    regValue = 0xaa;
                }
                if (!writeOptionByteWordL0(0x1FF80000, regValue)) {
                    return false;
                }
                if (mOptionBytes.readOutProtectionLevel == 0) {
                    // Fails only when the 3000-poll wait timed out and the flash still reads busy
                    // afterwards.
                    if (!(waitFlashBusyFree(3000) || !isFlashBusy())) {
                        logError("Flash is busy");
                        return false;
                    }
                    // After setting level 0 the option bytes are reloaded, then the code
                    // reconnects, reloads the watchdog and unlocks again, so the remaining writes
                    // run on the new connection.
                    reloadOptionBytes();
                    if (!connectToCpu(false)) {
                        return false;
                    }
                    reloadWatchDog();
                    unlockFlashIf(true);
                }
            }
            if (mOptionBytes.isBORLevelChanged() || mOptionBytes.isUserConfigChanged()) {
                // BOR in bits 0-3, user config 0 in bits 4-7, and for Series 7 user config 1 in
                // bits 12-15: BOR 8 with user config 0 of 7 gives 0x78.
                regValue = (mOptionBytes.getBORData() & 0xF) | ((mOptionBytes.getUserConfig(0) & 0xF) << 4);
                if (mDevice.Series == 7) {
                    regValue = (mOptionBytes.getUserConfig(1) & 0xF) << 12 | regValue;
                }
                if (!writeOptionByteWordL0(0x1FF80004, regValue)) {
                    return false;
                }
            }
            if (mOptionBytes.isWriteProtectChanged()) {
                if (!writeWrpL0(8, 0)) {
                    return false;
                }
                int chipId = mDevice.getChipId();
                // Each further pair of words takes the next four WRP bytes. Chips 0x427 and 0x447
                // get two pairs, 0x436 gets three and 0x437 gets four.
                if (chipId == 0x427 || chipId == 0x436 || chipId == 0x437 || chipId == 0x447) {
                    if (!writeWrpL0(16, 4)) {
                        return false;
                    }
                    if (chipId == 0x436 || chipId == 0x437) {
                        if (!writeWrpL0(24, 8)) {
                            return false;
                        }
                        if (chipId == 0x437) {
                            if (!writeWrpL0(32, 12)) {
                                return false;
                            }
                        }
                    }
                }
            }
            // The reload runs even when nothing was marked changed.
            reloadOptionBytes();
            return true;
        }

        /**
         * FlashType 1 routine: halts the core, loads the option-byte loader into SRAM, unlocks
         * flash and option bytes, sets bit 4 of FLASH_CR, the program size and program mode, then
         * lets the loader write the 16-byte image from fillOptBuf to OptionBytesAddress. Series 1
         * and 4 reload the option bytes afterwards; other series get a reset and a 50 ms pause.
         */
        public boolean setOptionBytesF0() {
            logStr("\nForceDebug", LOG_LEVEL_GENERAL);
            if (!forceDebug()) {
                return false;
            }
            logStr("\nWrite loader in sram", LOG_LEVEL_GENERAL);
            if (!writeLoaderInSRAM(true)) {
                logError("Failed writing loader in sram!");
                return false;
            } else if (!unlockFlashIf(true)) {
                return false;
            } else {
                writeMemDWORD(mDevice.RegAdr_FLASH_CR, readMemDWORD(mDevice.RegAdr_FLASH_CR) | 0x10);
                readMemDWORD(mDevice.RegAdr_FLASH_CR);
                setFlashPSize();
                logStr("Set programming mode", LOG_LEVEL_GENERAL);
                setFlashPMode();
                logStr("\nRun flash loader", LOG_LEVEL_GENERAL);
                fillOptBuf();
                reloadWatchDog();
                if (!runFlashLoader(mDevice.OptionBytesAddress, this.mOptBuf, this.mOptBufSize)) {
                    return false;
                }
                if (!waitFlashBusyFree(300)) {
                    logError("Flash is busy");
                    return false;
                }
                // Bit 4 of FLASH_SR set is reported as a write protect error.
                int sr = readMemDWORD(mDevice.RegAdr_FLASH_SR);
                if ((sr & 0x10) != 0) {
                    logStr("Write protect error! FLASH_SR = 0x" + YarConverter.DWordToHex(sr), LOG_LEVEL_GENERAL);
                    return false;
                } else if (mDevice.Series == 1 || mDevice.Series == 4) {
                    reloadOptionBytes();
                } else {
                    sysReset();
                    SystemClock.sleep(50);
                }
                logStr("Writing is success", LOG_LEVEL_GENERAL);
                return true;
            }
        }

        /**
         * Writes the whole FLASH_OPTCR at once: first the value, then the same value with bit 1 to
         * start, and waits for the busy flag with progress. The wait is 3 s, or 12 s when level 0
         * is requested and marked changed.
         */
        public boolean setOptionBytesF4() {
            int waitSeconds = 3;
            // Clearing proprietary protection once it is set is refused outright.
            if (mOptionBytes.isProprietaryProtectionEnabled() && mOptionBytes.isProprietaryProtectionReset()) {
                setErrorString("ProprietaryProtection reset. Application is not supported this operation yet");
                return false;
            } else if (!unlockFlashIf(true)) {
                return false;
            } else {
                // Series 5 with the dual bank active also gets its second-bank WRP written at
                // 0x40023C18: WRP 2 in bits 16-23 and the low nibble of WRP 3 in bits 24-27.
                if (mDevice.Series == 5 && mDevice.isDualBankActive) {
                    writeMemDWORD(0x40023C18, (CTools.ByteToUInt(mOptionBytes.getWRP(2)) << 16) | ((mOptionBytes.getWRP(3) & 0xF) << 24));
                }
                int flashReadProtect;
                int optCrRopChange = 0;
                // Level 1 and unknown levels both give an RDP byte of 0.
                switch (mOptionBytes.readOutProtectionLevel) {
                    case 0:
                        flashReadProtect = 0xAA;
                        optCrRopChange = mOptionBytes.isROPLevelChanged() ? 1 : 0;
                        break;
                    case 1:
                        flashReadProtect = 0;
                        break;
                    case 2:
                        flashReadProtect = 0xDD;
                        break;
                    default:
                        flashReadProtect = 0;
                        break;
                }
                // Packs FLASH_OPTCR: RDP byte in bits 8-15, BOR in bits 2-3, user config 0 in bits
                // 4-7, user config 1 in bits 28-31, WRP 0 in bits 16-23 and WRP 1 from bit 24,
                // with 7 bits for chip 0x463 and 4 for all others. For example, level 0, BOR 3,
                // user 0 of 0xE, user 1 of 0, WRP 0xFF and 0x0F give 0x0FFFAAEC.
                int writeOptRegValue = (flashReadProtect << 8) | ((mOptionBytes.getBORData() & 3) << 2) | ((mOptionBytes.getUserConfig(0) & 0xF) << 4) | ((mOptionBytes.getUserConfig(1) & 0xF) << 28) | (CTools.ByteToUInt(mOptionBytes.getWRP(0)) << 16) | ((mOptionBytes.getWRP(1) & (mDevice.getChipId() == 0x463 ? 0x7F : 0xF)) << 24);
                // Bit 31 is set only when the chip supports proprietary protection and it is
                // requested.
                if (mOptionBytes.isProprietaryProtectionEnabled() && mOptionBytes.proprietaryProtection) {
                    writeOptRegValue |= 0x80000000;
                }
                writeMemDWORD(mDevice.RegAdr_FLASH_OPTCR, writeOptRegValue);
                // set OPTSTRT to start the option bytes modification
                writeMemDWORD(mDevice.RegAdr_FLASH_OPTCR, writeOptRegValue | 2);
                // a read-out protection level change takes longer
                if (optCrRopChange != 0) {
                    waitSeconds = 12;
                }
                if (waitFlashBusyFreeWithProg(waitSeconds)) {
                    return true;
                }
                logError("Flash is busy");
                return false;
            }
        }

        /**
         * Packs one WRP area: start page in bits 0-7, end page in bits 16-23, so pages 0x10 to
         * 0x1F give 0x001F0010; an area that is not set returns 0xFF.
         */
        public int getRegValueFromWrpAreaL4(COptionBytes.CWriteProtectAreas.CArea areaWrp) {
            if (areaWrp.isSet()) {
                return (areaWrp.getPageStart() & 0xFF) | ((areaWrp.getPageEnd() & 0xFF) << 16);
            }
            return 255;
        }

        /**
         * Builds FLASH_OBR from the level, BOR, user configs and NRST mode, writes it and the WRP
         * area registers, starts the change with bit 17 of FLASH_CR, waits up to 3000 polls and
         * reloads the option bytes.
         */
        public boolean setOptionBytesL4() {
            if (unlockFlashIf(true) == false) {
                return false;
            }
            int optBits;
            int regValueFlash_WRP1BR;
            int regValueFlash_WRP2AR;
            int regValueFlash_WRP2BR;
            int writeOptRegValue = 0;
            // Levels other than 0, 1 and 2 leave the RDP byte at 0.
            switch (mOptionBytes.readOutProtectionLevel) {
                case 0:
                    writeOptRegValue = 0xAA;
                    break;
                case 1:
                    writeOptRegValue = 0;
                    break;
                case 2:
                    writeOptRegValue = 0xDD;
                    break;
            }
            // Series 12 takes BOR from bits 0-4 and user config bits 0xE1; other series take BOR
            // from bits 0-2 and the upper nibble of user config 0.
            if (mDevice.Series == 12) {
                optBits = ((mOptionBytes.getBORData() & 0x1F) | (CTools.ByteToUInt(mOptionBytes.getUserConfig(0)) & 0xE1)) << 8;
            } else {
                optBits = ((mOptionBytes.getBORData() & 7) | (CTools.ByteToUInt(mOptionBytes.getUserConfig(0)) & 0xF0)) << 8;
            }
            // Example for a series other than 12: level 0, BOR 3 and user configs 0xF0, 0xFF and
            // 0x03 give 0xAA | 0xF300 | 0xFF0000 | 0x03000000 = 0x03FFF3AA.
            writeOptRegValue |= optBits | (CTools.ByteToUInt(mOptionBytes.getUserConfig(1)) << 16);
            // Series 12 puts the NRST mode at bit 3 and Series 13 at bit 4 of the top byte, after
            // masking those bits out of user config 2.
            if (mDevice.Series == 12) {
                optBits = (mOptionBytes.getNrstModeData() << 3) | (CTools.ByteToUInt(mOptionBytes.getUserConfig(2)) & 0xE7);
            } else if (mDevice.Series == 13) {
                optBits = (mOptionBytes.getNrstModeData() << 4) | (CTools.ByteToUInt(mOptionBytes.getUserConfig(2)) & 0xCF);
            } else {
                optBits = CTools.ByteToUInt(mOptionBytes.getUserConfig(2));
            }
            writeOptRegValue |= optBits << 24;
            printSetRegValue("FLASH_OBR", writeOptRegValue);
            writeMemDWORD(mDevice.RegAdr_FLASH_OBR, writeOptRegValue);
            COptionBytes.CWriteProtectAreas wrpAreas = mOptionBytes.getWrpAreas();
            int regValue1 = getRegValueFromWrpAreaL4(wrpAreas.getBank1A());
            printSetRegValue("FLASH_WRP1AR", regValue1);
            writeMemDWORD(0x4002202C, regValue1);
            regValueFlash_WRP1BR = getRegValueFromWrpAreaL4(wrpAreas.getBank1B());
            printSetRegValue("FLASH_WRP1BR", regValueFlash_WRP1BR);
            writeMemDWORD(0x40022030, regValueFlash_WRP1BR);
            // Second-bank WRP registers are written only with the dual bank active.
            if (mDevice.isDualBankActive) {
                regValueFlash_WRP2AR = getRegValueFromWrpAreaL4(wrpAreas.getBank2A());
                printSetRegValue("FLASH_WRP2AR", regValueFlash_WRP2AR);
                writeMemDWORD(0x4002204C, regValueFlash_WRP2AR);
                regValueFlash_WRP2BR = getRegValueFromWrpAreaL4(wrpAreas.getBank2B());
                printSetRegValue("FLASH_WRP2BR", regValueFlash_WRP2BR);
                writeMemDWORD(0x40022050, regValueFlash_WRP2BR);
            }
            // set OPTSTRT in FLASH_CR
            writeMemDWORD(mDevice.RegAdr_FLASH_CR, readMemDWORD(mDevice.RegAdr_FLASH_CR) | 0x20000);
            if (waitFlashBusyFree(3000) == false) {
                logError("Flash is busy");
                return false;
            }
            reloadOptionBytes();
            return true;
        }

        /**
         * Unlocks flash and option bytes of both banks, merges the requested values into the
         * current option status, writes FLASH_OPTSR_PRG and the WRP registers, starts the change
         * and waits up to 10 s, then logs what the chip now reports.
         */
        public boolean setOptionBytesH7() {
            int regResult;
            int regValueFlash_WPSN_PRG1R;
            int regValueFlash_WPSN_PRG2R;
            logStr("Try to unlock flash", LOG_LEVEL_GENERAL);
            if (unlockFlashH7(true) == false) {
                logError("Failed to unlock flash");
                return false;
            }
            regResult = readMemDWORD(0x5200201C);
            // keep only the bits of FLASH_OPTSR_CUR that are not set below
            switch (mDevice.getChipId()) {
                // Chip ids without a case keep the whole current word before the OR below.
                case 0x450:
                    regResult &= 0x1c010002;
                    break;
                case 0x480:
                    regResult &= 0x1fc00022;
                    break;
                case 0x483:
                    regResult &= 0x9fc10022;
                    break;
            }
            // RDP in bits 8-15 (0xAA for level 0, 0xDD for level 2, 0 otherwise), user config 0 in
            // bits 0-7, 1 in bits 16-23, 2 in bits 24-31 and BOR in bits 2-3.
            regResult |= ((mOptionBytes.readOutProtectionLevel == 0 ? 0xAA : mOptionBytes.readOutProtectionLevel == 2 ? 0xDD : 0) << 8) | CTools.ByteToUInt(mOptionBytes.getUserConfig(0)) | (CTools.ByteToUInt(mOptionBytes.getUserConfig(1)) << 16) | (CTools.ByteToUInt(mOptionBytes.getUserConfig(2)) << 24) | ((mOptionBytes.getBORData() & 3) << 2);
            // Bits 19 and 20 (0x180000) are always set on top.
            regResult |= ((mOptionBytes.getBORData() & 3) << 2) | 0x180000;
            reloadWatchDog();
            printSetRegValue("FLASH_OPTSR_PRG", regResult);
            writeMemDWORD(0x52002020, regResult);
            // WRP is written only when marked changed, and bank 2 only with the dual bank active.
            if (mOptionBytes.isWriteProtectChanged()) {
                regValueFlash_WPSN_PRG1R = CTools.ByteToUInt(mOptionBytes.getWRP(0));
                printSetRegValue("FLASH_WPSN_PRG1R", regValueFlash_WPSN_PRG1R);
                writeMemDWORD(0x5200203C, regValueFlash_WPSN_PRG1R);
                if (mDevice.isDualBankActive) {
                    regValueFlash_WPSN_PRG2R = CTools.ByteToUInt(mOptionBytes.getWRP(1));
                    printSetRegValue("FLASH_WPSN_PRG2R", regValueFlash_WPSN_PRG2R);
                    writeMemDWORD(0x5200213C, regValueFlash_WPSN_PRG2R);
                }
            }
            logStr("Start modification", LOG_LEVEL_GENERAL);
            // Writing 2 to the option control register starts the change; waitOptBusyFreeH7 then
            // polls bit 0 of FLASH_OPTSR_CUR.
            writeMemDWORD(0x52002018, 2);
            if (waitOptBusyFreeH7(10) == false) {
                logError("opt is busy");
                return false;
            }
            regResult = readMemDWORD(0x5200201C);
            printRegValue("FLASH_OPTSR_CUR", regResult);
            regResult = readMemDWORD(0x52002038);
            printRegValue("FLASH_WPSN_CUR1R", regResult);
            if (mDevice.isDualBankActive) {
                regResult = readMemDWORD(0x52002138);
                printRegValue("FLASH_WPSN_CUR2R", regResult);
            }
            return true;
        }

        /**
         * Dispatch by FlashType: 1 to setOptionBytesF0, 3 to setOptionBytesF4, 2 to
         * setOptionBytesL0, 4 to setOptionBytesL4, 5 to setOptionBytesH7; any other type,
         * including 6, is refused.
         */
        public boolean setOptionBytes() {
            mOptionBytes = COptionBytes.getInstance();
            logStr("Option bytes writing", LOG_LEVEL_GENERAL);
            if (mDevice.FlashType == 1) {
                return setOptionBytesF0();
            }
            if (mDevice.FlashType == 3) {
                return setOptionBytesF4();
            }
            if (mDevice.FlashType == 2) {
                return setOptionBytesL0();
            }
            if (mDevice.FlashType == 4) {
                return setOptionBytesL4();
            }
            if (mDevice.FlashType != 5) {
                logStr("unsupported flash type", LOG_LEVEL_GENERAL);
                return false;
            } else if (setOptionBytesH7() == false) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public int makeTask() {
            int stateStage;
            this.mTaskCaption = CGeneral.getResString(R.string.str_option_byte_set);
            logStr("Start option bytes writing", LOG_LEVEL_GENERAL);
            this.mStage.Max = 3;
            this.mStage.NextStage(CGeneral.getResString(R.string.str_stage_connecting_to_cpu), 1);
            updateStage(this.mStage);
            if (!connectToCpu(true)) {
                return 1;
            }
            if (!isEraseNeed()) {
                stateStage = 1;
            } else {
                stateStage = 0;
            }
            if (stateStage != 0) {
                // Without the erase stage only two stages remain, so Max drops from 3 to 2 before
                // the next NextStage.
                this.mStage.Max--;
            }
            if (stateStage == 0) {
                this.mStage.NextStage(CGeneral.getResString(R.string.str_stage_option_bytes_erasing), 1);
                updateStage(this.mStage);
                reloadWatchDog();
                if (!eraseOptionBytes()) {
                    return 1;
                }
            }
            this.mStage.NextStage(CGeneral.getResString(R.string.str_stage_option_bytes_writing), 1);
            updateStage(this.mStage);
            reloadWatchDog();
            if (!setOptionBytes()) {
                return 1;
            }
            // finishReset runs only after a successful write; failed paths leave the target as it
            // is.
            finishReset();
            return 0;
        }
    }

	/**
	 * Reads the option bytes from the chip into the COptionBytes singleton: connects, rebuilds the
	 * page table, decodes the main option word by FlashType and then reads that family's WRP
	 * registers.
	 */
	private class COptionByteInitThread extends CTaskThread {
		private COptionBytes mOptionBytes;

		private COptionByteInitThread() {
		}

	    /**
	     * Reads one WRP register at the given offset from the flash base and stores its four
	     * bytes, low byte first, at startIndex to startIndex + 3: 0x04030201 gives 01, 02, 03, 04.
	     */
	    private void setWrpL0(int addr, int startIndex, String regName) {
	        int data = readMemDWORD(mDevice.RegAdr_FlashBase + addr);
	        printRegValue(regName, data);
	        for (int i=0; i<4; ++i) {
	            mOptionBytes.setWRP(startIndex + i, (byte) (data & 0xFF));
	            data >>= 8;
	        }
	    }

		public boolean readOptionBytes() {
		    mOptionBytes = COptionBytes.getInstance();

		    boolean validSeries = false;
		    // Series 11 and every series outside 1-14 are refused with a finish message.
		    switch (mDevice.Series) {
		        case 1: case 2: case 3: case 4: case 5:
		        case 6: case 7: case 8: case 9: case 10:
		        case 12: case 13: case 14:
		    		validSeries = true;
		            break;

		    }
		    if (!validSeries) {
		        mFinishMessage = CGeneral.getResString(R.string.str_result_feature_not_supported_for_series);
		        logError(mFinishMessage);
		        return false;
		    }

		    mOptionBytes.setDevice(mDevice);

		    // Zero means getOptionBytesAddress knows no register for this FlashType.
		    int optionBytesAddress = getOptionBytesAddress();
		    if (optionBytesAddress == 0) {
		        logError("Option byte register address not defined");
		        return false;
		    }

		    int optByte = readMemDWORD(optionBytesAddress);
		    logStr(String.format("Option byte. address = 0x%1$08X, value = 0x%2$08X", optionBytesAddress, optByte), LOG_LEVEL_GENERAL);

		    int rdp;
		    switch (mDevice.FlashType) {
		        case 1:
		            mOptionBytes.setUserDataEnabled(true);
		            // Series 1 and 4 keep user config in bits 8-15 and user data in bits 16-31;
		            // Series 2 has the same fields shifted to bits 2, 10 and 18. Other FlashType 1
		            // series set no user fields.
		            if (mDevice.Series == 1) {
		                mOptionBytes.setUserConfig(0, (byte) ((optByte >> 8) & 0xFF));
		                mOptionBytes.setUserData(0, (byte) ((optByte >> 16) & 0xFF));
		                mOptionBytes.setUserData(1, (byte) ((optByte >> 24) & 0xFF));
		            } else if (mDevice.Series == 2) {
		                mOptionBytes.setUserConfig(0, (byte) ((optByte >> 2) & 0xFF));
		                mOptionBytes.setUserData(0, (byte) ((optByte >> 10) & 0xFF));
		                mOptionBytes.setUserData(1, (byte) ((optByte >> 18) & 0xFF));
		            } else if (mDevice.Series == 4) {
		                mOptionBytes.setUserConfig(0, (byte) ((optByte >> 8) & 0xFF));
		                mOptionBytes.setUserData(0, (byte) ((optByte >> 16) & 0xFF));
		                mOptionBytes.setUserData(1, (byte) ((optByte >> 24) & 0xFF));
		            }

		            // Series 2 has only an on/off flag in bit 1; Series 1 and 4 take a level from
		            // bits 1-2.
		            if (mDevice.Series == 2) {
		                boolean rdpEn = (optByte & 2) != 0;
		                mOptionBytes.setReadOutProtectionEnabled(rdpEn);
		            } else if (mDevice.Series == 1 || mDevice.Series == 4) {
		                int level = ((optByte >> 1) & 3);
		                mOptionBytes.setReadOutProtectionLevel(level);
		            }
		            break;

		        case 2:
		            rdp = (optByte & 0xFF);
		            // Byte 0xAA is level 0, 0xCC level 2 and any other value level 1. The variable
		            // declared here is reused by the later cases, which share the switch block.
		            int level = (rdp == 0xAA) ? 0 : rdp == 0xCC ? 2 : 1;
		            mOptionBytes.setReadOutProtectionLevel(level);
		            mOptionBytes.setUserDataEnabled(false);
		            mOptionBytes.setBORData((byte) ((optByte >> 16) & 0xF));
		            mOptionBytes.setUserConfig(0, (byte) ((optByte >> 20) & 0xF));
		            if (mDevice.Series == 7) {
		                mOptionBytes.setUserConfig(1, (byte) ((optByte >> 28) & 0xF));
		            }
		            break;

		        case 3:
		            // FlashType 3 keeps RDP in bits 8-15, BOR in bits 2-3 and user config 0 from
		            // bit 4.
		            rdp = ((optByte >> 8) & 0xFF);
		            level = (rdp == 0xAA) ? 0 : rdp == 0xCC ? 2 : 1;
		            mOptionBytes.setReadOutProtectionLevel(level);
		            mOptionBytes.setUserDataEnabled(false);
		            mOptionBytes.setBORData((byte) ((optByte >> 2) & 3));
		            mOptionBytes.setUserConfig(0, (byte) ((optByte >> 4) & 0xFF));
		            if (mDevice.Series == 6) {
		                mOptionBytes.setUserConfig(1, (byte) ((optByte >> 28) & 0xF));
		            }
		            break;

		        case 4:
		            rdp = optByte & 0xFF;
		            level = (rdp == 0xAA) ? 0 : rdp == 0xCC ? 2 : 1;
		            mOptionBytes.setReadOutProtectionLevel(level);
		            mOptionBytes.setUserDataEnabled(false);
		            if (mDevice.Series == 12) {
		                mOptionBytes.setBORData((byte) ((optByte >> 8) & 0x1F));
		            } else {
		                mOptionBytes.setBORData((byte) ((optByte >> 8) & 0x7));
		            }
		            // User config 0 is the upper nibble of bits 8-15, the same byte BOR is taken
		            // from.
		            mOptionBytes.setUserConfig(0, (byte) ((optByte >> 8) & 0xF0));
		            mOptionBytes.setUserConfig(1, (byte) ((optByte >> 16) & 0xFF));
		            mOptionBytes.setUserConfig(2, (byte) ((optByte >> 24) & 0xFF));
		            if (mDevice.Series == 12) {
		                mOptionBytes.setNrstModeData((byte) ((optByte >> 27) & 3));
		            } else if (mDevice.Series == 13) {
		                mOptionBytes.setNrstModeData((byte) ((optByte >> 28) & 3));
		            }
		            break;

		        // FlashType 5 reads the current status word: RDP in bits 8-15, BOR in bits 2-3 and
		        // user configs in the other three bytes.
		        case 5: {
		            rdp = (optByte >> 8) & 0xFF;
		            level = (rdp == 0xAA) ? 0 : rdp == 0xCC ? 2 : 1;
		            mOptionBytes.setReadOutProtectionLevel(level);
		            mOptionBytes.setUserDataEnabled(false);
		            mOptionBytes.setBORData((byte) ((optByte >> 2) & 3));
		            mOptionBytes.setUserConfig(0, (byte) ((optByte >> 0) & 0xFF));
		            mOptionBytes.setUserConfig(1, (byte) ((optByte >> 16) & 0xFF));
		            mOptionBytes.setUserConfig(2, (byte) ((optByte >> 24) & 0xFF));
		            break;
		        }
		    }

		    switch (mDevice.FlashType) {
		        case 1:
		        {
		            // FlashType 1 WRP: the four bytes of one register, low byte first.
		            int data = readMemDWORD(0x40022020);
		            for (int i=0; i<4; ++i) {
		                mOptionBytes.setWRP(i, (byte) (data & 0xFF));
		                data >>= 8;
		            }
		            break;
		        }

		        case 2:
		        {
		            setWrpL0(0x20, 0, "FLASH_WRPR1");

		            int ver = mDevice.getChipId();
		            // Chip ids 0x427 and 0x447 read two WRP registers, 0x436 three and 0x437 four;
		            // all others only the first. The indices match the ones setOptionBytesL0
		            // writes back.
		            if (ver == 0x427 || ver == 0x436 || ver == 0x437 || ver == 0x447) {
		                setWrpL0(0x80, 4, "FLASH_WRPR2");
		            } else {
		                break;
		            }

		            if (ver == 0x436 || ver == 0x437) {
		                setWrpL0(0x84, 8, "FLASH_WRPR3");
		            } else {
		                break;
		            }

		            if (ver == 0x437) {
		                setWrpL0(0x88, 12, "FLASH_WRPR4");
		            } else {
		                break;
		            }
		            break;
		        }

		        case 3:
		        {
		            // The same option word is read again for WRP: bits 16-23 as WRP 0 and bits
		            // 24-30 as WRP 1.
		            int data = readMemDWORD(optionBytesAddress);
		            if (mOptionBytes.isProprietaryProtectionEnabled()) {
		                mOptionBytes.proprietaryProtection = (data & 0x80000000) != 0;
		            }
		            mOptionBytes.setWRP(0, (byte) ((data >> 16) & 0xFF));
		            mOptionBytes.setWRP(1, (byte) ((data >> 24) & 0x7F));
		            if (mDevice.Series == 5) {
		                if (mDevice.isDualBankActive) {
		                    int address = 0x40023C18;
		                    data = readMemDWORD(address);
		                    mOptionBytes.setWRP(2, (byte)((data >> 16) & 0xFF));
		                    mOptionBytes.setWRP(3, (byte)((data >> 24) & 0x7F));
		                }
		            }
		            break;
		        }

		        case 4:
		        {
		            // Each WRP register is decoded by setWrpArea into area A (0) or B (1) of bank
		            // 0; bank 1 only with the dual bank active.
		            int address = 0x4002202C;
		            int data = readMemDWORD(address);
		            printRegValue("FLASH_WRP1AR", data);
		            mOptionBytes.setWrpArea(0, data, 0);
		            address = 0x40022030;
		            data = readMemDWORD(address);
		            printRegValue("FLASH_WRP1BR", data);
		            mOptionBytes.setWrpArea(1, data, 0);

		            if (mDevice.isDualBankActive) {
		                address = 0x4002204C;
		                data = readMemDWORD(address);
		                printRegValue("FLASH_WRP2AR", data);
		                mOptionBytes.setWrpArea(0, data, 1);
		                address = 0x40022050;
		                data = readMemDWORD(address);
		                printRegValue("FLASH_WRP2BR", data);
		                mOptionBytes.setWrpArea(1, data, 1);
		            }
		            break;
		        }

		        case 5:
		        {
		            // Only the low byte of each WPSN register is kept.
		            int address = 0x52002038;
		            int data = readMemDWORD(address);
		            printRegValue("FLASH_WPSN_CUR1R", data);
		            mOptionBytes.setWRP(0, (byte) (data & 0xFF));

		            if (mDevice.isDualBankActive) {
		                address = 0x52002138;
		                data = readMemDWORD(address);
		                printRegValue("FLASH_WPSN_CUR2R", data);
		                mOptionBytes.setWRP(1, (byte) (data & 0xFF));
		            }
		            break;
		        }
		    }
		    return true;
		}

		/**
		 * Also rebuilds the shared page table for this chip before reading.
		 */
		@Override
		public int makeTask() {
			mTaskCaption = CGeneral.getResString(R.string.str_option_byte_init);
			logStr("Start option bytes reading", LOG_LEVEL_GENERAL);

			mStage.Max = 2;

			mStage.NextStage(CGeneral.getResString(R.string.str_stage_connecting_to_cpu), 1);
			updateStage(mStage);
			if (!connectToCpu(true))
				return 1;
			mStage.NextStage(CGeneral.getResString(R.string.str_stage_option_bytes_reading), 1);
			updateStage(mStage);
			fillPageInfo();
			if (!readOptionBytes())
				return 1;
			return 0;
		}
	}

	/**
	 * Stores a number at the fixed flash address: connects, erases page index 10 of the page
	 * table, resets, then enters debug mode again and writes four bytes with the SRAM loader.
	 * Because of the reset in between, the write phase halts the core itself through
	 * enterDebugMode and forceDebug.
	 */
	private class CSetLokoNumberThread extends CWriteThread	{
		private int mLokoNumber;

		public CSetLokoNumberThread(int number) {
			mLokoNumber = number;
		}

		@Override
		public int makeTask() {
			mTaskCaption = CGeneral.getResString(R.string.menu_cap_set_loko_number);
			logStr("Start setting loko number", LOG_LEVEL_GENERAL);
			logStr("lokomotive number is " + Integer.toString(mLokoNumber), LOG_LEVEL_GENERAL);
			mShowFinishMessage = true;

			mStage.Max = 3;
			mStage.NextStage("Connecting to CPU", 1);
			updateStage(mStage);
			if (!connectToCpu(true))
				return 1;

			// The page table has to be filled before getPage(10) is used below.
			fillPageInfo();

			// unlock flash (if needed)
			mStage.NextStage(CGeneral.getResString(R.string.str_stage_erasing), 1);
			// The erase stage is advanced here but first broadcast together with the writing
			// stage, since no updateStage follows this NextStage.
			logStr("Try to unlock flash", LOG_LEVEL_GENERAL);
			if (!unlockFlashIf(false)) {
				logError("Failed to unlock flash");
				return 1;
			}
			setFlashPSize();

			// erase Lokomotive number memory page
			CPageInfo.CPage page = sPageInfo.getPage(10);
			// Page 10 comes from the current table, so its address and size depend on the chip's
			// layout.
			logStr("Erase flash sector "+page.getPageNoStr(), LOG_LEVEL_GENERAL);
			if (!eraseFlashPage(page)) {
				logStr("Page erasing failed", LOG_LEVEL_GENERAL);
				return 1;
			}

			// lock flash
			lockFlash();

			// reset
			sysReset();
			// 200 ms pause after the reset before debug mode is entered again.
			SystemClock.sleep(200L);

			// setting lokomotive number
			mStage.NextStage(CGeneral.getResString(R.string.str_stage_writing), 1);
			updateStage(mStage);
			if (!enterDebugMode())
				return 1;

			logStr("\nForceDebug", LOG_LEVEL_GENERAL);
			if (!forceDebug())
				return 1;

			logStr("\nWrite loader in sram", LOG_LEVEL_GENERAL);
			if (!writeLoaderInSRAM(false)) {
				logError("Failed writing loader in sram!");
				return 1;
			}

			logStr("Try to unlock flash", LOG_LEVEL_GENERAL);
			if (!unlockFlashIf(false)) {
				logStr("Failed to unlock flash", LOG_LEVEL_GENERAL);
				return 1;
			}
			setFlashPSize();
			logStr("Set programming mode", LOG_LEVEL_GENERAL);
			setFlashPMode();
			logStr("\nRun flash loader", LOG_LEVEL_GENERAL);
			logStr("\nAddress = 0x"+YarConverter.DWordToHex(0x080C0000)+", DataLength = 4", LOG_LEVEL_GENERAL);

			byte[] data = new byte[4];
			// The number goes in little-endian: 12345 is written as 39 30 00 00.
			copyDWORDToBuf(data, 0, mLokoNumber);
			// The loader result is kept so that the flash is still locked and the target reset
			// when it fails.
			boolean res = runFlashLoader(0x080C0000, data, 4);

			logStr("Lock flash", LOG_LEVEL_GENERAL);
			lockFlash();

			logStr("Reset", LOG_LEVEL_GENERAL);
			sysReset();

			return res ? 0 : 1;
		}
	}// class CSetLokoNumberThread

	/**
	 * Programs a firmware file. Stages are counted up front from the settings, then: connect,
	 * remove readout protection if allowed, erase the whole flash or only the pages the file
	 * touches, shrink pages if the target RAM is small, load the loader into SRAM and program page
	 * by page, set readout protection if asked, lock and reset.
	 */
	private class CLoadThread extends CWriteThread {
		/**
		 * Default page size; checkRAM may halve it on the series listed before the programming
		 * stage.
		 */
		private static final int DEF_MEM_PAGE_SIZE = 8 * 1024;

		private CWriteFlashSettings mWriteFlashSettings = CWriteFlashSettings.getInstance();

		public CLoadThread(CFirmwareFile file) {
			mId = TASK_ID_WRITE;
			mFile = file;
			mIsBreakSupported = true;
		}

		@Override
		protected void addPostTaskExtra(Intent intent) {
			intent.putExtra(EXTRA_CPU_ID, mDevice.getChipId());
		}

	    /**
	     * Pads the file's pages with 0xFF to a multiple of 2 bytes for FlashType 1, 8 bytes for
	     * types 4 and 6 and 32 bytes for Series 14, in line with the halfword and double-word
	     * counts runFlashLoader uses for types 1, 4 and 6. Other chips keep the file as it is.
	     */
	    private void makeAlignmentOfPagesInFile() {
	        if (mDevice.FlashType == 1) {
	            mFile.alignPages(CFirmwareFile.Alignment.ALIGN_2, (byte) 0xFF);
	        } else if (mDevice.FlashType == 4 || mDevice.FlashType == 6) {
	            mFile.alignPages(CFirmwareFile.Alignment.ALIGN_8, (byte) 0xFF);
	        } else if (mDevice.Series == 14) {
	            mFile.alignPages(CFirmwareFile.Alignment.ALIGN_32, (byte) 0xFF);
	        }
	    }

	    /**
	     * Splits every page into pieces of at most newPageSize bytes, kept in order with
	     * consecutive addresses.
	     */
	    private void reducePagesSize(ArrayList<CMemPage> memPages, int newPageSize) {
	        logStr(String.format("reducePageSize. newSize = 0x%08X", newPageSize), LOG_LEVEL_GENERAL);

	        ArrayList<CMemPage> oldPages = new ArrayList<CMemPage>();
	        oldPages.addAll(memPages);
	        memPages.clear();

	        for (int i=0; i<oldPages.size(); ++i) {
	            CMemPage memPage = oldPages.get(i);
	            int address = memPage.Address;
	            int len = memPage.Length;
	            int dataOffset = 0;
	            while (len > 0) {
	                CMemPage newPage = new CMemPage(newPageSize);
	                // A 5000-byte page with newPageSize 2048 becomes 2048, 2048 and 904 bytes at
	                // address, address + 0x800 and address + 0x1000.
	                int packLen = len >= newPageSize ? newPageSize : len;
	                newPage.Address = address;
	                newPage.Length = packLen;
	                System.arraycopy(memPage.Data, dataOffset, newPage.Data, 0, packLen);
	                address += packLen;
	                len -= packLen;
	                dataOffset += packLen;
	                memPages.add(newPage);
	            }
	        }
	    }

		@Override
		public int makeTask() {
			mTaskCaption = CGeneral.getResString(R.string.btcap_send);
			logStr("Start write program", LOG_LEVEL_GENERAL);
			logStr(mFile.getInfo(), LOG_LEVEL_GENERAL);
			logStr("settings: " + mWriteFlashSettings.getString(), LOG_LEVEL_GENERAL);
			mShowFinishMessage = true;
			// Set before openFile so the file is split into 8 KiB pages.
			mMemPageSize = DEF_MEM_PAGE_SIZE;

			if (!openFile()) {
				return 1;
			}

	        // Stage count: connect, erase and write always, plus one each for automatic protection
	        // removal and for setting protection.
	        boolean autoRemoveProt = false;
	        boolean setProtection = false;
	        int totalStages = 3; //заранее считаем сколько будет стадий, что бы корректно отобразить progress bar

	        if (mWriteFlashSettings.getAutoRemoveReadoutProtection()) {
	            autoRemoveProt = true;
	            ++totalStages;
	        }
	        if (mWriteFlashSettings.getSetReadoutProtection()) {
	            setProtection = true;
	            ++totalStages;
	        }

			// connect to cpu
			mStage.Max = totalStages;
			mStage.NextStage(CGeneral.getResString(R.string.str_stage_connecting_to_cpu), 1);
			updateStage(mStage);
			if (!connectToCpu(true)) {
				return 1;
			}

			getFlashSize();

			// check for readout protection
			if (mWriteFlashSettings.getAutoRemoveReadoutProtection()) {
				mStage.NextStage(CGeneral.getResString(R.string.str_stage_remove_readout_protection), 1);
				updateStage(mStage);
			}

			boolean readoutProtectionRemoved = false;
			// A reported flash size of 0 is handled like readout protection being set.
			if (checkReadProtection() || mFlashSize == 0) {
				if (!autoRemoveProt) {
					setErrorString(CGeneral.getResString(R.string.str_error_read_protection));
					return 1;
				}
				logStr("WARNING! Read out protection is set", LOG_LEVEL_GENERAL);
				if (!unsetReadoutProtection())
					return 1;
				readoutProtectionRemoved = true;
			}

			// Alignment runs after connecting because it depends on the chip's FlashType and
			// Series.
			makeAlignmentOfPagesInFile();

	        ArrayList<CMemPage> memPages = new ArrayList<CMemPage>();
			for (int i=0; i<mFile.getPageCount(); ++i)
				memPages.add(mFile.getPage(i));

			//информация о страницах микроконтроллера
			fillPageInfo();

			// Marks every flash page that any file page overlaps; a range index of -1 is skipped
			// so it never indexes pageUsed.
			CPageInfo info = CPageInfo.get();
			int pageCount = info.getCount();
			ArrayList<Integer> pagesToErase = new ArrayList<Integer>();
			boolean[] pageUsed = new boolean[pageCount];
			for (int i=0; i<pageCount; ++i)
				pageUsed[i] = false;

			// заполнение массива занятых страниц
			for (int i=0; i<memPages.size(); ++i) {
				CMemPage memPage = memPages.get(i);
				CPageInfo.CPageRange pageRange = info.getRange(memPage.Address, memPage.Length);
				for (int ii = pageRange.startPageIndex; ii <= pageRange.endPageIndex; ++ii) {
						if (ii != -1) pageUsed[ii] = true;
				}
			}

			// заполнение массива страниц для перепрошивки
			for (int i=0; i<pageCount; ++i) {
				if (pageUsed[i]) {
					pagesToErase.add(i);
				}
			}
			// Page erase is used only when the setting asks for it and isPageEraseSupported
			// accepts the FlashType; otherwise the whole flash is mass erased.
			boolean massErase = true;
			if (mWriteFlashSettings.getEraseOnlyNeededPages() && isPageEraseSupported()) {// если требуется стирать только используемые страниц и устройство это поддерживает
			massErase = false;
			}

			mStage.NextStage(CGeneral.getResString(R.string.str_stage_erasing), 1);
			// When protection was removed just above, the erase stage is skipped entirely,
			// including the reset below.
			if (!readoutProtectionRemoved) {
				// erase
				if (massErase) {
					mStage.setScrollMax(mFlashEraseWaitSecond);
					updateStage(mStage);
					logStr("\nMass erase", LOG_LEVEL_GENERAL);
					if (!massErase()) {
						logError("Erase failed");
						return 1;
					}
				}else {
					logStr("CPU flash page count is " + Integer.toString(pageCount), LOG_LEVEL_GENERAL);
					mStage.setScrollMax(pagesToErase.size());
					updateStage(mStage);

					logStr("unlocking flash", LOG_LEVEL_GENERAL);
					if (!unlockFlashIf(false)) {
						logError("failed to unlock flash");
						return 1;
					}
					setFlashPSize();
					// erase
					reloadWatchDog();
					// A break is checked before each page.
					for (int pi=0; pi< pagesToErase.size(); ++pi){
						if (checkForBreaking())
							return 1;
						updateProgress(pi);

						// get flash page
						CPageInfo.CPage page = sPageInfo.getPage(pagesToErase.get(pi));
						if (mDevice.isDualBankActive) {
							logStr("Erase flash page " + page.getPageNoStr() + ", bank " + page.getBankStr(), LOG_LEVEL_GENERAL);
						} else {
							logStr("Erase flash page " + page.getPageNoStr(), LOG_LEVEL_GENERAL);
						}
						if (!eraseFlashPage(page)) {
							logStr("Page erasing failed", LOG_LEVEL_GENERAL);
							return 1;
						}
						reloadWatchDog();
					}
					reloadWatchDog();
					// lock flash
					lockFlash();
				}

				logStr("system reset", LOG_LEVEL_GENERAL);
				// Reset and a 50 ms pause before programming starts.
				sysReset();
				SystemClock.sleep(50L);
			} //readoutProtectionRemoved

			reloadWatchDog();
			// reduce page size if devices have not enough size of ram
			if ((mDevice.Series == 1) || (mDevice.Series == 2) || (mDevice.Series == 7) || (mDevice.Series == 8) || (mDevice.Series == 12)) {
				// For Series 1, 2, 7, 8 and 12 the RAM is probed for twice the page size, 16 KiB
				// by default. If less is found the pages become half the found size: finding 8 KiB
				// gives 4 KiB pages.
				int eraseSize = 2 * mMemPageSize;
				int actSize = checkRAM(eraseSize);
				if (actSize < eraseSize) {
					mMemPageSize = actSize >> 1;
					reducePagesSize(memPages, mMemPageSize);
					reloadWatchDog();
				}
			}

	        reloadWatchDog();
			// programming
			mStage.NextStage(CGeneral.getResString(R.string.str_stage_writing), memPages.size());
			// The writing stage has one progress step per page, counted after any split.
			updateStage(mStage);
			reloadWatchDog();

			// forcedebug and write loader in sram
			if (!enterDebugMode())
				return 1;

			// Debug mode and the core halt are set up again here, after the reset of the erase
			// stage.
			logStr("forceDebug", LOG_LEVEL_GENERAL);
			if (!forceDebug()) {
				logStr("forceDebug is failed", LOG_LEVEL_GENERAL);
				return 1;
			}

	        reloadWatchDog();
			logStr("\nWrite loader in sram", LOG_LEVEL_GENERAL);
			// The loader goes to the start of SRAM with its data buffer right behind it; see
			// writeLoaderInSRAM.
			if (!writeLoaderInSRAM(false)) {
	            logError("Failed writing loader in sram!");
	            return 1;
	        }

	        reloadWatchDog();
			logStr("unlocking flash", LOG_LEVEL_GENERAL);
			if (!unlockFlashIf(false)) {
				logStr("failed to unlock flash", LOG_LEVEL_GENERAL);
				return 1;
			}
			setFlashPSize();
			logStr("set programming mode", LOG_LEVEL_GENERAL);
			setFlashPMode();

	        reloadWatchDog();
			boolean stop = false;
			logStr("\nRun flash loader", LOG_LEVEL_GENERAL);
			// Each page is one loader run; a break or a failed run stops the loop, and the task
			// then still locks the flash and resets before returning 1.
			for (int i=0; i<memPages.size(); ++i) {
				if (checkForBreaking()) {
					stop = true;
					break;
				}
				updateProgress(i);
				CMemPage memPage = memPages.get(i);
				logStr(String.format("memPage: address 0x%1$08X, length 0x%2$04X", memPage.Address, memPage.Length), LOG_LEVEL_GENERAL);

				reloadWatchDog();
				if (!runFlashLoader(memPage.Address, memPage.Data, memPage.Length)) {
					stop = true;
					break;
				}

				clearTempLogLevel();
			}// for i

	        reloadWatchDog();
			// Protection is set only when programming completed; failing to set or confirm it adds
			// a warning and the task still succeeds.
			if (!stop && setProtection) {
				mStage.NextStage(CGeneral.getResString(R.string.str_stage_set_readout_protection), 1);
				updateStage(mStage);
				if (setReadoutProtection()) {
					if (!checkReadProtection())
						setWarningString("Readout protection is not set");
				}
				else
					setWarningString("Set readout protection failed");
			}

			logStr("lock flash", LOG_LEVEL_GENERAL);
			lockFlash();
	        finishReset();

			// 1 when stopped by a break or a loader failure, otherwise 0.
			return stop ? 1 : 0;
		}
	}

   /**
    * Adds the SRAM loader: writeLoaderInSRAM copies a stub chosen by Series, FlashType, chip id
    * and voltage to 0x20000000, and runFlashLoader copies data behind it, sets the core registers
    * and runs it until it halts. writeLoaderInSRAM has to run first because it sets
    * mLoaderDataAdr.
    */
   private class CWriteThread extends CFirmwareThread {
      // Address in SRAM of the data buffer used by the loader
      private int mLoaderDataAdr;

      /**
       * Logs the lock state only; nothing is returned.
       */
      private void internalCheck(int index) {
         logStr("Check if flash is locked (" + Integer.toString(index) + ")" ,LOG_LEVEL_GENERAL);
         boolean isLocked = isFlashLocked();
         if (isLocked) logStr("Flash is locked",LOG_LEVEL_GENERAL);
         else logStr("Flash is unlocked",LOG_LEVEL_GENERAL);
      }

      /**
       * An option-byte loader exists only for Series 1, 2 and 4; 0 for any other series makes
       * writeLoaderInSRAM fail.
       */
      private int getLoaderResIdOpt() {
         int result=0;
         if ((mDevice.Series==1)||
                 (mDevice.Series==2)||
                 (mDevice.Series==4))
            result=R.raw.ldr_opt_l;

         return result;
      }

      /**
       * The first matching rule wins: Series 8 is checked before the Series 2/4 rule, chip 0x411
       * or Series 5 and Series 6 take a low-voltage variant when isLowVoltageLevel, and FlashType
       * 6 is the last fallback. 0 means no loader.
       */
      private int getLoaderResId(){
         int result=0;
         if (mDevice.Series==8) result = R.raw.ldrstm32l;
         else if ((mDevice.Series==2)||(mDevice.Series==4))
            result = R.raw.ldrstm32vl;
         else if ((mDevice.getChipId()==0x411)||(mDevice.Series==5))
         {
            if (!isLowVoltageLevel()) result = R.raw.ldrstm32f4;
            else result = R.raw.ldrstm32f4_lv;
         }
         else if (mDevice.Series==6)
         {
            if (!isLowVoltageLevel()) result = R.raw.ldrstm32f7;
            else result = R.raw.ldrstm32f7_lv;
         }
         else if (mDevice.Series==1)
            result = R.raw.ldrstm32f0;
         else if (mDevice.Series==7)
            result = R.raw.ldrstm32l;
         else if ((mDevice.Series==9)||(mDevice.Series==10)||(mDevice.Series==13))
            result = R.raw.ldrstm32l4;
         else if (mDevice.Series==12)
            result = R.raw.ldrstm32g;
         else if (mDevice.Series==14)
            result = R.raw.ldrstm32h7;
         else if (mDevice.FlashType==6)
            result = R.raw.ldrstm32l5;

         return result;
      }

      /**
       * Reads the raw resource, pads its length to a multiple of 4 with the buffer's zero bytes,
       * writes it to 0x20000000, places the data buffer right behind it and reads the stub back to
       * verify. A 230-byte loader is written as 232 bytes and data then starts at 0x200000E8.
       */
      protected boolean writeLoaderInSRAM(boolean optional) {
         boolean result=true;

         byte[] buf = new byte[0x100];
         int resId;
         if (optional) resId = getLoaderResIdOpt();
         else resId = getLoaderResId();

         if (resId==0){
            logError("Unknown which loader is need.");
            return false;
         }

         InputStream s = CGeneral.resources.openRawResource(resId);
         int len=0;
         boolean loadFailed=false;
         try{
            // One read into the 0x100 buffer, so the loader has to fit in 256 bytes.
            len = s.read(buf);
            if (len<=0) loadFailed = true;
         }catch (IOException ex){
            loadFailed = true;
         }
         try{
            s.close();
         }catch (IOException ex){
            // the loader bytes are already read
         }

         if (loadFailed){
            logError("Getting loader is failed.");
            return false;
         }

         logStr("Loader size is " + len, 1 );
         // Дополняем длину до кратной 4-м, чтобы операция копирования выполнялась успешно
         while ((len % 4)>0) len++;

         // Пишем стаб программирования в SRAM
         writeMemBlock(0x20000000, buf, len);

         // Every runFlashLoader call copies its data here.
         mLoaderDataAdr = 0x20000000 + len;
         reloadWatchDog();

         // The read-back compares every written byte, padding included; a difference returns false
         // without a log line.
         byte[] chk = new byte[len];
         readMemBlock(0x20000000, chk, len);
         boolean failed=false;
         for (int i=0; i<len; i++)
         {
            if (chk[i]!=buf[i])
            {
               failed = true;
               break;
            }
         }
         if (failed){
            result=false;
         }

         return result;
      }

      /**
       * Checks data copied to the loader buffer in 64-byte blocks and reports the first differing
       * 4-byte word. Only whole blocks are compared: len 200 checks 192 bytes.
       */
      protected boolean checkSramData(byte[] buf, int len){
         boolean result=true;
         boolean diffFound = false;
         logStr("SRAM check", LOG_LEVEL_GENERAL);
         int blocks = len / 64;
         byte[] temp = new byte[64];
         int addr=0;
         for (int block=0; block < blocks; block++)
         {
            addr = block * 64;
            readMemBlock(mLoaderDataAdr + addr, temp, 64);
            diffFound = false;
            for(int j=0; j<64; j++)
            {
               if (temp[j]!=buf[addr+j]){
                  diffFound = true;
                  break;
               }
            }
            if (diffFound)
            {
               int index=0;
               while ((temp[index]==buf[addr + index])&&(index<64)) index++;
               // The index is rounded down to a word: a first difference at 9 reports bytes 8 to
               // 11.
               int dwindex = index - (index % 4);
               mFinishMessage = "Difference in SRAM is found 0x" + YarConverter.DWordToHex(mLoaderDataAdr + addr + dwindex) + "\n";
               String memstr="";
               String local="";
               for (int j=dwindex; j<(dwindex+4); j++)
               {
                  local = local + " " + YarConverter.ByteToHex(buf[addr + j]);
                  memstr = memstr + " " + YarConverter.ByteToHex(temp[j]);
               }
               mFinishMessage = mFinishMessage + "in file:  " + local + "\n";
               mFinishMessage = mFinishMessage + "in sram: " + memstr + "\n";
               logStr(mFinishMessage, LOG_LEVEL_GENERAL);
               result = false;
               break;
            }
         }
         return result;
      }



      /**
       * Copies buf to the loader buffer (whole words with writeMemBlock, a tail of 1-3 bytes with
       * the 8-bit write), loads R0-R3 and PC, checks the Thumb bit, starts the core and waits up
       * to about 10 s for the loader to halt. Success also needs R2 to read 0 after the halt.
       */
      protected boolean runFlashLoader(int startWriteAddr, byte[] buf, int len) {
         int regIndex=0;
         int regValue=0;
         boolean failed = false;

         // Делим длину на часть, кратную 4-м байтам, и хвост
         int lenPure = len  & 0xfffffffc;
         // For len 11: lenPure is 8 and a 3-byte tail goes to mLoaderDataAdr + 8.
         int tail = len & 0x3;
         // The result is only logged; the run continues outside debug mode too.
         checkDebugMode();
         if (lenPure>0){
            if (!writeMemBlock(mLoaderDataAdr, buf, lenPure)) logStr("WARNING! writeMemBlock failed",LOG_LEVEL_GENERAL);
         }
         if (tail>0){
            byte[] tempBuf = new byte[4];
            for (int j=0; j<tail;j++) tempBuf[j] = buf[j + lenPure];
            WriteMemBlock8(mLoaderDataAdr + lenPure, tempBuf, tail);
         }
         reloadWatchDog();
         // Начинаем готовить к загрузке стабы записи, размещаем в регистрах ЦПУ необходимые данные
         String regName="";
         int regCount=0;

         // Получение количества записываемых единиц в зависимости от типа флеша,
         // в который идет запись

         switch (mDevice.FlashType) {
         // The count is in the unit each FlashType programs, rounded up: for len 10, type 1 counts
         // 5 halfwords, types 2, 3 and 5 count 3 words, types 4 and 6 count 2 double words. Other
         // types leave it 0.
         case 1:
            regCount = len >> 1;
            if (len % 2 > 0) { regCount++; }
            break;
         case 2:
         case 3:
         case 5:
            regCount = len >> 2;
            if (len % 4 > 0){ regCount++; }
            break;
         case 4:
         case 6:
            regCount = len >> 3;
            if (len % 8 > 0) { regCount++; }
            break;
         }
         if (regCount==0) logStr("WARNING! Count = 0",LOG_LEVEL_GENERAL);


         // Registers are written in the order R0, R1, R2, R3, PC, each read back up to 3 times;
         // the first failure stops the loop.
         for (int i=0; i<5; i++)
         {
            switch(i){
               case 0: // Load's Data Address (LDA)
                  regValue = mLoaderDataAdr;
                  regName = "R0: LoaderData Address";
                  regIndex=0;
                  break;
               case 1: // First Programmed Address (FPA)
                  regValue = startWriteAddr;
                  regName = "R1: Target Flash Address";
                  regIndex=1;
                  break;
               case 2: // Number of flash units to program (COUNT)
                  regValue = regCount;
                  regName = "R2: Count";
                  regIndex=2;
                  break;
               case 3: // Bank number
                  // Series 14 passes the bank in R3: an offset from 0x08000000 below FlashBankSize
                  // (0x100000, set by getFlashSize) is bank 0, so 0x08120000 is bank 1. Other
                  // series get 0.
                  if (mDevice.Series==14) {
                     int bankNumber = startWriteAddr - 0x08000000;
                     if (bankNumber<mDevice.FlashBankSize) bankNumber=0;
                     else bankNumber=1;
                     regValue = bankNumber;
                     regName = "R3: Bank number";
                     regIndex=3;
                  }else{
                     regValue = 0;
                     regName = "R3: 0";
                     regIndex=3;
                  }
                  break;
               case 4:
                  regName = "R15: pc register";
                  regIndex=15;
                  regValue=0x20000000;
                  break;
            }

            logStr("Write CPU Reg " + regName, LOG_LEVEL_STEP_INFO);
            failed = !writeCpuRegisterWithCheck(regIndex, regValue, 3);
            clearTempLogLevel();

            if (failed)
            {
               logError("Failed to write CPU register R" + Integer.toString(regIndex));
               break;
            }
         } // for цикл для записи значений в регистры

         if (failed) return false;

         // Проверка регистра xPSR
         int psr = readCpuRegister(16);
         // Bit 24 of xPSR is the Thumb bit; when it reads clear it is written once and read again,
         // and a second clear read aborts.
         if ((psr & 0x01000000)==0)
         {
            logStr("Check PSR register" ,LOG_LEVEL_GENERAL);
            logStr("Thumb state bit is not set. PSR = 0x" + YarConverter.DWordToHex(psr) ,LOG_LEVEL_GENERAL);
            logStr("Try to set Thumb state bit" ,LOG_LEVEL_GENERAL);
            writeCpuRegister(16, 0x01000000);
            psr = readCpuRegister(16);
            if ((psr & 0x01000000)==0)
            {
               logStr("Failed!" ,LOG_LEVEL_GENERAL);
               return false;
            }
         }
         
         // Проверка что процессор находится в состоянии halt
         logStr("Check core halted", LOG_LEVEL_STLINK_DATA);
         isCoreHalted2();

         // Выводим в лог значение регистра MPU_CTRL
         logStr("MPU_CTRL = 0x" + YarConverter.DWordToHex(readMemDWORD(ST_Link.REGISTER_MPU_CTRL)), LOG_LEVEL_STLINK_DATA);

         reloadWatchDog();

         // Начинаем выполнять стабы для записи
         if (mDevice.CpuCore==2)
         {
            // Отключаем SysTick
            writeMemDWORD(0xE000E010, 0x00);
         }
         // The core resumes at 0x20000000, the loader entry written into PC above.
         runCore();
         int waitCount;
         // 1000 polls 10 ms apart give about 10 s; Series 7 also reloads the watchdog on every
         // poll.
         for (waitCount=0; waitCount<1000; waitCount++)
         {
            SystemClock.sleep(10); // Ждем останова ЦПУ методом halt в течении 10 секунд
            if (isCoreHalted2()) break;
            if (mDevice.Series==7)
               reloadWatchDog();
         }
         
         if (waitCount>=1000)
         {
            logError("Processor is not halted");
            logStr("PC register = 0x" + YarConverter.DWordToHex(readCpuRegister(15)) ,LOG_LEVEL_GENERAL);
            readRccCSR(false);
            return false;
         } else{
            // R2 is read back into regCount; any non-zero value is failure.
            regCount = readCpuRegister(2);
            if (regCount!=0){
               logStr("Count reg R2 = 0x" + YarConverter.DWordToHex(regCount) ,LOG_LEVEL_GENERAL);
               return false;
            }
         }
         return true;
      }

   } // Class CWriteThread

    /**
     * Common frame of all tasks: run() sends ACTION_START, calls makeTask() and sends
     * ACTION_FINISH with its result and the messages the task collected. It also provides the
     * broadcast-based log, stage and progress helpers and the break handling.
     */
    private class CBaseThread extends Thread {
        protected int mId = 0;
        protected String mTaskCaption = "TaskCaption";
        protected String mFinishMessage = "";
        protected String mErrorString = "";
        protected String mWarningString = "";
        private int mResult;
        protected long mStartTick = 0;
        protected int mWarningCount = 0;
        /**
         * Set by breakOperation and polled by checkForBreaking and the SWO loop; nothing clears
         * it.
         */
        protected boolean mIsBreaked = false;
        protected boolean mIsBreakSupported = false;

        /**
         * The thread has no Runnable, so super.run() does nothing; the three steps then run in
         * order on this thread.
         */
        @Override
        public void run() {
            super.run();

            preTask();
            mResult = makeTask();
            postTask();
        }

        /**
         * Default does nothing and reports success (0); tasks override it and return 0 or 1.
         */
        public int makeTask() {
            return 0;
        }

        /**
         * Records the start tick that postTask turns into the execution time, then announces the
         * task id and whether it honours breaking.
         */
        public void preTask() {
            mStartTick = SystemClock.elapsedRealtime();

            Intent intent = new Intent(ACTION_START);
            intent.putExtra(EXTRA_TASK_ID, mId);
            intent.putExtra(EXTRA_TASK_BREAK_SUPPORTED, mIsBreakSupported);

            CGeneral.context.sendBroadcast(intent);
        }

        /**
         * Sent after every makeTask, failed or not, so each start broadcast has one finish. The
         * warning text is added only when at least one warning was set; the execution time is in
         * milliseconds of elapsedRealtime.
         */
        public void postTask() {
            long executionTime = SystemClock.elapsedRealtime() - mStartTick;

            Intent intent = new Intent(ACTION_FINISH);
            intent.putExtra(EXTRA_TASK_ID, mId);
            intent.putExtra(EXTRA_TASK_CAPTION, mTaskCaption);
            intent.putExtra(EXTRA_RESULT, mResult);
            intent.putExtra(EXTRA_FINISH_MESSAGE, mFinishMessage);
            intent.putExtra(EXTRA_ERROR_MESSAGE, mErrorString);
            intent.putExtra(EXTRA_WARNING_COUNT, mWarningCount);
            if (mWarningCount > 0) {
                intent.putExtra(EXTRA_WARNING_MESSAGE, mWarningString);
            }
            intent.putExtra(EXTRA_EXECUTION_TIME, executionTime);
            // Hook for subclasses to add extras before the finish broadcast.
            addPostTaskExtra(intent);

            CGeneral.context.sendBroadcast(intent);
        }

        protected void addPostTaskExtra(Intent intent) {
        }

        /**
         * True when either level is at data level, which makes sendData and getData dump their
         * bytes.
         */
        protected boolean isLogLevelData() {
            return ((mActiveLogLevel == LOG_LEVEL_STLINK_DATA) || (mTempLogLevel == LOG_LEVEL_STLINK_DATA));
        }

        protected void setTempLogLevel(int newLevel) {
            mTempLogLevel = newLevel;
        }

        protected void clearTempLogLevel() {
            mTempLogLevel = mActiveLogLevel;
        }

        /**
         * Only messages at or below one of the two levels are broadcast; with active level 1 a
         * level-3 message is dropped unless setTempLogLevel(3) is in effect.
         */
        protected void logStr(String str, int prority) {
            if ((prority <= mActiveLogLevel) || (prority <= mTempLogLevel)) {
                Intent intent = new Intent(ACTION_LOG_STR);
                intent.putExtra(EXTRA_LOG_STR, str);
                CGeneral.context.sendBroadcast(intent);
            }
        }

        /**
         * Level 0 with an 'ERROR! ' prefix.
         */
        protected void logError(String str) {
            logStr("ERROR! " + str, LOG_LEVEL_ALWAYS);
        }

        /**
         * Sends the whole stage: name, number, stage count and the progress maximum.
         */
        protected void updateStage(CTaskStage stage) {
            Intent in = new Intent(ACTION_SET_STAGE);
            in.putExtra(EXTRA_STAGE_NAME, stage.StageName);
            in.putExtra(EXTRA_STAGE_CURRENT, stage.No);
            in.putExtra(EXTRA_STAGE_NUMBER, stage.Max);
            in.putExtra(EXTRA_STAGE_PROGRESS_MAX, stage.ScrollMax);
            CGeneral.context.sendBroadcast(in);
        }

        /**
         * Position only; the maximum comes from updateStage or updateProgressMax.
         */
        protected void updateProgress(int progress) {
            Intent intent = new Intent(ACTION_PROGRESS);
            intent.putExtra(EXTRA_STAGE_PROGRESS_POS, progress);
            CGeneral.context.sendBroadcast(intent);
        }

        protected void updateProgressMax(int progressMax) {
            Intent intent = new Intent(ACTION_PROGRESS);
            intent.putExtra(EXTRA_STAGE_PROGRESS_MAX, progressMax);
            CGeneral.context.sendBroadcast(intent);
        }

        protected void clearFinishMessage() {
            mFinishMessage = "";
        }

        /**
         * Keeps only the last error; each call replaces the text.
         */
        protected void setErrorString(String errorString) {
            mErrorString = errorString;
            logStr(mErrorString, LOG_LEVEL_GENERAL);
        }

        protected void setWarningString(String warningString) {
            logStr("WARNING! " + warningString, LOG_LEVEL_GENERAL);
            // The count is raised after the test, so the first warning adds no newline: warnings
            // 'a' and 'b' give 'a\nb' with a count of 2.
            if (mWarningCount++ > 0) {
                mWarningString += "\n";
            }
            mWarningString += warningString;
        }

        public int getTaskId() { return mId; }

        /**
         * Only sets the flag; the task decides when to stop.
         */
        public void breakOperation() {
            logStr("break operation", LOG_LEVEL_GENERAL);
            mIsBreaked = true;
        }

        /**
         * Each call made while breaking also sets the finish message and logs it.
         */
        protected boolean checkForBreaking() {    // returns true if operation is breaking
            if (mIsBreaked) {
                mFinishMessage = CGeneral.getResString(R.string.str_result_break_operation);
                logStr(mFinishMessage, LOG_LEVEL_GENERAL);
            }
            return mIsBreaked;
        }

        // returns update mask for progress bar
        protected int getUpdateProgressMask(int stageSelectedSizeInBytes) {
            // Example: 4096 gives 32, the ORs spread it to 63, and progress is sent on every 64th
            // step; below 128 the mask is 0 and every step reports.
            int mask = stageSelectedSizeInBytes >> 7;    // (size/128) -> number of update events for progress bar
            mask |= mask>>1;
            mask |= mask>>2;
            mask |= mask>>4;
            mask |= mask>>8;
            mask |= mask>>16;   // => 2^x - 1
            return mask;
        }
    }

   /**
    * Probe command layer used by every task. Commands go out as 16-byte packets from mSendBuf on
    * the OUT endpoint and replies come into mGetBuf from the first IN endpoint; both buffers are
    * reused, so commands have to run one at a time. On top sit memory and register access, connect
    * and reset sequences, watchdog handling, flash unlock and lock, page and mass erase, option
    * byte and readout protection routines, each choosing registers by mDevice.FlashType and
    * Series.
    */
   private class CTaskThread extends CBaseThread {
      protected ST_Link.Version mStLinkVersion;
      /**
       * Set by getVersion; selects the longer status command in getLastRWStatus.
       */
      protected boolean mRwStatusVer2=false;
      /**
       * Cached by getFlashSize after the first non-zero result.
       */
      protected int mFlashSize=0;
      /**
       * Mass-erase wait in seconds for the generic massErase path, also used as the erase stage's
       * progress size.
       */
      protected int mFlashEraseWaitSecond;
      protected boolean mShowFinishMessage;
      /**
       * Command and reply buffers shared by every command; mSendBuf is cleared before most
       * commands.
       */
      protected byte[] mGetBuf;
      protected byte[] mSendBuf;

      static protected final int FLASH_ER_SECOND_DWORDS = 20;

      protected int mVoltage;
      protected CTaskStage mStage = new CTaskStage();
      /**
       * Chip description filled by checkChip through init(chipId, coreId).
       */
      protected CCpuDevice mDevice = new CCpuDevice();

      protected CWatchDogChecker mWatchDogChecker;

      /**
       * Enters debug mode and identifies the chip; a failed identification also sets the 'cannot
       * connect' finish message.
       */
      protected boolean connectToCpuSimple(){
         if (!enterDebugMode()) { return false; }
         if (!checkChip()){
            logError("Cannot connect to target CPU");
            mFinishMessage = CGeneral.getResString(R.string.str_result_cannot_connect);
            return false;
         }
         return true;
      }

      /**
       * Подключиться к процессору под сбросом, не стандартная процедура
       */
      protected boolean connectToCpuUnderReset(){
         logStr("Try connect under reset" ,LOG_LEVEL_GENERAL);

         // Leaves DFU mode (mode 0) or sends the extra command in mode 1, then holds reset low,
         // enters SWD, halts the core and sets DEMCR bit 0 before releasing reset, so the core is
         // halted when it leaves reset.
         switch (getCurrentMode(true)) {
            case 0:
               exitDfuMode(); break;
            case 1:
               sendMagic43(); break;
         }
         // NRST stays low during SWD entry and the halt setup; setNRST(1) releases it.
         setNRST(0);
         SystemClock.sleep(1);
         enterSwdMode();
         SystemClock.sleep(1);

         // DHCSR: останов ядра и включение отладки
         int dhcsr = 0xE000EDF0;
         writeMemDWORD(dhcsr, 0xA05F0003);
         SystemClock.sleep(1);
         readMemDWORD(dhcsr);
         // DEMCR: останов по сбросу
         writeMemDWORD(0xE000EDFC, 1);
         readMemDWORD(dhcsr);
         setNRST(1);
         SystemClock.sleep(1);
         clearTempLogLevel();
         // After the reset sequence the normal chip identification runs.
         return connectToCpuSimple();
      }

      /**
       * Chooses the connection: under reset when the setting asks for it or mIsMandatoryReset is
       * set, otherwise a plain connect with under-reset as fallback. Then it turns off watchdogs,
       * disables DMA and halts the core. sendVersion also reads the probe version, which decides
       * the register commands used later.
       */
      protected boolean connectToCpu(boolean sendVersion){
         if (sendVersion) getVersion(mStLinkVersion);
         
         CWriteFlashSettings settings = CWriteFlashSettings.getInstance();
         // || short-circuits, so connectToCpuSimple is tried only when neither flag forces the
         // reset path.
         if (settings.getConnectionUnderReset() || CAdapter.this.mIsMandatoryReset
                 || !connectToCpuSimple()) {
            CAdapter.this.mIsMandatoryReset = false;
            if (!connectToCpuUnderReset()) return false;
            // A successful retry clears the 'cannot connect' message a failed plain attempt left
            // behind.
            clearFinishMessage();
         }
         turnOffWatchdogs();
         disableDMA();
         logStr("forceDebug" ,LOG_LEVEL_GENERAL);
         if (!forceDebug()){return false;}
         return true;
      }

      /**
       * Every task starts with new buffers, a new version record and the default erase wait; only
       * the adapter's shared fields carry over between tasks.
       */
      public CTaskThread(){
         super();
         mRwStatusVer2 = false;
         mFlashSize = 0;
         mStLinkVersion = new ST_Link.Version();
         mGetBuf = new byte[32];
         mSendBuf = new byte[32];
         mFlashEraseWaitSecond = FLASH_ER_SECOND_DWORDS;
         mShowFinishMessage = false;
         mWatchDogChecker = new CWatchDogChecker();
      }


      /**
       * Little-endian: 0x12345678 becomes 78 56 34 12 at offset to offset + 3.
       */
      protected void copyDWORDToBuf(byte[] buffer, int offset, int param){
         for (int i = 0; i < 4; i++)
         {
            buffer[offset] = (byte)(param & 0xff);
            param >>= 8;
            offset++;
         }
      }

      /**
       * Inverse of copyDWORDToBuf; each byte is taken unsigned before shifting, so 78 56 34 12
       * gives 0x12345678.
       */
      protected int copyDWORDFromBuf(byte[] buffer, int offset){
         int Result = 0;
         for (int i = 0; i<4; i++)
         {
            Result |= YarConverter.ByteToUInt(buffer[offset]) << (8 * i);
            offset++;
         }
         return Result;
      }

      /**
       * One write through the debug command; true only when the first reply byte is 0x80.
       */
      protected boolean writeMemDWORD(int address, int value){
         clearSendBuf();
         mSendBuf[0] = ST_Link.COMMAND_DEBUG;
         mSendBuf[1] = ST_Link.DEBUG_APIV2_WRITEDEBUGREG;
         copyDWORDToBuf(mSendBuf, 2, address);
         copyDWORDToBuf(mSendBuf, 6, value);
         sendData(mSendBuf, 16, 10);
         getData(mGetBuf, 2,10);
         return (mGetBuf[0]==(byte)0x80);
      }

      /**
       * Tries up to 3 times and returns reply bytes 4-7 when the status byte is 0x80. After three
       * failures a last status of 0x1D falls back to a 4-byte block read; otherwise 0 is returned.
       */
      protected int readMemDWORD(int address){
         clearSendBuf();
         mSendBuf[0] = ST_Link.COMMAND_DEBUG;
         mSendBuf[1] = ST_Link.DEBUG_APIV2_READDEBUGREG;
         copyDWORDToBuf(mSendBuf, 2, address);

         byte status=0;
         int value;
         for (int i=0;i<3;i++)
         {
            sendData(mSendBuf, 16, 10);
            if (getData(mGetBuf, 8, 10))
            {
               status = mGetBuf[0];
               if (status==(byte)0x80){
                  value = copyDWORDFromBuf(mGetBuf, 4);
                  return value;
               }
            }
            else SystemClock.sleep(1);
         }  // for

         if (status == (byte)0x1D)
         {
            byte[] buf = new byte[4];
            if (readMemBlock(address, buf, 4))
               return copyDWORDFromBuf(buf, 0);
         }

         return 0;
      }


      /**
       * Очистка буфера для посылки данных
       */
      protected void clearSendBuf(){
         for (int i = 0; i < mSendBuf.length; i++)
            mSendBuf[i] = 0;
      }

      /**
       * Запись содержимого регистра CPU ЦПУ методом halt.
       *
       * @param RegIndex индекс регистра которому делаем запись значения.
       * @param value значение в частности адрес, который пишем в программный счетчик PC
       */
      protected void writeCpuRegister(int RegIndex, int value){
         // Single attempt: the 16-byte reply is read but not checked. The command code depends on
         // the probe version from getVersion.
         mSendBuf[0]=ST_Link.COMMAND_DEBUG;
         if (mStLinkVersion.stlink_v>=2)
            mSendBuf[1]=ST_Link.DEBUG_APIV2_WRITEREG;
         else mSendBuf[1]=ST_Link.DEBUG_WRITEREG;
         mSendBuf[2]=(byte)RegIndex;
         copyDWORDToBuf(mSendBuf, 3, value);
         sendData(mSendBuf, 16, 1);
         getData(mGetBuf, 16, 5);
      }

      protected void readAllCpuRegisters(){
         clearSendBuf();
         byte[] buf = new byte[64];
         mSendBuf[0]=ST_Link.COMMAND_DEBUG;
         mSendBuf[1]=ST_Link.DEBUG_APIV2_READALLREGS;
         sendData(mSendBuf, 8, 10);
         getData(buf, 8*4, 20);
      }

      /**
       * Чтение содержимого регистра CPU ЦПУ методом halt.
       *
       * @param regIndex индекс регистра содержимое которого нужно считать
       */
      protected int readCpuRegister(int regIndex){
         // Probes of version 2 or later return the value at reply offset 4, older ones at 0.
         // Returns -1 after three failed reads.
         clearSendBuf();
         int value;
         int ofs=0;
         mSendBuf[0]=ST_Link.COMMAND_DEBUG;
         if (mStLinkVersion.stlink_v>=2)
         {
            mSendBuf[1]=ST_Link.DEBUG_APIV2_READREG;
            ofs=4;
         }else mSendBuf[1]=ST_Link.DEBUG_READREG;
         mSendBuf[2]=(byte)regIndex;
         for (int i=0;i<3;i++)
         {
            sendData(mSendBuf, 16, 10);
            if (getData(mGetBuf, 16,10))
            {
               value = copyDWORDFromBuf(mGetBuf, ofs);
               return value;
            }
         }
         return -1;
      }

      /**
       * Запись содержимого регистра CPU ЦПУ методом halt с последующим проверкой результата.
       *
       * @param regIndex индекс регистра которому пишем содержимое
       * @param value значение в частности адрес, который пишем в программный счетчик PC
       * @param tries количество попыток записи с проверкой
       */
      protected boolean writeCpuRegisterWithCheck(int regIndex, int value, int tries){

         // Writes, then reads the register back and compares, up to tries times and at least once;
         // true on the first match.
         int wcmd=0;
         int rcmd=0;
         int ofs=0;

         if (mStLinkVersion.stlink_v>=2)
         {
            wcmd = ST_Link.DEBUG_APIV2_WRITEREG;
            rcmd = ST_Link.DEBUG_APIV2_READREG;
            ofs=4;
         }else
         {
            wcmd = ST_Link.DEBUG_WRITEREG;
            rcmd = ST_Link.DEBUG_READREG;
         }


         if (tries<1) tries=1;
         for (int i=0;i<tries;i++)
         {
            clearSendBuf();
            mSendBuf[0]=ST_Link.COMMAND_DEBUG;
            mSendBuf[1]=(byte)wcmd;
            mSendBuf[2]=(byte)regIndex;
            copyDWORDToBuf(mSendBuf, 3, value);
            sendData(mSendBuf, 16, 10);
            getData(mGetBuf, 16, 10);

            clearSendBuf();
            mSendBuf[0]=ST_Link.COMMAND_DEBUG;
            mSendBuf[1]=(byte)rcmd;
            mSendBuf[2]=(byte)regIndex;

            sendData(mSendBuf, 16, 10);
            if (getData(mGetBuf, 16, 10))
            {
               int regValue = copyDWORDFromBuf(mGetBuf, ofs);
               if (regValue==value) return true;
            }
         }
         return false;
      }

      /**
       * Decodes the first six reply bytes: the probe version is the high nibble of byte 0, the
       * JTAG version the low nibble of byte 0 followed by the top two bits of byte 1, and the SWIM
       * version the low 6 bits of byte 1. Bytes 0x26 0x80 give versions 2, 26 and 0.
       */
      protected void getVersion(ST_Link.Version version){
         clearSendBuf();
         mSendBuf[0]=ST_Link.COMMAND_GET_VERSION;
         sendData(mSendBuf, 16, 5);
         getData(mGetBuf, 16, 10);
         version.stlink_v = (mGetBuf[0] & 0xF0) >> 4;
         version.jtag_v = ((mGetBuf[0] & 0xF) << 2) | ((mGetBuf[1] & 0xC0) >> 6);
         version.swim_v = mGetBuf[1] & 0x3F;
         version.st_vid = (mGetBuf[3] << 8) | YarConverter.ByteToUInt(mGetBuf[2]);
         version.stlink_pid = (mGetBuf[5] << 8) | mGetBuf[4];

         logStr("St-Link version:", LOG_LEVEL_GENERAL);
         logStr("  st_vid = 0x" + YarConverter.DWordToHex(version.st_vid), LOG_LEVEL_GENERAL);
         logStr("  stlink_pid = 0x" + YarConverter.DWordToHex(version.stlink_pid), LOG_LEVEL_GENERAL);
         logStr("  stlink_version = 0x" + YarConverter.DWordToHex(version.stlink_v), LOG_LEVEL_GENERAL);
         logStr("  jtag version = 0x" + YarConverter.DWordToHex(version.jtag_v), LOG_LEVEL_GENERAL);
         logStr("  swim version = 0x" + YarConverter.DWordToHex(version.swim_v), LOG_LEVEL_GENERAL);

         // A reported version 0 is treated as 2. The long status form is used for version 3, or
         // version 2 with JTAG version 15 or more, since && binds tighter than ||.
         if (version.stlink_v==0) version.stlink_v=2;
         mRwStatusVer2 =(version.stlink_v==3)||(version.stlink_v==2)&&(version.jtag_v>=15);
      }

      /**
       * Logs the mode name when it is not debug.
       */
      protected boolean checkDebugMode(){
         int mode = getCurrentMode(false);
         if (mode==ST_Link.STLINK_DEV_DEBUG_MODE) return true;
         logStr("Current mode is not debug! It is " + getModeName(mode), LOG_LEVEL_GENERAL);
         return false;
      }

      protected String getModeName(int mode){
         String curMode;
         switch(mode) {
            case ST_Link.STLINK_DEV_DFU_MODE:
               curMode = "dfu";
               break;
            case ST_Link.STLINK_DEV_MASS_MODE:
               curMode = "mass";
               break;
            case ST_Link.STLINK_DEV_DEBUG_MODE:
               curMode = "debug";
               break;
            default:

               curMode = "unknown (" + Integer.toString(mode) + ")";
         }
         return curMode;
      }

      /**
       * The mode is the first reply byte. Only bytes 0 and 1 are set, and timeout 0 means the
       * default 1000 ms.
       */
      protected int getCurrentMode(boolean show){
         mSendBuf[0]=ST_Link.COMMAND_GET_CURRENT_MODE; // Get current mode command
         mSendBuf[1]=0;
         sendData(mSendBuf, 16, 0);
         getData(mGetBuf, 2, 10);
         int curMode = mGetBuf[0];
         String mode = getModeName(curMode);
         if (show){
            logStr("CurrentMode is " + mode, LOG_LEVEL_GENERAL);
         }
         return curMode;
      }

      /**
       * action 0 holds the target in reset and 1 releases it, as connectToCpuUnderReset uses them.
       */
      protected void setNRST(int action) {
         clearSendBuf();
         mSendBuf[0] = ST_Link.COMMAND_DEBUG;
         mSendBuf[1] = ST_Link.DEBUG_APIV2_DRIVE_NRST;
         mSendBuf[2] = (byte)action;
         sendData(mSendBuf, 16, 10);
         getData(mGetBuf, 16, 10);
      }
      
      protected void sendMagic43(){
         clearSendBuf();
         mSendBuf[0] = ST_Link.COMMAND_DEBUG;
         mSendBuf[1] = ST_Link.DEBUG_MAGIC_43;
         sendData(mSendBuf, 16, 0);
         getData(mGetBuf, 16, 1);
      }

      /**
       * Waits 1 ms, then asks for the status of the last memory transfer, up to 3 times; the long
       * form reads 12 bytes, the short one 2. Returns the first byte unsigned, where callers take
       * 0x80 as success.
       */
      private int getLastRWStatus(){
         SystemClock.sleep(1);
         int size=2;
         int cmd=ST_Link.DEBUG_APIV2_GETLASTRWSTATUS;
         if (mRwStatusVer2){
            size = 12;
            cmd = ST_Link.DEBUG_APIV2_GETLASTRWSTATUS2;
         }
         mSendBuf[0] = ST_Link.COMMAND_DEBUG;
         mSendBuf[1] = (byte)cmd;

         for (int i=0;i<3;i++)
         {
            sendData(mSendBuf, 16, 10);
            if (getData(mGetBuf, size, 20)) break;
         }
         return CTools.ByteToUInt(mGetBuf[0]);
      }

      /**
       * Sends an int as a 4-byte little-endian block.
       */
      protected boolean writeMemIntAsBlock(int address, int value){
         byte[] bytes = new byte[4];
         copyDWORDToBuf(bytes, 0, value);
         return writeMemBlock(address, bytes, 4);
      }

      /**
       * Sends the header packet, then the data as a second transfer, and reads the last-transfer
       * status; true only for 0x80. The data timeout grows by 30 ms per full 512 bytes, and when
       * nothing was sent it waits half that before asking for the status.
       */
      protected boolean writeMemBlock(int address, byte[] data, int len){
         clearSendBuf();
         mSendBuf[0] = ST_Link.COMMAND_DEBUG;
         mSendBuf[1] = ST_Link.DEBUG_WRITEMEM32;
         copyDWORDToBuf(mSendBuf, 2, address);
         copyDWORDToBuf(mSendBuf, 6, len);
         sendData(mSendBuf, 16, 10);
         // len 2048 gives 30 * (4 + 1) = 150 ms.
         int delay = 30 * ((len >> 9) + 1);
         int bytesSended = sendData(data, len, delay);
         if (bytesSended <= 0) SystemClock.sleep(delay >> 1);
         int status = getLastRWStatus();
         return (status == 0x80);
      }


        /**
         * Writes bytes with the 8-bit command, as runFlashLoader does for its 1-3 byte tail; no
         * status is read.
         */
        protected void WriteMemBlock8(int dwAddr, byte[] pBuf, int dwLen) {
            clearSendBuf();
            mSendBuf[0] = ST_Link.COMMAND_DEBUG;
            mSendBuf[1] = ST_Link.DEBUG_WRITEMEM_8BIT;
            copyDWORDToBuf(mSendBuf, 2, dwAddr);
            copyDWORDToBuf(mSendBuf, 6, dwLen);
            sendData(mSendBuf, 16, 0);
            sendData(pBuf, dwLen, 5);
        }

        /**
         * For an unaligned start it reads the word holding the start address, copies that word's
         * remaining bytes, then reads the rest aligned from the next word. For 0x08000002 and 8
         * bytes, 2 bytes come from the word at 0x08000000 and 6 from 0x08000004.
         */
        protected boolean readMemBlock(int dwAddr, byte []pData, int dwLen)
        {
            // if address not aligned to 4 bytes
            if ((dwAddr & 0x00000003) != 0)
            {
                int dw_head_addr = dwAddr & 0xFFFFFFFC;

                byte[] data = new byte[4];
                if (readMemBlockAligned(dw_head_addr, data, 4) == false)
                    return false;
                int head_len = 4 - (dwAddr - dw_head_addr);
                // copy from buffer
                System.arraycopy(data, dwAddr - dw_head_addr, pData, 0, head_len);

                int tail_len = dwLen - head_len;
                if (tail_len > 0)
                {
                    // The buffer is 4 bytes longer because readMemBlockAligned rounds the length
                    // up to a multiple of 4 and reads that many bytes.
                    data = new byte[tail_len + 4];
                    if (readMemBlockAligned(dw_head_addr + 4, data, tail_len) == false)
                        return false;
                    System.arraycopy(data, 0, pData, head_len, tail_len);
                }
            }
            else
                return readMemBlockAligned(dwAddr, pData, dwLen);
            return true;
        }

        protected boolean readMemBlockAligned(int dwAddr, byte []pData, int dwLen) {
            // The length is rounded up to a multiple of 4, so pData needs room for it: 6 becomes
            // 8.
            if ((dwLen % 4) != 0)
                dwLen += (4 - (dwLen % 4));

            clearSendBuf();
            mSendBuf[0] = ST_Link.COMMAND_DEBUG;
            mSendBuf[1] = ST_Link.DEBUG_READMEM32;
            copyDWORDToBuf(mSendBuf, 2, dwAddr);
            copyDWORDToBuf(mSendBuf, 6, dwLen);

            boolean res = false;
            for (int i = 0; i < 3; i++) {
                sendData(mSendBuf, 16, 10);
                // timeout grows with every 512 bytes requested
                if (getData(pData, dwLen, 30 * (1 + (dwLen >> 9)))) {
                    res = true;
                    break;
                } else {
                    SystemClock.sleep(1L);
                }
            }

            // The status is fetched, but only the data read decides the result.
            getLastRWStatus();
            return res;
        }

        private void exitDfuMode() {
            mSendBuf[0] = ST_Link.COMMAND_DFU;
            mSendBuf[1] = 0x07;
            sendData(mSendBuf, 16, 0);
        }

        private void enterSwdMode() {
            clearSendBuf();
            mSendBuf[0] = ST_Link.COMMAND_DEBUG;
            mSendBuf[1] = ST_Link.DEBUG_APIV2_ENTER;
            mSendBuf[2] = ST_Link.DEBUG_ENTER_SWD;
            sendData(mSendBuf, 16, 10);
            getData(mGetBuf, 16, 10);
        }

        protected boolean enterDebugMode() {
            int mode = getCurrentMode(true);
            // DFU mode is left first, then debug mode is the goal; SWD entry is attempted at most
            // twice.
            if (mode == ST_Link.STLINK_DEV_DFU_MODE) {
                logStr("Exit dfu mode", LOG_LEVEL_GENERAL);
                exitDfuMode();
                mode = getCurrentMode(true);
            }
            if (mode != ST_Link.STLINK_DEV_DEBUG_MODE) {
                logStr("Enter debug mode", LOG_LEVEL_GENERAL);
                enterSwdMode();
                mode = getCurrentMode(true);
                if (mode != ST_Link.STLINK_DEV_DEBUG_MODE) {
                    // try the next time shot
                    logStr("Enter debug mode shot 2", LOG_LEVEL_GENERAL);
                    enterSwdMode();
                    mode = getCurrentMode(true);
                    if (mode != ST_Link.STLINK_DEV_DEBUG_MODE) {
                        // Older probes (version below 2, or version 2 with JTAG version under 28)
                        // get the 'no debug mode' message, newer ones 'cannot connect'.
                        if ((mStLinkVersion.stlink_v < 2) || ((mStLinkVersion.stlink_v == 2) && (mStLinkVersion.jtag_v < 28))) {
                            setErrorString(CGeneral.getResString(R.string.str_error_no_debug_mode));
                        }
                        else {
                            setErrorString(CGeneral.getResString(R.string.str_result_cannot_connect));
                        }
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Finds the RAM size by writing a fixed pattern to the last word of each candidate and
         * reading it back, halving from maxRamSize until it matches. With 16 KiB it probes
         * 0x20003FFC, 0x20001FFC, then 0x20000FFC; if none matches it returns 0x800 without
         * probing that size.
         */
        protected int checkRAM(int maxRamSize)
        {
            int addr, found = 0x800;
            int ramSize = maxRamSize;
            // probe the last word of each candidate RAM size, halving it each time
            while (ramSize > 0x800)
            {
                addr = 0x20000000 + ramSize - 4;
                writeMemDWORD(addr, 0x0F2D4B69);
                if (readMemDWORD(addr) == 0x0F2D4B69)
                {
                    found = ramSize;
                    break;
                }
                ramSize >>= 1;
            }
            return found;
        }

        /**
         * Main option register per FlashType: types 1, 2 and 4 use FLASH_OBR, 3 uses FLASH_OPTCR,
         * 5 and 6 fixed addresses; 0 for any other type.
         */
        protected int getOptionBytesAddress() {
            int addr = 0;
            switch (mDevice.FlashType)
            {
                case 1:
                    addr = mDevice.RegAdr_FLASH_OBR;
                    break;
                case 2:
                    addr = mDevice.RegAdr_FLASH_OBR;
                    break;
                case 3:
                    addr = mDevice.RegAdr_FLASH_OPTCR;
                    break;
                case 4:
                    addr = mDevice.RegAdr_FLASH_OBR;
                    break;
                case 5:
                    addr = 0x5200201C;
                    break;
                case 6:
                    addr = 0x40022040;
                    break;
            }
            return addr;
        }

        /**
         * True means protected. Type 1: bit 1 set; types 2 and 4: low byte not 0xAA; types 3 and
         * 5: bits 8-15 not 0xAA; type 6: low byte neither 0xAA nor 0x55. Types without an address,
         * and unknown types, read as unprotected.
         */
        protected boolean checkReadProtection() {
            logStr("check readout protection", LOG_LEVEL_GENERAL);
            int addr, data;
            addr = getOptionBytesAddress();
            if (addr == 0) {
                logStr("exit without checking", LOG_LEVEL_GENERAL);
                return false;
            }
            data = readMemDWORD(addr);
            switch (mDevice.FlashType) {
                case 1:
                    if ((data & 0x2) != 0)
                        return true;
                    break;
                case 2:
                case 4:
                    data &= 0xFF;
                    if (data != 0xAA)
                        return true;
                    break;
                case 3:
                case 5:
                    data = (data >> 8) & 0xFF;
                    if (data != 0xAA)
                        return true;
                    break;
                case 6:
                    data &= 0xFF;
                    if ((data != 0xAA) && (data != 0x55))
                        return true;
                    break;
            }

            return false;
        }

        /**
         * Sets isDualBankActive, and for some chips the page or bank size, from the flash size and
         * an option bit chosen by Series or chip id. The first matching branch wins; when none
         * matches nothing changes and nothing is logged.
         */
        protected void checkDualBank() {
            int chip_id = mDevice.getChipId();
            int flash_size = mDevice.getFlashSize();
            // Series 12 parts of 128 KiB or less keep the flag's earlier value.
            if ((mDevice.Series == 12) && (mDevice.isDualBank))
            {
                if (flash_size > 0x00020000)
                {
                    int data = readMemDWORD(getOptionBytesAddress());
                    mDevice.isDualBankActive = (data & 0x00200000) != 0;
                }
            }
            else if (mDevice.Series == 11)
            {
                int data = readMemDWORD(getOptionBytesAddress());
                // Series 11: 256 KiB parts test bit 21, others bit 22; dual bank means 2 KiB
                // pages, single bank 4 KiB.
                int masked = flash_size == 0x00040000 ? 0x00200000 : 0x00400000;
                mDevice.isDualBankActive = ((data & masked) != 0);
                mDevice.FlashPageSize = mDevice.isDualBankActive ? 0x00000800 : 0x00001000;
            }
            else if (mDevice.Series == 18)
            {
                if (flash_size == 0x00100000)
                {
                    int data = readMemDWORD(getOptionBytesAddress());
                    mDevice.isDualBankActive = (data & 0x00200000) != 0;
                }
                else
                    mDevice.isDualBankActive = true;
            }
            else if (chip_id == 0x469)
            {
                // Chip 0x469 tests bit 22: single bank sets 4 KiB pages, dual bank splits the
                // flash into two banks of half the size.
                int data = readMemDWORD(getOptionBytesAddress());
                mDevice.isDualBankActive = (data & 0x00400000) != 0;
                if (!mDevice.isDualBankActive)
                    mDevice.FlashPageSize = 0x00001000;
                else
                    mDevice.FlashBankSize = flash_size >> 1;
            }
            else if (chip_id == 0x451)
            {
                int data = readMemDWORD(getOptionBytesAddress());
                // Chip 0x451 is dual bank when bit 29 is clear.
                mDevice.isDualBankActive = (data & 0x20000000) == 0;
            }
            else if ((chip_id == 0x419) || (chip_id == 0x434))
            {
                // Chips 0x419 and 0x434: 2 MiB is always dual bank, 1 MiB follows bit 30, other
                // sizes keep the flag.
                if (flash_size == 0x00200000)
                    mDevice.isDualBankActive = true;
                else if (flash_size == 0x00100000)
                {
                    int data = readMemDWORD(getOptionBytesAddress());
                    mDevice.isDualBankActive = ((data & 0x40000000) != 0);
                }
            }
            else if (mDevice.Series == 10)
            {
                int option = readMemDWORD(getOptionBytesAddress());
                // Series 10: chip 0x471 at 512 KiB and 0x470 at 1 MiB test bit 21, all others bit
                // 22; pages are 4 KiB in dual bank, 8 KiB in single bank.
                if (((chip_id == 0x471) && (flash_size == 0x00080000)) || ((chip_id == 0x470) && (flash_size == 0x00100000)))
                    mDevice.isDualBankActive = (option & 0x00200000) != 0;
                else
                    mDevice.isDualBankActive = (option & 0x00400000) != 0;
                mDevice.FlashPageSize = mDevice.isDualBankActive ? 0x00001000 : 0x00002000;
            }
            else if ((mDevice.Series == 14) && (mDevice.isDualBank))
            {
                // Series 14 with dual-bank support is dual whenever flash exceeds 128 KiB.
                mDevice.isDualBankActive = flash_size > 0x00020000;
            }
            else
                return;
            logStr(mDevice.isDualBankActive ? "Flash memory in dual bank mode" : "Flash memory in single bank mode", LOG_LEVEL_GENERAL);
        }

        /**
         * Identifies the chip: a core id or chip id of 0 means no target and returns false;
         * otherwise it initialises mDevice, reads the target voltage, the flash size and the bank
         * mode. getFlashSize and checkDualBank read mDevice fields that init sets, so the order
         * matters.
         */
        protected boolean checkChip() {
            int coreId = getCoreId();
            logStr(String.format("CoreId: 0x%04X", coreId), LOG_LEVEL_GENERAL);
            if (coreId == 0)
                return false;
            int chipId = getChipId();
            logStr(String.format("ChipId: 0x%04X", chipId), LOG_LEVEL_GENERAL);
            if (chipId == 0)
                return false;
            mDevice.init(chipId, coreId);
            logStr("Series: " + mDevice.getSeriesString(), LOG_LEVEL_GENERAL);
            mVoltage = getTargetVoltage();
            logStr("Voltage is " + mVoltage, LOG_LEVEL_GENERAL);
            getFlashSize();
            checkDualBank();
            return true;
        }

        /**
         * Throttled reload for loops: reloads only when 20 ms or more have passed since the last
         * reload.
         */
        protected void checkWatchDog() {
            if (mWatchDogChecker.checkResetUrgency())
                reloadWatchDog();
        }

        /**
         * Writes 0xAAAA to one watchdog register (another address for Series 14). Other series
         * also compare the low 7 bits of the registers at 0x40002C00 and 0x40002C04 and write 0xFE
         * to the first when its value is lower. Restarts the throttle timer.
         */
        protected void reloadWatchDog() {
            if (mDevice.Series == 14) {
                writeMemDWORD(0x58004800, 0xAAAA);
            }
            else {
                writeMemDWORD(0x40003000, 0xAAAA);
                int pre = readMemDWORD(0x40002C04) & 0x7F;
                if ((readMemDWORD(0x40002C00) & 0x7F) < pre) {
                    writeMemDWORD(0x40002C00, 0xFE);
                }
            }
            mWatchDogChecker.reset();
        }

        /**
         * Sends the probe's system reset command; no reply is read.
         */
        private void Reset() {
            mSendBuf[0] = ST_Link.COMMAND_DEBUG;
            mSendBuf[1] = ST_Link.DEBUG_RESETSYS;
            sendData(mSendBuf, 16, 0);
        }

        protected void sysReset() {
            // request a system reset through the AIRCR register
            writeMemDWORD(0xE000ED0C, 0x05FA0004);
            SystemClock.sleep(1L);
            // The watchdog freeze bits are set again after each reset issued here.
            turnOffWatchdogs();
        }

        /**
         * Resets the target and, if it comes out halted, clears DEMCR bit 0 (the bit
         * connectToCpuUnderReset sets) and resumes the core so the program runs.
         */
        protected void finishReset() {
            logStr("Reset", LOG_LEVEL_GENERAL);
            sysReset();
            SystemClock.sleep(1L);
            if (isCoreHalted2()) {
                int data = readMemDWORD(0xE000EDFC);
                if ((data & 0x1) != 0)
                    writeMemDWORD(0xE000EDFC, data & (~0x1));
                logStr("Core is halted", LOG_LEVEL_GENERAL);
                runCore();
            }
        }

        protected void printRegValue(String name, int value) {
            logStr(String.format("Register %1$s = 0x%2$08X", name, value), LOG_LEVEL_GENERAL);
        }

        protected void printSetRegValue(String name, int value) {
            logStr(String.format("Set register %1$s = 0x%2$08X", name, value), LOG_LEVEL_GENERAL);
        }

        protected void printCpuRegValue(String name, int value) {
            logStr(String.format("CPU reg %1$s = 0x%2$08X", name, value), LOG_LEVEL_GENERAL);
        }

        /**
         * Logs RCC_CSR; with needReset it also sets bit 24.
         */
        protected void readRccCSR(boolean needReset) {
            int value = readMemDWORD(0x40021024);
            printRegValue("RCC_CSR", value);
            if (needReset) {
                writeMemDWORD(0x40021024, value | 0x01000000);
            }
        }

        /**
         * Up to 3 tries; 0 when all fail, which checkChip treats as no target.
         */
        private int getCoreId() {
            int dwData = 0;

            mSendBuf[0] = ST_Link.COMMAND_DEBUG;
            mSendBuf[1] = ST_Link.DEBUG_READCOREID;
            for (int i = 0; i < 3; i++) {
                sendData(mSendBuf, 16, 0);
                if (getData(mGetBuf, 16, 5)) {
                    dwData = copyDWORDFromBuf(mGetBuf, 0);
                    break;
                }
            }
            return dwData;
        }

        private int getChipId() {
            // candidate ID code registers, tried in order until one returns a non-zero id
            int[] caChipIdRegs = {
                    0xE0042000,
                    0x40015800,
                    0x5C001000,
                    0xE0044000
            };
            int dwChipId = 0;
            int dwData0;
            for (int i = 0; i < caChipIdRegs.length; i++) {
                dwData0 = readMemDWORD(caChipIdRegs[i]);
                // Only the low 12 bits form the id; a register that gives 0 moves on to the next
                // address.
                dwChipId = dwData0 & 0x00000FFF;
                if (dwChipId != 0)
                    break;
            }
            return dwChipId;
        }

        /**
         * Reads the size register, in KiB, once and caches the byte count in mFlashSize. An
         * address with bit 1 set has the value in the upper half of the word. Chip 0x416, and
         * 0x427 reading 0, count as 128 KiB; 0x429 uses only the low byte; 0x436 is 384 KiB when 0
         * and 256 KiB otherwise. A reading of 512 gives 524288 bytes.
         */
        protected int getFlashSize() {
            if (mFlashSize > 0)
                return mFlashSize;

            logStr("Flash size getting", LOG_LEVEL_GENERAL);
            int dwAddr = mDevice.RegAdr_FLASH_SIZE;
            int dwData = readMemDWORD(dwAddr);
            if ((dwAddr & 0x2) > 0)
                dwData = dwData >> 16;
            int nSize = dwData & 0x0000FFFF;
            int chip_id = mDevice.getChipId();
            if ((chip_id == 0x416) || ((chip_id == 0x427) && (nSize == 0)))
            {
                mFlashSize = 128 * 1024;
            }
            else if (chip_id == 0x429) {
                mFlashSize = (nSize & 0x000000FF) * 1024; // only first byte
            }
            else if (chip_id == 0x436) {
                if (nSize == 0)
                    mFlashSize = 0x00060000;
                else
                    mFlashSize = 0x00040000;
            }
            else {
                mFlashSize = nSize * 1024;
            }

            logStr("Flash size = " + Integer.toString(mFlashSize / 1024) + " KBytes", LOG_LEVEL_GENERAL);

            mDevice.setFlashSize(mFlashSize);
            // Series 14 banks are 1 MiB; chip 0x469 with the dual bank active gets half the flash
            // per bank.
            if (mDevice.Series == 14)
                mDevice.FlashBankSize = 0x00100000;

            if ((chip_id == 0x469) && (mDevice.isDualBankActive))
                mDevice.FlashBankSize = mFlashSize >> 1;

            return mFlashSize;
        }

        /**
         * FlashTypes 1 to 6 support page erase; any other type does not.
         */
        protected boolean isPageEraseSupported() {
            if (mDevice.FlashType == 3)
                return true;
            if (mDevice.FlashType == 2)
                return true;
            if (mDevice.FlashType == 1)
                return true;
            if (mDevice.FlashType == 4)
                return true;
            if (mDevice.FlashType == 6)
                return true;
            return (mDevice.FlashType == 5);
        }

        protected void printPageInfo() {
            logStr("PageInfo:", LOG_LEVEL_GENERAL);
            int count = sPageInfo.getCount();
            logStr("page count: " + Integer.toString(count), LOG_LEVEL_GENERAL);
            for (int i = 0; i < count; i++) {
                logStr("p" + Integer.toString(i) + ": " + sPageInfo.getPage(i).toString(), LOG_LEVEL_GENERAL);
            }
        }

        /**
         * Rebuilds sPageInfo from the flash size and FlashPageSize. Dual bank splits the size into
         * two banks; FlashType 3 uses sectors of growing size instead of one page size.
         */
        protected void fillPageInfo() {
            sPageInfo.clear();
            int flash_size = getFlashSize();
            int page_size = mDevice.FlashPageSize; // size of one page

            int total_bytes_count = mFlashSize;
            int bank_count = 1;
            if (mDevice.isDualBankActive) {
                bank_count = 2;
                total_bytes_count = flash_size >> 1;
            }

            // Series 6 chip 0x449, and 0x451 in single bank, use the doubled sector sizes.
            boolean isSingleMap = false;
            if (mDevice.Series == 6) {
                int chip_id = mDevice.getChipId();
                if (chip_id == 0x449)
                    isSingleMap = true;
                else if (chip_id == 0x451)
                    isSingleMap = !mDevice.isDualBankActive;
            }

            int bank1BaseAddr = 0x08000000;
            int cur_page_size = page_size;

            for (int i_bank = 0; i_bank < bank_count; i_bank++) {
                int i_page = 0;
                // Bank 1 normally starts right after bank 0; Series 13 and 14 use fixed bases, and
                // Series 12 numbers its bank-1 pages from 256.
                if (i_bank == 1) {
                    bank1BaseAddr = 0x08000000 + total_bytes_count;
                    if (mDevice.Series == 13)
                        bank1BaseAddr = 0x08040000;
                    if (mDevice.Series == 12)
                        i_page = 256;
                    if (mDevice.Series == 14)
                        bank1BaseAddr = 0x08100000;
                }

                int curAddr = 0;
                while (curAddr < total_bytes_count) {
                    // sectors of different sizes
                    if (mDevice.FlashType == 3) {
                        // Sizes: 4 x 16 KiB, 1 x 64 KiB, then 128 KiB, each doubled for the single
                        // map. Past index 11 the last size is kept. A 1 MiB single-bank chip gets
                        // 4 x 16 + 64 + 7 x 128 KiB = 12 sectors.
                        if (isSingleMap) {
                            if (i_page < 4)
                                cur_page_size = 32 * 1024;
                            else if (i_page < 5)
                                cur_page_size = 128 * 1024;
                            else if (i_page < 12)
                                cur_page_size = 256 * 1024;
                        } else {
                            if (i_page < 4)
                                cur_page_size = 16 * 1024;
                            else if (i_page < 5)
                                cur_page_size = 64 * 1024;
                            else if (i_page < 12)
                                cur_page_size = 128 * 1024;
                        }
                    }

                    sPageInfo.addPage(bank1BaseAddr + curAddr, cur_page_size, i_bank, i_page);
                    curAddr += cur_page_size;
                    i_page++;
                }
            }
        }

        /**
         * Series 5 and 9 set bits 11 and 12 at 0xE0042008; Series 7 and 12 first set one bit in a
         * register chosen by series, then bits 11 and 12 at 0x40015808. All writes are
         * read-modify-write, so other bits stay as they were.
         */
        protected void turnOffWatchdogs() {
            if ((mDevice.Series == 5) || (mDevice.Series == 9)) {
                writeMemDWORD(0xE0042008,
                        readMemDWORD(0xE0042008) |
                                0x00000800 | 0x00001000);
            }
            if ((mDevice.Series == 7) || (mDevice.Series == 12)) {
                if (mDevice.Series == 7)
                    writeMemDWORD(0x40021034, readMemDWORD(0x40021034)
                            | 0x00400000);
                else if (mDevice.Series == 12)
                    writeMemDWORD(0x4002103C, readMemDWORD(0x4002103C) |
                            0x08000000);
                writeMemDWORD(0x40015808, readMemDWORD(0x40015808) |
                        0x00000800 | 0x00001000);
            }
        }

        /**
         * Halts the core unless it already reads halted; the result is whether it reads halted
         * afterwards.
         */
        protected boolean forceDebug() {
            if (isCoreHalted2())
                return true;
            return haltCore2(false);
        }

        /**
         * Always returns true; the reply is read but not checked.
         */
        protected boolean exitDebug() {
            mSendBuf[0] = ST_Link.COMMAND_DEBUG;
            mSendBuf[1] = ST_Link.DEBUG_EXIT;

            sendData(mSendBuf, 16, 0);
            getData(mGetBuf, 16, 5);
            return true;
        }

        /**
         * Probe-reported core status from reply bytes 0-3, up to 3 tries; isCoreHalted compares
         * its low byte with 0x81.
         */
        private int getStatus() {
            int dwData = 0;
            mSendBuf[0] = ST_Link.COMMAND_DEBUG;
            mSendBuf[1] = ST_Link.DEBUG_STATUS;
            for (int i = 0; i < 3; i++) {
                sendData(mSendBuf, 16, 1);
                if (getData(mGetBuf, 16, 5)) {
                    dwData = copyDWORDFromBuf(mGetBuf, 0);
                    break;
                }
            }
            return dwData;
        }

        protected boolean isFlashLockedH7(int dwAddr) {
            int reg = readMemDWORD(dwAddr);
            return (reg & 0x1) != 0;
        }

        /**
         * FlashType 2 is locked when bit 0 or 1 at flash base + 4 is set; type 6 when bit 31 of
         * its control register is set; others test Mask_FLASH_CR_LOCK.
         */
        protected boolean isFlashLocked() {
            if (mDevice.FlashType == 2) {
                int dwAddr = mDevice.RegAdr_FlashBase + 4;
                int reg = readMemDWORD(dwAddr);
                return (reg & 0x3) > 0;
            }
            else if (mDevice.FlashType == 6) {
                int dwAddr = 0x40022028;
                int reg = readMemDWORD(dwAddr);
                return (reg & 0x80000000) != 0;

            }
            else {
                int dwAddr = mDevice.RegAdr_FLASH_CR;
                int reg = readMemDWORD(dwAddr);
                return (reg & mDevice.Mask_FLASH_CR_LOCK) != 0;
            }
        }

        /**
         * Clears the upper 16 status flags of both banks.
         */
        private void clearFlashErrorFlagsH7() {
            int dwAddr = 0x52002014;
            writeMemDWORD(dwAddr, 0xFFFF0000);
            dwAddr = 0x52002114;
            writeMemDWORD(dwAddr, 0xFFFF0000);
        }

        private void clearFlashErrorFlagsL5()
        {
            int dwAddr = 0x40022020;
            writeMemDWORD(dwAddr, 0x0000FFFF);
        }

        private void clearFlashStatusRegister() {
            int dwAddr = mDevice.RegAdr_FLASH_SR;
            // only bit with "1" is allowed to write
            int r = 0xFFFFFFFF;
            // FlashType 4: when bit 17 reads clear, it is left out of the write-one pattern.
            if ((mDevice.FlashType == 4)
                    && ((readMemDWORD(mDevice.RegAdr_FLASH_SR) & 0x00020000) == 0))
                r = ~0x00020000;
            writeMemDWORD(dwAddr, r);
        }

        /**
         * Success when none of bits 17-26 is set in the bank's status; bit 17 is reported as a
         * write-protect error.
         */
        protected boolean checkFlashOperationSuccessH7(boolean isBank1) {
            int dwAddr = isBank1 ? 0x52002010 : 0x52002110;
            int reg = readMemDWORD(dwAddr);
            boolean res = (reg & 0x07FE0000) == 0;
            if (!res) {
                if ((reg & 0x00020000) != 0)
                    setErrorString(CGeneral.getResString(R.string.str_error_write_protection));
                printRegValue("FLASH_SR" + Integer.toString(isBank1 ? 1 : 2), reg);
            }
            return res;
        }

        /**
         * Success when none of the bits in 0x20FA is set; bit 4 is reported as write protection.
         */
        protected boolean checkFlashOperationSuccessL5() {
            int dwAddr = 0x40022020;
            int reg = readMemDWORD(dwAddr);
            boolean res = (reg & 0x000020FA) == 0;
            if (!res) {
                if ((reg & 0x00000010) != 0)
                    setErrorString(CGeneral.getResString(R.string.str_error_write_protection));
                printRegValue("FLASH_SR", reg);
            }
            return res;
        }

        /**
         * Success when the end-of-operation bit is set, or for FlashType 3 and 4 when the status
         * reads all zero. A write-protect bit sets the error text and, on FlashType 2, the
         * mandatory reset for the next connection.
         */
        protected boolean checkFlashOperationSuccess() {
            int dwAddr = mDevice.RegAdr_FLASH_SR;
            int reg = readMemDWORD(dwAddr);

            if ((mDevice.Mask_FLASH_SR_EOP & reg) != 0)
                return true;

            if (((mDevice.FlashType == 3) ||
                    (mDevice.FlashType == 4))
                    && (reg == 0))
            {
                return true;
            }

            if ((mDevice.Mask_FLASH_SR_WRPRTERR & reg) != 0) {
                setErrorString(CGeneral.getResString(R.string.str_error_write_protection));
                if (mDevice.FlashType == 2)
                    CAdapter.this.mIsMandatoryReset = true;
            }
            printRegValue("FLASH_SR", reg);
            return false;
        }

        /**
         * Polls every 10 ms for up to multiplier seconds, reloading the watchdog, and steps
         * progress every 0.5 s against a maximum of twice the multiplier: 12 gives 1200 polls and
         * 24 steps.
         */
        public boolean waitFlashBusyFreeWithProg(int multiplier) {
            boolean res = true;
            updateProgressMax(multiplier << 1);
            int j = multiplier * 100;
            int i = 0;
            int it = 0;
            while (isFlashBusy()) {
                reloadWatchDog();
                SystemClock.sleep(10L);
                i++;
                if ((i % 50) == 0)
                    updateProgress(++it);
                if (i >= j) {
                    res = false;
                    break;
                }
            }
            return res;
        }

        /**
         * Polls up to msec times with 1 ms sleeps; each poll also does a USB read, so the real
         * wait exceeds msec milliseconds.
         */
        public boolean waitFlashBusyFree(int msec) {
            while (msec-- > 0) {
                if (!isFlashBusy())
                    return true;
                checkWatchDog();
                SystemClock.sleep(1L);
            }
            return false;
        }

        /**
         * Bits 0 and 2 of the bank status count as busy.
         */
        protected boolean isFlashBankBusyH7(boolean isBank1) {
            int dwAddr = isBank1 ? 0x52002010 : 0x52002110;
            int reg = readMemDWORD(dwAddr);
            return (reg & 0x05) != 0;
        }

        protected boolean isFlashBusyH7() {
            boolean isBank1;
            for (int i = 0; i < 2; i++) {
                isBank1 = i == 0;
                if (isFlashBankBusyH7(isBank1))
                    return true;
            }
            return false;
        }

        protected boolean isFlashBusyL5()
        {
            int dwAddr = 0x40022020;
            int reg = readMemDWORD(dwAddr);
            return (reg & 0x00010000) != 0;
        }

        protected boolean isFlashBusy() {
            int dwAddr = mDevice.RegAdr_FLASH_SR;
            int reg = readMemDWORD(dwAddr);
            return (reg & mDevice.Mask_FLASH_SR_BSY) != 0;
        }

        /**
         * Uses the probe's status command; isCoreHalted2 reads the halt bit of DHCSR instead.
         */
        protected boolean isCoreHalted() {
            return (getStatus() & 0x000000FF) == 0x81;
        }

        protected boolean isCoreLockup() {
            int reg = readMemDWORD(0xE000EDF0);
            return (reg & 0x00080000) != 0;
        }


		protected boolean isCoreHalted2() {
			// S_HALT bit of DHCSR
			int val = readMemDWORD(0xE000EDF0);
			return ((val & (1 << 17)) != 0);
		}

		/**
		 * force skips the halted check and writes the halt request anyway.
		 */
		protected boolean haltCore2(boolean force) {
			logStr("halt core", LOG_LEVEL_GENERAL);
			if (!force && (isCoreHalted2()))
				return true;
			// DBGKEY | C_HALT | C_DEBUGEN
			writeMemDWORD(0xE000EDF0, 0xA05F0003);
			return isCoreHalted2();
		}

		protected boolean isOptionBytesLockedH7() {
			int regValue = readMemDWORD(0x52002018);
			return ((regValue & 1) != 0);
		}

		/**
		 * Two key words, then a second read; false only when the lock bit stays set.
		 */
		protected boolean unlockOptionBytesH7() {
			if (isOptionBytesLockedH7()) {
				writeMemDWORD(0x52002008, 0x08192A3B);
				writeMemDWORD(0x52002008, 0x4C5D6E7F);

				if (isOptionBytesLockedH7())
					return false;
			}

			return true;
		}

		/**
		 * Unlocks each bank that reads locked with the two key words and fails at the first that
		 * stays locked; the option bytes are unlocked last when asked.
		 */
		protected boolean unlockFlashH7(boolean unlockOpt) {
			for(int i = 0; i < 2; i ++) {
				int regAddr, KEYR;
				if (i == 0) {
					regAddr = 0x5200200C;
					KEYR = 0x52002004;
				} else {
					regAddr = 0x5200210C;
					KEYR = 0x52002104;
				}
				if (isFlashLockedH7(regAddr)) {
					writeMemDWORD(KEYR, 0x45670123);
					writeMemDWORD(KEYR, 0xCDEF89AB);

					if (isFlashLockedH7(regAddr))
						return false;
				}
			}

			if (unlockOpt) {
				if (!unlockOptionBytesH7())
					return false;
			}
			return true;
		}

		private boolean isOptionBytesWriteEnabledF4() {
			int regValue = readMemDWORD(mDevice.RegAdr_FLASH_OPTCR);
			return ((regValue & 1) == 0);
		}

		private boolean isOptionBytesWriteEnabledL0() {
			int regValue = readMemDWORD(mDevice.RegAdr_FLASH_PECR);
			return ((regValue & 1 << 2) == 0);
		}

		private boolean isOptionBytesWriteEnabledL4() {
			int regValue = readMemDWORD(mDevice.RegAdr_FLASH_CR);
			return ((regValue & 1 << 30) == 0);
		}

		private boolean isOptionBytesWriteEnabledL5() {
			int regValue = readMemDWORD(0x40022028);
			return ((regValue & 1 << 30) == 0);
		}

		/**
		 * True when option bytes can be written: FlashType 3 with bit 0 of FLASH_OPTCR clear, type
		 * 2 with bit 2 of FLASH_PECR clear, types 4 and 6 with bit 30 of the control register
		 * clear, others with the OPTWRE mask set.
		 */
		public boolean isOptionBytesWriteEnabled() {
			if (mDevice.FlashType == 3) // F4
				return isOptionBytesWriteEnabledF4();
			if (mDevice.FlashType == 2) // L0
				return isOptionBytesWriteEnabledL0();
			if (mDevice.FlashType == 4) // L4
				return isOptionBytesWriteEnabledL4();
			if (mDevice.FlashType == 6) // L5
				return isOptionBytesWriteEnabledL5();

			return ((readMemDWORD(mDevice.RegAdr_FLASH_CR) & mDevice.Mask_FLASH_CR_OPTWRE) != 0);
		}

		/**
		 * Writes the two option key words in order; types 3, 4 and 6 share one pair, type 2 has
		 * another and the rest a third. The result is the state read afterwards.
		 */
		protected boolean unlockOptionBytes() {
			if (isOptionBytesWriteEnabled())
				return true;

			logStr("unlock option bytes", LOG_LEVEL_GENERAL);

			if ((mDevice.FlashType == 3)
				|| (mDevice.FlashType == 4)
				|| (mDevice.FlashType == 6)) {
				writeMemDWORD(mDevice.RegAdr_FLASH_OPTKEYR, 0x08192A3B);
				writeMemDWORD(mDevice.RegAdr_FLASH_OPTKEYR, 0x4C5D6E7F);
			} else if (mDevice.FlashType == 2) {
				writeMemDWORD(mDevice.RegAdr_FLASH_OPTKEYR, 0xFBEAD9C8);
				writeMemDWORD(mDevice.RegAdr_FLASH_OPTKEYR, 0x24252627);
			} else {
				writeMemDWORD(mDevice.RegAdr_FLASH_OPTKEYR, 0x45670123);
				writeMemDWORD(mDevice.RegAdr_FLASH_OPTKEYR, 0xCDEF89AB);
			}

			return isOptionBytesWriteEnabled();
		}

		// flash is not sensitive to unlocking for read access
		protected boolean unlockFlashIf(boolean unlockOpt) {
			if (mDevice.FlashType == 5) { // H7
				return unlockFlashH7(unlockOpt);
			} else {
				if (isFlashLocked()) {
					// FlashType 2 unlocks in two checked steps: keys at base + 12 must clear bit 0
					// of FLASH_PECR, then keys at base + 16 must clear bit 1.
					if (mDevice.FlashType == 2) {
						logStr("Try to unlock flash", LOG_LEVEL_STLINK_DATA);
						writeMemDWORD(mDevice.RegAdr_FlashBase + 12, 0x89ABCDEF);
						writeMemDWORD(mDevice.RegAdr_FlashBase + 12, 0x02030405);

						int regValue = readMemDWORD(mDevice.RegAdr_FLASH_PECR);
						if ((regValue & 1) > 0) {
							logError("pecr.pelock is not clear.");
							printRegValue("FLASH_PECR", regValue);
							return false;
						}

						writeMemDWORD(mDevice.RegAdr_FlashBase + 16, 0x8C9DAEBF);
						writeMemDWORD(mDevice.RegAdr_FlashBase + 16, 0x13141516);

						regValue = readMemDWORD(mDevice.RegAdr_FLASH_PECR);
						if ((regValue & 2) > 0) {
							logError("pecr.prglock not clear. regValue = 0x" + YarConverter.DWordToHex(regValue));
							return false;
						}
					} else {
						int regAdr = mDevice.RegAdr_FLASH_KEYR;
						if (mDevice.FlashType == 6)
							regAdr = 0x40022008;
						writeMemDWORD(regAdr, 0x45670123);
						writeMemDWORD(regAdr, 0xCDEF89AB);
						if (isFlashLocked())
							return false;
					}
				}

				// Option bytes are unlocked only after the flash is idle, waiting up to 100 polls.
				if (unlockOpt) {
					if (!waitFlashBusyFree(100)) {
						logError("Flash is busy");
						return false;
					}

					if (!unlockOptionBytes()) {
						logError("Unlock option bytes is failed");
						return false;
					}
				}
			}
			
			return true;
		}

		protected void lockOptionBytesH7() {
			int regValue = readMemDWORD(0x52002018);
			regValue |= 1;
			writeMemDWORD(0x52002018, regValue);
		}

		/**
		 * Sets bit 0 of both bank control registers by read-modify-write, locking the option bytes
		 * first when asked.
		 */
		protected void lockFlashH7(boolean lockOpt) {
			if (lockOpt) {
				lockOptionBytesH7();
			}
			for(int i = 0; i < 2; i ++) {
				int regAddr;
				if (i == 0) {
					regAddr = 0x5200200C;
				} else {
					regAddr = 0x5200210C;
				}
				int value = readMemDWORD(regAddr);
				value |= (1 << 0);
				writeMemDWORD(regAddr, value);	
			}
		}

		/**
		 * FlashType 2 sets bit 1 at base + 4, type 5 locks both banks, others set bit 31 of
		 * FLASH_CR.
		 */
		protected void lockFlash() {
			if (mDevice.FlashType == 2) {
				int regValue = readMemDWORD(mDevice.RegAdr_FlashBase + 4);
				regValue |= (1 << 1);
				writeMemDWORD(mDevice.RegAdr_FlashBase + 4, regValue);
			} else if (mDevice.FlashType == 5) {
				lockFlashH7(false);
			} else {
				int regValue = readMemDWORD(mDevice.RegAdr_FLASH_CR);
				regValue |= (1 << 31);
				writeMemDWORD(mDevice.RegAdr_FLASH_CR, regValue);				
			}
		}

		protected boolean isLowVoltageLevel() {
			return (mVoltage <= LOW_VOLTAGE_LEVEL);
		}

		/**
		 * Reply words 0-3 (reference) and 4-7 (measurement) are little-endian, and the result is
		 * 2400 * val / refval: 1400 over 1200 gives 2800. Returns 0 when no reply arrives or the
		 * reference is 0.
		 */
		private int getTargetVoltage() {
			clearSendBuf();
			mSendBuf[0] = ST_Link.COMMAND_GET_TARGET_VOLTAGE; // read target voltage command
			mSendBuf[1] = 0;
			boolean received = false;
			for (int i = 0; i < 3; i++) {
				sendData(mSendBuf, 16, 1);
				if (getData(mGetBuf, 16, 5)) {
					received = true;
					break;
				}
			}
			if (!received)
				return 0;

			int Voltage = 0;
			int refval = 0;
			int val = 0;
			for (int i = 0; i < 4; i++) {
				refval |= (YarConverter.ByteToUInt(mGetBuf[i]) << (8 * i));
				val |= (YarConverter.ByteToUInt(mGetBuf[4 + i]) << (8 * i));
			}
			if (refval != 0)
				Voltage = (2400 * val) / refval;
			return Voltage;
		}

		/**
		 * For both banks clears bits 0-5 of the control register and puts 2 in bits 4-5.
		 */
		protected void setFlashPSizeH7() {
			for(int i = 0; i < 2; i ++) {
				int reg;
				if (i == 0)
					reg = 0x5200200C;
				else
					reg = 0x5200210C;

				int regVal = readMemDWORD(reg);
				regVal &= ~(0x3f); // reset
				regVal |= (2 << 4); // x32
				writeMemDWORD(reg, regVal);
			}
		}

		protected void setFlashPSize() {
			// L0
			if (mDevice.FlashType == 2)
				return;

			// F0
			if (mDevice.FlashType == 1)
				return;

			// H7
			if (mDevice.FlashType == 5) {
				setFlashPSizeH7();
				return;
			}

			int Value = (isLowVoltageLevel() ? 0 : 2);
			
			int regAdr = mDevice.RegAdr_FLASH_CR;

			// PSIZE sits in bits 8-9: 0 at low voltage, 2 otherwise, so a register reading 0
			// becomes 0x200.
			Value = (readMemDWORD(regAdr) & ~(3 << 8)) + (Value << 8);

			// FLASH_CR_PSIZE depends on the supply voltage
			writeMemDWORD(regAdr, Value);
		}

		/**
		 * FlashType 2 is left alone; type 6 uses its own control register.
		 */
		protected void setFlashPMode() {
			if (mDevice.FlashType == 2)
				return;

			int regAdr = mDevice.RegAdr_FLASH_CR;
			if (mDevice.FlashType == 6)
				regAdr = 0x40022028;

			// set PG bit
			writeMemDWORD(regAdr, readMemDWORD(regAdr) | 0x1);
		}	

		public void reloadOptionBytesL0() {
			int Value = readMemDWORD(mDevice.RegAdr_FLASH_PECR);
			Value |= 1 << 18; // OBL_LAUNCH
			writeMemDWORD(mDevice.RegAdr_FLASH_PECR, Value);
			SystemClock.sleep(50);
		}

		public void reloadOptionBytesL4() {
			int Value = readMemDWORD(mDevice.RegAdr_FLASH_CR);
			Value |= 1 << 27; // reload option bytes
			writeMemDWORD(mDevice.RegAdr_FLASH_CR, Value);
			SystemClock.sleep(50);
		}

		public void reloadOptionBytesL5() {
			int Value = readMemDWORD(0x40022028);
			Value |= 1 << 27; // reload option bytes
			writeMemDWORD(0x40022028, Value);
			SystemClock.sleep(50);
		}

		/**
		 * Triggers an option byte reload by family: bit 18 of FLASH_PECR for type 2, bit 27 of the
		 * control register for types 4 and 6, bit 13 of FLASH_CR for the rest, each followed by 50
		 * ms.
		 */
		public void reloadOptionBytes() {
			logStr("reload option bytes", LOG_LEVEL_GENERAL);
			
			if (mDevice.FlashType == 2) {
				reloadOptionBytesL0();
				return;
			} else if (mDevice.FlashType == 4) {
				reloadOptionBytesL4();
				return;
			} else if (mDevice.FlashType == 6) {
				reloadOptionBytesL5();
				return;
			}

			int Value = readMemDWORD(mDevice.RegAdr_FLASH_CR);
			Value |= 0x2000; // OBL_LAUNCH
			writeMemDWORD(mDevice.RegAdr_FLASH_CR, Value);
			SystemClock.sleep(50);
		}

		protected boolean writeOptionByteWordL0(int adr, int value) {
			// lower half-word holds the value, upper half-word its complement
			int word = (value & 0xffff) | ((~value & 0xffff) << 16);
			// Example: 0xAA becomes 0xFF5500AA.
			logStr(String.format("Set option byte word. Adr = 0x%1$08X Value = 0x%2$08X", adr, word), LOG_LEVEL_GENERAL);

			// Clears the status flags, writes 0 to the word and waits, then writes the word, waits
			// and checks for a write-protect error.
			writeMemDWORD(mDevice.RegAdr_FLASH_SR, -1);
			writeMemDWORD(adr, 0);
			if (!waitFlashBusyFree(1000)) {
				logError("Flash is busy");
				return false;
			}

			writeMemDWORD(adr, word);
			if (!waitFlashBusyFree(1000)) {
				logError("Flash is busy");
				return false;
			}

			int regValue = readMemDWORD(mDevice.RegAdr_FLASH_SR);
			if ((regValue & mDevice.Mask_FLASH_SR_WRPRTERR) != 0) {
				setErrorString(CGeneral.getResString(R.string.str_error_write_protection));
				logStr(String.format("FLASH_SR Value = 0x%1$08X", regValue), LOG_LEVEL_GENERAL);
				return false;
			}
			return true;
		}

		/**
		 * Unlocks flash and option bytes, sets OPTER and then STRT in FLASH_CR, waits up to 3000
		 * polls, and for Series 4 checks that all 16 bytes at OptionBytesAddress read 0xFF. Ends
		 * with a reset and a 50 ms pause.
		 */
		public boolean eraseOptionBytes() {
			logStr("Option bytes erasing", LOG_LEVEL_GENERAL);

			if (!unlockFlashIf(true))
				return false;

			int Value;

			logStr(" erasing", LOG_LEVEL_GENERAL);
			// Bits 0-5 are cleared first so OPTER is the only operation bit among them.
			Value = readMemDWORD(mDevice.RegAdr_FLASH_CR) & ~0x3f;
			Value |= 0x20; // OPTER
			writeMemDWORD(mDevice.RegAdr_FLASH_CR, Value);
			writeMemDWORD(mDevice.RegAdr_FLASH_CR, readMemDWORD(mDevice.RegAdr_FLASH_CR) | 0x40); // STRT

			if (!waitFlashBusyFree(3000)) {
				logError("Flash is busy");
				return false;
			}

			if (mDevice.Series == 4)
			{
				byte[] buf = new byte[16];
				readMemBlock(mDevice.OptionBytesAddress, buf, 16);

				// check all bytes erased
				for(int i = 0; i < buf.length; i ++) {
					if (buf[i] != (byte)0xff) {
						logStr(String.format("Erase check failed. address = 0x%1$08X, value = 0x%2$02X",
							mDevice.OptionBytesAddress + i, buf[i]), LOG_LEVEL_GENERAL);
						printRegValue("FLASH_CR", readMemDWORD(mDevice.RegAdr_FLASH_CR));
						printRegValue("FLASH_SR", readMemDWORD(mDevice.RegAdr_FLASH_SR));
						return false;
					}
				}
			}
			
			sysReset();
			SystemClock.sleep(50);

			logStr(" success", LOG_LEVEL_GENERAL);
			return true;
		}

		protected boolean isOptBusyH7() {
			int regValue = readMemDWORD(0x5200201C);
			return (regValue & 1) != 0;
		}

		/**
		 * Polls every 10 ms for up to timeout seconds; progress steps every 0.5 s against a
		 * maximum of twice the timeout.
		 */
		protected boolean waitOptBusyFreeH7(int timeout) {
			updateProgressMax(timeout * 2);
			int time = timeout * 100;
			int prgValue = 0;

			int i = 0;
			while (isOptBusyH7()) {
				reloadWatchDog();
				SystemClock.sleep(10);

				i++;
				if (i % 50 == 0) {
					updateProgress(++prgValue);
				}

				if (i >= time)
				{
					return false;
				}
			}
			return true;
		}

		/**
		 * Hex dump after msg, lineLen bytes per line.
		 */
		private void printBuf(String msg, byte[] buf, int len, int lineLen) {
			int col = 0;
			String str = msg;
			for(int i = 0; i < len; i++) {
				if (col == 0)
					str = str + "\n";
				str += String.format(" %02X", buf[i]);
				col++; 
				if (col == lineLen)
					col = 0;	
			}
			logStr(str, LOG_LEVEL_GENERAL);
		}

		/**
		 * valid true sets protection (RDP byte 0x00); false clears it (0xAA for Series 1 and 4,
		 * 0xA5 for others). Builds a 16-byte image of the current option bytes, erases them, then
		 * reprograms 8 halfwords by single-stepping a small SRAM routine with R0 = address and R1
		 * = value. Series 1 and 4 then reload the option bytes and reconnect; others reset.
		 */
		protected boolean setRdp_F0(boolean valid) {
			// only the RDP byte is changed, the other option bytes are kept
			byte[] buf = new byte[16];			
			if ((mDevice.Series == 1) || (mDevice.Series == 4)) {
				if (!readMemBlock(mDevice.OptionBytesAddress, buf, 16))
					return false;
			} else {
				// Other series rebuild the image from two registers: the first is shifted left by
				// 6 with its low byte cleared, then the 8 bytes of both words go to the even
				// positions, low byte first.
				int[] UseBytes = new int[2];
				
				// Get existed option bytes values
				UseBytes[0] = readMemDWORD(0x4002201C);
				UseBytes[1] = readMemDWORD(0x40022020);

				UseBytes[0] <<= 6;
				UseBytes[0] &= ~0xFF;

				for(int i = 0; i < 8; i ++) {
					int b = i >> 2;
					buf[2 * i] = (byte) ((UseBytes[b] >> (8 * (i % 4))) & 0xFF);					
				}
			}

			if ((mDevice.Series == 1) || (mDevice.Series == 4))
				buf[0] = (valid ? (byte) 0x00 : (byte) 0xAA); // protection level
			else 
				buf[0] = (valid ? (byte) 0x00 : (byte) 0xA5); // protection level

			// Odd bytes are set to zero.
			for(int i = 0; i < 8; i ++)
				buf[2*i + 1] = 0;  // inverted protection level

			if (!eraseOptionBytes())
				return false;

			if (!forceDebug())
				return false;

			if (!unlockFlashIf(true))
				return false;

			// re-programm RDP: RAM routine "strh r1, [r0]"
			byte[] code = {0x01, (byte) 0x80, 0x00, 0x00};
			writeMemBlock(0x20000000, code, code.length);

			// PG bit
			writeMemDWORD(mDevice.RegAdr_FLASH_CR, readMemDWORD(mDevice.RegAdr_FLASH_CR) | 0x00000010);

			reloadWatchDog();
			// The Thumb bit is set once before stepping.
			writeCpuRegister(16, 0x01000000);
			
			// For each halfword: address in R0, data in R1, PC at the routine, one step, then up
			// to 20 polls for the flash.
			for(int i = 0; i < 8; i ++) {
				int OptionData = CTools.getUWordFromBytes(buf, 2 * i);
				writeCpuRegisterWithCheck(0, mDevice.OptionBytesAddress + 2 * i, 3);				
				writeCpuRegisterWithCheck(1, OptionData, 3);
				writeCpuRegisterWithCheck(15, 0x20000000, 3);
				stepCore();
				waitFlashBusyFree(20);
			}

			if ((mDevice.Series != 1) && (mDevice.Series != 4))
			{
				sysReset();
				SystemClock.sleep(50);
			}
			else {
				reloadOptionBytes();
				connectToCpu(false);
			}
			
			return true;
		}
		
		/**
		 * valid true clears bits 8-15 (and bits 0-1), giving RDP byte 0; false writes 0xAA there.
		 * Starts with bit 1, waits 3 s or 12 s with progress, then resets.
		 */
		protected boolean setRdp_F4(boolean valid) {

			boolean notValid = !valid;

			int acr = readMemDWORD(mDevice.RegAdr_FLASH_OPTCR);
			// clear RDP, OPTSTRT and OPTLOCK
			acr &= ~0xFF03;
			if (notValid) {
				acr |= 0xAA00; // RDP Level 0
			}

			writeMemDWORD(mDevice.RegAdr_FLASH_OPTCR, acr);
			writeMemDWORD(mDevice.RegAdr_FLASH_OPTCR, acr | 2);  // OPTSTRT

			if (!waitFlashBusyFreeWithProg(notValid ? 12 : 3)) {
				setErrorString("Flash is busy");
				return false;
			}

			sysReset();
			return true;
		}

		/**
		 * Replaces the low byte of FLASH_OBR with 0 (protect) or 0xAA (unprotect), starts with bit
		 * 17 of FLASH_CR, waits up to 3000 polls, then reloads the option bytes and reconnects.
		 */
		protected boolean setRdp_L4(boolean valid) {
			int obr = readMemDWORD(mDevice.RegAdr_FLASH_OBR);

			printRegValue("FLASH_OBR", obr);
			
			// clear RDP option byte
			int prot = obr & 0xFFFFFF00;

			if (!valid) {
				// RDP Level 0
				prot |= 0xAA;
			}

			printRegValue("FLASH_OBR", prot);
			
			// program RDP option byte
			writeMemDWORD(mDevice.RegAdr_FLASH_OBR, prot);
			writeMemDWORD(mDevice.RegAdr_FLASH_CR, readMemDWORD(mDevice.RegAdr_FLASH_CR) | 0x20000); // OPTSTRT

			if (!waitFlashBusyFree(3000)) {
				setErrorString("Flash is busy");
				return false;
			}

			reloadOptionBytes();
			connectToCpu(false);

			return true;
		}

		/**
		 * Same steps as setRdp_L4 on the FlashType 6 registers, ending with a reset instead of a
		 * reconnect.
		 */
		protected boolean setRdp_L5(boolean valid) {
			int obr = readMemDWORD(0x40022040);

			printRegValue("FLASH_OPTR get", obr);
			
			// clear RDP option byte
			int prot = obr & 0xFFFFFF00;

			if (!valid) {
				// RDP Level 0
				prot |= 0xAA;
			}

			printRegValue("FLASH_OPTR set", prot);
			
			// program RDP option byte
			writeMemDWORD(0x40022040, prot);
			writeMemDWORD(0x40022028, readMemDWORD(0x40022028) | (1 << 17));

			if (!waitFlashBusyFree(3000)) {
				setErrorString("Flash is busy");
				return false;
			}

			reloadOptionBytes();

			sysReset();

			return true;
		}

		/**
		 * Writes the current status with bits 8-15 set to 0 or 0xAA into the programming register,
		 * starts with 2 and waits up to 10 s.
		 */
		protected boolean setRdp_H7(boolean valid) {
			int regValue = readMemDWORD(0x5200201C);
			regValue = regValue & ~(0xFF00);
			if (!valid) {
				regValue |= 0xAA00; // RDP Level 0
			}
			writeMemDWORD(0x52002020, regValue);

			writeMemDWORD(0x52002018, 2); // OPTSTART
			if (!waitOptBusyFreeH7(10)) {
				logError("opt is busy");
				return false;
			}

			return true;
		}

		protected boolean setReadoutProtection_F0() {
			return setRdp_F0(true);
		}

		protected boolean setReadoutProtection_F4() {
			return setRdp_F4(true);
		}

		/**
		 * Keeps bits 8-15 of FLASH_OBR and writes 0 as the RDP byte, which checkReadProtection
		 * reads as protected.
		 */
		protected boolean setReadoutProtection_L0() {
			int obr = readMemDWORD(mDevice.RegAdr_FLASH_OBR) & 0xff00;
			if (!writeOptionByteWordL0(0x1FF80000, obr))
				return false;
			reloadOptionBytes();

			return true;
		}

		protected boolean setReadoutProtection_L4() {
			return setRdp_L4(true);
		}

		protected boolean setReadoutProtection_L5() {
			return setRdp_L5(true);
		}

		protected boolean setReadoutProtection_H7() {
			return setRdp_H7(true);
		}

		/**
		 * Unlocks flash and option bytes, then dispatches by FlashType; unknown types return false
		 * without a message.
		 */
		protected boolean setReadoutProtection() {
			logStr("set readout protection", LOG_LEVEL_GENERAL);
			if (!unlockFlashIf(true))
				return false;

			boolean ok = false;
			
			switch (mDevice.FlashType) {
			case 6: // L5
				ok = this.setReadoutProtection_L5();
				break;	
			case 4: // L4
				ok = this.setReadoutProtection_L4();
				break;
			case 2: // L0
				ok = this.setReadoutProtection_L0();
				break;	
			case 1: // F0
				ok = this.setReadoutProtection_F0();
				break;
			case 3: // F4
				ok = this.setReadoutProtection_F4();
				break;
			case 5: // H7
				ok = this.setReadoutProtection_H7();
				break;
			default:
				break;
			}

			if (ok)
				logStr("success", LOG_LEVEL_GENERAL);
			
			return ok;
		}

		protected boolean unsetReadoutProtection_F0() {
			return setRdp_F0(false);
		}
		
		protected boolean unsetReadoutProtection_F4() {
			return setRdp_F4(false);
		}

		/**
		 * Writes RDP 0xAA together with the old bits 8-15, reloads and reconnects, records whether
		 * protection is gone, then unlocks again, writes the upper half of the old FLASH_OBR into
		 * the second option word, reloads and reconnects. A timed-out wait counts as failure only
		 * if the flash still reads busy.
		 */
		protected boolean unsetReadoutProtection_L0() {
			int obr = readMemDWORD(mDevice.RegAdr_FLASH_OBR);

			// RDP Level 0
			writeOptionByteWordL0(0x1FF80000, obr & 0xff00 | 0xAA);

			if (!waitFlashBusyFree(3000)) {
				if (isFlashBusy())
				{
					logError("Flash is busy");
					return false;
				}
			}

			reloadOptionBytes();

			// reconnect SWD
			if (!connectToCpu(false))
				return false;

			// RDP was removed?
			boolean ok = !checkReadProtection();

			reloadWatchDog();
			unlockFlashIf(true);

			// restore the upper option byte word
			writeOptionByteWordL0(0x1FF80004, obr >> 16);

			reloadOptionBytes();

			// reconnect SWD 
			if (!connectToCpu(false))
				return false;

			return ok;
		}

		protected boolean unsetReadoutProtection_L4() {
			return setRdp_L4(false);
		}

		protected boolean unsetReadoutProtection_L5() {
			return setRdp_L5(false);
		}
		
		protected boolean unsetReadoutProtection_H7() {
			return setRdp_H7(false);
		}

		/**
		 * An unknown FlashType also sets an error message here, unlike setReadoutProtection.
		 */
		protected boolean unsetReadoutProtection() {
			logStr("remove readout protection", LOG_LEVEL_GENERAL);
			
			if (!unlockFlashIf(true))
				return false;

			boolean ok = false;
			
			switch (mDevice.FlashType) {
			case 6: // L5
				ok = this.unsetReadoutProtection_L5();
				break;	
			case 4: // L4
				ok = this.unsetReadoutProtection_L4();
				break;
			case 2: // L0
				ok = this.unsetReadoutProtection_L0();
				break;	
			case 1: // F0
				ok = this.unsetReadoutProtection_F0();
				break;
			case 3: // F4
				ok = this.unsetReadoutProtection_F4();
				break;
			case 5: // H7
				ok = this.unsetReadoutProtection_H7();
				break;
			default:
				setErrorString("operation is not supported for this cpu series");
				break;
			}

			if (ok)
				logStr("success", LOG_LEVEL_GENERAL);
			
			return ok;
		}

		/**
		 * Clears C_HALT while keeping debug enabled.
		 */
		protected void runCore() {
			readMemDWORD(0xE000EDF0);
			writeMemDWORD(0xE000EDF0, 0xA05F0001); // DBGKEY | C_DEBUGEN, clear C_HALT
		}

		/**
		 * Executes one instruction from the halted state.
		 */
		protected void stepCore() {
			readMemDWORD(0xE000EDF0);
			writeMemDWORD(0xE000EDF0, 0xA05F0005); // DBGKEY | C_STEP | C_DEBUGEN, clear C_HALT
		}

		/**
		 * Clears the error flags, writes the page number at bit 3, bit 11 for bank 1 and PER, then
		 * STRT. Waits up to 50 polls of 10 ms, about 500 ms, before checking the status.
		 */
		protected boolean eraseFlashPageL5(CPageInfo.CPage page) {
			clearFlashErrorFlagsL5();

			int regValue = readMemDWORD(0x40022028);
			regValue &= ~(0xffff);
			if (page.getBank() == 1)
				regValue |= (1 << 11);
			regValue |= (page.getPageNo() << 3);
			regValue |= (1 << 1); // PER
			writeMemDWORD(0x40022028, regValue);
			writeMemDWORD(0x40022028, regValue | (1 << 16)); // STRT

			boolean mError = false;
			// wait flash busy
			int i = 0;
			while (isFlashBusyL5()) {
				reloadWatchDog();
				SystemClock.sleep(10);

				// about 500 ms
				if (++i >= 50) {
					mError = true;
					break;
				}
			}

			reloadWatchDog();

			if (!mError) {
				// check flash operation error
				if (!checkFlashOperationSuccessL5()) {
					logStr("mass erasing is failed", LOG_LEVEL_GENERAL);
					mError = true;
				}
			}

			return (!mError);
		}

        // erasing one sector of STM32H7 flash
        protected boolean eraseFlashSectorH7(CPageInfo.CPage page) {
            // Clears error flags of both banks, writes the sector number into bits 8-10 of the
            // bank's control register with bit 2, and starts with bit 7. Waits up to 400 polls of
            // 10 ms, about 4 s.
            clearFlashErrorFlagsH7();
            boolean isBank1 = page.getBank() == 0;
            int regAdrFLASH_CR = isBank1 ? 0x5200200C : 0x5200210C;

            int regValFLASH_CR = readMemDWORD(regAdrFLASH_CR);
            regValFLASH_CR &= ~0x700;   // clear SNB
            regValFLASH_CR |= 4;        // sector erase
            // Sector 5 on a cleared register gives 0x500 | 4 = 0x504.
            regValFLASH_CR |= page.getPageNo() << 8;
            writeMemDWORD(regAdrFLASH_CR, regValFLASH_CR);
            writeMemDWORD(regAdrFLASH_CR, regValFLASH_CR | 0x80);  // start erase process

            int cnt = 0;
            while (isFlashBankBusyH7(isBank1)) {
                SystemClock.sleep(10);
                if (++cnt >= 400)
                    return false;
                reloadWatchDog();
            }
            return checkFlashOperationSuccessH7(isBank1);
        }

        // erasing one page
        protected boolean eraseFlashPage(CPageInfo.CPage page) {
            // FlashTypes 5 and 6 have their own routines; for the others this clears the status,
            // programs the erase for the family and waits, then checks the status through
            // checkFlashOperationSuccess when the wait did not time out.
            int pageNo = page.getPageNo();

            if (mDevice.FlashType == 5) {
                return eraseFlashSectorH7(page);
            }

            if (mDevice.FlashType == 6)
                return eraseFlashPageL5(page);

            clearFlashStatusRegister();
            boolean isFailed = false;

            // Sector number in bits 3-7, bit 7 for bank 2, bit 1 for sector erase and bit 2 (mass
            // erase) cleared; waits up to 2000 polls, or 4000 at low voltage.
            if (mDevice.FlashType == 3) {
                int regValFLASH_CR = readMemDWORD(mDevice.RegAdr_FLASH_CR);
                regValFLASH_CR &= ~(0xF8);    // clear SNB
                regValFLASH_CR |= pageNo << 3;  // sector saving
                if (page.getBank() == 1) {
                    regValFLASH_CR |= 0x80;    // sector of bank 2
                }
                regValFLASH_CR |= 2;  // sector erase
                regValFLASH_CR &= ~4;    // mass erase is disabled

                if (mDevice.isDualBank) {
                    regValFLASH_CR &= ~0x8000;
                }
                writeMemDWORD(mDevice.RegAdr_FLASH_CR, regValFLASH_CR);

                reloadWatchDog();
                regValFLASH_CR = readMemDWORD(mDevice.RegAdr_FLASH_CR);
                regValFLASH_CR |= mDevice.Mask_FLASH_CR_STRT;  // start erase process
                writeMemDWORD(mDevice.RegAdr_FLASH_CR, regValFLASH_CR);

                isFailed = !waitFlashBusyFree( isLowVoltageLevel() ? 4000 : 2000 );
            }

            // FlashType 4 writes the control register fresh rather than read-modified: page at bit
            // 3 with bit 1, plus a bank bit in dual-bank mode (bit 13 for Series 12, bit 11
            // otherwise). The wait is only 10 polls of 5 ms.
            if (mDevice.FlashType == 4) {
                int regVal = pageNo << 3;
                regVal |= 2;    // sector erase
                if ((mDevice.isDualBank) && (mDevice.isDualBankActive) && (page.getBank() == 1)) {
                    if (mDevice.Series == 12) {
                        regVal = regVal | 0x2000;
                    } else {
                        regVal = regVal | 0x800;
                    }
                }
                writeMemDWORD(mDevice.RegAdr_FLASH_CR, regVal);

                reloadWatchDog();
                regVal = readMemDWORD(mDevice.RegAdr_FLASH_CR) | mDevice.Mask_FLASH_CR_STRT;
                writeMemDWORD(mDevice.RegAdr_FLASH_CR, regVal);
                int cnt = 0;
                while (true) {
                    if (!isFlashBusy())
                        break;
                    SystemClock.sleep(5);
                    if (++cnt >= 10) {
                        isFailed = true;
                        break;
                    }
                }
            }

            if (mDevice.FlashType == 2) {
                int regVal = readMemDWORD(mDevice.RegAdr_FLASH_PECR);
                regVal |= 0x208;
                writeMemDWORD(mDevice.RegAdr_FLASH_PECR, regVal);

                // page erasing
                int flashPageAdr = 0x08000000 + pageNo * mDevice.FlashPageSize;
                // The erase starts by writing 0 to the page's first word: page 3 with 128-byte
                // pages is 0x08000180.
                writeMemDWORD(flashPageAdr, 0);
                int cnt = 0;
                while (true) {
                    if (!isFlashBusy())
                        break;
                    SystemClock.sleep(1);
                    if (++cnt >= 1000) {
                        isFailed = true;
                        break;
                    }
                }
            }

            // FlashType 1: page erase bit, page address into FLASH_AR, then STRT; at most 5 polls
            // of 10 ms.
            if (mDevice.FlashType == 1) {
                int regValFLASH_CR = readMemDWORD(mDevice.RegAdr_FLASH_CR);
                regValFLASH_CR &= ~4;  // mass erase is disabled
                regValFLASH_CR |= 2;    // enable page erase
                writeMemDWORD(mDevice.RegAdr_FLASH_CR, regValFLASH_CR);

                // store page erasing address
                int flashPageAdr = (pageNo * mDevice.FlashPageSize) + 0x08000000;
                writeMemDWORD(mDevice.RegAdr_FLASH_AR, flashPageAdr);   // page base address

                regValFLASH_CR = readMemDWORD(mDevice.RegAdr_FLASH_CR) | mDevice.Mask_FLASH_CR_STRT;
                writeMemDWORD(mDevice.RegAdr_FLASH_CR, regValFLASH_CR);

                int cnt = 0;
                while (true) {
                    if (!isFlashBusy())
                        break;
                    SystemClock.sleep(10);
                    if (++cnt >= 5) {
                        isFailed = true;
                        break;
                    }
                }
            }

            reloadWatchDog();

            if (!isFailed) {
                // check final status
                isFailed = !checkFlashOperationSuccess();
            }

            return !isFailed;
        }   // eraseFlashPage(...)

        // erasing pages
        protected boolean eraseFlashPages(int startAdr, int pageCount) {
            // Only FlashType 2 erases here, page by page from startAdr with the word-write
            // trigger, checking the status after each page and locking at the end; other types
            // return true without erasing.
            if (mDevice.FlashType == 2) {
                reloadWatchDog();

                // status reset
                clearFlashStatusRegister();

                // unlock flash memory
                if (!unlockFlashIf(false))
                    return false;

                // PECR read/set erasing mode
                int regVal = readMemDWORD(mDevice.RegAdr_FLASH_PECR);
                regVal = regVal | 0x208;	//ERASE=1, PROG=1
                writeMemDWORD(mDevice.RegAdr_FLASH_PECR, regVal);

                updateProgressMax(pageCount);
                boolean isFailed = false;
                for (int i = 0; i < pageCount; i++) {
                    reloadWatchDog();
                    updateProgress(i);

                    // page erasing
                    clearFlashStatusRegister();
                    int flashPageAdr = startAdr + i * mDevice.FlashPageSize;
                    writeMemDWORD(flashPageAdr, 0); // page base address
                    int cnt = 0;
                    while (true) {
                        if (!isFlashBusy())
                            break;
                        SystemClock.sleep(1);
                        if (++cnt >= 1000) {
                            isFailed = true;
                            break;
                        }
                    }
                    if (isFailed) {
                        logError("sr.busy not cleared");
                        break;
                    }

                    // check final status
                    if (!checkFlashOperationSuccess()) {
                        isFailed = true;
                        break;
                    }
                }

                lockFlash();
                return !isFailed;
            }

            return true;
        }

        /**
         * Unlocks both banks and the option bytes, sets PSIZE, sets bit 4 of the option control
         * register and waits up to 1200 polls (about 12 s), stepping progress every 50 polls up to
         * 24. Both banks must report success.
         */
        protected boolean massEraseH7() {
            clearFlashErrorFlagsH7();
            logStr("Try to unlock flash", LOG_LEVEL_GENERAL);
            if (!unlockFlashH7(true)) {
                logError("Failed to unlock flash");
                return false;   // failed to unlock flash
            }

            // set PSIZE
            setFlashPSizeH7();

            logStr("Set mass erase flag", LOG_LEVEL_GENERAL);
            writeMemDWORD(0x52002018, readMemDWORD(0x52002018) | 0x10);
            updateProgressMax(24);

            boolean isFailed = false;
            int cnt = 0;
            int progressCurrentStep = 0;
            while (isFlashBusyH7()) {
                reloadWatchDog();
                SystemClock.sleep(10);
                cnt++;
                if (cnt % 50 == 0) {
                    progressCurrentStep++;
                    updateProgress(progressCurrentStep);
                }
                if (cnt >= 1200) {
                    isFailed = true;
                    break;
                }
            }

            reloadWatchDog();

            // test final erase state of both banks
            if (!isFailed) {
                for (int i = 0; i < 2; i++) {
                    if (!checkFlashOperationSuccessH7(i == 0)) {
                        logStr("Mass erase is failed", LOG_LEVEL_GENERAL);
                        isFailed = true;
                        break;
                    }
                }
            }

            logStr("lock flash", LOG_LEVEL_GENERAL);
            lockFlashH7(true);
            return !isFailed;
        }   // massEraseH7()

        /**
         * Sets bits 2 and 15 of the control register, then STRT (bit 16), and waits up to 300
         * polls, about 3 s, with 6 progress steps.
         */
        protected boolean massEraseL5() {
            clearFlashErrorFlagsL5();
            logStr("unlock flash", LOG_LEVEL_GENERAL);
            boolean isFailed = false;
            if (!unlockFlashIf(false)) {
                setErrorString("flash unlocking is failed");
                return false;
            }

            logStr("set mass erase flag", LOG_LEVEL_GENERAL);
            int regVal = readMemDWORD(0x40022028) | 0x8004;
            writeMemDWORD(0x40022028, regVal);
            writeMemDWORD(0x40022028, regVal | 0x10000);  // start erase process
            updateProgressMax(6);

            int cnt = 0;
            int progressCurrentStep = 0;
            while (isFlashBusyL5()) {
                reloadWatchDog();
                SystemClock.sleep(10);
                cnt++;
                if (cnt % 50 == 0) {
                    progressCurrentStep++;
                    updateProgress(progressCurrentStep);
                }
                if (cnt >= 300) {
                    isFailed = true;
                    break;
                }
            }

            reloadWatchDog();

            // test final erase state
            if (!isFailed && !checkFlashOperationSuccessL5()) {
                logStr("mass erasing is failed", LOG_LEVEL_GENERAL);
                isFailed = true;
            }
            return !isFailed;
        }   // massEraseL5()

        /**
         * FlashType 2 erases every page, types 5 and 6 use their own routines; the rest set MER
         * and STRT, wait up to mFlashEraseWaitSecond seconds with one progress step per second,
         * then lock.
         */
        protected boolean massErase() {
            if (mDevice.FlashType == 2) {
                // 64 KiB with 128-byte pages gives 512 pages.
                int numPages = getFlashSize() / mDevice.FlashPageSize;
                logStr("numPages = " + Integer.toString(numPages), LOG_LEVEL_GENERAL);
                boolean result = eraseFlashPages(0x08000000, numPages);
                return (result);
            }

            if (mDevice.FlashType == 5) {
                return massEraseH7();
            }

            if (mDevice.FlashType == 6) {
                return massEraseL5();
            }

            logStr("Try to unlock flash", LOG_LEVEL_GENERAL);
            if (!unlockFlashIf(false)) {
                logError("Failed to unlock flash");
                return false;   // failed to unlock flash
            }

            // set PSIZE
            setFlashPSize();

            clearFlashStatusRegister();

            boolean isFailed = false;

            logStr("Set mass erase flag", LOG_LEVEL_GENERAL);
            int regVal = readMemDWORD(mDevice.RegAdr_FLASH_CR) | 4;
            // Bit 15 is added for the second bank when the dual bank is active, and always for
            // Series 10.
            if (mDevice.isDualBankActive || (mDevice.Series == 10)) {
                regVal = regVal | 0x8000;  // erase second bank as well
            }
            writeMemDWORD(mDevice.RegAdr_FLASH_CR, regVal);
            logStr("Set flash start flag", LOG_LEVEL_GENERAL);
            regVal = readMemDWORD(mDevice.RegAdr_FLASH_CR) | mDevice.Mask_FLASH_CR_STRT;
            writeMemDWORD(mDevice.RegAdr_FLASH_CR, regVal);

            // 20 seconds give 2000 polls of 10 ms.
            int waitCycles = mFlashEraseWaitSecond*100;
            int cnt = 0;
            int progressCurrentStep = 0;
            while (true) {
                if (!isFlashBusy())
                    break;
                reloadWatchDog();
                SystemClock.sleep(10);
                cnt++;
                if (cnt % 100 == 0) {   // 1 sec
                    // update progress
                    progressCurrentStep++;
                    updateProgress(progressCurrentStep);
                }
                if (cnt >= waitCycles) {
                    isFailed = true;
                    break;
                }
            }

            reloadWatchDog();

            // test final erase state
            if (!isFailed) {
                if (!checkFlashOperationSuccess()) {
                    logStr("Mass erase is failed", LOG_LEVEL_GENERAL);
                    isFailed = true;
                }
            }

            logStr("Lock flash", LOG_LEVEL_GENERAL);
            lockFlash();
            return !isFailed;
        }   // massErase()

        /**
         * Zeroes DMA stream registers: for chip 0x413 two blocks of 8 streams; for Series 12 seven
         * channels 0x14 apart from 0x40020008.
         */
        protected void disableDMA() {
            if (mDevice.getChipId() == 0x413) {
                logStr("disable DMA", LOG_LEVEL_GENERAL);
                // For chip id 0x413: 8 streams with a stride of 0x18, two register offsets (0x10
                // and 0x24) each, in two blocks 0x400 apart. All are set to zero.
                for (int i = 0; i < 8; i++) {
                    int offset = 0x18 * i;
                    int regAdr = 0x40026010 + offset;
                    writeMemDWORD(regAdr, 0);
                    regAdr = 0x40026410 + offset;
                    writeMemDWORD(regAdr, 0);
                    regAdr = 0x40026024 + offset;
                    writeMemDWORD(regAdr, 0);
                    regAdr = 0x40026424 + offset;
                    writeMemDWORD(regAdr, 0);
                }
            } else if (mDevice.Series == 12) {
                logStr("disable DMA", LOG_LEVEL_GENERAL);
                for (int i = 0; i < 7; i++) {
                    int offset = 0x14*i;
                    int regAdr = 0x40020008 + offset;
                    writeMemDWORD(regAdr, 0);
                }
            }
        }

        // send to EP1; timeout 0 means default timeout
        protected int sendData(byte[] data, int length, int timeout) {
            // Bulk write on the OUT endpoint; returns the byte count, or the negative value
            // bulkTransfer gives on failure. A short write only logs a warning.
            if (timeout == 0)
                timeout = USB_SEND_MAX_TIMEOUT;
            int SendRes = mConnection.bulkTransfer(mEndpointOut1, data, length, timeout);

            if (isLogLevelData()) {
                logStr("SendRes = " + SendRes, LOG_LEVEL_STLINK_DATA);
                if (SendRes >= 2) { // at least PacketSize + reserved
                    String sData = "SendData ";
                    for (int i = 0; i < Math.min(SendRes, 8); i++)
                        sData += YarConverter.ByteToHex(data[i]) + " ";
                    logStr(sData, LOG_LEVEL_STLINK_DATA);   // display only first 8 fields
                }
            }

            if (SendRes != length)
                logStr(String.format("WARNING! sendData is failed: len = %d, res = %d", length, SendRes), LOG_LEVEL_GENERAL);

            return SendRes;
        }

        // get data from EP2
        protected boolean getDataEp2(byte[] data, int numBytes, int timeout) {
            // Bulk read on the second IN endpoint; false when it does not exist or the read
            // returns -1. A short read still counts as success.
            if (mEndpointIn2 == null)
                return false;

            boolean isFailed = false;
            int GetRes = mConnection.bulkTransfer(mEndpointIn2, data, numBytes, timeout);
            // The dump here depends only on mActiveLogLevel, not on the temporary level.
            if (mActiveLogLevel >= LOG_LEVEL_STLINK_DATA) {
                logStr("GetRes = " + GetRes, LOG_LEVEL_STLINK_DATA);
                String sData = "GetData: ";
                for (int i = 0; i < GetRes; i++)
                    sData += YarConverter.ByteToHex(data[i]) + " ";
                logStr(sData, LOG_LEVEL_STLINK_DATA);
            }

            if (GetRes == -1) {
                isFailed = true;
            }
            return !isFailed;
        }

        // get data from EP1
        protected boolean getData(byte[] data, int length, int timeout) {
            // Same as getDataEp2 on the first IN endpoint, which all command replies use.
            int GetRes = mConnection.bulkTransfer(mEndpointIn1, data, length, timeout);
            boolean isFailed = false;
            if (isLogLevelData()) {
                logStr("GetRes = " + GetRes, LOG_LEVEL_STLINK_DATA);
                String sData = "GetData: ";
                for (int i = 0; i < GetRes; i++)
                    sData += YarConverter.ByteToHex(data[i]) + " ";
                logStr(sData, LOG_LEVEL_STLINK_DATA);
            }
            if (GetRes == -1) {
                isFailed = true;
            }
            return !isFailed;
        }
    }   // end of CTaskThread

    // Watch Dog reset not often than every X msec
    class CWatchDogChecker {
        /**
         * Minimum gap in milliseconds between reloads requested through checkWatchDog.
         */
        private static final int AVAILABLE_INTERVAL = 20;
        private long mLastResetTick = 0;
        private int mCheckCount = 0;
        private int mResetCount = 0;

        /**
         * Counts the call; true when 20 ms or more have passed since the last reset(). Before any
         * reset() the last tick is 0, so in practice the first check returns true.
         */
        public boolean checkResetUrgency() {    // return true if reset is urgency
            mCheckCount++;
            long currentTick = SystemClock.elapsedRealtime();
            long diffTick = currentTick-mLastResetTick;
            return diffTick >= AVAILABLE_INTERVAL;
        }

        /**
         * Called by reloadWatchDog on every reload.
         */
        public void reset() {
            mResetCount++;
            mLastResetTick = SystemClock.elapsedRealtime();
        }

        @Override
        public String toString() {
            return "CWatchDogChecker{" +
                    "mCheckCount=" + mCheckCount +
                    ", mResetCount=" + mResetCount +
                    '}';
        }
    };

    /**
     * Stage state of one task: No counts stages started, Max is the total, ScrollMax the progress
     * maximum of the current stage; updateStage sends all of them.
     */
    class CTaskStage {
      public String StageName; // information
      public int No; // stage number
      public int ScrollMax;
      public int Max;

      public CTaskStage() {
        No = 0;
      }

      /**
       * The number is raised before name and progress size are set, so the first stage is 1.
       */
      public void NextStage(String stageName, int scrollMax) {
        No++;
        StageName = stageName;
        ScrollMax = scrollMax;
      }

      public void setScrollMax(int scrollMax) {
        ScrollMax = scrollMax;
      }
    }
}
