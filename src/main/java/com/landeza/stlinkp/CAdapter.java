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
import java.util.HashMap;
import java.util.Iterator;

public class CAdapter {
    public static final String ACTION_USB_PERMISSION = "com.landeza.stlinkp.USB_PERMISSION";
    public static final String ACTION_LOG_STR = "com.landeza.stlinkp.CADAPTER_LOG_STR";
    public static final String ACTION_SET_STAGE = "com.landeza.stlinkp.CADAPTER_SET_STAGE";
    public static final String ACTION_PROGRESS = "com.landeza.stlinkp.CADAPTER_PROGRESS";
    public static final String ACTION_PROGRESS_MAX = "com.landeza.stlinkp.CADAPTER_PROGRESS_MAX";
    public static final String ACTION_START = "com.landeza.stlinkp.CADAPTER_START";
    public static final String ACTION_FINISH = "com.landeza.stlinkp.CADAPTER_FINISH";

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

    public static int TASK_ID_INIT = 1;
    public static int TASK_ID_ERASE = 2;
    public static int TASK_ID_WRITE = 3;
    public static int TASK_ID_CHECK_BLANC = 4;
    public static int TASK_ID_COMPARE = 5;
    public static int TASK_ID_SWO = 6;
    public static int TASK_ID_REMOVE_READOUT_PROTECTION = 7;
    public static int TASK_ID_REMOVE_WRITE_PROTECTION = 8;
    public static int TASK_ID_SET_READOUT_PROTECTION = 9;

    public static final int VENDOR_ID = 1155;
    public static final int[] PRODUCT_ID = {14152, 14154, 14155, 14162, 14157, 14158, 14159, 14163};

    public static final int USB_SEND_MAX_TIMEOUT = 1000;

    public static final int LOW_VOLTAGE_LEVEL = 2700;
    public static final int LOKO_ADDRESS = 0x080C0000; // loko number store address
    public static final int LOKO_SECTOR_NUMBER = 10; // loko sector number

    protected static final int LOG_LEVEL_ALWAYS = 0;
    protected static final int LOG_LEVEL_GENERAL = 1;
    protected static final int LOG_LEVEL_STEP_INFO = 2;
    protected static final int LOG_LEVEL_STLINK_DATA = 3;

    private static final String ADAPTER_NAME = "St-Link";

    protected static CPageInfo sPageInfo = CPageInfo.get();

    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpointIn1;
    private UsbEndpoint mEndpointIn2;
    private UsbEndpoint mEndpointOut1;
    private UsbManager mUsbManager;

    private CLogger.IOnLogStr mOnLogStr;
    private Context mContext = null;
    private boolean mStateOn = false;

    private CBaseThread mTaskThread;
    public int mActiveLogLevel = LOG_LEVEL_GENERAL;
    /**
     * The field initialisers run in order, so this copies LOG_LEVEL_GENERAL; placed above
     * mActiveLogLevel it would read 0.
     */
    public int mTempLogLevel = mActiveLogLevel;

    protected boolean mIsMandatoryReset = false;

    private static CAdapter sAdapter;

    private CAdapter() {
    }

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
     * Every task starter overwrites mTaskThread without checking for a running task, so
     * breakOperation and stopSwoMonitor reach only the most recently started thread.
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

    public void stopSwoMonitor() {
        // Only an SWO task is interrupted; any other running task is left alone.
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

    private void logStr(String logStr) {
        if (mOnLogStr != null) {
            mOnLogStr.onLogStr(logStr);
        }
    }

    public void init(Context context) {
        mContext = context;
        mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        if (mUsbManager == null) {
            logStr("ERROR! USB_SERVICE not supported");
        }
    }

    public void breakOperation() {
        if (mTaskThread != null) {
            mTaskThread.breakOperation();
        }
    }

    private void setStateOn(boolean stateOn) {
        // Setting the same state again is a no-op, so the listener hears only real changes.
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
     * mDevice must be set before the call, since its interfaces are read at once. A true result
     * does not promise that any endpoint was found.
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

            // Only the first vendor-specific interface is used; later ones are never examined.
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

        // The endpoints are cleared first so none from an earlier device survive a rescan.
        mEndpointIn1 = null;
        mEndpointIn2 = null;
        mEndpointOut1 = null;
        for (i = 0; i < mInterface.getEndpointCount(); i++) {
            int epType1 = mInterface.getEndpoint(i).getType();
            int epType2 = mInterface.getEndpoint(i).getDirection();

            if (isCreateStartMessage) {
                logStr("Endpoint " + i + " type = " + epType1 + " dir = " + epType2);
            }

            // Non-bulk endpoints are ignored. The first two bulk IN endpoints fill In1 and In2 in
            // order and any later ones are dropped; with several bulk OUT endpoints the last one
            // wins.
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
            mConnection = mUsbManager.openDevice(mDevice);
            // With force set to true, claimInterface disconnects a kernel driver bound to the
            // interface if needed.
            if ((mConnection != null) && mConnection.claimInterface(mInterface, true)) {
                if (isCreateStartMessage) {
                    logStr("open device SUCCESS!");
                }
                rc = true;
                setStateOn(true);
            } else {
                // This line is logged even when start messages are off; the state stays unchanged.
                logStr("open device FAIL!");
                mConnection = null;
            }
        }

        return rc;
    }

    public void processReceiveIntent(Intent intent) {
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null) {
                // Only the vendor ID is compared, and a detach is reported only while the state is
                // on.
                if (device.getVendorId() == VENDOR_ID) {
                    if (isStateOn()) {
                        logStr(ADAPTER_NAME + " was detached");
                        setStateOn(false);
                    }
                }
            }
        }

        if (ACTION_USB_PERMISSION.equals(action)) {
            logStr("Usb permissions is got");

            boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (permission) {
                logStr("Permissions is granted");
                // This opens the mDevice that check() stored before it asked for permission.
                setDevice(false);
            } else {
                logStr("Permissions is not granted");
            }
        }
    }

    private boolean checkProductId(int productId) {
        for (int id : PRODUCT_ID) {
            if (id == productId) {
                return true;
            }
        }

        return false;
    }

    public void check() {
        // init() must have run first; mUsbManager is used without a null check.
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
                            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
                            // The result comes back as an ACTION_USB_PERMISSION broadcast, which
                            // processReceiveIntent handles.
                            mUsbManager.requestPermission(mDevice, mPermissionIntent);
                        } else {
                            logStr("Can't request permission. No context");
                        }
                        // The search stops at the first adapter lacking permission; further
                        // devices are not tried until the next check().
                        return;
                    }
                }
            }
        }

        // This is reached only when no adapter was opened and no permission request was made.
        showMessage(R.string.str_msg_stlink_not_connected);
    }

    private void showMessage(int msgResId) {
        if (mContext != null) {
            Toast.makeText(mContext, msgResId, Toast.LENGTH_SHORT).show();
        }
    }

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
            // Max is 2, matching the two NextStage calls below.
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
            // The reset is reached only after a successful mass erase.
            sysReset();
            return 0;
        }
    }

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
            // The task refuses to run on a target that is not protected, and counts that as a
            // failure.
            if (!checkReadProtection()) {
                setErrorString("Readout protection is not set");
                return 1;
            }
            if (!unsetReadoutProtection()) {
                return 1;
            }
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_set_readout_protection_check), 1);
            updateStage(mStage);
            // The state is read again, so an unset call that returned true but left protection on
            // still fails.
            if (checkReadProtection()) {
                logError("Readout protection is not removed");
                return 1;
            }
            logStr("success", LOG_LEVEL_GENERAL);
            return 0;
        }
    }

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
            // This refuses to protect an already protected target, so the result check afterwards
            // reflects this run only.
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

    private class CSwoThread extends CTaskThread {
        /**
         * 32 matches the 32 bits of the ITM trace enable word written in initITM, and the largest
         * port number a header byte can carry after the shift by 3.
         */
        private static final int PORT_NUMBER = 32;
        private int mSwvFrequency = 2000000;
        private CSwo.IMonitor mMonitor;
        private CSwoSettings mSwoSettings;
        private String[] mOutStr;
        private byte[] mTraceBuf;

        public CSwoThread(CSwo.IMonitor monitor) {
            super();
            mId = TASK_ID_SWO;
            mMonitor = monitor;
            mSwoSettings = CSwoSettings.getInstance();
            mOutStr = new String[PORT_NUMBER];
            // 65536 bytes is one more than the largest two-byte unsigned size getTrace reads back,
            // so any reported size fits.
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
            port--;
            return Integer.toString(port);
        }

        @Override
        public int makeTask() {
            mTaskCaption = CGeneral.getResString(R.string.menu_cap_swo_viewer);
            logStr("SWO monitor start", LOG_LEVEL_GENERAL);
            logServiceStr("SWO monitor start");
            logStr(String.format("sysFreq: %d", Integer.valueOf(mSwoSettings.getSystemFrequency())), LOG_LEVEL_GENERAL);
            logServiceStr(String.format("sysFreq %d, port %s", Integer.valueOf(mSwoSettings.getSystemFrequency()),
                    getPortString()));
            // If the connection fails, no trace registers are written and the monitor gets the
            // failure as a service line.
            if (!connectToCpu(true)) {
                logServiceStr(CGeneral.getResString(R.string.str_result_cannot_connect));
                return 1;
            }
            enableTrace();
            initITM();
            initDWT();
            // The core is only started when it reports halted, so a target that is already running
            // is left as it is.
            if (isCoreHalted2()) {
                runCore();
            }
            startTrace();
            // The loop polls about every 10 ms until breakOperation sets mIsBreaked; stopTrace
            // runs only after the loop ends.
            while (!mIsBreaked) {
                getTrace();
                SystemClock.sleep(10L);
            }
            stopTrace();
            return 0;
        }

        private void enableTrace() {
            readMemDWORD(0xE000EDF0); // DHCSR
            writeMemDWORD(0xE000EDFC, 0x01000000); // DEMCR: TRCENA
            writeMemDWORD(0xE0042004, readMemDWORD(0xE0042004) | 0x20 | 7); // DBGMCU_CR
            writeMemDWORD(0xE0040004, 1); // TPIU current port size
            writeMemDWORD(0xE00400F0, 2); // TPIU selected pin protocol
            // The system frequency is integer-divided by the SWO rate; 72000000 / 2000000 - 1 =
            // 35. A frequency that is not a multiple of 2 MHz truncates: 25000000 gives 12 - 1 =
            // 11, for a real rate near 2.083 MHz.
            writeMemDWORD(0xE0040010, mSwoSettings.getSystemFrequency() / mSwvFrequency - 1); // TPIU prescaler
            writeMemDWORD(0xE0040304, 0); // TPIU formatter control
        }

        private void initDWT() {
            writeMemDWORD(0xE0001000, readMemDWORD(0xE0001000) | 0x401); // DWT_CTRL
            readMemDWORD(0xE0001000);
        }

        private void initITM() {
            writeMemDWORD(0xE0000FB0, 0xC5ACCE55); // ITM lock access
            writeMemDWORD(0xE0000E80, 0x10005); // ITM trace control
            int port = mSwoSettings.getPort();
            // Setting 0 enables all 32 stimulus ports (-1 sets every bit); otherwise only bit port
            // - 1, so setting 10 writes 1 << 9 = 0x200.
            writeMemDWORD(0xE0000E00, port == 0 ? -1 : 1 << (port - 1)); // ITM trace enable
            // Each privilege bit covers a group of 8 ports, so (port - 1) >> 3 picks the group;
            // setting 10 gives bit 1, and 15 sets all four groups.
            writeMemDWORD(0xE0000E40, port == 0 ? 15 : 1 << ((port - 1) >> 3)); // ITM trace privilege
        }

        private void startTrace() {
            clearSendBuf();
            mSendBuf[0] = -14;
            mSendBuf[1] = 64;
            mSendBuf[3] = 16;
            // The SWO rate goes at offset 4 of the 16-byte command; the reply read back is 2
            // bytes.
            copyDWORDToBuf(mSendBuf, 4, mSwvFrequency);
            sendData(mSendBuf, 16, 10);
            getData(mGetBuf, 2, 10);
        }

        private void stopTrace() {
            clearSendBuf();
            mSendBuf[0] = -14;
            mSendBuf[1] = 65;
            sendData(mSendBuf, 16, 10);
            getData(mGetBuf, 2, 10);
        }

        private void getTrace() {
            clearSendBuf();
            mSendBuf[0] = -14;
            mSendBuf[1] = 66;
            sendData(mSendBuf, 16, 10);
            getData(mGetBuf, 2, 10);
            int traceSize = CTools.getUWordFromBytes(mGetBuf, 0);
            // A zero size means nothing was captured since the last poll; no endpoint read is made
            // and mOutStr is left as it was.
            if (traceSize == 0) {
                return;
            }
            // The read timeout grows with size at 20 per started 512-byte block; for example, 1000
            // bytes gives ((1000 >> 9) + 1) * 20 = 40. If the read fails, this poll's data is
            // dropped and the next poll asks again.
            if (!getDataEp2(mTraceBuf, traceSize, ((traceSize >> 9) + 1) * 20)) {
                return;
            }
            // The strings are emptied on every poll, so each logDataStr call carries only the text
            // gathered by this poll.
            clearOutStrings();
            // trace data comes as pairs: header byte (port in the upper bits) and one data byte
            int pairCount = traceSize >> 1;
            // An odd trailing byte has no partner and is never read.
            for (int i = 0; i < pairCount; i++) {
                int index = i << 1;
                // Only pairs whose header has bit 0 set carry a character; all others are skipped.
                if ((mTraceBuf[index] & 1) != 0) {
                    // An unsigned byte shifted right by 3 is at most 31, so port always indexes
                    // inside the 32-entry mOutStr.
                    int port = CTools.ByteToUInt(mTraceBuf[index]) >> 3;
                    mOutStr[port] = mOutStr[port] + (char) mTraceBuf[index + 1];
                }
            }
            for (int port = 0; port < PORT_NUMBER; port++) {
                if (mOutStr[port].length() > 0) {
                    logDataStr(mOutStr[port], port);
                }
            }
        }
    }

}
