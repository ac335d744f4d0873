package com.landeza.stlinkp;

import android.hardware.usb.UsbDevice;
import android.os.SystemClock;

public class CAdapter {
    protected static CPageInfo sPageInfo = CPageInfo.get();
    private UsbDevice mDevice;
    protected boolean mIsMandatoryReset = false;

    private class CTaskThread extends CBaseThread {
        protected int mVoltage;
        protected int mFlashSize = 0;
        /**
         * This mDevice shadows CAdapter.mDevice; inside this class it refers to the CPU
         * description.
         */
        protected CCpuDevice mDevice = new CCpuDevice();
        protected byte[] mGetBuf = new byte[32];
        protected byte[] mSendBuf = new byte[32];
        protected ST_Link.Version mStLinkVersion = new ST_Link.Version();
        protected CWatchDogChecker mWatchDogChecker = new CWatchDogChecker();

        protected void WriteMemBlock8(int dwAddr, byte[] pBuf, int dwLen) {
            clearSendBuf();
            mSendBuf[0] = (byte) 0xF2;
            mSendBuf[1] = 0x0D;
            copyDWORDToBuf(mSendBuf, 2, dwAddr);
            copyDWORDToBuf(mSendBuf, 6, dwLen);
            // A 16-byte command carrying the address and length goes first, then exactly dwLen
            // payload bytes.
            sendData(mSendBuf, 16, 0);
            sendData(pBuf, dwLen, 5);
        }

        protected boolean readMemBlock(int dwAddr, byte []pData, int dwLen)
        {
            // if address not aligned to 4 bytes
            if ((dwAddr & 0x00000003) != 0)
            {
                // The word holding the first byte is read whole and only its upper bytes are kept:
                // dwAddr 0x20000002 gives head address 0x20000000, head_len 2, copied from offset
                // 2.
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
                    // The buffer is 4 bytes larger than tail_len because readMemBlockAligned
                    // rounds the length up and fills that many bytes; tail_len 5 is read as 8 into
                    // a 9-byte buffer.
                    data = new byte[tail_len + 4];
                    // The tail starts at the next aligned word, so it is itself aligned.
                    if (readMemBlockAligned(dw_head_addr + 4, data, tail_len) == false)
                        return false;
                    System.arraycopy(data, 0, pData, head_len, tail_len);
                }
            }
            else
                return readMemBlockAligned(dwAddr, pData, dwLen);
            return true;
        }

        /**
         * Lengths are rounded up to a multiple of 4 before the request, so 5 becomes 8, and pData
         * must have room for the rounded length, not the one passed in.
         */
        protected boolean readMemBlockAligned(int dwAddr, byte []pData, int dwLen) {
            if ((dwLen % 4) != 0)
                dwLen += (4 - (dwLen % 4));

            clearSendBuf();
            mSendBuf[0] = (byte) 0xF2;
            mSendBuf[1] = 0x07;
            copyDWORDToBuf(mSendBuf, 2, dwAddr);
            copyDWORDToBuf(mSendBuf, 6, dwLen);

            boolean res = false;
            // Three tries with a 1 ms pause; false means no attempt returned data.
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

            // The read/write status is fetched after every attempt run, whether or not the data
            // arrived.
            getLastRWStatus();
            return res;
        }

        private void exitDfuMode() {
            mSendBuf[0] = (byte) 0xF3;
            mSendBuf[1] = 0x07;
            sendData(mSendBuf, 16, 0);
        }

        private void enterSwdMode() {
            clearSendBuf();
            mSendBuf[0] = (byte) 0xF2;
            mSendBuf[1] = 0x30;
            mSendBuf[2] = (byte) 0xA3;
            sendData(mSendBuf, 16, 10);
            // The reply is discarded; success is judged by the mode read afterwards.
            getData(mGetBuf, 16, 10);
        }

        protected boolean enterDebugMode() {
            int mode = getCurrentMode(true);
            // Mode 0 is left first, then mode 2 is the goal; SWD entry is attempted at most twice.
            if (mode == 0) {
                logStr("Exit dfu mode", 1);
                exitDfuMode();
                mode = getCurrentMode(true);
            }
            if (mode != 2) {
                logStr("Enter debug mode", 1);
                enterSwdMode();
                mode = getCurrentMode(true);
                if (mode != 2) {
                    // try the next time shot
                    logStr("Enter debug mode shot 2", 1);
                    enterSwdMode();
                    mode = getCurrentMode(true);
                    if (mode != 2) {
                        // The message depends on the adapter: version below 2, or version 2 with
                        // JTAG version below 28, gets the no-debug-mode text.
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

        protected int checkRAM(int maxRamSize)
        {
            int addr, found = 0x800;
            int ramSize = maxRamSize;
            // probe the last word of each candidate RAM size, halving it each time
            while (ramSize > 0x800)
            {
                // Only the last word of each candidate size is probed, so the word there in target
                // RAM is overwritten. Sizes halve from maxRamSize, e.g. 0x10000 probes 0x2000FFFC,
                // then 0x20007FFC.
                addr = 0x20000000 + ramSize - 4;
                writeMemDWORD(addr, 254626665);
                if (readMemDWORD(addr) == 254626665)
                {
                    found = ramSize;
                    break;
                }
                ramSize >>= 1;
            }
            // 0x800 is returned when no probe reads back, and is itself never probed because the
            // loop stops before it.
            return found;
        }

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
            // Flash types other than 1 to 6 give 0.
            return addr;
        }

        protected boolean checkReadProtection() {
            logStr("check readout protection", 1);
            int addr, data;
            addr = getOptionBytesAddress();
            // Address 0 means an unlisted flash type, reported as not protected without reading
            // anything.
            if (addr == 0) {
                logStr("exit without checking", 1);
                return false;
            }
            // True means protected: the readout level byte differs from 0xAA (type 6 also accepts
            // 0x55), or bit 1 is set for type 1.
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

        protected void checkDualBank() {
            int chip_id = mDevice.getChipId();
            int flash_size = mDevice.getFlashSize();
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
                // Which option bit selects dual bank depends on the flash size in this series; the
                // page size then is 2 KB in dual mode and 4 KB in single.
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
                int data = readMemDWORD(getOptionBytesAddress());
                mDevice.isDualBankActive = (data & 0x00400000) != 0;
                if (!mDevice.isDualBankActive)
                    mDevice.FlashPageSize = 0x00001000;
            }
            else if (chip_id == 0x451)
            {
                int data = readMemDWORD(getOptionBytesAddress());
                // For this chip the bit is inverted: dual bank is active when it is clear.
                mDevice.isDualBankActive = (data & 0x20000000) == 0;
            }
            else if ((chip_id == 0x419) || (chip_id == 0x434))
            {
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
                if (((chip_id == 0x471) && (flash_size == 0x00080000)) || ((chip_id == 0x470) && (flash_size == 0x00100000)))
                    mDevice.isDualBankActive = (option & 0x00200000) != 0;
                else
                    mDevice.isDualBankActive = (option & 0x00400000) != 0;
                // In this series a dual bank halves the page size, 4 KB instead of 8 KB.
                mDevice.FlashPageSize = mDevice.isDualBankActive ? 0x00001000 : 0x00002000;
            }
            else if ((mDevice.Series == 14) && (mDevice.isDualBank))
            {
                mDevice.isDualBankActive = flash_size > 0x00020000;
            }
            else
                return;
            logStr(mDevice.isDualBankActive ? "Flash memory in dual bank mode" : "Flash memory in single bank mode", 1);
        }

        protected boolean checkChip() {
            int coreId = getCoreId();
            logStr(String.format("CoreId: 0x%04X", coreId), 1);
            // getCoreId and getChipId return 0 when nothing was read, so zero stops detection
            // here.
            if (coreId == 0)
                return false;
            int chipId = getChipId();
            logStr(String.format("ChipId: 0x%04X", chipId), 1);
            if (chipId == 0)
                return false;
            // init must come before getFlashSize and checkDualBank, which read the register
            // addresses, series and flash type from mDevice.
            mDevice.init(chipId, coreId);
            logStr("Series: " + mDevice.getSeriesString(), 1);
            mVoltage = getTargetVoltage();
            logStr("Voltage is " + mVoltage, 1);
            // The flash size must be known before checkDualBank, which branches on it.
            getFlashSize();
            checkDualBank();
            return true;
        }

        protected void checkWatchDog() {
            if (mWatchDogChecker.checkResetUrgency())
                reloadWatchDog();
        }

        protected void reloadWatchDog() {
            if (mDevice.Series == 14) {
                writeMemDWORD(0x58004800, 0xAAAA);
            }
            else {
                writeMemDWORD(0x40003000, 0xAAAA);
                int pre = readMemDWORD(0x40002C04) & 0x7F;
                // The counter at 0x40002C00 is rewritten to 0xFE only when its low 7 bits have
                // dropped below those of 0x40002C04.
                if ((readMemDWORD(0x40002C00) & 0x7F) < pre) {
                    writeMemDWORD(0x40002C00, 0xFE);
                }
            }
            // Restarting the checker delays the next reload from checkWatchDog.
            mWatchDogChecker.reset();
        }

        private void Reset() {
            mSendBuf[0] = (byte) 0xF2;
            mSendBuf[1] = 0x03;
            sendData(mSendBuf, 16, 0);
        }

        protected void sysReset() {
            // request a system reset through the AIRCR register
            writeMemDWORD(0xE000ED0C, 0x05FA0004);
            SystemClock.sleep(1L);
            // The watchdogs are turned off again after the reset request.
            turnOffWatchdogs();
        }

        protected void finishReset() {
            logStr("Reset", 1);
            sysReset();
            SystemClock.sleep(1L);
            if (isCoreHalted2()) {
                int data = readMemDWORD(0xE000EDFC);
                // Bit 0 is cleared, other bits kept, before the halted core is resumed.
                if ((data & 0x1) != 0)
                    writeMemDWORD(0xE000EDFC, data & (~0x1));
                logStr("Core is halted", 1);
                runCore();
            }
        }

        protected void printRegValue(String name, int value) {
            logStr(String.format("Register %1$s = 0x%2$08X", name, value), 1);
        }

        protected void printSetRegValue(String name, int value) {
            logStr(String.format("Set register %1$s = 0x%2$08X", name, value), 1);
        }

        protected void printCpuRegValue(String name, int value) {
            logStr(String.format("CPU reg %1$s = 0x%2$08X", name, value), 1);
        }

        protected void readRccCSR(boolean needReset) {
            int value = readMemDWORD(0x40021024);
            printRegValue("RCC_CSR", value);
            if (needReset) {
                // Bit 24 is set, the other bits kept, only when needReset is true.
                writeMemDWORD(0x40021024, value | 0x01000000);
            }
        }

        private int getCoreId() {
            int dwData = 0;

            mSendBuf[0] = (byte) 0xF2;
            mSendBuf[1] = 0x22;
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
                // Only the low 12 bits form the id; registers are tried in turn and 0 is returned
                // if every one reads 0.
                dwChipId = dwData0 & 0x00000FFF;
                if (dwChipId != 0)
                    break;
            }
            return dwChipId;
        }

        protected int getFlashSize() {
            // The size is cached once non-zero; a zero result is read again on the next call.
            if (mFlashSize > 0)
                return mFlashSize;

            logStr("Flash size getting", 1);
            int dwAddr = mDevice.RegAdr_FLASH_SIZE;
            int dwData = readMemDWORD(dwAddr);
            // When the register address has bit 1 set, the size is taken from the upper 16 bits of
            // the word read.
            if ((dwAddr & 0x2) > 0)
                dwData = dwData >> 16;
            int nSize = dwData & 0x0000FFFF;
            int chip_id = mDevice.getChipId();
            if ((chip_id == 0x416) || ((chip_id == 0x427) && (nSize == 0)))
            {
                mFlashSize = 128 * 1024;
            }
            else if (chip_id == 0x429) {
                // For this chip only the low byte of the size field counts: 0x0140 yields 0x40,
                // i.e. 64 KB.
                mFlashSize = (nSize & 0x000000FF) * 1024; // only first byte
            }
            else if (chip_id == 0x436) {
                // This chip does not report a size; a zero field means 384 KB (0x60000), anything
                // else 256 KB.
                if (nSize == 0)
                    mFlashSize = 0x00060000;
                else
                    mFlashSize = 0x00040000;
            }
            else {
                // The field is in kilobytes: 512 gives 524288 bytes.
                mFlashSize = nSize * 1024;
            }

            logStr("Flash size = " + Integer.toString(mFlashSize / 1024) + " KBytes", 1);

            mDevice.setFlashSize(mFlashSize);
            if (mDevice.Series == 14)
                mDevice.FlashBankSize = 0x00100000;

            if ((chip_id == 0x469) && (mDevice.isDualBankActive))
                mDevice.FlashBankSize = mFlashSize >> 1;

            return mFlashSize;
        }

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
            logStr("PageInfo:", 1);
            int count = sPageInfo.getCount();
            logStr("page count: " + Integer.toString(count), 1);
            for (int i = 0; i < count; i++) {
                logStr("p" + Integer.toString(i) + ": " + sPageInfo.getPage(i).toString(), 1);
            }
        }

        protected void fillPageInfo() {
            // sPageInfo is static, so the page table is shared by every CAdapter and rebuilt here
            // from scratch.
            sPageInfo.clear();
            int flash_size = getFlashSize();
            int page_size = mDevice.FlashPageSize; // size of one page

            int total_bytes_count = mFlashSize;
            int bank_count = 1;
            if (mDevice.isDualBankActive) {
                bank_count = 2;
                // In dual-bank mode each bank covers half the flash, and the loop below walks one
                // bank at a time.
                total_bytes_count = flash_size >> 1;
            }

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
                if (i_bank == 1) {
                    // By default the second bank follows the first; some series place it at a
                    // fixed address instead.
                    bank1BaseAddr = 0x08000000 + total_bytes_count;
                    if (mDevice.Series == 13)
                        bank1BaseAddr = 0x08040000;
                    // In this series the second bank's page numbers continue from 256 instead of
                    // restarting at 0.
                    if (mDevice.Series == 12)
                        i_page = 256;
                    if (mDevice.Series == 14)
                        bank1BaseAddr = 0x08100000;
                }

                int curAddr = 0;
                while (curAddr < total_bytes_count) {
                    // sectors of different sizes
                    if (mDevice.FlashType == 3) {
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

        protected void turnOffWatchdogs() {
            if ((mDevice.Series == 5) || (mDevice.Series == 9)) {
                writeMemDWORD(0xE0042008,
                        readMemDWORD(0xE0042008) |
                                0x00000800 | 0x00001000);
            }
            // Read-modify-write keeps the other bits; the bit at 0x40021034 or 0x4002103C is set
            // before 0x40015808 is written.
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

        protected boolean forceDebug() {
            // An already halted core is accepted without another halt request.
            if (isCoreHalted2())
                return true;
            return haltCore2(false);
        }

        protected boolean exitDebug() {
            mSendBuf[0] = (byte) 0xF2;
            mSendBuf[1] = 0x21;

            sendData(mSendBuf, 16, 0);
            getData(mGetBuf, 16, 5);
            // The reply is not checked; this always reports success.
            return true;
        }

        private int getStatus() {
            int dwData = 0;
            mSendBuf[0] = (byte) 0xF2;
            mSendBuf[1] = 0x01;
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

        protected boolean isFlashLocked() {
            if (mDevice.FlashType == 2) {
                int dwAddr = mDevice.RegAdr_FlashBase + 4;
                int reg = readMemDWORD(dwAddr);
                // Either of the two low bits set counts as locked.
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
            // For FlashType 4, bit 17 is left out of the write when it is currently clear.
            if ((mDevice.FlashType == 4)
                    && ((readMemDWORD(mDevice.RegAdr_FLASH_SR) & 0x00020000) == 0))
                r = ~0x00020000;
            writeMemDWORD(dwAddr, r);
        }

        protected boolean checkFlashOperationSuccessH7(boolean isBank1) {
            int dwAddr = isBank1 ? 0x52002010 : 0x52002110;
            int reg = readMemDWORD(dwAddr);
            // Error flags occupy bits 17 to 26; bit 17 alone selects the write-protection message.
            // Bank 2 registers lie 0x100 above bank 1.
            boolean res = (reg & 0x07FE0000) == 0;
            if (!res) {
                if ((reg & 0x00020000) != 0)
                    setErrorString(CGeneral.getResString(R.string.str_error_write_protection));
                printRegValue("FLASH_SR" + Integer.toString(isBank1 ? 1 : 2), reg);
            }
            return res;
        }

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

        protected boolean checkFlashOperationSuccess() {
            int dwAddr = mDevice.RegAdr_FLASH_SR;
            int reg = readMemDWORD(dwAddr);

            // EOP set means success; for types 3 and 4 an all-zero status register is also taken
            // as success.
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
                // On this flash type a write-protection error requires a reset later, flagged on
                // the outer adapter.
                if (mDevice.FlashType == 2)
                    CAdapter.this.mIsMandatoryReset = true;
            }
            printRegValue("FLASH_SR", reg);
            return false;
        }

        public boolean waitFlashBusyFreeWithProg(int multiplier) {
            boolean res = true;
            // Polls are 10 ms apart and limited to multiplier * 100, about multiplier seconds. The
            // progress maximum is 2 * multiplier with one step every 50 polls, so the bar fills as
            // the limit is hit.
            updateProgressMax(multiplier << 1);
            int j = multiplier * 100;
            int i = 0;
            int it = 0;
            while (isFlashBusy()) {
                // The watchdog is reloaded on every poll here, not only when checkWatchDog finds
                // it urgent.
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

        public boolean waitFlashBusyFree(int msec) {
            // msec is a count of 1 ms polls; zero or less returns false without reading the
            // status.
            while (msec-- > 0) {
                if (!isFlashBusy())
                    return true;
                checkWatchDog();
                SystemClock.sleep(1L);
            }
            return false;
        }

        protected boolean isFlashBankBusyH7(boolean isBank1) {
            int dwAddr = isBank1 ? 0x52002010 : 0x52002110;
            int reg = readMemDWORD(dwAddr);
            return (reg & 0x05) != 0;
        }

        protected boolean isFlashBusyH7() {
            boolean isBank1;
            for (int i = 0; i < 2; i++) {
                isBank1 = i == 0;
                // Busy if either bank reports bit 0 or bit 2.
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

        protected boolean isCoreHalted() {
            // A failed status read yields 0 and therefore counts as not halted.
            return (getStatus() & 0x000000FF) == 0x81;
        }

        protected boolean isCoreLockup() {
            int reg = readMemDWORD(0xE000EDF0);
            return (reg & 0x00080000) != 0;
        }

    }
}
