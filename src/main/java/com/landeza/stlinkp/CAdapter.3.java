package com.landeza.stlinkp;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;

public class CAdapter {
    private UsbDevice mDevice;

    /**
     * Task that connects to the CPU, erases option bytes where the flash type needs it, then
     * writes them.
     */
    private class COptionByteSetThread extends CWriteThread {
        private byte[] mOptBuf;
        private int mOptBufSize;
        private COptionBytes mOptionBytes;

        private COptionByteSetThread() {
            super();
        }

        private boolean isEraseNeed() {
            return mDevice.FlashType == 1;
        }

        /**
         * Builds the 16-byte image the flash loader writes. Values sit at even offsets only: RDP
         * at 0, user config at 2, user data at 4 and 6, and WRP at 8, 10, 12 and 14. Odd bytes
         * stay 0.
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
            logStr("Unlock option bytes", 1);
            if (isOptionBytesWriteEnabled()) {
            }
        }

        public boolean writeWrpL0(int offset, int offsetOPtBuff) {
            int regValue1;
            int regValue2;
            // offset from the option bytes base address
            int address = 536346624 + offset;
            // Two WRP bytes form the low half-word, low byte first, so 0x12 and 0x34 give 0x3412.
            // Each call writes two words and uses four WRP bytes starting at offsetOPtBuff.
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

        public boolean setOptionBytesL0() {
            int regValue;
            if (unlockFlashIf(true) == false) {
                return false;
            }
            if (mOptionBytes.isROPLevelChanged()) {
                // RDP byte is 0xAA for level 0, 0xDD for level 2 and 0 for anything else.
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
                if (mDevice.getChipId() != 1063) {
                }
                writeOptionByteWordL0(536346624, regValue);
                // After lowering to level 0, the new value is reloaded, then the code reconnects
                // and unlocks again before writing any more option bytes.
                if (mOptionBytes.readOutProtectionLevel == 0) {
                    if (!(waitFlashBusyFree(3000) || !isFlashBusy())) {
                        logError("Flash is busy");
                        return false;
                    }
                    reloadOptionBytes();
                    if (!connectToCpu(false)) {
                        return false;
                    }
                    reloadWatchDog();
                    unlockFlashIf(true);
                }
            }
            if (mOptionBytes.isBORLevelChanged() || mOptionBytes.isUserConfigChanged()) {
                // BOR goes in bits 0-3 and user config 0 in bits 4-7, so BOR 0x8 with user 0x7
                // gives 0x78. Series 7 also puts user config 1 in bits 12-15.
                regValue = (mOptionBytes.getBORData() & 15) | ((mOptionBytes.getUserConfig(0) & 15) << 4);
                if (mDevice.Series == 7) {
                    regValue = (mOptionBytes.getUserConfig(1) & 15) << 12 | regValue;
                }
                if (!writeOptionByteWordL0(536346628, regValue)) {
                    return false;
                }
            }
            if (mOptionBytes.isWriteProtectChanged()) {
                if (!writeWrpL0(8, 0)) {
                    return false;
                }
                int chipId = mDevice.getChipId();
                // Each further pair of words takes the next four WRP bytes. Chips 1063 and 1095
                // get two pairs, 1078 gets three and 1079 gets four.
                if (chipId == 1063 || chipId == 1078 || chipId == 1079 || chipId == 1095) {
                    writeWrpL0(16, 4);
                    if (chipId == 1078 || chipId == 1079) {
                        writeWrpL0(24, 8);
                        if (chipId == 1079) {
                            writeWrpL0(32, 12);
                        }
                    }
                }
            }
            reloadOptionBytes();
            return true;
        }

        public boolean setOptionBytesF0() {
            logStr("\nForceDebug", 1);
            if (!forceDebug()) {
                return false;
            }
            logStr("\nWrite loader in sram", 1);
            if (!writeLoaderInSRAM(true)) {
                logError("Failed writing loader in sram!");
                return false;
            } else if (!unlockFlashIf(true)) {
                return false;
            } else {
                writeMemDWORD(mDevice.RegAdr_FLASH_CR, readMemDWORD(mDevice.RegAdr_FLASH_CR) | 0x10);
                readMemDWORD(mDevice.RegAdr_FLASH_CR);
                setFlashPSize();
                logStr("Set programming mode", 1);
                setFlashPMode();
                logStr("\nRun flash loader", 1);
                fillOptBuf();
                reloadWatchDog();
                if (!runFlashLoader(mDevice.OptionBytesAddress, this.mOptBuf, this.mOptBufSize)) {
                    return false;
                }
                if (!waitFlashBusyFree(300)) {
                    logError("Flash is busy");
                    return false;
                }
                // This holds FLASH_SR, not the control register. Bit 4 set is reported as a write
                // protect error.
                int cr = readMemDWORD(mDevice.RegAdr_FLASH_SR);
                if ((cr & 16) != 0) {
                    logStr("Write protect error! FLASH_SR = 0x" + YarConverter.DWordToHex(cr), 1);
                    return false;
                } else if (mDevice.Series == 1 || mDevice.Series == 4) {
                    reloadOptionBytes();
                } else {
                    sysReset();
                    SystemClock.sleep(50);
                }
                logStr("Writing is success", 1);
                return true;
            }
        }

        public boolean setOptionBytesF4() {
            int cr = 3;
            // A proprietary protection reset is refused before the flash is unlocked.
            if (mOptionBytes.isProprietaryProtectionEnabled() && mOptionBytes.isProprietaryProtectionReset()) {
                setErrorString("ProprietaryProtection reset. Application is not supported this operation yet");
                return false;
            } else if (!unlockFlashIf(true)) {
                return false;
            } else {
                if (mDevice.Series == 5 && mDevice.isDualBankActive) {
                    // With dual bank active on series 5, WRP bytes 2 and 3 go to the second option
                    // register before FLASH_OPTCR is written.
                    writeMemDWORD(1073888280, (0 | (CTools.ByteToUInt(mOptionBytes.getWRP(2)) << 16)) | ((mOptionBytes.getWRP(3) & 15) << 24));
                }
                int flashReadProtect;
                int optCrRopChange = 0;
                // The ROP change flag is raised only when the target is level 0 and the level
                // changed. It lengthens the busy wait from 3 to 12.
                switch (mOptionBytes.readOutProtectionLevel) {
                    case 0:
                        flashReadProtect = 170;
                        optCrRopChange = mOptionBytes.isROPLevelChanged() ? 1 : 0;
                        break;
                    case 1:
                        flashReadProtect = 0;
                        break;
                    case 2:
                        flashReadProtect = 221;
                        break;
                    default:
                        flashReadProtect = 0;
                        break;
                }
                // Packs FLASH_OPTCR: RDP byte in bits 8-15, BOR in bits 2-3, user config 0 in bits
                // 4-7, user config 1 in bits 28-31, WRP 0 in bits 16-23 and WRP 1 from bit 24,
                // with 7 bits for chip 1123 and 4 for all others. For example, level 0, BOR 3,
                // user 0 of 0xE, user 1 of 0, WRP 0xFF and 0x0F give 0x0FFFAAEC.
                int writeOptRegValue = (((((0 | (flashReadProtect << 8)) | ((mOptionBytes.getBORData() & 3) << 2)) | ((mOptionBytes.getUserConfig(0) & 15) << 4)) | ((mOptionBytes.getUserConfig(1) & 15) << 28)) | (CTools.ByteToUInt(mOptionBytes.getWRP(0)) << 16)) | ((mOptionBytes.getWRP(1) & (mDevice.getChipId() == 1123 ? 127 : 15)) << 24);
                if (mOptionBytes.isProprietaryProtectionEnabled() && mOptionBytes.proprietaryProtection) {
                    writeOptRegValue |= Integer.MIN_VALUE;
                }
                // The value is written once without the start bit and then again with it.
                writeMemDWORD(mDevice.RegAdr_FLASH_OPTCR, writeOptRegValue);
                // set OPTSTRT to start the option bytes modification
                writeMemDWORD(mDevice.RegAdr_FLASH_OPTCR, writeOptRegValue | 2);
                // a read-out protection level change takes longer
                if (optCrRopChange != 0) {
                    cr = 12;
                }
                if (waitFlashBusyFreeWithProg(cr)) {
                    return true;
                }
                logError("Flash is busy");
                return false;
            }
        }

        public int getRegValueFromWrpAreaL4(COptionBytes.CWriteProtectAreas.CArea areaWrp) {
            if (areaWrp.isSet()) {
                // Start page goes in bits 0-7 and end page in bits 16-23, so pages 4 to 10 give
                // 0x000A0004. An unset area returns start 255 and end 0.
                return ((areaWrp.getPageStart() & 255) | 0) | ((areaWrp.getPageEnd() & 255) << 16);
            }
            return 255;
        }

        public boolean setOptionBytesL4() {
            if (unlockFlashIf(true) == false) {
                return false;
            }
            int cr;
            int regValueFlash_WRP1BR;
            int regValueFlash_WRP2AR;
            int regValueFlash_WRP2BR;
            int writeOptRegValue = 0;
            switch (mOptionBytes.readOutProtectionLevel) {
                case 0:
                    writeOptRegValue = 170;
                    break;
                case 1:
                    writeOptRegValue = 0;
                    break;
                case 2:
                    writeOptRegValue = 221;
                    break;
            }
            writeOptRegValue |= 0;
            // Any read-out protection level outside 0-2 leaves the RDP byte at 0.
            if (mDevice.Series == 12) {
                // BOR and user config 0 share the byte at bits 8-15. Series 12 keeps 5 BOR bits
                // and user bits 0xE1, while other series keep 3 BOR bits and the high nibble.
                cr = ((mOptionBytes.getBORData() & 31) | (CTools.ByteToUInt(mOptionBytes.getUserConfig(0)) & 225)) << 8;
            } else {
                cr = ((mOptionBytes.getBORData() & 7) | (CTools.ByteToUInt(mOptionBytes.getUserConfig(0)) & 240)) << 8;
            }
            writeOptRegValue |= cr | (CTools.ByteToUInt(mOptionBytes.getUserConfig(1)) << 16);
            if (mDevice.Series == 12) {
                // The NRST mode goes into bits 3-4 here, and mask 0xE7 clears those bits of user
                // config 2. Series 13 uses bits 4-5 with mask 0xCF instead.
                cr = (mOptionBytes.getNrstModeData() << 3) | (CTools.ByteToUInt(mOptionBytes.getUserConfig(2)) & 231);
            } else if (mDevice.Series == 13) {
                cr = (mOptionBytes.getNrstModeData() << 4) | (CTools.ByteToUInt(mOptionBytes.getUserConfig(2)) & 207);
            } else {
                cr = CTools.ByteToUInt(mOptionBytes.getUserConfig(2));
            }
            writeOptRegValue |= cr << 24;
            printSetRegValue("FLASH_OBR", writeOptRegValue);
            writeMemDWORD(mDevice.RegAdr_FLASH_OBR, writeOptRegValue);
            COptionBytes.CWriteProtectAreas wrpAreas = mOptionBytes.getWrpAreas();
            int regValue1 = getRegValueFromWrpAreaL4(wrpAreas.getBank1A());
            printSetRegValue("FLASH_WRP1AR", regValue1);
            writeMemDWORD(1073881132, regValue1);
            regValueFlash_WRP1BR = getRegValueFromWrpAreaL4(wrpAreas.getBank1B());
            printSetRegValue("FLASH_WRP1BR", regValueFlash_WRP1BR);
            writeMemDWORD(1073881136, regValueFlash_WRP1BR);
            // Bank 2 areas are written only when dual bank is active, and all areas before
            // OPTSTRT.
            if (mDevice.isDualBankActive) {
                regValueFlash_WRP2AR = getRegValueFromWrpAreaL4(wrpAreas.getBank2A());
                printSetRegValue("FLASH_WRP2AR", regValueFlash_WRP2AR);
                writeMemDWORD(1073881164, regValueFlash_WRP2AR);
                regValueFlash_WRP2BR = getRegValueFromWrpAreaL4(wrpAreas.getBank2B());
                printSetRegValue("FLASH_WRP2BR", regValueFlash_WRP2BR);
                writeMemDWORD(1073881168, regValueFlash_WRP2BR);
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

        public boolean setOptionBytesH7() {
            int regResult;
            int regValueFlash_WPSN_PRG1R;
            int regValueFlash_WPSN_PRG2R;
            logStr("Try to unlock flash", 1);
            if (unlockFlashH7(true) == false) {
                logError("Failed to unlock flash");
                return false;
            }
            regResult = readMemDWORD(1375739932);
            // keep only the bits of FLASH_OPTSR_CUR that are not set below
            switch (mDevice.getChipId()) {
                case 1104:
                    // Any chip id not listed keeps every bit it read.
                    regResult &= 0x1c010002;
                    break;
                case 1152:
                    regResult &= 0x1fc00022;
                    break;
                case 1155:
                    regResult &= 0x9fc10022;
                    break;
            }
            // Builds FLASH_OPTSR_PRG on top of the kept bits: user config 0 in bits 0-7, the RDP
            // byte in bits 8-15 (0xAA for level 0, 0xDD for level 2, 0 otherwise), user config 1
            // in bits 16-23, user config 2 in bits 24-31 and BOR in bits 2-3.
            regResult = ((((regResult | ((mOptionBytes.readOutProtectionLevel == 0 ? 170 : mOptionBytes.readOutProtectionLevel == 2 ? 221 : 0) << 8)) | CTools.ByteToUInt(mOptionBytes.getUserConfig(0))) | (CTools.ByteToUInt(mOptionBytes.getUserConfig(1)) << 16)) | (CTools.ByteToUInt(mOptionBytes.getUserConfig(2)) << 24)) | ((mOptionBytes.getBORData() & 3) << 2);
            regResult |= ((mOptionBytes.getBORData() & 3) << 2) | 1572864;
            reloadWatchDog();
            printSetRegValue("FLASH_OPTSR_PRG", regResult);
            writeMemDWORD(1375739936, regResult);
            // Write protection is written only when changed, and the second bank only when dual
            // bank is active.
            if (mOptionBytes.isWriteProtectChanged()) {
                regValueFlash_WPSN_PRG1R = CTools.ByteToUInt(mOptionBytes.getWRP(0));
                printSetRegValue("FLASH_WPSN_PRG1R", regValueFlash_WPSN_PRG1R);
                writeMemDWORD(1375739964, regValueFlash_WPSN_PRG1R);
                if (mDevice.isDualBankActive) {
                    regValueFlash_WPSN_PRG2R = CTools.ByteToUInt(mOptionBytes.getWRP(1));
                    printSetRegValue("FLASH_WPSN_PRG2R", regValueFlash_WPSN_PRG2R);
                    writeMemDWORD(1375740220, regValueFlash_WPSN_PRG2R);
                }
            }
            logStr("Start modification", 1);
            writeMemDWORD(1375739928, 2);
            if (waitOptBusyFreeH7(10) == false) {
                logError("opt is busy");
                return false;
            }
            // These reads only log the values now in effect.
            regValueFlash_WPSN_PRG1R = readMemDWORD(1375739932);
            printRegValue("FLASH_OPTSR_CUR", regValueFlash_WPSN_PRG1R);
            regResult = readMemDWORD(1375739960);
            printRegValue("FLASH_WPSN_CUR1R", regResult);
            if (mDevice.isDualBankActive) {
                regValueFlash_WPSN_PRG1R = readMemDWORD(1375740216);
                printRegValue("FLASH_WPSN_CUR2R", regValueFlash_WPSN_PRG1R);
            }
            return true;
        }

        /**
         * Loads the settings every writer and fillOptBuf read, so this must run before any of
         * them. FlashType 1 to 5 selects the writer, and any other value fails.
         */
        public boolean setOptionBytes() {
            mOptionBytes = COptionBytes.getInstance();
            logStr("Option bytes writing", 1);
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
                logStr("unsupported flash type", 1);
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
            logStr("Start option bytes writing", 1);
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
            // Without the erase stage there are two stages instead of three.
            if (stateStage != 0) {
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
            finishReset();
            return 0;
        }
    }

}
