package com.landeza.stlinkp;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;

/**
 * Drives option-byte, flash-lock and readout-protection changes on an attached target through the
 * debug link, branching on the target's FlashType and Series codes.
 */
public class CAdapter {

    private UsbDevice mDevice;

	private class CTaskThread extends CBaseThread {
		protected CCpuDevice mDevice = new CCpuDevice();
		protected byte[] mGetBuf = new byte[32];
		protected byte[] mSendBuf = new byte[32];
		protected int mVoltage;

		/**
		 * Reads the status register and reports whether the core is halted, without changing
		 * anything.
		 */
		protected boolean isCoreHalted2() {
			// S_HALT bit of DHCSR
			int val = readMemDWORD(0xE000EDF0);
			return ((val & (1 << 17)) != 0);
		}

		/**
		 * With force set, the halt request is written even when the core already reports halted.
		 * The result is the halt status read back after the write.
		 */
		protected boolean haltCore2(boolean force) {
			logStr("halt core", 1);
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
		 * Returns true at once if the option bytes are already unlocked. Otherwise it writes the
		 * two key words in this order and fails if the lock bit is still set afterwards.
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
		 * Unlocks both banks in turn and returns false at the first bank that stays locked. Option
		 * bytes are tried only after both banks are unlocked.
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
		 * For F4, L0, L4 and L5 a set lock bit means writes are blocked, so enabled means the bit
		 * is clear. For every other type the OPTWRE mask bit must be set.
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
		 * Returns early when writes are already enabled, so the key sequence is only sent to a
		 * locked target.
		 */
		protected boolean unlockOptionBytes() {
			if (isOptionBytesWriteEnabled())
				return true;

			logStr("unlock option bytes", 1);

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
					if (mDevice.FlashType == 2) {
						logStr("Try to unlock flash", 3);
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

				// Option bytes are unlocked only after flash is unlocked and no longer busy. A
				// busy timeout of 100 fails the whole call.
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
		 * The option bytes are locked first, then bit 0 is set in each bank's register.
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

		protected void lockFlash() {
			if (mDevice.FlashType == 2) {
				int regValue = readMemDWORD(mDevice.RegAdr_FlashBase + 4);
				regValue |= (1 << 1);
				writeMemDWORD(mDevice.RegAdr_FlashBase + 4, regValue);
			} else if (mDevice.FlashType == 5) {
				lockFlashH7(false);
			} else {
				// Read-modify-write keeps the other FLASH_CR bits and only adds bit 31.
				int regValue = readMemDWORD(mDevice.RegAdr_FLASH_CR);
				regValue |= (1 << 31);
				writeMemDWORD(mDevice.RegAdr_FLASH_CR, regValue);				
			}
		}

		protected boolean isLowVoltageLevel() {
			// The threshold is inclusive: a target at exactly 2700 mV counts as low voltage.
			return (mVoltage <= 2700);
		}

		/**
		 * Asks up to three times for a reply and returns 0 if none arrives.
		 */
		private int getTargetVoltage() {
			clearSendBuf();
			mSendBuf[0] = (byte) 0xF7; // read target voltage command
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
			// Bytes 0-3 hold the reference value and bytes 4-7 the measured value, each
			// little-endian.
			for (int i = 0; i < 4; i++) {
				refval |= (YarConverter.ByteToUInt(mGetBuf[i]) << (8 * i));
				val |= (YarConverter.ByteToUInt(mGetBuf[4 + i]) << (8 * i));
			}
			// A zero reference leaves the result at 0 instead of dividing by zero. Example: refval
			// 1600 and val 2000 give 2400*2000/1600 = 3000 mV.
			if (refval != 0)
				Voltage = (2400 * val) / refval;
			return Voltage;
		}

		protected void setFlashPSizeH7() {
			for(int i = 0; i < 2; i ++) {
				int reg;
				if (i == 0)
					reg = 0x5200200C;
				else
					reg = 0x5200210C;

				int regVal = readMemDWORD(reg);
				// Clears the low six bits and then sets 0x20, the x32 setting.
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

			// PSIZE goes into bits 8-9. Example: 3300 mV gives 2, so 0x200 is merged in, while
			// 2700 mV gives 0.
			int Value = (isLowVoltageLevel() ? 0 : 2);
			
			int regAdr = mDevice.RegAdr_FLASH_CR;

			Value = (readMemDWORD(regAdr) & ~(3 << 8)) + (Value << 8);

			// FLASH_CR_PSIZE depends on the supply voltage
			writeMemDWORD(regAdr, Value);
		}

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
			// The 50 ms pause gives the reload time to finish before the next access.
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

		public void reloadOptionBytes() {
			logStr("reload option bytes", 1);
			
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
			logStr(String.format("Set option byte word. Adr = 0x%1$08X Value = 0x%2$08X", adr, word), 1);

			// Writing all ones to FLASH_SR clears stale flags, so the protection check below sees
			// only this write's result.
			writeMemDWORD(mDevice.RegAdr_FLASH_SR, -1);
			// A zero is written first and flash must go idle before the real word is written.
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
				logStr(String.format("FLASH_SR Value = 0x%1$08X", regValue), 1);
				return false;
			}
			return true;
		}

		public boolean eraseOptionBytes() {
			logStr("Option bytes erasing", 1);

			if (!unlockFlashIf(true))
				return false;

			int Value;

			logStr(" erasing", 1);
			Value = readMemDWORD(mDevice.RegAdr_FLASH_CR) & ~0x3f;
			Value |= 0x20; // OPTER
			writeMemDWORD(mDevice.RegAdr_FLASH_CR, Value);
			// STRT goes in a second write, after OPTER has been set on its own.
			writeMemDWORD(mDevice.RegAdr_FLASH_CR, readMemDWORD(mDevice.RegAdr_FLASH_CR) | 0x40); // STRT

			if (!waitFlashBusyFree(3000)) {
				logError("Flash is busy");
				return false;
			}

			// Only series 4 is read back. All 16 bytes must be 0xFF or the erase is treated as
			// failed.
			if (mDevice.Series == 4)
			{
				byte[] buf = new byte[16];
				readMemBlock(mDevice.OptionBytesAddress, buf, 16);

				// check all bytes erased
				for(int i = 0; i < buf.length; i ++) {
					if (buf[i] != (byte)0xff) {
						logStr(String.format("Erase check failed. address = 0x%1$08X, value = 0x%2$02X",
							mDevice.OptionBytesAddress + i, buf[i]), 1);
						printRegValue("FLASH_CR", readMemDWORD(mDevice.RegAdr_FLASH_CR));
						printRegValue("FLASH_SR", readMemDWORD(mDevice.RegAdr_FLASH_SR));
						return false;
					}
				}
			}
			
			// Every successful erase ends with a system reset, so callers must reconnect and
			// unlock again.
			sysReset();
			SystemClock.sleep(50);

			logStr(" success", 1);
			return true;
		}

		protected boolean isOptBusyH7() {
			int regValue = readMemDWORD(0x5200201C);
			return (regValue & 1) != 0;
		}

		/**
		 * timeout is in seconds: timeout*100 polls of 10 ms each. Progress advances every 50
		 * polls. Example: 10 gives 1000 polls and a progress maximum of 20.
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
			logStr(str, 1);
		}

		/**
		 * valid true sets protection and false removes it. The 16-byte buffer is 8 halfwords, each
		 * programmed by one single-stepped store.
		 */
		protected boolean setRdp_F0(boolean valid) {
			// only the RDP byte is changed, the other option bytes are kept
			byte[] buf = new byte[16];			
			if ((mDevice.Series == 1) || (mDevice.Series == 4))
				readMemBlock(mDevice.OptionBytesAddress, buf, 16);
			else {
				int[] UseBytes = new int[2];
				
				// Get existed option bytes values
				UseBytes[0] = readMemDWORD(0x4002201C);
				UseBytes[1] = readMemDWORD(0x40022020);

				// Shifted left by 6 with the low byte cleared, so the value lands in the even byte
				// slots that the loop below fills.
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

			// Every odd byte is forced to 0 whatever was read.
			for(int i = 0; i < 8; i ++)
				buf[2*i + 1] = 0;  // inverted protection level

			if (!eraseOptionBytes())
				return false;

			// eraseOptionBytes ended with a reset, so debug and flash unlock are redone before
			// programming.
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
			writeCpuRegister(16, 0x01000000);
			
			// Each pass loads r0 with the address, r1 with the halfword and the PC with the RAM
			// routine. One step then executes the single store.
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

			// Removing protection gets a wait of 12 instead of 3.
			if (!waitFlashBusyFreeWithProg(notValid ? 12 : 3)) {
				setErrorString("Flash is busy");
				return false;
			}

			sysReset();
			return true;
		}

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

		protected boolean setRdp_H7(boolean valid) {
			int regValue = readMemDWORD(0x5200201C);
			// The status value with bits 8-15 cleared is written to the program register, so the
			// other options are carried over.
			regValue = regValue & ~(0xFF00);
			if (!valid) {
				regValue |= 0xAA00; // RDP Level 0
			}
			writeMemDWORD(0x52002020, regValue);

			writeMemDWORD(0x52002018, 2); // OPTSTART
			// 10 here means about 10 seconds of polling.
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

		protected boolean setReadoutProtection_L0() {
			// Bits 8-15 are kept and the low RDP byte becomes 0x00.
			int obr = readMemDWORD(mDevice.RegAdr_FLASH_OBR) & 0xff00;
			writeOptionByteWordL0(0x1FF80000, obr);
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

		protected boolean setReadoutProtection() {
			logStr("set readout protection", 1);
			if (!unlockFlashIf(true))
				return false;

			boolean ok = false;
			
			// An unknown FlashType returns false with no error string set.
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
				logStr("success", 1);
			
			return ok;
		}

		protected boolean unsetReadoutProtection_F0() {
			return setRdp_F0(false);
		}
		
		protected boolean unsetReadoutProtection_F4() {
			return setRdp_F4(false);
		}

		protected boolean unsetReadoutProtection_L0() {
			// The full word is kept so that its upper half can be restored after the reconnect
			// below.
			int obr = readMemDWORD(mDevice.RegAdr_FLASH_OBR);

			// RDP Level 0
			writeOptionByteWordL0(0x1FF80000, obr & 0xff00 | 0xAA);

			// A timeout counts as failure only if flash still reports busy afterwards.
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

			// The result reflects the protection check taken between the two reloads.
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

		protected boolean unsetReadoutProtection() {
			logStr("remove readout protection", 1);
			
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
				logStr("success", 1);
			
			return ok;
		}

		protected void runCore() {
			readMemDWORD(0xE000EDF0);
			writeMemDWORD(0xE000EDF0, 0xA05F0001); // DBGKEY | C_DEBUGEN, clear C_HALT
		}

		protected void stepCore() {
			readMemDWORD(0xE000EDF0);
			writeMemDWORD(0xE000EDF0, 0xA05F0005); // DBGKEY | C_STEP | C_DEBUGEN, clear C_HALT
		}

		protected boolean eraseFlashPageL5(CPageInfo.CPage page) {
			clearFlashErrorFlagsL5();

			int regValue = readMemDWORD(0x40022028);
			// Clears the low 16 bits. Bank 1 sets bit 11, the page number starts at bit 3 and bit
			// 1 selects page erase.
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
					logStr("mass erasing is failed", 1);
					mError = true;
				}
			}

			return (!mError);
		}
	}
}
