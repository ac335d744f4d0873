/*
 * Keeps an editable, shared model of a microcontroller's option bytes. setDevice copies the chip
 * id, series, flash type, flash size, page size and bank flags from a CCpuDevice, then builds two
 * lists: named user-config check items, and write-protect check items sized to the flash layout.
 * Raw bytes come in through setUserConfig, setWRP, setBORData and setNrstModeData, which decode
 * bits into item states or level fields; the matching getters encode the current states back into
 * bytes. fixState snapshots every value and item so that the is...Changed methods can report edits
 * made since. setDevice must run before any byte is decoded, because both the list layouts and the
 * bit mappings depend on series and chip id.
 */
package com.landeza.stlinkp;

import java.util.ArrayList;

public class COptionBytes {

	/**
	 * Holds the one shared instance. getInstance creates it on the first call and returns the same
	 * object afterwards, so every caller reads and edits one common set of option-byte values and
	 * item lists.
	 */
	static private COptionBytes sOptionBytes = null;
	static public COptionBytes getInstance() {
		if(sOptionBytes == null) {
			sOptionBytes = new COptionBytes();
		}
		return sOptionBytes;
	}

	/**
	 * Lengths of the raw byte arrays below. setUserData, setWRP and setUserConfig store a byte
	 * only when its index is below the matching size. With USER_CONFIG_SIZE at 1, only user-config
	 * byte 0 is kept raw; bytes 1 and 2 are decoded into items but not stored.
	 */
	public static final int USER_CONFIG_SIZE = 1;
	public static final int USER_DATA_SIZE = 2;
	public static final int WRP_SIZE = 16;
	
	/**
	 * Tags for user-config items. They are only compared, never used as bit positions:
	 * setUserConfig and getUserConfig choose the bit for each tag per series, and
	 * CCheckItemConfig.toString maps each tag to a display name. Values must stay distinct, since
	 * getConfigByTag returns the first item whose tag matches.
	 */
	public static final int CONFIG_WDG_SW = 0;
	public static final int CONFIG_nRST_STOP = 1;
	public static final int CONFIG_nRST_STDBY = 2;
	public static final int CONFIG_BFB2 = 3;
	public static final int CONFIG_nBOOT1 = 4;
	public static final int CONFIG_VDDA_MONITOR = 5;
	public static final int CONFIG_nSRAM_PARITY = 6;
	public static final int CONFIG_nBOOT0 = 7;
	public static final int CONFIG_BOOT_SEL = 8;
	public static final int CONFIG_SDADC12_VDD_MONITOR = 9;
	public static final int CONFIG_nRST_SHDW = 10;
	public static final int CONFIG_WWDG_SW = 11;
	public static final int CONFIG_IWDG_STOP = 12;
	public static final int CONFIG_IWDG_STDBY = 13;
	public static final int CONFIG_SRAM2_PE = 14;
	public static final int CONFIG_SRAM2_RST = 15;
	public static final int CONFIG_nSWBOOT0 = 16;
	public static final int CONFIG_nBOOT_SEL = 17;
	public static final int CONFIG_IRHEN = 18;
	public static final int CONFIG_BOR_EN = 19;
	public static final int CONFIG_SRAM_PE = 20;
	public static final int CONFIG_nRST_STOP_D1 = 21;
	public static final int CONFIG_nRST_STDBY_D1 = 22;
	public static final int CONFIG_nRST_STOP_D2 = 23;
	public static final int CONFIG_nRST_STDBY_D2 = 24;
	public static final int CONFIG_IWDG_SW = 25;
	public static final int CONFIG_IWDG1_SW = 26;
	public static final int CONFIG_IWDG2_SW = 27;
	public static final int CONFIG_IWDG_FZ_STOP = 28;
	public static final int CONFIG_IWDG_FZ_SDBY = 29;
	public static final int CONFIG_SECURITY = 30;
	public static final int CONFIG_SWAP_BANK = 31;
	public static final int CONFIG_IO_HSLV = 32;
	public static final int CONFIG_BOOT_CM7 = 33;
	public static final int CONFIG_BOOT_CM4 = 34;
	public static final int CONFIG_CCMSRAM_RST = 35;
	public static final int CONFIG_DBANK = 36;
	public static final int CONFIG_PB4_PUPEN = 37;
	public static final int CONFIG_nDBANK = 38;
	public static final int CONFIG_nDBOOT = 39;
	public static final int CONFIG_DUALBANK = 40;
	public static final int CONFIG_DB1M = 41;

	
	/**
	 * Device description copied by setDevice. Every list layout and bit mapping below branches on
	 * mSeries and mChipId, so these must be set before any byte is decoded.
	 * getFlashMaxPageNumberF4 compares mFlashSize against byte offsets, and elsewhere it is
	 * divided by mFlashPageSize.
	 */
	public int mChipId;
	private int mFlashSize;
	private int mFlashPageSize;
	public int mFlashType;
	public int mSeries;
	
	/**
	 * Shared page lookup, used only by CCheckItemWriteProtect.toString to turn a page number into
	 * a page number string, a start address and a size.
	 */
	private static CPageInfo sPageInfo = CPageInfo.get();
	
	/**
	 * Rebuilt from scratch by setDevice. New items start unchecked, with a fixed state that
	 * matches, so a rebuild discards any earlier edits and snapshot.
	 */
	private ArrayList< CCheckItemConfig > mUserConfigList = new ArrayList<>();
	private ArrayList< CCheckItemWriteProtect > mWriteProtectList = new ArrayList<>();
	
	/**
	 * Editable protection and BOR values, read and written directly by callers as well as through
	 * the setters below. proprietaryProtection is reset to false whenever fillWriteProtectList
	 * runs, and for series 5 it flips the WRP bit polarity in isWrpActiveBitState0. It must
	 * therefore be set after setDevice and before setWRP.
	 */
	public boolean readOutProtectionEnabled = false;
	public int readOutProtectionLevel = 0;
	public int BORLevel = 0;
	public int BORFLevel = 0;
	public int BORRLevel = 0;
	public int NrstMode = 0;
	public boolean proprietaryProtection = false;
	
	/**
	 * Chosen in setWriteProtectBySector and read by CCheckItemWriteProtect.toString to label items
	 * as sectors or pages.
	 */
	private boolean mWriteProtectBySector = false;
	/**
	 * Raw bytes last passed to the setters, plus the fixed* copies taken by fixState;
	 * isStateChanged compares the two sets.
	 */
	private byte [] userData;
	private byte [] WRP;
	private byte [] userConfig;
	private boolean fixedROPEnabled;
	private int fixedROPLevel;
	private int fixedBORLevel;
	private int fixedBORFLevel;
	private int fixedBORRLevel;
	private int fixedNrstMode;
	private byte [] fixedUserData;
	private byte [] fixedWRP;
	private byte [] fixedUserConfig;
	/**
	 * mIsUserDataEnabled is only stored and returned. mIsDualBankActive sets the bank count to 2
	 * and splits the write-protect list into halves in many places. mIsDualBank only decides
	 * whether BFB2 is built for series 5 and decoded for series 3 and 5.
	 */
	private boolean mIsUserDataEnabled;
	private boolean mIsDualBankActive;
	private boolean mIsDualBank;
	
	//------------------------------------------- constructor ------------------------------------
	private COptionBytes() {
		// The constructor is private, so getInstance is the only way to get an object. The arrays
		// are allocated once here and reused for the life of the shared instance.
		userData = new byte[ USER_DATA_SIZE ];
		fixedUserData = new byte[ USER_DATA_SIZE ];
		
		WRP = new byte[ WRP_SIZE ];
		fixedWRP = new byte[ WRP_SIZE ];
		
		userConfig = new byte[ USER_CONFIG_SIZE ];
		fixedUserConfig = new byte[ USER_CONFIG_SIZE ];
	}
	
	/**
	 * Sector labels are used for flash type 3 and series 14; every other device labels its items
	 * as pages.
	 */
	private void setWriteProtectBySector() {
		if((mFlashType == 3)||(mSeries == 14)) {
			mWriteProtectBySector = true;
		} else {
			mWriteProtectBySector = false;
		}
	}
	
	/**
	 * Counts flash sectors for flash type 3 by walking sector sizes until the flash size is
	 * covered, once per bank. Sizes are 16K for the first four sectors, 64K for the fifth and 128K
	 * after that, or 32K, 128K and 256K when largeDualBankSectors is set. Example: 0x100000 bytes
	 * in one bank: four 16K sectors reach 0x10000, one 64K sector reaches 0x20000, and seven 128K
	 * sectors reach 0x100000, giving 12.
	 */
	private int getFlashMaxPageNumberF4() {
		int maxPage;
		int sectorStart;
		int sectorSize;
		int sectorCount;
		int flashSize;
		int bankCount;
		boolean largeDualBankSectors;

		flashSize = mFlashSize;
		
		bankCount = 1;
		// if dual bank mode active
		if(mIsDualBankActive) {
			bankCount = 2;
			// Each bank is walked separately over half the size. Example: 0x100000 bytes in
			// dual-bank mode: each half of 0x80000 takes four 16K, one 64K and three 128K sectors,
			// so 8 per bank and 16 in total.
			flashSize >>= 1;
		}
		
		// Chip 0x449 in series 6 always uses the doubled sector sizes.
		largeDualBankSectors = false;
		if((mSeries == 6) && (mChipId == 0x449)) {
			largeDualBankSectors = true;
		}
		
		// For chip 0x451, large sectors apply only when dual bank mode is not active.
		if((mSeries == 6) && (mChipId == 0x451)) {
			if(!mIsDualBankActive) {
				largeDualBankSectors = true;
			}
		}
	
		// no flash size known: sector count by chip id
		if(mFlashSize <= 0) {
			maxPage = 8;
			// Later matches overwrite earlier ones; a chip that is not listed gets 8.
			if((mChipId == 0x411)||(mChipId == 0x413)) maxPage = 12;
			if(mChipId == 0x419) maxPage = 24;
			if(mChipId == 0x423) maxPage = 6;
			if(mChipId == 0x441) maxPage = 12;
			if(mChipId == 0x451) {
				maxPage = 12;
				if(mIsDualBankActive) maxPage = 24;
			}
			if(mChipId == 0x458) maxPage = 5;
			if(mChipId == 0x463) maxPage = 16;
			return maxPage;
		}
	
		maxPage = 0;
		for(int i = 0; i < bankCount; i++) {
			sectorStart = 0x0;
			sectorSize = 0x100;
	
			sectorCount = 0;
			// Once sectorCount reaches 12, no branch matches, so sectorSize keeps its last value
			// and further sectors count at 128K, or 256K for the large layout. A flash size that
			// does not end on a sector boundary still counts its last partial sector.
			while(sectorStart < flashSize) {
				if(!largeDualBankSectors) {
					if(sectorCount < 4) sectorSize = 0x4000; // 16 Kb
					else if(sectorCount < 5) sectorSize = 0x10000; // 64 Kb
					else if(sectorCount < 12) sectorSize = 0x20000; // 128 Kb
				} else {
					if(sectorCount < 4) sectorSize = 0x8000; // 32 Kb
					else if(sectorCount < 5) sectorSize = 0x20000; // 128 Kb
					else if(sectorCount < 12) sectorSize = 0x40000; // 256 Kb
				}
		
				sectorStart += sectorSize;
				sectorCount++;
				maxPage += 1;
			}
		}
		
		return maxPage;
	}
	
	/**
	 * Fallback page count for devices whose flash size or page size is unknown, picked by series
	 * and chip id. Series 2 and 4 with an unlisted chip, and every unlisted series, fall through
	 * to 0, which leaves the write-protect list empty in fillWriteProtectList.
	 */
	private int getFlashMaxPageNumber() {
		
		if(mSeries == 1) {
			if( (mChipId == 0x442) || (mChipId == 0x448) ) {
				return 128;
			} else {
				return 256;
			}
		}
		
		if(mSeries == 2) {
			if(mChipId == 0x410) return 128;
			if(mChipId == 0x412) return 32;
			if(mChipId == 0x414) return 256;
			if(mChipId == 0x418) return 128;
			if(mChipId == 0x420) return 128;
			if(mChipId == 0x428) return 256;
			if(mChipId == 0x430) return 512;
		}
		
		if(mSeries == 4) {
			if((mChipId == 0x422)||(mChipId == 0x432)) return 128;
			if(mChipId == 0x446) return 256;
			if((mChipId == 0x438)||(mChipId == 0x439)) return 32;
		}
		
		if(mSeries == 7) {
			if(mChipId == 0x417) return 512;
			if(mChipId == 0x425) return 256;
			if(mChipId == 0x447) return 1536;
			return 128;
		}
		
		if(mSeries == 8) {
			if(mChipId == 0x427) return 1024;
			if(mChipId == 0x436) return 1536;
			if(mChipId == 0x437) return 2048;
			return 512;
		}
		
		if(mSeries == 9) {
			return 256;
		}

		if(mSeries == 12) {
			if(mChipId == 0x460) return 64;
			if(mChipId == 0x467) return 256;
			return 32;
		}

		if(mSeries == 13) {
			if((mChipId == 0x469)&&(mIsDualBankActive)) return 256;
			return 128;
		}

		if(mSeries == 14) {
			return 16;
		}
		//------------------------------
		return 0;
	}
	
	/**
	 * Rebuilds the write-protect items. It first finds the total page or sector count, then runs
	 * one loop per layout, each adding items of a fixed width from mPageNoStart up to that count.
	 * The loops are independent ifs that share mPageNoStart, so once one of them has covered the
	 * flash the later ones add nothing. A device that matches no layout gets an empty list.
	 */
	private void fillWriteProtectList() {
		int mPageNoStart;
		int mPageCount;
		int maxPageNumber;
		int count;
		
		mWriteProtectList.clear();
		
		setWriteProtectBySector();
		
		mPageNoStart = 0;
		// Cleared on every rebuild, so a value set before setDevice is lost.
		proprietaryProtection = false;
		
		if(mFlashType == 3) {			
			maxPageNumber = getFlashMaxPageNumberF4();
		} else {
			// With a known size and page size the count is a plain division, e.g. 0x20000 / 0x800
			// = 64 pages; otherwise the chip table supplies it.
			if((mFlashSize > 0)&&(mFlashPageSize > 0)) maxPageNumber = mFlashSize / mFlashPageSize;
			else maxPageNumber = getFlashMaxPageNumber();
		}
		
		// Flash type 1 yields at most 32 items, one per WRP bit across four bytes. The first 31
		// items cover 4 pages each, or 2 pages for 0x800-byte pages, and a last item covers all
		// remaining pages. Example: 256 pages of 0x800 give 31 items covering pages 0..61 and a
		// 32nd covering 62..255.
		if(mFlashType == 1) {
			count = 0;
			mPageCount = 4;
			if(mFlashPageSize == 0x800) mPageCount = 2;

			while(mPageNoStart < maxPageNumber) {
				mWriteProtectList.add(new CCheckItemWriteProtect(mPageNoStart,mPageCount));
				mPageNoStart += mPageCount;
				// If the flash ends exactly at the 31st item, mPageCount becomes 0, but the loop
				// has already stopped, so no empty item is added.
				count ++;
				if(count == 31) mPageCount = maxPageNumber-mPageNoStart; // last item covers the remaining pages
			}
		}
		
		// Flash type 3 gets one item per sector, counted by getFlashMaxPageNumberF4.
		if(mFlashType == 3) {
			mPageCount = 1;
			
			// For chip 0x451 in dual bank mode, each item covers 2 sectors.
			if((mChipId == 0x451)&&(mIsDualBankActive)) {
				mPageCount = 2;
			}
			
			while(mPageNoStart < maxPageNumber) {

				// For chip 0x463, from sector 0xe onward each item covers 2 sectors. Example: 16
				// sectors give items 0..13 single and one item for 14..15.
				if((mChipId == 0x463)&&(mPageNoStart == 0xe)) {
					mPageCount = 2;
				}
				
				mWriteProtectList.add(new CCheckItemWriteProtect(mPageNoStart,mPageCount));
				mPageNoStart += mPageCount;
			}
		}

		// Series 7 groups 32 pages per item, and each item maps to one WRP bit.
		if(mSeries == 7) {
			mPageCount = 32;
			while(mPageNoStart < maxPageNumber) {
				mWriteProtectList.add(new CCheckItemWriteProtect(mPageNoStart,mPageCount));
				mPageNoStart += mPageCount;
			}
		}

		// Series 8 groups 16 pages per item, and each item maps to one WRP bit.
		if(mSeries == 8) {
			mPageCount = 16;
			while(mPageNoStart < maxPageNumber) {
				mWriteProtectList.add(new CCheckItemWriteProtect(mPageNoStart,mPageCount));
				mPageNoStart += mPageCount;
			}
		}
		
		// Flash type 4 and series 14 use one item per page here, so item index and page number
		// coincide apart from chip 0x480.
		if((mFlashType == 4)||(mSeries == 14)) {
			mPageCount = 1;
			// For chip 0x480 each item covers 4 pages, otherwise 1.
			if(mChipId == 0x480) mPageCount = 4;
			
			while(mPageNoStart < maxPageNumber) {
				mWriteProtectList.add(new CCheckItemWriteProtect(mPageNoStart,mPageCount));
				mPageNoStart += mPageCount;
			}
		}
	}
	
	/**
	 * Builds the config items for the current series and chip. The add order is the index order
	 * used by setConfigByIndex. Which tags are present decides which bits setUserConfig can
	 * decode, since setConfigStateByTag ignores tags not in the list. An unknown series yields an
	 * empty list.
	 */
	private void fillUserConfigList() {
		mUserConfigList.clear();
		
		if(mSeries == 1) {

			mUserConfigList.add(new CCheckItemConfig(CONFIG_WDG_SW));
			mUserConfigList.add(new CCheckItemConfig(CONFIG_nRST_STOP));
			mUserConfigList.add(new CCheckItemConfig(CONFIG_nRST_STDBY));
			mUserConfigList.add(new CCheckItemConfig(CONFIG_nBOOT1));
			mUserConfigList.add(new CCheckItemConfig(CONFIG_VDDA_MONITOR));
			mUserConfigList.add(new CCheckItemConfig(CONFIG_nSRAM_PARITY));

			if( (mChipId == 0x445) || (mChipId == 0x442) ) {
				mUserConfigList.add( new CCheckItemConfig(CONFIG_nBOOT0) );
				mUserConfigList.add( new CCheckItemConfig(CONFIG_BOOT_SEL) );
			}
			
		}
		
		if(mSeries == 2) {
			mUserConfigList.add( new CCheckItemConfig(CONFIG_WDG_SW) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STOP) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STDBY) );
			if(mChipId == 0x430) {
				mUserConfigList.add( new CCheckItemConfig(CONFIG_BFB2) );
			}
		}
		
		if(mSeries == 3) {
			mUserConfigList.add( new CCheckItemConfig(CONFIG_WDG_SW) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STOP) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STDBY) );
		}
		
		if(mSeries == 4) {
			mUserConfigList.add( new CCheckItemConfig(CONFIG_WDG_SW) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STOP) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STDBY) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nBOOT1) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_VDDA_MONITOR) );

			if(mChipId != 0x439) {
				mUserConfigList.add( new CCheckItemConfig(CONFIG_nSRAM_PARITY) );
			}
			if(mChipId == 0x432) {
				mUserConfigList.add( new CCheckItemConfig(CONFIG_SDADC12_VDD_MONITOR) );
			}
		}
		
		if(mSeries == 5) {
			mUserConfigList.add( new CCheckItemConfig(CONFIG_WDG_SW) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STOP) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STDBY) );
			// BFB2 is added for series 5 only on dual-bank devices, matching the mIsDualBank check
			// in setUserConfig and getUserConfig.
			if(mIsDualBank) {
				mUserConfigList.add( new CCheckItemConfig(CONFIG_BFB2) );
			}
		}
		
		if(mSeries == 6) {
			mUserConfigList.add( new CCheckItemConfig(CONFIG_WDG_SW) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_IWDG_STOP) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_IWDG_STDBY) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_WWDG_SW) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STOP) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STDBY) );
			if(mChipId == 0x451) {
				mUserConfigList.add( new CCheckItemConfig(CONFIG_nDBANK) );
				mUserConfigList.add( new CCheckItemConfig(CONFIG_nDBOOT) );
			}
		}
		
		if(mSeries == 7) {
			mUserConfigList.add( new CCheckItemConfig(CONFIG_WDG_SW) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STOP) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STDBY) );
			if(mChipId == 0x447) {
				mUserConfigList.add(new CCheckItemConfig(CONFIG_BFB2));
			}
			if(mChipId == 0x457) {
				mUserConfigList.add(new CCheckItemConfig(CONFIG_nBOOT0));
			}
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nBOOT1) );
			if(mChipId == 0x457) {
				mUserConfigList.add(new CCheckItemConfig(CONFIG_nBOOT_SEL));
			}
		}
		
		if(mSeries == 8) {
			mUserConfigList.add( new CCheckItemConfig(CONFIG_WDG_SW) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STOP) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STDBY) );
			
			if( (mChipId == 0x436) || (mChipId == 0x437) ) {
				mUserConfigList.add( new CCheckItemConfig(CONFIG_BFB2) );
			}
		}

		// Series 9 and 10 share one item set but differ in the bank items. Chips 0x415 and 0x461
		// get DUALBANK and BFB2, any other series-10 chip gets DBANK, DB1M and BFB2, and other
		// series-9 chips get neither.
		if((mSeries == 9)||(mSeries == 10)) {
			mUserConfigList.add( new CCheckItemConfig(CONFIG_WDG_SW) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_IWDG_STOP) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_IWDG_STDBY) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_WWDG_SW) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nSWBOOT0) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nBOOT0) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nBOOT1) );
			
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STOP) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STDBY) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_SHDW) );
			
			mUserConfigList.add( new CCheckItemConfig(CONFIG_SRAM2_PE) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_SRAM2_RST) );
			
			if((mChipId == 0x415)||(mChipId == 0x461)) {
				mUserConfigList.add( new CCheckItemConfig(CONFIG_DUALBANK) );
				mUserConfigList.add( new CCheckItemConfig(CONFIG_BFB2) );
			} else if(mSeries == 10) {
				mUserConfigList.add( new CCheckItemConfig(CONFIG_DBANK) );
				mUserConfigList.add( new CCheckItemConfig(CONFIG_DB1M) );
				mUserConfigList.add( new CCheckItemConfig(CONFIG_BFB2) );
			}
		}

		if(mSeries == 12) {
			mUserConfigList.add( new CCheckItemConfig(CONFIG_WDG_SW) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_IWDG_STOP) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_IWDG_STDBY) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_WWDG_SW) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nBOOT_SEL) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nBOOT0) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nBOOT1) );
			
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STOP) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STDBY) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_SHDW) );
		
			mUserConfigList.add( new CCheckItemConfig(CONFIG_SRAM_PE) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_IRHEN) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_BOR_EN) );
		}

		if(mSeries == 13) {
			mUserConfigList.add( new CCheckItemConfig(CONFIG_WDG_SW) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_IWDG_STOP) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_IWDG_STDBY) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_WWDG_SW) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nSWBOOT0) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nBOOT0) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nBOOT1) );
			
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STOP) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STDBY) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_SHDW) );
		
			mUserConfigList.add( new CCheckItemConfig(CONFIG_SRAM_PE) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_CCMSRAM_RST) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_IRHEN) );
			
			if(mChipId == 0x469) {
				mUserConfigList.add( new CCheckItemConfig(CONFIG_DBANK) );
				mUserConfigList.add( new CCheckItemConfig(CONFIG_BFB2) );
			} else if(mChipId == 0x479) {
				mUserConfigList.add( new CCheckItemConfig(CONFIG_PB4_PUPEN) );
			}
		}

		// Series 14 splits on chip id. Chip 0x480 uses the plain reset and watchdog tags; the
		// others use the D1 tags, plus the D2 and IWDG2 tags for 0x450 only. SWAP_BANK is left out
		// only for 0x483.
		if(mSeries == 14) {
			if(mChipId == 0x480) {
				mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STOP) );
				mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STDBY) );
				mUserConfigList.add( new CCheckItemConfig(CONFIG_IWDG_SW) );
			} else {
				mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STOP_D1) );
				mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STDBY_D1) );
				if(mChipId == 0x450) {
					mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STOP_D2) );
					mUserConfigList.add( new CCheckItemConfig(CONFIG_nRST_STDBY_D2) );
				}
				mUserConfigList.add( new CCheckItemConfig(CONFIG_IWDG1_SW) );
				if(mChipId == 0x450) {
					mUserConfigList.add( new CCheckItemConfig(CONFIG_IWDG2_SW) );
				}
			}
			mUserConfigList.add( new CCheckItemConfig(CONFIG_IWDG_FZ_STOP) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_IWDG_FZ_SDBY) );
			mUserConfigList.add( new CCheckItemConfig(CONFIG_SECURITY) );
			if(mChipId != 0x483) {
				mUserConfigList.add( new CCheckItemConfig(CONFIG_SWAP_BANK) );
			}
			mUserConfigList.add( new CCheckItemConfig(CONFIG_IO_HSLV) );
			if(mChipId == 0x450) {
				mUserConfigList.add( new CCheckItemConfig(CONFIG_BOOT_CM7) );
				mUserConfigList.add( new CCheckItemConfig(CONFIG_BOOT_CM4) );
			}
		}
		
	}

	/**
	 * Linear search over the current list. It returns null when the tag was not built for this
	 * device; the by-tag setter treats that as a no-op and the by-tag getter as false.
	 */
	public CCheckItemConfig getConfigByTag(int tag) {
		CCheckItemConfig configItem;

		for(int i = 0; i < mUserConfigList.size(); i++) {
			configItem = mUserConfigList.get(i);
			if(configItem.getTag() == tag) return configItem;
		}

		return null;
	}
	
	/**
	 * Checks every write-protect item. With the polarity getWRP uses, every WRP byte then encodes
	 * all its pages as protected.
	 */
	public void checkAllWRP() {
		// alter state of items
		for(CCheckItemWriteProtect writeItem : mWriteProtectList) {
			writeItem.setState( true );
		}
	}
	
	public void uncheckAllWRP() {
		// alter state of items
		for(CCheckItemWriteProtect writeItem : mWriteProtectList) {
			writeItem.setState( false );
		}
	}

	/**
	 * Indices outside the list are ignored without error.
	 */
	public void setWRPByIndex(int index, boolean state) {
		CCheckItemWriteProtect checkItem;
		
		if((index >= 0) && (index < mWriteProtectList.size())) {
			checkItem = mWriteProtectList.get(index);
			checkItem.setState(state);
		}
	}

	/**
	 * Indices follow the add order of fillUserConfigList; out-of-range indices are ignored.
	 */
	public void setConfigByIndex(int index, boolean state) {
		CCheckItemConfig checkItem;
		
		if((index >= 0) && (index < mUserConfigList.size())) {
			checkItem = mUserConfigList.get(index);
			checkItem.setState(state);
		}
	}

	/**
	 * Does nothing for a tag that is absent from the current list.
	 */
	public void setConfigStateByTag(int tag, boolean state) {
		CCheckItemConfig configItem;
		
		configItem = getConfigByTag(tag);
		if(configItem != null) {
			configItem.setState(state);
		}
	}
	
	/**
	 * Returns false both for an unchecked item and for a tag absent from the list, so the two
	 * cases cannot be told apart.
	 */
	public boolean getConfigStateByTag(int tag) {
		CCheckItemConfig configItem;
		
		configItem = getConfigByTag(tag);
		if(configItem != null) {
			return configItem.getState();
		}
		
		return false;
	}
	
	/**
	 * Keeps the enabled flag in step with the level: any level above 0 enables, and 0 or a
	 * negative value disables. setReadOutProtectionEnabled changes the flag alone and can leave
	 * the two out of step.
	 */
	public void setReadOutProtectionLevel(int value) {		
		readOutProtectionLevel = value;
		readOutProtectionEnabled = false;
						
		if(readOutProtectionLevel > 0) {
			readOutProtectionEnabled = true;
		}
		
	}
	
	public void setReadOutProtectionEnabled(boolean flag) {
		readOutProtectionEnabled = flag;
	}
	
	/**
	 * Loads a new device and rebuilds both item lists. The fields must be copied before the fill
	 * calls, because those branch on them. The rebuild drops earlier item states and fixed states,
	 * so item states come only from bytes decoded after this call.
	 */
	public void setDevice(CCpuDevice cpu) {
		// series and chipid
		mChipId = cpu.getChipId();
		mSeries = cpu.Series;
		
		// flash type	
		mFlashType = cpu.FlashType;

		// flash size
		mFlashSize = cpu.getFlashSize();
		
		// flash page size
		mFlashPageSize = cpu.FlashPageSize;
		
		// dual bank mode active
		mIsDualBankActive = cpu.isDualBankActive;
		
		// is dual bank
		mIsDualBank = cpu.isDualBank;
				
		// build user config item list
		fillUserConfigList();
		
		// build write protect item list
		fillWriteProtectList();
	}
	
	/**
	 * Out-of-range indices are ignored.
	 */
	public void setUserData(int index, byte val) {
		if((index >= 0)&&(index < USER_DATA_SIZE)) {
			userData[index] = val;
		}
	}

	/**
	 * Returns -1 for an out-of-range index, which equals a stored 0xFF byte.
	 */
	public byte getUserData(int index) {
		if((index >= 0)&&(index < USER_DATA_SIZE)) {
			return userData[index];
		}
		return -1;
	}
	
	// true when a cleared WRP bit means the page is protected
	private boolean isWrpActiveBitState0() {
		boolean bValue;
		
		// A cleared bit means protected by default; series 7 and 8, and series 5 with
		// proprietaryProtection set, treat a set bit as protected instead.
		bValue = true;
		if((mSeries == 7)||(mSeries == 8)) {
			bValue = false;
		}
		
		if((mSeries == 5)&&(proprietaryProtection)) {
			bValue = false;
		}
		
		return bValue;
	}
	
	/**
	 * Stores raw WRP byte index and copies its eight bits into eight consecutive items, bit 0 into
	 * the first. The first item is index*8, except for bank-2 bytes: in series 5, bytes from 2
	 * upward start at half the list, and in series 14, byte 1 starts at half the list. Example,
	 * with cleared bits meaning protected: 0xFE checks only the first item. Items past the end of
	 * the list are skipped.
	 */
	public void setWRP(int index, byte val) {
		byte bValue = val;
		boolean bReverse;
		int protectIndex;
		int pageMask;
		CCheckItemWriteProtect protectItem;
		
		bReverse = isWrpActiveBitState0();

		if((index >= 0)&&(index < WRP_SIZE)) {
			WRP[index] = bValue;
			protectIndex = (index * 8);
			
			if((mSeries == 5)&&(index >= 0x2)) {
				// Example: series 5 with 64 items: byte 3 starts at 32 + 8 = 40 and covers items
				// 40..47.
				protectIndex = (mWriteProtectList.size()>>1) + ((index-2)*8); // bank2
			}
			
			if(mSeries == 14) {
				if(index == 0x1) {
					protectIndex = mWriteProtectList.size()>>1; // bank2
				}
			}
			
			pageMask = 1; // bit0
			for(int iWrp = 0; iWrp < 8; iWrp++) {
				if(protectIndex < mWriteProtectList.size()) {
					protectItem = mWriteProtectList.get(protectIndex);
					if(bReverse) protectItem.setState(((bValue & pageMask) == 0));
					else protectItem.setState(((bValue & pageMask) != 0));
				}
				protectIndex++;
				// Shifting the signed byte copies the sign bit in from the left, but each of the
				// eight passes tests only bit 0, so the last pass still tests bit 7 of the
				// original.
				bValue >>= 1;
			}
		}
	}

	/**
	 * Rebuilds a WRP byte from item states rather than from the stored WRP array, using the same
	 * item offsets as setWRP. A bit whose item lies past the end of the list, or past wrpVisible,
	 * is always 1 whatever the polarity. Example: with 10 items, byte 1 covers items 8 and 9 and
	 * sets bits 2..7 as padding. The index is not range-checked; a large index simply yields all
	 * ones.
	 */
	public byte getWRP(int index) {
		byte bValue;
		boolean bOneNotSet;
		int protectIndex;
		int pageMask;
		int wrpVisible;
		CCheckItemWriteProtect protectItem;
		
		bValue = 0;
		bOneNotSet = isWrpActiveBitState0();
		protectIndex = (index * 8);
		wrpVisible = 8;
				
		if((mSeries == 5)&&(index >= 0x2)) {
			protectIndex = (mWriteProtectList.size()>>1) + ((index-2)*8); // bank2
		}
		
		if(mSeries == 14) {
			// In dual-bank mode, series 14 limits each byte to half the list, capped at 8.
			// Example: 8 items give 4 visible bits per bank byte, with bits 4..7 padded.
			if(mIsDualBankActive) {
				wrpVisible = mWriteProtectList.size()>>1;
				if(wrpVisible >= 8) wrpVisible = 8;
			}
			if(index == 0x1) protectIndex = mWriteProtectList.size()>>1; // bank2
		}
		
		pageMask = 1; // bit0
		for(int iWrp = 0; iWrp < 8; iWrp++) {
			if((protectIndex < mWriteProtectList.size())&&(iWrp < wrpVisible)) {
				protectItem = mWriteProtectList.get(protectIndex);
				if(bOneNotSet) {
					if(!protectItem.getState()) {
						bValue |= pageMask;
					}
				} else {
					if(protectItem.getState()) {
						bValue |= pageMask;
					}
				}
			} else {
				bValue |= pageMask;
			}
			protectIndex++;
			pageMask <<= 1;
		}
		return bValue;
	}
	
	public ArrayList< CCheckItemConfig> getUserConfigList() {
		return mUserConfigList;
	}
	
	public ArrayList< CCheckItemWriteProtect > getWriteProtectList() {
		return mWriteProtectList;
	}
	
	/**
	 * Only series 5 offers it, except chip 0x413.
	 */
	public boolean isProprietaryProtectionEnabled() {
		if(mSeries == 5) {
			if(mChipId == 0x413) {
				return false;
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * True only when proprietaryProtection is set and some write-protect item was checked at the
	 * last fixState and is unchecked now.
	 */
	public boolean isProprietaryProtectionReset() {
		CCheckItemWriteProtect writeItem;
		// check for reset of proprietary protection
		if(	proprietaryProtection ) {
			for(int i = 0; i < mWriteProtectList.size(); i++) {
				writeItem = mWriteProtectList.get(i);
					
				if(writeItem.isChanged()) {
					if(!writeItem.getState()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Series 9, 10, 12 and 13 describe write protection as page ranges; getWrpAreas scans exactly
	 * this set of series and returns empty areas for any other.
	 */
	public boolean isWrpByAreas() {
		switch(mSeries) {
			case 9:
			case 10:
			case 12:
			case 13:
				return true;
			default:
				break;
		}

		return false;
	}
	
	public int getBankCount() {
		if(mIsDualBankActive) return 2;
		return 1;
	}
	
	/**
	 * Counts runs of consecutive checked items in one bank. In dual-bank mode, bankIndex selects
	 * the first or second half of the list; in single-bank mode it is ignored and the whole list
	 * is scanned. Example: the states checked, checked, unchecked, checked give 2.
	 */
	public int getWrpSelectedAreasCount(int bankIndex) {
		int half;
		int startItem;
		int stopItem;
		boolean bPrevious;
		int areaCount;
		CCheckItemWriteProtect wrpItem;
		
		areaCount = 0;
		startItem = 0;
		if(mIsDualBankActive) {
			half = mWriteProtectList.size() >> 1;
			startItem = half * bankIndex;
			stopItem = startItem+half;
		} else {
			stopItem = mWriteProtectList.size();
		}

		bPrevious = false;
		for(int index = startItem; index < stopItem; index++) {
		
			if(bPrevious) { // count runs of protected pages as areas
				wrpItem = mWriteProtectList.get(index);
				bPrevious = wrpItem.getState();
			} else {
				wrpItem = mWriteProtectList.get(index);
				if(wrpItem.getState()) {
					areaCount++;
					bPrevious = true;
				}
			}
		}
		
		return areaCount;
	}
	
	/**
	 * Checks the items of one protected range. Both bounds are masked to 6 bits for chip 0x468, 7
	 * bits for 0x469 and 8 bits otherwise. Example: 0x00050002 checks items 2..5; with bankIndex 1
	 * and 64 items it checks 34..37. An end below the start changes nothing. Items are only ever
	 * checked here, never cleared, so earlier checks remain until uncheckAllWRP.
	 */
	public void setWrpArea(int areaIndex, int wrpValue, int bankIndex) {
		int fractionMask;
		int regStart;
		int regEnd;
		int val1,val2;
		CCheckItemWriteProtect wrpItem;
		
		fractionMask = 0xff;
		switch(mChipId) {
			case 0x468:
				fractionMask = 0x3f;
				break;
			case 0x469:
				fractionMask = 0x7f;
				break;
		}

		// start page in the low half, end page in the high half
		val1 = wrpValue & 0xffff;
		val1 &= fractionMask;
		
		// The arithmetic shift can carry in a sign bit, but the mask that follows keeps only the
		// low bits.
		val2 = wrpValue>>16;
		val2 &= fractionMask;		
		
		regStart = val1;
		regEnd = val2;
		if(regEnd < regStart) return;
		
		// Bank-2 pages are numbered from 0 within their bank, so half the list is added to reach
		// the item index.
		if(bankIndex == 1) {
			regStart += mWriteProtectList.size()>>1;
			regEnd += mWriteProtectList.size()>>1;
		}
		
		for(int i = regStart; i <= regEnd; i++) {
			if(i < mWriteProtectList.size()) {
				wrpItem = mWriteProtectList.get(i);
				wrpItem.setState(true);
			}
		}
	}
	
	/**
	 * Two areas, A and B, per bank, matching CWriteProtectAreas.
	 */
	public int getWrpAreasCount() {
		return 2;
	}
	
	/**
	 * Result holder for getWrpAreas: areas A and B for each bank, each unset until getWrpAreas
	 * finds a run. As a non-static inner class, it is created through an instance of the enclosing
	 * object.
	 */
	public class CWriteProtectAreas {
		private CArea mBank1A;
		private CArea mBank1B;
		private CArea mBank2A;
		private CArea mBank2B;
		
		public CWriteProtectAreas() {
			mBank1A = new CArea();
			mBank1B = new CArea();
			mBank2A = new CArea();
			mBank2B = new CArea();
		}
		
		public CArea getBank1A() {
			return mBank1A;
		}

		public CArea getBank1B() {
			return mBank1B;
		}

		public CArea getBank2A() {
			return mBank2A;
		}

		public CArea getBank2B() {
			return mBank2B;
		}

		/**
		 * Multi-line text listing both banks, with "Not set" for areas that were never assigned.
		 */
		public String toString() {
			String wrpStr;
			
			
			wrpStr = "WriteProtectAreas";
			
			wrpStr += "\n Bank1";
			wrpStr += "\n  AreaA " + mBank1A.toString();
			wrpStr += "\n  AreaB " + mBank1B.toString();

			wrpStr += "\n Bank2";
			wrpStr += "\n  AreaA " + mBank2A.toString();
			wrpStr += "\n  AreaB " + mBank2B.toString();

			return wrpStr;
		}

		public class CArea {
			private int mPageStart;
			private int mPageEnd;
			private boolean mIsSet = false;
			
			public CArea() {
			}

			public boolean isSet() {
				return mIsSet;
			}

			public int getPageStart() {
				return mPageStart;
			}

			public int getPageEnd() {
				return mPageEnd;
			}

			/**
			 * Bank-1 form: stores the item indices as given.
			 */
			public void setPages(int pageStart, int pageEnd) {
				mPageStart = pageStart;
				mPageEnd = pageEnd;
				mIsSet = true;
			}
			
			/**
			 * Bank-2 form: subtracts the item count per bank so that pages count from 0 within
			 * bank 2. Example: with 64 items per bank, items 70..75 become pages 6..11.
			 */
			public void setPages(int pageStart, int pageEnd, int listCount) {
				mPageStart = pageStart - listCount;
				mPageEnd = pageEnd - listCount;
				mIsSet = true;
			}

			/**
			 * A single-page area prints as "Page n", a wider one as "Pages a - b".
			 */
			public String toString() {
				String wrpStr;
				
				wrpStr = "Not set";
				if(mIsSet) {
					if(mPageEnd == mPageStart) {
						wrpStr = String.format("Page %d" ,mPageStart );
					} else {
						wrpStr = String.format("Pages %d - %d" ,mPageStart ,mPageEnd );
					}
				}
				return wrpStr;
			}
		}
	}	
	
	/**
	 * Scans each bank for runs of checked items. The first run becomes area A, and every later run
	 * is written to area B, so with three runs B holds the last one. Example, one bank with runs
	 * 0..1, 4..5 and 8..9: A = 0..1 and B = 8..9. Only series 9, 10, 12 and 13 are scanned.
	 */
	public CWriteProtectAreas getWrpAreas() {
		CWriteProtectAreas wpAreas;
		boolean bInArea;
		CCheckItemWriteProtect wrpItem;
		boolean bFirstArea;
		int bankCount;
		int bankStartIndex;
		int bankEndIndex;
		int wpStart,wpEnd;
		int wpListCount;

		wpAreas = new CWriteProtectAreas();
		
		if((mSeries != 9)&&(mSeries != 10)&&(mSeries != 12)&&(mSeries != 13)) {
			return wpAreas;
		}
		
		bankCount = getBankCount();
		
		wpListCount = mWriteProtectList.size();
		// Item count per bank; in dual-bank mode each bank is one half of the list.
		if(bankCount == 2) wpListCount >>= 1;
		
		for(int iBank = 0; iBank < bankCount; iBank++) {
			
			wpStart = -1;
			bInArea = false;
			bankStartIndex = wpListCount * iBank;
			bankEndIndex = bankStartIndex + wpListCount;

			bFirstArea = true;
			
			// first run of protected pages is area A, later runs are area B
			for(int index = bankStartIndex; index < bankEndIndex; index++) {
			
				wrpItem = mWriteProtectList.get(index);
				if(bInArea) {
					if(!wrpItem.getState()) {
						// The run ended on the previous item, since this one is unchecked.
						wpEnd = index-1;
						if(bFirstArea) {
							if(iBank == 0) {
								wpAreas.getBank1A().setPages(wpStart,wpEnd);
							} else {
								wpAreas.getBank2A().setPages(wpStart,wpEnd,wpListCount);
							}
							bFirstArea = false;
						} else {
							if(iBank == 0) {
								wpAreas.getBank1B().setPages(wpStart,wpEnd);
							} else {
								wpAreas.getBank2B().setPages(wpStart,wpEnd,wpListCount);
							}
						}
						bInArea = false;
					}
				} else {
					if(wrpItem.getState()) {
						wpStart = index;
						bInArea = true;
					}
				}
			}
			
			// A run still open when the loop finishes was never followed by an unchecked item, so
			// it is closed here.
			if(bInArea) {
				// area reaches the end of the bank
				wpEnd = bankEndIndex-1;
				if(iBank == 0) { // bank1
					if(bFirstArea) {
						wpAreas.getBank1A().setPages(wpStart,wpEnd);
					} else {
						wpAreas.getBank1B().setPages(wpStart,wpEnd);
					}
				} else {
					if(bFirstArea) {
						wpAreas.getBank2A().setPages(wpStart,wpEnd,wpListCount);
					} else {
						wpAreas.getBank2B().setPages(wpStart,wpEnd,wpListCount);
					}
				}
			}
			
		}
		
		return wpAreas;
	}
	
	/**
	 * Decodes one user-config byte into item states for the current series; a set bit checks the
	 * item. Series 1 to 8 use byte 0, series 6 and 7 also use byte 1, and series 9, 10, 12, 13 and
	 * 14 use bytes 0 to 2. setConfigStateByTag skips tags absent from the list. Example, series 4
	 * byte 0 = 0x27: WDG_SW, nRST_STOP, nRST_STDBY and VDDA_MONITOR are checked; nBOOT1 and
	 * nSRAM_PARITY are unchecked.
	 */
	public void setUserConfig(int index, byte val) {
		byte bValue;
		
		bValue = val;
		
		if((index >= 0)&&(index < USER_CONFIG_SIZE)) {
			// Only indices below USER_CONFIG_SIZE are stored raw; the decoding below runs
			// regardless.
			userConfig[index] = bValue;
		}
		
		// Series 3 and 5 put these bits one place higher than series 1, 2 and 4, with BFB2 in bit
		// 0 on dual-bank devices. Series 3 builds no BFB2 item, so that call changes nothing
		// there.
		if( ((mSeries == 5)||(mSeries == 3))  && (index == 0)) {
			setConfigStateByTag(CONFIG_WDG_SW, ((bValue & 0x02) != 0));
			setConfigStateByTag(CONFIG_nRST_STOP, ((bValue & 0x04) != 0));
			setConfigStateByTag(CONFIG_nRST_STDBY, ((bValue & 0x08) != 0));
			if(mIsDualBank) {
				setConfigStateByTag(CONFIG_BFB2, ((bValue & 0x01) != 0));
			}
		}
		
		// Series 6 byte 0 has the window watchdog in bit 0 ahead of the others. Byte 1 has the
		// stop and standby watchdog bits and, for chip 0x451, the two bank bits in bits 0 and 1.
		if(mSeries == 6) {
			if(index == 0) {
				setConfigStateByTag(CONFIG_WWDG_SW, ((bValue & 0x01) != 0));
				setConfigStateByTag(CONFIG_WDG_SW, ((bValue & 0x02) != 0));
				setConfigStateByTag(CONFIG_nRST_STOP, ((bValue & 0x04) != 0));
				setConfigStateByTag(CONFIG_nRST_STDBY, ((bValue & 0x08) != 0));
			} else if(index == 1) {
				setConfigStateByTag(CONFIG_IWDG_STDBY, ((bValue & 0x04) != 0));
				setConfigStateByTag(CONFIG_IWDG_STOP, ((bValue & 0x08) != 0));
				if(mChipId == 0x451) {
					setConfigStateByTag(CONFIG_nDBOOT, ((bValue & 0x01) != 0));
					setConfigStateByTag(CONFIG_nDBANK, ((bValue & 0x02) != 0));
				}
			}
		}
		
		if(mSeries == 4) {
			if ( (index == 0)) {
				setConfigStateByTag(CONFIG_WDG_SW, ((bValue & 0x01) != 0));
				setConfigStateByTag(CONFIG_nRST_STOP, ((bValue & 0x02) != 0));
				setConfigStateByTag(CONFIG_nRST_STDBY, ((bValue & 0x04) != 0));
				setConfigStateByTag(CONFIG_nBOOT1, ((bValue & 0x10) != 0));
				setConfigStateByTag(CONFIG_VDDA_MONITOR, ((bValue & 0x20) != 0));
				if(mChipId != 0x439) {
					setConfigStateByTag(CONFIG_nSRAM_PARITY, ((bValue & 0x40) != 0));
				}
				if(mChipId == 0x432) {
					setConfigStateByTag(CONFIG_SDADC12_VDD_MONITOR, ((bValue & 0x80) != 0));
				}
			}
		}
		
		if(mSeries == 2) {
			if ( (index == 0)) {
				setConfigStateByTag(CONFIG_WDG_SW, ((bValue & 0x01) != 0));
				setConfigStateByTag(CONFIG_nRST_STOP, ((bValue & 0x02) != 0));
				setConfigStateByTag(CONFIG_nRST_STDBY, ((bValue & 0x04) != 0));
				if(mChipId == 0x430) {
					setConfigStateByTag(CONFIG_BFB2, ((bValue & 0x08) != 0));
				}
			}
		}
		
		if(mSeries == 1) {
			if ( (index == 0)) {
				setConfigStateByTag(CONFIG_WDG_SW, ((bValue & 0x01) != 0));
				setConfigStateByTag(CONFIG_nRST_STOP, ((bValue & 0x02) != 0));
				setConfigStateByTag(CONFIG_nRST_STDBY, ((bValue & 0x04) != 0));
				setConfigStateByTag(CONFIG_nBOOT1, ((bValue & 0x10) != 0));
				setConfigStateByTag(CONFIG_VDDA_MONITOR, ((bValue & 0x20) != 0));
				setConfigStateByTag(CONFIG_nSRAM_PARITY, ((bValue & 0x40) != 0));
				if( (mChipId == 0x445) || (mChipId == 0x442)) {
					setConfigStateByTag(CONFIG_nBOOT0, ((bValue & 0x08) != 0));
					setConfigStateByTag(CONFIG_BOOT_SEL, ((bValue & 0x80) != 0));
				}
			}
		}
		
		if(mSeries == 7) {
			if ( (index == 0)) {
				setConfigStateByTag(CONFIG_WDG_SW, ((bValue & 0x01) != 0));
				setConfigStateByTag(CONFIG_nRST_STOP, ((bValue & 0x02) != 0));
				setConfigStateByTag(CONFIG_nRST_STDBY, ((bValue & 0x04) != 0));
				if(mChipId == 0x447) {
					setConfigStateByTag(CONFIG_BFB2, ((bValue & 0x08) != 0));
				}
			} else if(index == 1) {
				setConfigStateByTag(CONFIG_nBOOT1, ((bValue & 0x08) != 0));
				if(mChipId == 0x457) {
					setConfigStateByTag(CONFIG_nBOOT0, ((bValue & 0x04) != 0));
					setConfigStateByTag(CONFIG_nBOOT_SEL, ((bValue & 0x02) != 0));
				}
			}
		}
		
		if(mSeries == 8) {
			if ( (index == 0)) {
				setConfigStateByTag(CONFIG_WDG_SW, ((bValue & 0x01) != 0));
				setConfigStateByTag(CONFIG_nRST_STOP, ((bValue & 0x02) != 0));
				setConfigStateByTag(CONFIG_nRST_STDBY, ((bValue & 0x04) != 0));
				if((mChipId == 0x436)||(mChipId == 0x437)) {
					setConfigStateByTag(CONFIG_BFB2, ((bValue & 0x08) != 0));
				}
			}
		}
		
		// Series 9 and 10 spread the bits over three bytes: reset modes in bits 4..6 of byte 0,
		// watchdogs, nBOOT1 and bank bits in byte 1, and SRAM2 and boot bits in byte 2. Bits 4..6
		// of byte 1 map to different items for series 10 than for chips 0x415 and 0x461.
		if((mSeries == 9)||(mSeries == 10)) {
			if ( (index == 0)) {
				setConfigStateByTag(CONFIG_nRST_STOP, ((bValue & 0x10) != 0));
				setConfigStateByTag(CONFIG_nRST_STDBY, ((bValue & 0x20) != 0));
				setConfigStateByTag(CONFIG_nRST_SHDW, ((bValue & 0x40) != 0));
			} else if ( (index == 1)) {
				setConfigStateByTag(CONFIG_WDG_SW, ((bValue & 0x01) != 0));
				setConfigStateByTag(CONFIG_IWDG_STOP, ((bValue & 0x02) != 0));
				setConfigStateByTag(CONFIG_IWDG_STDBY, ((bValue & 0x04) != 0));
				setConfigStateByTag(CONFIG_WWDG_SW, ((bValue & 0x08) != 0));
				setConfigStateByTag(CONFIG_nBOOT1, ((bValue & 0x80) != 0));
				if(mSeries == 10) {
					setConfigStateByTag(CONFIG_BFB2, ((bValue & 0x10) != 0));
					setConfigStateByTag(CONFIG_DB1M, ((bValue & 0x20) != 0));
					setConfigStateByTag(CONFIG_DBANK, ((bValue & 0x40) != 0));
				} else if((mChipId == 0x415)||(mChipId == 0x461)) {
					setConfigStateByTag(CONFIG_BFB2, ((bValue & 0x10) != 0));
					setConfigStateByTag(CONFIG_DUALBANK, ((bValue & 0x20) != 0));
				}
			} else if ( (index == 2)) {
				setConfigStateByTag(CONFIG_SRAM2_PE, ((bValue & 0x01) != 0));
				setConfigStateByTag(CONFIG_SRAM2_RST, ((bValue & 0x02) != 0));
				setConfigStateByTag(CONFIG_nSWBOOT0, ((bValue & 0x04) != 0));
				setConfigStateByTag(CONFIG_nBOOT0, ((bValue & 0x08) != 0));
			}
		}
		
		if(mSeries == 12) {
			if ( (index == 0)) {
				setConfigStateByTag(CONFIG_BOR_EN, ((bValue & 0x01) != 0));
				setConfigStateByTag(CONFIG_nRST_STOP, ((bValue & 0x20) != 0));
				setConfigStateByTag(CONFIG_nRST_STDBY, ((bValue & 0x40) != 0));
				setConfigStateByTag(CONFIG_nRST_SHDW, ((bValue & 0x80) != 0));
			} else if ( (index == 1)) {
				setConfigStateByTag(CONFIG_WDG_SW, ((bValue & 0x01) != 0));
				setConfigStateByTag(CONFIG_IWDG_STOP, ((bValue & 0x02) != 0));
				setConfigStateByTag(CONFIG_IWDG_STDBY, ((bValue & 0x04) != 0));
				setConfigStateByTag(CONFIG_WWDG_SW, ((bValue & 0x08) != 0));
				setConfigStateByTag(CONFIG_SRAM_PE, ((bValue & 0x40) != 0));
			} else if ( (index == 2)) {
				setConfigStateByTag(CONFIG_nBOOT_SEL, ((bValue & 0x01) != 0));
				setConfigStateByTag(CONFIG_nBOOT1, ((bValue & 0x02) != 0));
				setConfigStateByTag(CONFIG_nBOOT0, ((bValue & 0x04) != 0));
				setConfigStateByTag(CONFIG_IRHEN, ((bValue & 0x20) != 0));
			}
		}
		
		if(mSeries == 13) {
			if ( (index == 0)) {
				setConfigStateByTag(CONFIG_nRST_STOP, ((bValue & 0x10) != 0));
				setConfigStateByTag(CONFIG_nRST_STDBY, ((bValue & 0x20) != 0));
				setConfigStateByTag(CONFIG_nRST_SHDW, ((bValue & 0x40) != 0));
			} else if ( (index == 1)) {
				setConfigStateByTag(CONFIG_WDG_SW, ((bValue & 0x01) != 0));
				setConfigStateByTag(CONFIG_IWDG_STOP, ((bValue & 0x02) != 0));
				setConfigStateByTag(CONFIG_IWDG_STDBY, ((bValue & 0x04) != 0));
				setConfigStateByTag(CONFIG_WWDG_SW, ((bValue & 0x08) != 0));
				setConfigStateByTag(CONFIG_nBOOT1, ((bValue & 0x80) != 0));
				if(mChipId == 0x469) {
					setConfigStateByTag(CONFIG_BFB2, ((bValue & 0x10) != 0));
					setConfigStateByTag(CONFIG_DBANK, ((bValue & 0x40) != 0));
				} else if(mChipId == 0x479) {
					setConfigStateByTag(CONFIG_PB4_PUPEN, ((bValue & 0x40) != 0));
				}
			} else if ( (index == 2)) {
				setConfigStateByTag(CONFIG_SRAM_PE, ((bValue & 0x01) != 0));
				setConfigStateByTag(CONFIG_CCMSRAM_RST, ((bValue & 0x02) != 0));
				setConfigStateByTag(CONFIG_nSWBOOT0, ((bValue & 0x04) != 0));
				setConfigStateByTag(CONFIG_nBOOT0, ((bValue & 0x08) != 0));
				setConfigStateByTag(CONFIG_IRHEN, ((bValue & 0x40) != 0));
			}
		}
		
		// Series 14 decodes byte 0 differently for chip 0x480, and the D2 reset bits sit in byte 2
		// for chip 0x450 only.
		if(mSeries == 14) {
			if ( (index == 0)) {
				if(mChipId == 0x480) {
					setConfigStateByTag(CONFIG_IWDG_SW, ((bValue & 0x10) != 0));
					setConfigStateByTag(CONFIG_nRST_STOP, ((bValue & 0x40) != 0));
					setConfigStateByTag(CONFIG_nRST_STDBY, ((bValue & 0x80) != 0));
				} else {
					setConfigStateByTag(CONFIG_IWDG1_SW, ((bValue & 0x10) != 0));
					setConfigStateByTag(CONFIG_nRST_STOP_D1, ((bValue & 0x40) != 0));
					setConfigStateByTag(CONFIG_nRST_STDBY_D1, ((bValue & 0x80) != 0));
					if(mChipId == 0x450) {
						setConfigStateByTag(CONFIG_IWDG2_SW, ((bValue & 0x20) != 0));
					}
				}
			} else if ( (index == 1)) {
				setConfigStateByTag(CONFIG_IWDG_FZ_STOP, ((bValue & 0x02) != 0));
				setConfigStateByTag(CONFIG_IWDG_FZ_SDBY, ((bValue & 0x04) != 0));
				setConfigStateByTag(CONFIG_SECURITY, ((bValue & 0x20) != 0));
				if(mChipId == 0x450) {
					setConfigStateByTag(CONFIG_BOOT_CM4, ((bValue & 0x40) != 0));
					setConfigStateByTag(CONFIG_BOOT_CM7, ((bValue & 0x80) != 0));
				}
			} else if ( (index == 2)) {
				setConfigStateByTag(CONFIG_IO_HSLV, ((bValue & 0x20) != 0));
				if(mChipId != 0x483) {
					setConfigStateByTag(CONFIG_SWAP_BANK, ((bValue & 0x80) != 0));
				}
				if(mChipId == 0x450) {
					setConfigStateByTag(CONFIG_nRST_STOP_D2, ((bValue & 0x01) != 0));
					setConfigStateByTag(CONFIG_nRST_STDBY_D2, ((bValue & 0x02) != 0));
				}
			}
		}
		
	}

	/**
	 * Encodes the current item states back into user-config byte index, using the same bit layout
	 * that setUserConfig decodes. Bits with no mapped item stay 0, and an unknown series or index
	 * returns 0. Example, series 4 chip 0x439 after setUserConfig(0, 0xFF): the items give bits 0,
	 * 1, 2, 4 and 5, so 0x37 comes back.
	 */
	public byte getUserConfig(int index) {
		byte bValue;
		
		bValue = 0;

		if(mSeries == 1) {
			if ( (index == 0)) {
				if(getConfigStateByTag(CONFIG_WDG_SW)) bValue |= 0x01;
				if(getConfigStateByTag(CONFIG_nRST_STOP)) bValue |= 0x02;
				if(getConfigStateByTag(CONFIG_nRST_STDBY)) bValue |= 0x04;

				if(getConfigStateByTag(CONFIG_nBOOT1)) bValue |= 0x10;
				if(getConfigStateByTag(CONFIG_VDDA_MONITOR)) bValue |= 0x20;
				if(getConfigStateByTag(CONFIG_nSRAM_PARITY)) bValue |= 0x40;
				if( (mChipId == 0x445) || (mChipId == 0x442)) {
					if(getConfigStateByTag(CONFIG_nBOOT0)) bValue |= 0x08;
					if(getConfigStateByTag(CONFIG_BOOT_SEL)) bValue |= 0x80;
				}
			}
		}
		
		if(mSeries == 2) {
			if ( (index == 0)) {
				if(getConfigStateByTag(CONFIG_WDG_SW)) bValue |= 0x01;
				if(getConfigStateByTag(CONFIG_nRST_STOP)) bValue |= 0x02;
				if(getConfigStateByTag(CONFIG_nRST_STDBY)) bValue |= 0x04;
				if(mChipId == 0x430) {
					if(getConfigStateByTag(CONFIG_BFB2)) bValue |= 0x08;
				}
			}
		}
		
		if(mSeries == 4) {
			if ( (index == 0)) {
				if(getConfigStateByTag(CONFIG_WDG_SW)) bValue |= 0x01;
				if(getConfigStateByTag(CONFIG_nRST_STOP)) bValue |= 0x02;
				if(getConfigStateByTag(CONFIG_nRST_STDBY)) bValue |= 0x04;
				
				if(getConfigStateByTag(CONFIG_nBOOT1)) bValue |= 0x10;
				if(getConfigStateByTag(CONFIG_VDDA_MONITOR)) bValue |= 0x20;
				if(mChipId != 0x439) {
					if(getConfigStateByTag(CONFIG_nSRAM_PARITY)) bValue |= 0x40;
				}
				if(mChipId == 0x432) {
					if(getConfigStateByTag(CONFIG_SDADC12_VDD_MONITOR)) bValue |= 0x80;
				}
			}
		}

		if( ((mSeries == 5)||(mSeries == 3))  && (index == 0)) {
			if(getConfigStateByTag(CONFIG_WDG_SW)) bValue |= 0x02;
			if(getConfigStateByTag(CONFIG_nRST_STOP)) bValue |= 0x04;
			if(getConfigStateByTag(CONFIG_nRST_STDBY)) bValue |= 0x08;
			if(mIsDualBank) {
				if(getConfigStateByTag(CONFIG_BFB2)) bValue |= 0x01;
			}
		}
		
		if(mSeries == 6) {
			if(index == 0) {
				if(getConfigStateByTag(CONFIG_WWDG_SW)) bValue |= 0x01;
				if(getConfigStateByTag(CONFIG_WDG_SW)) bValue |= 0x02;
				if(getConfigStateByTag(CONFIG_nRST_STOP)) bValue |= 0x04;
				if(getConfigStateByTag(CONFIG_nRST_STDBY)) bValue |= 0x08;
			} else if(index == 1) {
				if(mChipId == 0x451) {
					if(getConfigStateByTag(CONFIG_nDBOOT)) bValue |= 0x01;
					if(getConfigStateByTag(CONFIG_nDBANK)) bValue |= 0x02;
				}
				if(getConfigStateByTag(CONFIG_IWDG_STDBY)) bValue |= 0x04;
				if(getConfigStateByTag(CONFIG_IWDG_STOP)) bValue |= 0x08;
			}
		}
		
		if(mSeries == 7) {
			if ( (index == 0)) {
				if(getConfigStateByTag(CONFIG_WDG_SW)) bValue |= 0x01;
				if(getConfigStateByTag(CONFIG_nRST_STOP)) bValue |= 0x02;
				if(getConfigStateByTag(CONFIG_nRST_STDBY)) bValue |= 0x04;
				if(mChipId == 0x447) {
					if(getConfigStateByTag(CONFIG_BFB2)) bValue |= 0x08;
				}
			} else if(index == 1) {
				if(getConfigStateByTag(CONFIG_nBOOT1)) bValue |= 0x08;
				if(mChipId == 0x457) {
					if(getConfigStateByTag(CONFIG_nBOOT0)) bValue |= 0x04;
					if(getConfigStateByTag(CONFIG_nBOOT_SEL)) bValue |= 0x02;
				}
			}
		}
		
		if(mSeries == 8) {
			if ( (index == 0)) {
				if(getConfigStateByTag(CONFIG_WDG_SW)) bValue |= 0x01;
				if(getConfigStateByTag(CONFIG_nRST_STOP)) bValue |= 0x02;
				if(getConfigStateByTag(CONFIG_nRST_STDBY)) bValue |= 0x04;
				if((mChipId == 0x436)||(mChipId == 0x437)) {
					if(getConfigStateByTag(CONFIG_BFB2)) bValue |= 0x08;
				}
			}
		}
		
		if((mSeries == 9)||(mSeries == 10)) {
			if ( (index == 0)) {
				if(getConfigStateByTag(CONFIG_nRST_STOP)) bValue |= 0x10;
				if(getConfigStateByTag(CONFIG_nRST_STDBY)) bValue |= 0x20;
				if(getConfigStateByTag(CONFIG_nRST_SHDW)) bValue |= 0x40;
			} else if(index == 1) {
				if(getConfigStateByTag(CONFIG_WDG_SW)) bValue |= 0x01;
				if(getConfigStateByTag(CONFIG_IWDG_STOP)) bValue |= 0x02;
				if(getConfigStateByTag(CONFIG_IWDG_STDBY)) bValue |= 0x04;
				if(getConfigStateByTag(CONFIG_WWDG_SW)) bValue |= 0x08;
				if(getConfigStateByTag(CONFIG_nBOOT1)) bValue |= 0x80;
				if(mSeries == 10) {
					if(getConfigStateByTag(CONFIG_BFB2)) bValue |= 0x10;
					if(getConfigStateByTag(CONFIG_DB1M)) bValue |= 0x20;
					if(getConfigStateByTag(CONFIG_DBANK)) bValue |= 0x40;
				} else if((mChipId == 0x415)||(mChipId == 0x461)) {
					if(getConfigStateByTag(CONFIG_BFB2)) bValue |= 0x10;
					if(getConfigStateByTag(CONFIG_DUALBANK)) bValue |= 0x20;
				}
			} else if(index == 2) {
				if(getConfigStateByTag(CONFIG_SRAM2_PE)) bValue |= 0x01;
				if(getConfigStateByTag(CONFIG_SRAM2_RST)) bValue |= 0x02;
				if(getConfigStateByTag(CONFIG_nSWBOOT0)) bValue |= 0x04;
				if(getConfigStateByTag(CONFIG_nBOOT0)) bValue |= 0x08;
			}
		}
		
		if(mSeries == 12) {
			if ( (index == 0)) {
				if(getConfigStateByTag(CONFIG_BOR_EN)) bValue |= 0x01;
				if(getConfigStateByTag(CONFIG_nRST_STOP)) bValue |= 0x20;
				if(getConfigStateByTag(CONFIG_nRST_STDBY)) bValue |= 0x40;
				if(getConfigStateByTag(CONFIG_nRST_SHDW)) bValue |= 0x80;
			} else if ( (index == 1)) {
				if(getConfigStateByTag(CONFIG_WDG_SW)) bValue |= 0x01;
				if(getConfigStateByTag(CONFIG_IWDG_STOP)) bValue |= 0x02;
				if(getConfigStateByTag(CONFIG_IWDG_STDBY)) bValue |= 0x04;
				if(getConfigStateByTag(CONFIG_WWDG_SW)) bValue |= 0x08;
				if(getConfigStateByTag(CONFIG_SRAM_PE)) bValue |= 0x40;
			} else if ( (index == 2)) {
				if(getConfigStateByTag(CONFIG_nBOOT_SEL)) bValue |= 0x01;
				if(getConfigStateByTag(CONFIG_nBOOT1)) bValue |= 0x02;
				if(getConfigStateByTag(CONFIG_nBOOT0)) bValue |= 0x04;
				if(getConfigStateByTag(CONFIG_IRHEN)) bValue |= 0x20;
			}
		}
		
		if(mSeries == 13) {
			if ( (index == 0)) {
				if(getConfigStateByTag(CONFIG_nRST_STOP)) bValue |= 0x10;
				if(getConfigStateByTag(CONFIG_nRST_STDBY)) bValue |= 0x20;
				if(getConfigStateByTag(CONFIG_nRST_SHDW)) bValue |= 0x40;
			} else if ( (index == 1)) {
				if(getConfigStateByTag(CONFIG_WDG_SW)) bValue |= 0x01;
				if(getConfigStateByTag(CONFIG_IWDG_STOP)) bValue |= 0x02;
				if(getConfigStateByTag(CONFIG_IWDG_STDBY)) bValue |= 0x04;
				if(getConfigStateByTag(CONFIG_WWDG_SW)) bValue |= 0x08;
				if(getConfigStateByTag(CONFIG_nBOOT1)) bValue |= 0x80;
				if(mChipId == 0x469) {
					if(getConfigStateByTag(CONFIG_BFB2)) bValue |= 0x10;
					if(getConfigStateByTag(CONFIG_DBANK)) bValue |= 0x40;
				} else if(mChipId == 0x479) {
					if(getConfigStateByTag(CONFIG_PB4_PUPEN)) bValue |= 0x40;
				}
			} else if ( (index == 2)) {
				if(getConfigStateByTag(CONFIG_SRAM_PE)) bValue |= 0x01;
				if(getConfigStateByTag(CONFIG_CCMSRAM_RST)) bValue |= 0x02;
				if(getConfigStateByTag(CONFIG_nSWBOOT0)) bValue |= 0x04;
				if(getConfigStateByTag(CONFIG_nBOOT0)) bValue |= 0x08;
				if(getConfigStateByTag(CONFIG_IRHEN)) bValue |= 0x40;
			}
		}

		if(mSeries == 14) {
			if ( (index == 0)) {
				if(mChipId == 0x480) {
					if(getConfigStateByTag(CONFIG_IWDG_SW)) bValue |= 0x10;
					if(getConfigStateByTag(CONFIG_nRST_STOP)) bValue |= 0x40;
					if(getConfigStateByTag(CONFIG_nRST_STDBY)) bValue |= 0x80;
				} else {
					if(getConfigStateByTag(CONFIG_IWDG1_SW)) bValue |= 0x10;
					if(getConfigStateByTag(CONFIG_nRST_STOP_D1)) bValue |= 0x40;
					if(getConfigStateByTag(CONFIG_nRST_STDBY_D1)) bValue |= 0x80;
					if(mChipId == 0x450) {
						if(getConfigStateByTag(CONFIG_IWDG2_SW)) bValue |= 0x20;
					}
				}
			} else if ( (index == 1)) {
				if(getConfigStateByTag(CONFIG_IWDG_FZ_STOP)) bValue |= 0x02;
				if(getConfigStateByTag(CONFIG_IWDG_FZ_SDBY)) bValue |= 0x04;
				if(getConfigStateByTag(CONFIG_SECURITY)) bValue |= 0x20;
				if(mChipId == 0x450) {
					if(getConfigStateByTag(CONFIG_BOOT_CM4)) bValue |= 0x40;
					if(getConfigStateByTag(CONFIG_BOOT_CM7)) bValue |= 0x80;
				}
			} else if ( (index == 2)) {
				if(getConfigStateByTag(CONFIG_IO_HSLV)) bValue |= 0x20;
				if(mChipId != 0x483) {
					if(getConfigStateByTag(CONFIG_SWAP_BANK)) bValue |= 0x80;
				}
				if(mChipId == 0x450) {
					if(getConfigStateByTag(CONFIG_nRST_STOP_D2)) bValue |= 0x01;
					if(getConfigStateByTag(CONFIG_nRST_STDBY_D2)) bValue |= 0x02;
				}
			}
		}

		
		return bValue;
	}

	/**
	 * Base for checkable items. mState is the current value and mFixState the value at the last
	 * fixState, so isChanged reports an edit since that snapshot. Both start false. As non-static
	 * inner classes, items reach the enclosing object's fields, which
	 * CCheckItemWriteProtect.toString uses.
	 */
	public class CCheckItem {
		protected boolean mState;
		protected boolean mFixState;

		public void fixState() {
			mFixState = mState;
		}

		public void setState(boolean state) {
			mState = state;
		}

		public boolean getState() {
			return mState;
		}
		
		public boolean isChanged() {
			return (mState != mFixState);
		}
	}
	
	/**
	 * A config item identified by one of the CONFIG_ tags. toString gives its display name, or
	 * "Unknown" for a tag with no case.
	 */
	public class CCheckItemConfig extends CCheckItem {
		private int mTag;
		
		public CCheckItemConfig(int tag) {
			mTag = tag;
			mState = false;
		}

		public int getTag() {
			return mTag;
		}

		public String toString() {
			String str;
			
			str = "Unknown";
			
			switch (mTag) {
			case CONFIG_WDG_SW:
				str = "WDG_SW";
				break;
			case CONFIG_nRST_STOP:
				str = "nRST_STOP";
				break;
			case CONFIG_nRST_STDBY:
				str = "nRST_STDBY";
				break;
			case CONFIG_nRST_SHDW:
				str = "nRST_SHDW";
				break;
			case CONFIG_BFB2:
				str = "BFB2";
				break;
			case CONFIG_nBOOT1:
				str = "nBOOT1";
				break;
			case CONFIG_VDDA_MONITOR:
				str = "VDDA_MONITOR";
				break;
			case CONFIG_nSRAM_PARITY:
				str = "nSRAM_PARITY";
				break;
			case CONFIG_nBOOT0:
				str = "nBOOT0";
				break;
			case CONFIG_BOOT_SEL:
				str = "BOOT_SEL";
				break;
			case CONFIG_SDADC12_VDD_MONITOR:
				str = "SDADC12_VDD_Monitor";
				break;
			case CONFIG_WWDG_SW:
				str = "WWDG_SW";
				break;
			case CONFIG_IWDG_STOP:
				str = "IWDG_STOP";
				break;
			case CONFIG_IWDG_STDBY:
				str = "IWDG_STDBY";
				break;
			case CONFIG_SRAM2_PE:
				str = "SRAM2_PE";
				break;
			case CONFIG_SRAM2_RST:
				str = "SRAM2_RST";
				break;
			case CONFIG_nSWBOOT0:
				str = "nSWBOOT0";
				break;
			case CONFIG_nBOOT_SEL:
				str = "nBOOT_SEL";
				break;
			case CONFIG_IRHEN:
				str = "IRHEN";
				break;
			case CONFIG_BOR_EN:
				str = "BOR_EN";
				break;
			case CONFIG_SRAM_PE:
				str = "SRAM_PE";
				break;
			case CONFIG_nRST_STOP_D1:
				str = "nRST_STOP_D1";
				break;
			case CONFIG_nRST_STDBY_D1:
				str = "nRST_STDBY_D1";
				break;
			case CONFIG_nRST_STOP_D2:
				str = "nRST_STOP_D2";
				break;
			case CONFIG_nRST_STDBY_D2:
				str = "nRST_STDBY_D2";
				break;
			case CONFIG_IWDG_SW:
				str = "IWDG_SW";
				break;
			case CONFIG_IWDG1_SW:
				str = "IWDG1_SW";
				break;
			case CONFIG_IWDG2_SW:
				str = "IWDG2_SW";
				break;
			case CONFIG_IWDG_FZ_STOP:
				str = "IWDG_FZ_STOP";
				break;
			case CONFIG_IWDG_FZ_SDBY:
				str = "IWDG_FZ_SDBY";
				break;			
			case CONFIG_SECURITY:
				str = "SECURITY";
				break;
			case CONFIG_SWAP_BANK:
				str = "SWAP_BANK";
				break;
			case CONFIG_IO_HSLV:
				str = "IO_HSLV";
				break;
			case CONFIG_BOOT_CM7:
				str = "BOOT_CM7";
				break;
			case CONFIG_BOOT_CM4:
				str = "BOOT_CM4";
				break;
			case CONFIG_CCMSRAM_RST:
				str = "CCMSRAM_RST";
				break;
			case CONFIG_DBANK:
				str = "DBANK";
				break;
			case CONFIG_PB4_PUPEN:
				str = "PB4_PUPEN";
				break;
			case CONFIG_nDBANK:
				str = "nDBANK";
				break;
			case CONFIG_nDBOOT:
				str = "nDBOOT";
				break;
			case CONFIG_DUALBANK:
				str = "DUALBANK";
				break;
			case CONFIG_DB1M:
				str = "DB1M";
				break;
			default:
				break;
			}
			return str;
		}
	}
	
	/**
	 * One write-protect item covering mPageCount pages or sectors from mPageStart; setWRP and
	 * getWRP map each item to one WRP bit.
	 */
	public class CCheckItemWriteProtect extends CCheckItem {
		private int mPageStart;
		private int mPageCount;
		
		public CCheckItemWriteProtect(int pageStart,int pageCount) {
			mPageStart = pageStart;
			mPageCount = pageCount;
		}

		/**
		 * When the page lookup knows the start page, builds a label from a bank prefix in
		 * dual-bank mode, the page number, the start address and the size. Multi-page items show
		 * the range size and the last page number instead, with "xxx" when the last page is
		 * unknown. Without page info only numbers are printed, e.g. "Pages 4 - 7" for a 4-page
		 * item starting at page 4.
		 */
		public String toString() {
			String bankStr;
			String pageStr;
			String pageNoStr;
			String flashAdrStr;
			String typeStr;
			String s;
			CPageInfo.CPage page;
			int rangeSize;
			
			typeStr= "";
			
			if(mWriteProtectBySector) {
				typeStr = "Sector";
			} else {
				typeStr = "Page";
			}
			// The plural wording applies to page items only; sector items keep the singular label
			// whatever their width.
			if(!mWriteProtectBySector) {
				if(mPageCount != 1) typeStr = "Pages ";
			}
			
			page = sPageInfo.getPage(mPageStart);
			if(page == null) {
				if(mPageCount == 1) {
					s = typeStr + Integer.toString( mPageStart );
				} else {
					s = typeStr + 
							Integer.toString( mPageStart ) + 
							" - " + 
							Integer.toString(  mPageStart + mPageCount - 1 );
				}
			} else {
				bankStr = "";
				if(mIsDualBankActive) bankStr = "Bank" + page.getBankStr() + " ";
				pageNoStr = page.getPageNoStr();
				flashAdrStr = page.getStartAddressStr();
				if(mPageCount == 1) {
					pageStr = "" + pageNoStr;
					s = bankStr + typeStr + pageStr + " " + flashAdrStr + " " + sizeToStrK(page.getSize());
				} else {
					// The range size comes from the lookup over all covered pages, and the end
					// label from the last covered page.
					rangeSize = sPageInfo.getRangeSize(mPageStart, mPageCount);
					page = sPageInfo.getPage( mPageStart + mPageCount - 1 );
					pageStr = pageNoStr + " - " + ( (page != null) ? page.getPageNoStr() : "xxx");
					s = bankStr + typeStr + pageStr + "  " + flashAdrStr + " " + sizeToStrK(rangeSize);
				}
			}
			
			return s;
		}
		
	}
	
	/**
	 * Formats a byte count in kilobytes. Whole multiples of 1024 print as an integer, e.g. 2048
	 * gives "2 K"; other counts get one decimal, e.g. 1536 gives "1.5 K". String.format uses the
	 * default locale, so the decimal separator can differ.
	 */
	public static String sizeToStrK(int size) {
		String s;
		
		if(size % 1024 == 0) {
			s = Integer.toString(size>>10);
		} else {
			s = String.format("%1$.1f", ((double)size)/1024 );
		}
		s += " K";
		return s;
	}

	/**
	 * Only stored here and returned by isUserDataEnabled; nothing else in this class reads it.
	 */
	public void setUserDataEnabled(boolean flag) {
		mIsUserDataEnabled = flag;
	}
	
	public boolean isUserDataEnabled() {
		return mIsUserDataEnabled;
	}
	
	/**
	 * Series whose BOR level uses the single BORLevel field; series 12 uses the separate fields
	 * reported by isBOR2Enabled.
	 */
	public boolean isBOREnabled() {
		
		switch(mSeries) {
			case 3:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 13:
			case 14:
				return true;
			default:
				break;
		}
		
		return false;
	}
	
	public boolean isBOR2Enabled() {
		
		switch(mSeries) {
			case 12:
				return true;
		}
		
		return false;
	}
	
	public boolean isBootAddrEnabled() {
		switch(mSeries) {
			case 6:
			case 14:
				return true;
		}
		return false;
	}

	/**
	 * Levels outside 0 to getBORLevelCount()-1 are ignored. The count depends on mSeries, so
	 * setDevice must come first.
	 */
	public void setBORLevel(int index) {
		if((index < 0) || (index >= getBORLevelCount())) return;
		BORLevel = index;
	}
	
	/**
	 * The BORF and BORR levels are bounded by the same count as BORLevel; for series 12 that count
	 * is 4, matching the two-bit fields in setBORData.
	 */
	public void setBORFLevel(int index) {
		if((index < 0) || (index >= getBORLevelCount())) return;
		BORFLevel = index;
	}

	public void setBORRLevel(int index) {
		if((index < 0) || (index >= getBORLevelCount())) return;
		BORRLevel = index;
	}
	
	/**
	 * Four levels by default, six for series 7 and 8, and five for series 9, 10 and 13.
	 */
	public int getBORLevelCount() {
		int levelCount;
		
		levelCount = 4;
	
		switch(mSeries) {
		case 7:
		case 8:
			levelCount = 6;
			break;
		case 9:
		case 10:
		case 13:
			levelCount = 5;
			break;
		}
		
		return levelCount;
	}

	/**
	 * Display name of a BOR level, built from resource strings. Series 12 numbers from 1 and has
	 * no "off" entry. Series 14 shows "off" for level 0 only on chip 0x480. Other series show
	 * "off" for level 0, except series 9 and 13. Example: series 6 level 2 gives the level text
	 * followed by 2.
	 */
	public String getBORLevelName(int level) {
		String nameStr;
		String offStr;
		String levelStr;
		
		offStr = CGeneral.getResString(R.string.str_off);
		levelStr = CGeneral.getResString(R.string.str_level) + " ";
		
		if(mSeries == 12) {
			levelStr += Integer.toString(level+1);
			return levelStr;
		}
		
		if(mSeries == 14) {
			// In series 14, level 0 is "off" only for chip 0x480.
			if((level == 0)&&(mChipId == 0x480)) return offStr;
			nameStr = levelStr + Integer.toString(level);
			return nameStr;
		}
		
		if((level == 0)&&(mSeries != 9)&&(mSeries != 13)) {
			nameStr = offStr;
		} else {
			levelStr += Integer.toString(level);
			nameStr = levelStr;
		}
	
		return nameStr;
	}

	/**
	 * Decodes the raw BOR byte into the level fields; masking with 0xff first keeps sign bits out
	 * of the shifts. Series 3, 5 and 6 store the level inverted: raw 0x03 gives 0 and raw 0x00
	 * gives 3. Series 7 and 8 use bit 3 as an enable and bits 0..2 plus 1 as the level: 0x0A gives
	 * 3, and any value without bit 3 gives 0. Series 12 fills BORF from bits 1..2 and BORR from
	 * bits 3..4: 0x1A gives 1 and 3. Other series leave the fields unchanged.
	 */
	public void setBORData(byte val) {
		int value;
		
		value = val & 0xff;
		
		switch(mSeries) {
			
		case 3:
		case 5:
		case 6:
			BORLevel = 3 - (value & 0x03);
			break;
			
		case 7:
		case 8:
			BORLevel = 0; // BOR enable bit
			if( (value & (1<<3)) != 0) {
				BORLevel = (value & 0x7) + 1;
			}
			break;
			
		case 9:
		case 10:
		case 13:
			BORLevel = (value & 0x07);
			break;
			
		case 12:
			BORFLevel = (value>>1) & 0x03;
			BORRLevel = (value>>3) & 0x03;
			break;
			
		case 14:
			BORLevel = (value & 0x03);
			break;
		}
		
	}

	/**
	 * Inverse of setBORData. Series 3, 5 and 6 invert the level again. Series 7 and 8 store the
	 * level minus 1 with bit 3 set (level 3 gives 0x0A), or 0 for level 0. Series 12 packs BORF
	 * and BORR into bits 1..4 and ignores BORLevel. Every other series returns BORLevel unchanged.
	 */
	public byte getBORData() {
		byte result;
		
		result = (byte)BORLevel;
		
		switch(mSeries) {
			case 3:
			case 5:
			case 6:
				result = (byte)(3 - result);
				break;
				
			case 7:
			case 8:
				if(result == 0) {
					result = 0;
				} else {
					result--;
					result = (byte)(result | 0x8);
				}
				break;
				
			case 12:
				result = (byte)( (BORFLevel<<1) | (BORRLevel<<3) );
				break;
		}
		
		return result;
	}

	/**
	 * Only series 12 and 13 expose an NRST mode.
	 */
	public boolean isNrstModeEnabled() {
		
		switch(mSeries) {
		case 12:
		case 13:
			return true;
		}
		
		return false;
	}

	public boolean isROPleveled() {
		return (mSeries != 2);
	}
	
	/**
	 * List positions 0 to 3 are the NrstMode values, so a list index can be passed straight to
	 * setNrstMode.
	 */
	public void fillNrstModeList(ArrayList< String > list) {
		list.clear();
		list.add("undefined");
		list.add("Reset input only");
		list.add("GPIO");
		list.add("Bidirectional reset");
	}

	/**
	 * Indices above 3, past the four entries of fillNrstModeList, are ignored.
	 */
	public void setNrstMode(int index) {
		if(index > 3) return;
		NrstMode = index;
	}

	/**
	 * Stores the raw byte without the check setNrstMode applies. The byte is sign-extended to int,
	 * so values above 0x7F become negative.
	 */
	public void setNrstModeData(byte val) {
		NrstMode = val;
	}

	public byte getNrstModeData() {
		byte result;
		
		result = (byte)NrstMode;
		
		return result;
	}

	/**
	 * Takes a snapshot of every value, raw byte and item state; the is...Changed methods and
	 * isStateChanged compare against it. Items created by a later setDevice are not in this
	 * snapshot and start unchanged.
	 */
	public void fixState() {
		fixedROPEnabled = readOutProtectionEnabled;
		fixedROPLevel = readOutProtectionLevel;
		fixedBORLevel = BORLevel;
		fixedBORFLevel = BORFLevel;
		fixedBORRLevel = BORRLevel;
		fixedNrstMode = NrstMode;
		for(int i = 0; i < USER_DATA_SIZE; i++) {
			fixedUserData[i] = userData[i];
		}
		for(int i = 0; i < WRP_SIZE; i++) {
			fixedWRP[i] = WRP[i];
		}
		for(int i = 0; i < USER_CONFIG_SIZE; i++) {
			fixedUserConfig[i] = userConfig[i];
		}
		for(int i = 0; i < mUserConfigList.size(); i++) {
			mUserConfigList.get(i).fixState();
		}
		for(int i = 0; i < mWriteProtectList.size(); i++) {
			mWriteProtectList.get(i).fixState();
		}
	}
	
	/**
	 * Compares BORLevel only; BORF and BORR edits show up in isStateChanged.
	 */
	public boolean isBORLevelChanged() {
		return( fixedBORLevel != BORLevel );
	}
	
	/**
	 * Compares the level only, not readOutProtectionEnabled.
	 */
	public boolean isROPLevelChanged() {
		return( fixedROPLevel != readOutProtectionLevel );
	}
	
	public boolean isUserDataChanged() {
		for(int i = 0; i < USER_DATA_SIZE; i++) {
			if(fixedUserData[i] != userData[i]) return true;
		}
		return false;
	}
	
	/**
	 * Compares item states, not the raw userConfig bytes.
	 */
	public boolean isUserConfigChanged() {
		for(int i = 0; i < mUserConfigList.size(); i++) {
			if(mUserConfigList.get(i).isChanged()) return true;
		}
		return false;
	}
	
	public boolean isWriteProtectChanged() {
		for(int i = 0; i < mWriteProtectList.size(); i++) {
			if(mWriteProtectList.get(i).isChanged()) return true;
		}
		return false;
	}

	/**
	 * True if anything differs from the last fixState: the protection flag and level, all BOR
	 * fields, the NRST mode, the raw user data and WRP bytes, and every item state. The raw
	 * userConfig copy is not compared; config edits are seen through item states. Raw WRP bytes
	 * change only through setWRP, so the item loop catches edits made directly on items.
	 */
	public boolean isStateChanged() {
		if(fixedROPEnabled != readOutProtectionEnabled) {
			return true;
		}
		if(fixedROPLevel != readOutProtectionLevel) {
			return true;
		}
		if(fixedBORLevel != BORLevel) {
			return true;
		}
		if(fixedBORFLevel != BORFLevel) {
			return true;
		}
		if(fixedBORRLevel != BORRLevel) {
			return true;
		}
		if(fixedNrstMode != NrstMode) {
			return true;
		}
		for(int i = 0; i < USER_DATA_SIZE; i++) {
			if(fixedUserData[i] != userData[i]) return true;
		}
		for(int i = 0; i < WRP_SIZE; i++) {
			if(fixedWRP[i] != WRP[i]) return true;
		}
		for(int i = 0; i < mUserConfigList.size(); i++) {
			if(mUserConfigList.get(i).isChanged()) return true;
		}
		for(int i = 0; i < mWriteProtectList.size(); i++) {
			if(mWriteProtectList.get(i).isChanged()) return true;
		}
		return false;
	}
}
