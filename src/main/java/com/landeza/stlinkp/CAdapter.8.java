package com.landeza.stlinkp;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.SystemClock;

public class CAdapter {
    private UsbDeviceConnection mConnection;
    private UsbDevice mDevice;
    private UsbEndpoint mEndpointIn1;
    private UsbEndpoint mEndpointIn2;
    private UsbEndpoint mEndpointOut1;
    public int mActiveLogLevel = 1;
    /**
     * This copies the level at construction (1). clearTempLogLevel restores it to the current
     * mActiveLogLevel.
     */
    public int mTempLogLevel = mActiveLogLevel;

    private class CBaseThread extends Thread {
        protected int mId = 0;
        protected String mTaskCaption = "TaskCaption";
        protected String mFinishMessage = "";
        protected String mErrorString = "";
        protected String mWarningString = "";
        private int mResult;
        protected long mStartTick = 0;
        protected int mWarningCount = 0;
        protected boolean mIsBreaked = false;
        protected boolean mIsBreakSupported = false;

        @Override
        public void run() {
            // The order matters: start broadcast, then the work, then the finish broadcast that
            // reads mResult. If makeTask throws, postTask is skipped and no finish broadcast is
            // sent.
            super.run();

            preTask();
            mResult = makeTask();
            postTask();
        }

        /**
         * The default does no work and returns 0. Each task overrides this.
         */
        public int makeTask() {
            return 0;
        }

        public void preTask() {
            mStartTick = SystemClock.elapsedRealtime();

            Intent intent = new Intent("com.landeza.stlinkp.CADAPTER_START");
            intent.putExtra("taskid", mId);
            intent.putExtra("breaksupported", mIsBreakSupported);

            CGeneral.context.sendBroadcast(intent);
        }

        public void postTask() {
            long executionTime = SystemClock.elapsedRealtime() - mStartTick;

            Intent intent = new Intent("com.landeza.stlinkp.CADAPTER_FINISH");
            intent.putExtra("taskid", mId);
            intent.putExtra("taskcaption", mTaskCaption);
            intent.putExtra("result", mResult);
            intent.putExtra("finishmsg", mFinishMessage);
            intent.putExtra("errormsg", mErrorString);
            intent.putExtra("warning_count", mWarningCount);
            // The message extra is added only when there was at least one warning.
            if (mWarningCount > 0) {
                intent.putExtra("warning_msg", mWarningString);
            }
            intent.putExtra("exectime", executionTime);
            addPostTaskExtra(intent);

            CGeneral.context.sendBroadcast(intent);
        }

        protected void addPostTaskExtra(Intent intent) {
        }

        protected boolean isLogLevelData() {
            return ((mActiveLogLevel == 3) || (mTempLogLevel == 3));
        }

        protected void setTempLogLevel(int newLevel) {
            mTempLogLevel = newLevel;
        }

        protected void clearTempLogLevel() {
            mTempLogLevel = mActiveLogLevel;
        }

        protected void logStr(String str, int prority) {
            // A message passes if either level allows it, so the temp level can only widen
            // logging, never narrow it.
            if ((prority <= mActiveLogLevel) || (prority <= mTempLogLevel)) {
                Intent intent = new Intent("com.landeza.stlinkp.CADAPTER_LOG_STR");
                intent.putExtra("logstr", str);
                CGeneral.context.sendBroadcast(intent);
            }
        }

        protected void logError(String str) {
            // Priority 0 passes every log level of 0 or more.
            logStr("ERROR! " + str, 0);
        }

        protected void updateStage(CTaskStage stage) {
            Intent in = new Intent("com.landeza.stlinkp.CADAPTER_SET_STAGE");
            in.putExtra("stagename", stage.StageName);
            in.putExtra("stagecurrent", stage.No);
            in.putExtra("stagenumber", stage.Max);
            in.putExtra("stageprogressmax", stage.ScrollMax);
            CGeneral.context.sendBroadcast(in);
        }

        /**
         * This shares its action with updateProgressMax. Receivers tell the two apart by which
         * extra is present.
         */
        protected void updateProgress(int progress) {
            Intent intent = new Intent("com.landeza.stlinkp.CADAPTER_PROGRESS");
            intent.putExtra("stageprogresspos", progress);
            CGeneral.context.sendBroadcast(intent);
        }

        protected void updateProgressMax(int progressMax) {
            Intent intent = new Intent("com.landeza.stlinkp.CADAPTER_PROGRESS");
            intent.putExtra("stageprogressmax", progressMax);
            CGeneral.context.sendBroadcast(intent);
        }

        protected void clearFinishMessage() {
            mFinishMessage = "";
        }

        protected void setErrorString(String errorString) {
            mErrorString = errorString;
            logStr(mErrorString, 1);
        }

        protected void setWarningString(String warningString) {
            logStr("WARNING! " + warningString, 1);
            // Post-increment means the count is checked before it goes up, so a newline goes only
            // before the second and later warnings.
            if (mWarningCount++ > 0) {
                mWarningString += "\n";
            }
            mWarningString += warningString;
        }

        public int getTaskId() { return mId; }

        public void breakOperation() {
            logStr("break operation", 1);
            mIsBreaked = true;
        }

        /**
         * While broken, every call resets the finish message and logs it again.
         */
        protected boolean checkForBreaking() {    // returns true if operation is breaking
            if (mIsBreaked) {
                mFinishMessage = CGeneral.getResString(R.string.str_result_break_operation);
                logStr(mFinishMessage, 1);
            }
            return mIsBreaked;
        }

        // returns update mask for progress bar
        protected int getUpdateProgressMask(int stageSelectedSizeInBytes) {
            // Each bit below the highest set bit of size/128 gets set, giving 2^x - 1. For
            // example, 65536 bytes >> 7 = 512 (0x200), which becomes 0x3FF = 1023. Any size below
            // 128 gives 0.
            int mask = stageSelectedSizeInBytes >> 7;    // (size/128) -> number of update events for progress bar
            mask |= mask>>1;
            mask |= mask>>2;
            mask |= mask>>4;
            mask |= mask>>8;
            mask |= mask>>16;   // => 2^x - 1
            return mask;
        }
    }

    public interface IOnStateChanged {
        void onStateChanged(boolean isConnected);
    }

    private class CTaskThread extends CBaseThread {
        protected int mFlashEraseWaitSecond = 20;
        protected CCpuDevice mDevice = new CCpuDevice();

        // erasing one sector of STM32H7 flash
        protected boolean eraseFlashSectorH7(CPageInfo.CPage page) {
            clearFlashErrorFlagsH7();
            boolean isBank1 = page.getBank() == 0;
            // The bank 2 register sits 0x100 above the bank 1 register.
            int regAdrFLASH_CR = isBank1 ? 0x5200200C : 0x5200210C;

            int regValFLASH_CR = readMemDWORD(regAdrFLASH_CR);
            // SNB is bits 8-10, so pageNo must be 0..7. A larger number would spill into the bits
            // above the field.
            regValFLASH_CR &= ~0x700;   // clear SNB
            regValFLASH_CR |= 4;        // sector erase
            regValFLASH_CR |= page.getPageNo() << 8;
            writeMemDWORD(regAdrFLASH_CR, regValFLASH_CR);
            // The start bit goes in a second write, after the sector and mode bits are already in
            // place.
            writeMemDWORD(regAdrFLASH_CR, regValFLASH_CR | 0x80);  // start erase process

            // The timeout is 400 polls of 10 ms, about 4 s, with a watchdog reload on each poll.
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
            int pageNo = page.getPageNo();

            // Types 5 and 6 return before the status register is cleared; they clear their own
            // flags.
            if (mDevice.FlashType == 5) {
                return eraseFlashSectorH7(page);
            }

            if (mDevice.FlashType == 6)
                return eraseFlashPageL5(page);

            clearFlashStatusRegister();
            boolean isFailed = false;

            if (mDevice.FlashType == 3) {
                int regValFLASH_CR = readMemDWORD(mDevice.RegAdr_FLASH_CR);
                // The cleared field is bits 3-7, but bit 7 is also the bank 2 flag. So pageNo must
                // fit in bits 3-6 (0..15) or it reads as a bank 2 sector.
                regValFLASH_CR &= ~(0xF8);    // clear SNB
                regValFLASH_CR |= pageNo << 3;  // sector saving
                if (page.getBank() == 1) {
                    regValFLASH_CR |= 0x80;    // sector of bank 2
                }
                regValFLASH_CR |= 2;  // sector erase
                regValFLASH_CR &= ~4;    // mass erase is disabled

                if (mDevice.isDualBank) {
                    // On dual-bank parts, bit 15 is cleared so a sector erase does not also hit
                    // the second bank.
                    regValFLASH_CR &= ~0x8000;
                }
                writeMemDWORD(mDevice.RegAdr_FLASH_CR, regValFLASH_CR);

                reloadWatchDog();
                regValFLASH_CR = readMemDWORD(mDevice.RegAdr_FLASH_CR);
                regValFLASH_CR |= mDevice.Mask_FLASH_CR_STRT;  // start erase process
                writeMemDWORD(mDevice.RegAdr_FLASH_CR, regValFLASH_CR);

                // At low voltage the busy wait is allowed twice as long.
                isFailed = !waitFlashBusyFree( isLowVoltageLevel() ? 4000 : 2000 );
            }

            if (mDevice.FlashType == 4) {
                // This is a plain write, not read-modify-write, so every other FLASH_CR bit is
                // cleared here.
                int regVal = pageNo << 3;
                regVal |= 2;    // sector erase
                if ((mDevice.isDualBank) && (mDevice.isDualBankActive) && (page.getBank() == 1)) {
                    // Series 12 takes its bank 2 flag at 0x2000; every other series takes it at
                    // 0x800.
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
                // The timeout is 10 polls of 5 ms, about 50 ms.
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

            // In this mode the erase starts by writing 0 to the first word of the page once PECR
            // has 0x208 set. With 256-byte pages, page 3 is 0x08000300.
            if (mDevice.FlashType == 2) {
                int regVal = readMemDWORD(mDevice.RegAdr_FLASH_PECR);
                regVal |= 0x208;
                writeMemDWORD(mDevice.RegAdr_FLASH_PECR, regVal);

                // page erasing
                int flashPageAdr = 0x08000000 + pageNo * mDevice.FlashPageSize;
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

                // The timeout is 5 polls of 10 ms, about 50 ms.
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

            // Status is checked only if the busy wait did not time out.
            if (!isFailed) {
                // check final status
                isFailed = !checkFlashOperationSuccess();
            }

            return !isFailed;
        }   // eraseFlashPage(...)

        // erasing pages
        protected boolean eraseFlashPages(int startAdr, int pageCount) {
            // Only FlashType 2 erases anything here. Every other type returns true with no flash
            // change.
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

                // Progress runs from 0 to pageCount - 1 and is reported before each page.
                updateProgressMax(pageCount);
                boolean isFailed = false;
                // A pageCount of 0 skips the loop, locks flash and returns true.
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

                // Flash is locked after both success and failure, but not when unlocking failed
                // above.
                lockFlash();
                return !isFailed;
            }

            return true;
        }

        protected boolean massEraseH7() {
            clearFlashErrorFlagsH7();
            logStr("Try to unlock flash", 1);
            if (!unlockFlashH7(true)) {
                logError("Failed to unlock flash");
                return false;   // failed to unlock flash
            }

            // set PSIZE
            setFlashPSizeH7();

            logStr("Set mass erase flag", 1);
            writeMemDWORD(0x52002018, readMemDWORD(0x52002018) | 0x10);
            // 1200 polls / 50 per step = 24 steps, so the bar fills at the timeout of about 12 s.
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
                // i == 0 is bank 1 and i == 1 is bank 2; the first failure stops the check.
                for (int i = 0; i < 2; i++) {
                    if (!checkFlashOperationSuccessH7(i == 0)) {
                        logStr("Mass erase is failed", 1);
                        isFailed = true;
                        break;
                    }
                }
            }

            logStr("lock flash", 1);
            // Flash is locked even after a failed erase.
            lockFlashH7(true);
            return !isFailed;
        }   // massEraseH7()

        protected boolean massEraseL5() {
            clearFlashErrorFlagsL5();
            logStr("unlock flash", 1);
            boolean isFailed = false;
            if (!unlockFlashIf(false)) {
                setErrorString("flash unlocking is failed");
                return false;
            }

            logStr("set mass erase flag", 1);
            int regVal = readMemDWORD(0x40022028) | 0x8004;
            writeMemDWORD(0x40022028, regVal);
            // Mode bits are written first, then the same value again with the start bit.
            writeMemDWORD(0x40022028, regVal | 0x10000);  // start erase process
            // 300 polls / 50 per step = 6 steps, about 3 s.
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
                logStr("mass erasing is failed", 1);
                isFailed = true;
            }
            return !isFailed;
        }   // massEraseL5()

        protected boolean massErase() {
            if (mDevice.FlashType == 2) {
                // For example, 65536 bytes / 256-byte pages = 256 pages, erased one by one from
                // the flash base.
                int numPages = getFlashSize() / mDevice.FlashPageSize;
                logStr("numPages = " + Integer.toString(numPages), 1);
                boolean result = eraseFlashPages(0x08000000, numPages);
                return (result);
            }

            if (mDevice.FlashType == 5) {
                return massEraseH7();
            }

            if (mDevice.FlashType == 6) {
                return massEraseL5();
            }

            logStr("Try to unlock flash", 1);
            if (!unlockFlashIf(false)) {
                logError("Failed to unlock flash");
                return false;   // failed to unlock flash
            }

            // set PSIZE
            setFlashPSize();

            clearFlashStatusRegister();

            boolean isFailed = false;

            logStr("Set mass erase flag", 1);
            int regVal = readMemDWORD(mDevice.RegAdr_FLASH_CR) | 4;
            // Series 10 always sets this bit, whether or not dual bank is active.
            if (mDevice.isDualBankActive || (mDevice.Series == 10)) {
                regVal = regVal | 0x8000;  // erase second bank as well
            }
            writeMemDWORD(mDevice.RegAdr_FLASH_CR, regVal);
            logStr("Set flash start flag", 1);
            regVal = readMemDWORD(mDevice.RegAdr_FLASH_CR) | mDevice.Mask_FLASH_CR_STRT;
            writeMemDWORD(mDevice.RegAdr_FLASH_CR, regVal);

            // 20 s * 100 = 2000 polls of 10 ms. No progress max is sent on this path, and one step
            // is added per second.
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
                    logStr("Mass erase is failed", 1);
                    isFailed = true;
                }
            }

            logStr("Lock flash", 1);
            lockFlash();
            return !isFailed;
        }   // massErase()

        protected void disableDMA() {
            if (mDevice.getChipId() == 1043) {
                logStr("disable DMA", 1);
                // For chip id 1043: 8 streams with a stride of 0x18, two register offsets (0x10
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
                logStr("disable DMA", 1);
                // 7 channels with a stride of 0x14, each register set to zero.
                for (int i = 0; i < 7; i++) {
                    int offset = 0x14*i;
                    int regAdr = 0x40020008 + offset;
                    writeMemDWORD(regAdr, 0);
                }
            }
        }

        // send to EP1; timeout 0 means default timeout
        protected int sendData(byte[] data, int length, int timeout) {
            // A timeout of 0 becomes 1000 ms.
            if (timeout == 0)
                timeout = 1000;
            int SendRes = mConnection.bulkTransfer(mEndpointOut1, data, length, timeout);

            if (isLogLevelData()) {
                logStr("SendRes = " + SendRes, 3);
                // Only the first 8 bytes sent are logged, or fewer if fewer were sent.
                if (SendRes >= 2) { // at least PacketSize + reserved
                    String sData = "SendData ";
                    for (int i = 0; i < Math.min(SendRes, 8); i++)
                        sData += YarConverter.ByteToHex(data[i]) + " ";
                    logStr(sData, 3);   // display only first 8 fields
                }
            }

            // A short or failed send is only logged. Callers must compare the returned count with
            // length themselves.
            if (SendRes != length)
                logStr(String.format("WARNING! sendData is failed: len = %d, res = %d", length, SendRes), 1);

            return SendRes;
        }

        // get data from EP2
        protected boolean getDataEp2(byte[] data, int numBytes, int timeout) {
            // With no second IN endpoint, the read fails at once.
            if (mEndpointIn2 == null)
                return false;

            boolean isFailed = false;
            int GetRes = mConnection.bulkTransfer(mEndpointIn2, data, numBytes, timeout);
            // This checks only mActiveLogLevel, so a raised temp level does not log EP2 data,
            // unlike getData.
            if (mActiveLogLevel >= 3) {
                logStr("GetRes = " + GetRes, 3);
                String sData = "GetData: ";
                // A negative result skips the byte dump.
                for (int i = 0; i < GetRes; i++)
                    sData += YarConverter.ByteToHex(data[i]) + " ";
                logStr(sData, 3);
            }

            // Only -1 counts as failure. A read shorter than numBytes still returns true, so the
            // byte count is not passed on.
            if (GetRes == -1) {
                isFailed = true;
            }
            return !isFailed;
        }

        // get data from EP1
        protected boolean getData(byte[] data, int length, int timeout) {
            int GetRes = mConnection.bulkTransfer(mEndpointIn1, data, length, timeout);
            boolean isFailed = false;
            if (isLogLevelData()) {
                logStr("GetRes = " + GetRes, 3);
                String sData = "GetData: ";
                for (int i = 0; i < GetRes; i++)
                    sData += YarConverter.ByteToHex(data[i]) + " ";
                logStr(sData, 3);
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
         * The interval is in ms of SystemClock.elapsedRealtime().
         */
        private static final int AVAILABLE_INTERVAL = 20;
        private long mLastResetTick = 0;
        private int mCheckCount = 0;
        private int mResetCount = 0;

        /**
         * mLastResetTick starts at 0, so the first check always returns true until reset() is
         * called.
         */
        public boolean checkResetUrgency() {    // return true if reset is urgency
            mCheckCount++;
            long currentTick = SystemClock.elapsedRealtime();
            long diffTick = currentTick-mLastResetTick;
            return diffTick >= AVAILABLE_INTERVAL;
        }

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

    class CTaskStage {
      public String StageName; // information
      public int No; // stage number
      public int ScrollMax;
      public int Max;

      /**
       * No starts at 0, and NextStage increments before use, so the first stage is 1. Max is never
       * set in this class.
       */
      public CTaskStage() {
        No = 0;
      }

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
