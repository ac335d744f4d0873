package com.landeza.stlinkp;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import java.util.ArrayList;

//! отладочный программатор STlink
public class CAdapter {
	/**
	 * Set as mId of the write task.
	 */
	public static int TASK_ID_WRITE = 3;

	private UsbDevice mDevice;

	//! класс, содержащий таблицу страниц устройства
	protected static CPageInfo sPageInfo = CPageInfo.get();

	private class COptionByteInitThread extends CTaskThread {
		private COptionBytes mOptionBytes;

		private COptionByteInitThread() {
		}

	    /**
	     * Splits one 32-bit register at the flash base plus addr into four WRP slots, low byte
	     * first. For example, 0x44332211 with startIndex 4 stores 0x11 in slot 4 and 0x44 in slot
	     * 7. The 0xFF mask keeps the sign bits from the arithmetic shift out of each byte.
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
		    // Series 11 and any series outside this list are rejected before any register is read.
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

		    int optionBytesAddress = getOptionBytesAddress();
		    // 0 marks a series without an option byte address. This path sets no finish message.
		    if (optionBytesAddress == 0) {
		        logError("Option byte register address not defined");
		        return false;
		    }

		    int optByte = readMemDWORD(optionBytesAddress);
		    logStr(String.format("Option byte. address = 0x%1$08X, value = 0x%2$08X", optionBytesAddress, optByte), 1);

		    int rdp;
		    switch (mDevice.FlashType) {
		        case 1:
		            mOptionBytes.setUserDataEnabled(true);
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
		            // Only 0xAA maps to level 0 and only 0xCC to level 2. Every other byte value
		            // counts as level 1. Cases 3, 4 and 5 use the same mapping on a different byte
		            // of optByte.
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
		            // Only the high nibble of bits 8-15 is kept here. The low bits were read as
		            // BOR data above.
		            mOptionBytes.setUserConfig(0, (byte) ((optByte >> 8) & 0xF0));
		            mOptionBytes.setUserConfig(1, (byte) ((optByte >> 16) & 0xFF));
		            mOptionBytes.setUserConfig(2, (byte) ((optByte >> 24) & 0xFF));
		            if (mDevice.Series == 12) {
		                mOptionBytes.setNrstModeData((byte) ((optByte >> 27) & 3));
		            } else if (mDevice.Series == 13) {
		                mOptionBytes.setNrstModeData((byte) ((optByte >> 28) & 3));
		            }
		            break;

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
		            int data = readMemDWORD(0x40022020);
		            for (int i=0; i<4; ++i) {
		                mOptionBytes.setWRP(i, (byte) (data & 0xFF));
		                data >>= 8;
		            }
		            break;
		        }

		        case 2:
		        {
		            // Slots 0 to 3 always come from FLASH_WRPR1. Chip ids 0x427 and 0x447 add
		            // slots 4 to 7, 0x436 adds slots 8 to 11, and only 0x437 fills all 16. Each
		            // early break leaves the higher slots as COptionBytes already holds them.
		            setWrpL0(0x20, 0, "FLASH_WRPR1");

		            int ver = mDevice.getChipId();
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
		            int data = readMemDWORD(optionBytesAddress);
		            // The proprietary flag is only updated when that feature is enabled. Otherwise
		            // it keeps its previous value.
		            if (mOptionBytes.isProprietaryProtectionEnabled()) {
		                mOptionBytes.proprietaryProtection = (data & 0x80000000) != 0;
		            }
		            mOptionBytes.setWRP(0, (byte) ((data >> 16) & 0xFF));
		            // The 0x7F mask keeps bit 31, which is read above as the proprietary flag, out
		            // of the WRP byte.
		            mOptionBytes.setWRP(1, (byte) ((data >> 24) & 0x7F));
		            if (mDevice.Series == 5) {
		                // The second-bank WRP register is read only with dual bank active. Slots 2
		                // and 3 are otherwise left unchanged.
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

		@Override
		public int makeTask() {
			mTaskCaption = CGeneral.getResString(R.string.str_option_byte_init);
			logStr("Start option bytes reading", 1);

			// Two stages follow: connecting, then reading option bytes.
			mStage.Max = 2;

			mStage.NextStage(CGeneral.getResString(R.string.str_stage_connecting_to_cpu), 1);
			updateStage(mStage);
			if (!connectToCpu(true))
				return 1;
			mStage.NextStage(CGeneral.getResString(R.string.str_stage_option_bytes_reading), 1);
			updateStage(mStage);
			// Fills the page table before the option bytes are read.
			fillPageInfo();
			if (!readOptionBytes())
				return 1;
			return 0;
		}
	}

	private class CEraseThread extends CTaskThread {
		public CEraseThread() {
		}

		@Override
		public int makeTask() {
			super.makeTask();

			mTaskCaption = CGeneral.getResString(R.string.menu_cap_erase);
			logStr("Start erase", 1);

			mShowFinishMessage = true;

			mStage.Max = 2;
			mStage.NextStage("Connecting to CPU", 1);
			updateStage(mStage);
			if (!connectToCpu(true))
				return 1;

			mStage.NextStage(CGeneral.getResString(R.string.str_stage_erasing), mFlashEraseWaitSecond);
			updateStage(mStage);
			logStr("\nMass erase", 1);
			// The reset runs only after a successful erase.
			if (!massErase()) {
				logError("Erase failed");
				return 1;
			}

			sysReset();
			return 0;
		}
	}// class CEraseThread

	private class CSetLokoNumberThread extends CWriteThread	{
		private int mLokoNumber;

		public CSetLokoNumberThread(int number) {
			mLokoNumber = number;
		}

		@Override
		public int makeTask() {
			mTaskCaption = CGeneral.getResString(R.string.menu_cap_set_loko_number);
			logStr("Start setting loko number", 1);
			logStr("lokomotive number is " + Integer.toString(mLokoNumber), 1);
			mShowFinishMessage = true;

			mStage.Max = 3;
			mStage.NextStage("Connecting to CPU", 1);
			updateStage(mStage);
			if (!connectToCpu(true))
				return 1;

			fillPageInfo();

			// unlock flash (if needed)
			mStage.NextStage(CGeneral.getResString(R.string.str_stage_erasing), 1);
			logStr("Try to unlock flash", 1);
			if (!unlockFlashIf(false)) {
				logError("Failed to unlock flash");
				return 1;
			}
			setFlashPSize();

			// erase Lokomotive number memory page
			CPageInfo.CPage page = sPageInfo.getPage(10);
			logStr("Erase flash sector "+page.getPageNoStr(), 1);
			if (!eraseFlashPage(page)) {
				logStr("Page erasing failed", 1);
				return 1;
			}

			// lock flash
			lockFlash();

			// reset
			sysReset();
			// Waits 200 ms after the reset before debug mode is entered again.
			SystemClock.sleep(200L);

			// setting lokomotive number
			mStage.NextStage(CGeneral.getResString(R.string.str_stage_writing), 1);
			updateStage(mStage);
			if (!enterDebugMode())
				return 1;

			logStr("\nForceDebug", 1);
			if (!forceDebug())
				return 1;

			logStr("\nWrite loader in sram", 1);
			if (!writeLoaderInSRAM(false)) {
				logError("Failed writing loader in sram!");
				return 1;
			}

			logStr("Try to unlock flash", 1);
			if (!unlockFlashIf(false)) {
				logStr("Failed to unlock flash", 1);
				return 1;
			}
			setFlashPSize();
			logStr("Set programming mode", 1);
			setFlashPMode();
			logStr("\nRun flash loader", 1);
			logStr("\nAddress = 0x"+YarConverter.DWordToHex(0x080C0000)+", DataLength = 4", 1);

			byte[] data = new byte[4];
			copyDWORDToBuf(data, 0, mLokoNumber);
			// Lock and reset run even when the write failed. The task result comes from
			// runFlashLoader alone.
			boolean res = runFlashLoader(0x080C0000, data, 4);

			logStr("Lock flash", 1);
			lockFlash();

			logStr("Reset", 1);
			sysReset();

			return res ? 0 : 1;
		}
	}// class CSetLokoNumberThread

	private class CLoadThread extends CWriteThread {
		private static final int DEF_MEM_PAGE_SIZE = 8 * 1024;

		private CWriteFlashSettings mWriteFlashSettings = CWriteFlashSettings.getInstance();

		public CLoadThread(CFirmwareFile file) {
			mId = TASK_ID_WRITE;
			mFile = file;
			mIsBreakSupported = true;
		}

		@Override
		protected void addPostTaskExtra(Intent intent) {
			// Passes the chip id with the result of the write task.
			intent.putExtra("cpuid", mDevice.getChipId());
		}

	    private void makeAlignmentOfPagesInFile() {
	        // The FlashType checks come first, so series 14 gets 32-byte alignment only with
	        // another flash type. Gaps are filled with 0xFF. Other types are not aligned.
	        if (mDevice.FlashType == 1) {
	            mFile.alignPages(CFirmwareFile.Alignment.ALIGN_2, (byte) 0xFF);
	        } else if (mDevice.FlashType == 4 || mDevice.FlashType == 6) {
	            mFile.alignPages(CFirmwareFile.Alignment.ALIGN_8, (byte) 0xFF);
	        } else if (mDevice.Series == 14) {
	            mFile.alignPages(CFirmwareFile.Alignment.ALIGN_32, (byte) 0xFF);
	        }
	    }

	    /**
	     * Rebuilds memPages in place, so the old list is copied first. Each page is cut into
	     * chunks of at most newPageSize, keeping address order. For example, a 0x2800-byte page at
	     * 0x08000000 with size 0x1000 gives chunks at 0x08000000, 0x08001000 and 0x08002000, the
	     * last 0x800 long. newPageSize must be positive, or len never shrinks.
	     */
	    private void reducePagesSize(ArrayList<CMemPage> memPages, int newPageSize) {
	        logStr(String.format("reducePageSize. newSize = 0x%08X", newPageSize), 1);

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
			logStr("Start write program", 1);
			logStr(mFile.getInfo(), 1);
			logStr("settings: " + mWriteFlashSettings.getString(), 1);
			mShowFinishMessage = true;
			mMemPageSize = DEF_MEM_PAGE_SIZE;

			if (!openFile()) {
				return 1;
			}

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
			// A flash size of 0 is handled as read protection. Without the auto-remove setting the
			// task stops here. After a removal, the erase block below is skipped.
			if (checkReadProtection() || mFlashSize == 0) {
				if (!autoRemoveProt) {
					setErrorString(CGeneral.getResString(R.string.str_error_read_protection));
					return 1;
				}
				logStr("WARNING! Read out protection is set", 1);
				if (!unsetReadoutProtection())
					return 1;
				readoutProtectionRemoved = true;
			}

			makeAlignmentOfPagesInFile();

	        ArrayList<CMemPage> memPages = new ArrayList<CMemPage>();
			for (int i=0; i<mFile.getPageCount(); ++i)
				memPages.add(mFile.getPage(i));

			//информация о страницах микроконтроллера
			fillPageInfo();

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
						// A page index of -1 is skipped, so file data outside the page table marks
						// no page. pagesToErase then lists each used page once, in ascending
						// order.
						if (ii != -1) pageUsed[ii] = true;
				}
			}

			// заполнение массива страниц для перепрошивки
			for (int i=0; i<pageCount; ++i) {
				if (pageUsed[i]) {
					pagesToErase.add(Integer.valueOf(i));
				}
			}
			boolean massErase = true;
			// Mass erase is the default. Page-by-page erase needs both the setting and device
			// support.
			if (mWriteFlashSettings.getEraseOnlyNeededPages() && isPageEraseSupported()) {// если требуется стирать только используемые страниц и устройство это поддерживает
			massErase = false;
			}

			mStage.NextStage(CGeneral.getResString(R.string.str_stage_erasing), 1);
			if (!readoutProtectionRemoved) {
				// erase
				if (massErase) {
					mStage.setScrollMax(mFlashEraseWaitSecond);
					updateStage(mStage);
					logStr("\nMass erase", 1);
					if (!massErase()) {
						logError("Erase failed");
						return 1;
					}
				}else {
					logStr("CPU flash page count is " + Integer.toString(pageCount), 1);
					mStage.setScrollMax(pagesToErase.size());
					updateStage(mStage);

					logStr("unlocking flash", 1);
					if (!unlockFlashIf(false)) {
						logError("failed to unlock flash");
						return 1;
					}
					setFlashPSize();
					// erase
					reloadWatchDog();
					// Checks for a cancel request and reloads the watchdog around every page
					// erase.
					for (int pi=0; pi< pagesToErase.size(); ++pi){
						if (checkForBreaking())
							return 1;
						updateProgress(pi);

						// get flash page
						CPageInfo.CPage page = sPageInfo.getPage(pagesToErase.get(pi));
						if (mDevice.isDualBankActive) {
							logStr("Erase flash page " + page.getPageNoStr() + ", bank " + page.getBankStr(), 1);
						} else {
							logStr("Erase flash page " + page.getPageNoStr(), 1);
						}
						if (!eraseFlashPage(page)) {
							logStr("Page erasing failed", 1);
							return 1;
						}
						reloadWatchDog();
					}
					reloadWatchDog();
					// lock flash
					lockFlash();
				}

				logStr("system reset", 1);
				sysReset();
				// Waits 50 ms after the reset before the connection is used for writing.
				SystemClock.sleep(50L);
			} //readoutProtectionRemoved

			reloadWatchDog();
			// reduce page size if devices have not enough size of ram
			if ((mDevice.Series == 1) || (mDevice.Series == 2) || (mDevice.Series == 7) || (mDevice.Series == 8) || (mDevice.Series == 12)) {
				// Asks for room for two pages in RAM. If less is found, the page size becomes half
				// of what is available. For example, checkRAM returning 0x3000 gives 0x1800-byte
				// pages. This must run before the writing stage, whose count is memPages.size().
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
			updateStage(mStage);
			reloadWatchDog();

			// forcedebug and write loader in sram
			if (!enterDebugMode())
				return 1;

			logStr("forceDebug", 1);
			if (!forceDebug()) {
				logStr("forceDebug is failed", 1);
				return 1;
			}

	        reloadWatchDog();
			logStr("\nWrite loader in sram", 1);
			if (!writeLoaderInSRAM(false)) {
	            logError("Failed writing loader in sram!");
	            return 1;
	        }

	        reloadWatchDog();
			logStr("unlocking flash", 1);
			if (!unlockFlashIf(false)) {
				logStr("failed to unlock flash", 1);
				return 1;
			}
			setFlashPSize();
			logStr("set programming mode", 1);
			setFlashPMode();

	        reloadWatchDog();
			boolean stop = false;
			logStr("\nRun flash loader", 1);
			// Stops on a cancel request or the first failed page. Any stop skips setting
			// protection, but the flash is still locked and reset below.
			for (int i=0; i<memPages.size(); ++i) {
				if (checkForBreaking()) {
					stop = true;
					break;
				}
				updateProgress(i);
				CMemPage memPage = memPages.get(i);
				logStr(String.format("memPage: address 0x%1$08X, length 0x%2$04X", memPage.Address, memPage.Length), 1);

				reloadWatchDog();
				if (!runFlashLoader(memPage.Address, memPage.Data, memPage.Length)) {
					stop = true;
					break;
				}

				clearTempLogLevel();
			}// for i

	        reloadWatchDog();
			// Protection is set only after every page was written. Failure or an unconfirmed
			// result gives a warning, not an error code.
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

			logStr("lock flash", 1);
			lockFlash();
	        finishReset();

			return stop ? 1 : 0;
		}
	}
}
