/*
 * Holds the flash-programming description of one target chip, filled in by init from a chip id and
 * core id. init first picks a flash type, series, page size and dual-bank flags from the chip id.
 * It then picks control, status and key register addresses and bit masks from the flash type, and
 * last sets CpuCore from the series. Callers read the public fields afterwards; the flash size is
 * stored separately through setFlashSize, and getSeriesString turns Series into a family name.
 */
package com.landeza.stlinkp;

public class CCpuDevice {
    /**
     * Selects the register layout in the second half of init: types 2, 3, 4 and 6 each have their
     * own branch, and any other value, including 1 and 5, uses the default branch.
     */
    public int FlashType;
    /**
     * Family number, 0 when the chip id is not listed in init; getSeriesString maps it to a name,
     * so a new family needs a case in both places.
     */
    public int Series;
    /**
     * Set to 2 at the end of init for series 7, 12, 16 and 17, otherwise left at 0.
     */
    public int CpuCore;
    public int CoreId;
    /**
     * Bit masks for the control and status registers whose positions differ by flash type, e.g.
     * the lock bit is bit 31 for types 2, 3 and 4 but bit 7 in the default set. init does not
     * clear them, so a mask a branch skips (OPTWRE outside the default set) keeps its earlier
     * value.
     */
    public int Mask_FLASH_CR_LOCK, Mask_FLASH_CR_STRT, Mask_FLASH_CR_OPTWRE;
    public int Mask_FLASH_SR_BSY, Mask_FLASH_SR_EOP, Mask_FLASH_SR_WRPRTERR;
    public int RegAdr_FLASH_SR;
    public int RegAdr_FLASH_CR;
    public int RegAdr_FLASH_KEYR;
    public int RegAdr_FLASH_OPTKEYR;
    public int RegAdr_FLASH_OPTCR;
    public int RegAdr_FLASH_SIZE;
    /**
     * Base that types 2 and 4 add offsets to; for type 4 the control register is 0x40022000 + 0x14
     * = 0x40022014.
     */
    public int RegAdr_FlashBase;
    public int RegAdr_FLASH_AR;
    public int RegAdr_FLASH_WRPR;
    public int RegAdr_FLASH_OBR;
    public int RegAdr_FLASH_PECR;
    /**
     * Page size in bytes; init resets it to 0x100, and type 3 chips keep that value because their
     * cases never set it.
     */
    public int FlashPageSize;
    public boolean isDualBank;
    /**
     * Set only for chip ids 0x415, 0x461, 0x470 and 0x471, and always together with isDualBank.
     */
    public boolean isDualBankActive;
    /**
     * Assigned only in the default register branch and never reset by init.
     */
    public int OptionBytesAddress;
    /**
     * Cleared by init and filled in later through setFlashSize.
     */
    public int mFlashSize;
    // bytes in one flash bank (H7 and dual-bank parts)
    public int FlashBankSize;
    private int mChipId;

    /**
     * Must run before the public fields are read. It resets core, flash size, page size, series
     * and dual-bank flags, but not FlashType, the register addresses or the masks, so reusing the
     * object with an unlisted chip id keeps the previous layout. Example: chip 0x470 gives
     * FlashType 4, page 0x1000, Series 10 ("Stm32L4plus"), both dual-bank flags and status
     * register 0x40022010.
     */
    void init(int chipId, int coreId) {
        mChipId=chipId;
        CoreId=coreId;


        CpuCore=0;
        mFlashSize=0;
        FlashPageSize=0x100;
        Series=0;
        isDualBank=false;
        isDualBankActive=false;

        // flash layout by chip id; an unknown id keeps the previous flash type
        switch (mChipId) {
            case 0x440:
            case 0x444:
            case 0x445:
                FlashType = 1;
                RegAdr_FLASH_SIZE=0x1FFFF7CC;
                FlashPageSize=0x400;
                Series=1;
                break;
            case 0x442:
            case 0x448:
                FlashType = 1;
                RegAdr_FLASH_SIZE=0x1FFFF7CC;
                FlashPageSize=0x800;
                Series=1;
                break;
            case 0x410:
            case 0x412:
            case 0x420:
                FlashType = 1;
                RegAdr_FLASH_SIZE=0x1FFFF7E0;
                FlashPageSize=0x400;
                Series=2;
                break;
            case 0x414:
            case 0x418:
            case 0x428:
            case 0x430:
                FlashType = 1;
                RegAdr_FLASH_SIZE=0x1FFFF7E0;
                FlashPageSize=0x800;
                Series=2;
                break;
            case 0x411:
                FlashType=3;
                RegAdr_FLASH_SIZE=0x1FFF7A22;
                Series=3;
                break;
            case 0x422:
            case 0x432:
            case 0x438:
            case 0x439:
            case 0x446:
                FlashType = 1;
                RegAdr_FLASH_SIZE=0x1FFFF7CC;
                FlashPageSize=0x800;
                Series=4;
                break;
            case 0x419:
            // isDualBank is set here and control falls through, so these two ids get the same
            // flash type, size address and series as the group below.
            case 0x434: isDualBank=true;
            case 0x413:
            case 0x421:
            case 0x423:
            case 0x431:
            case 0x433:
            case 0x441:
            case 0x458:
            case 0x463:
                FlashType=3;
                RegAdr_FLASH_SIZE=0x1FFF7A22;
                Series=5;
                break;
            case 0x449:
            case 0x451:
                FlashType=3;
                RegAdr_FLASH_SIZE=0x1FF0F442;
                Series=6;
                break;
            case 0x452:
                FlashType=3;
                RegAdr_FLASH_SIZE=0x1FF07A22;
                Series=6;
                break;
            case 0x417:
            case 0x425:
            case 0x447:
            case 0x457:
                FlashType=2;
                RegAdr_FLASH_SIZE=0x1FF8007C;
                FlashPageSize=0x80;
                Series=7;
                break;
            case 0x416:
            case 0x429:
                FlashType=2;
                RegAdr_FLASH_SIZE=0x1FF8004C;
                FlashPageSize=0x100;
                Series=8;
                break;
            case 0x427:
            case 0x436:
            case 0x437:
                FlashType=2;
                RegAdr_FLASH_SIZE=0x1FF800CC;
                FlashPageSize=0x100;
                Series=8;
                break;
            case 0x415:
            case 0x461:
                // No break: these ids also take page 0x800, FlashType 4 and Series 9 from the
                // cases below, plus both dual-bank flags.
                isDualBankActive=true;
                isDualBank=true;
            case 0x435:
            case 0x462:
            case 0x464:
                FlashPageSize=0x800;
                FlashType=4;
                Series=9;
                break;
            case 0x470:
            case 0x471:
                isDualBankActive=true;
                isDualBank=true;
                FlashPageSize=0x1000;
                FlashType=4;
                Series=10;
                break;
            case 0x472:
                isDualBank=true;
                FlashPageSize=0x800;
                // Type 6 chips set their size address here because the type-6 register branch
                // below does not.
                RegAdr_FLASH_SIZE=0x0BFA05E0;
                FlashType=6;
                Series=11;
                break;
            // Falls through after setting isDualBank, sharing page size, type and Series 12 with
            // the next three ids.
            case 0x467: isDualBank=true;
            case 0x456:
            case 0x460:
            case 0x466:
                FlashPageSize=0x800;
                FlashType=4;
                Series=12;
                break;
            // Falls through after setting isDualBank, sharing the Series 13 settings below.
            case 0x469: isDualBank=true;
            case 0x468:
            case 0x479:
                FlashPageSize=0x800;
                FlashType=4;
                Series=13;
                break;
            case 0x480:
                isDualBank=true;
                FlashPageSize=0x2000;
                RegAdr_FLASH_SIZE=0x08FFF80C;
                FlashType=5;
                Series=14;
                break;
            // Falls through after setting isDualBank, so it shares 0x483's 0x20000 page size and
            // size address.
            case 0x450: isDualBank=true;
            case 0x483:
                FlashPageSize=0x20000;
                RegAdr_FLASH_SIZE=0x1FF1E880;
                FlashType=5;
                Series=14;
                break;
            case 0x482:
                isDualBank=true;
                FlashPageSize=0x2000;
                RegAdr_FLASH_SIZE=0x0BFA07A0;
                FlashType=6;
                Series=18;
                break;
            default:
                break;
        }
        // Type 6 gets its own small register set; every other type goes through the switch.
        if (FlashType!=6) {
            switch (FlashType) {
                case 2:
                    // Series 7 and 8 share type 2 but use different bases, while the control and
                    // key addresses are fixed rather than base-relative.
                    if (Series==7) {
                        RegAdr_FlashBase=0x40022000;
                    } else {
                        RegAdr_FlashBase=0x40023C00;
                    }
                    RegAdr_FLASH_PECR=RegAdr_FlashBase+0x04;
                    RegAdr_FLASH_CR=0x40023C10;
                    RegAdr_FLASH_SR=RegAdr_FlashBase+0x18;
                    RegAdr_FLASH_KEYR=0x40023C04;
                    RegAdr_FLASH_OBR=RegAdr_FlashBase+0x1c;
                    RegAdr_FLASH_OPTKEYR=RegAdr_FlashBase+0x14;
                    RegAdr_FLASH_WRPR=RegAdr_FlashBase+0x20;
                    Mask_FLASH_CR_LOCK=1<<31;
                    Mask_FLASH_CR_STRT=1<<16;
                    Mask_FLASH_SR_BSY=(1<<0);
                    Mask_FLASH_SR_EOP=(1<<1);
                    Mask_FLASH_SR_WRPRTERR=(1<<8);
                    break;
                case 3:
                    RegAdr_FLASH_CR = 0x40023C10;
                    RegAdr_FLASH_SR = 0x40023C0C;
                    RegAdr_FLASH_KEYR = 0x40023C04;
                    RegAdr_FLASH_OPTCR = 0x40023C14;
                    RegAdr_FLASH_OPTKEYR = 0x40023C08;
                    Mask_FLASH_CR_LOCK = 1 << 31;
                    Mask_FLASH_CR_STRT = 1 << 16;
                    Mask_FLASH_SR_BSY = (1 << 16);
                    Mask_FLASH_SR_EOP = (1 << 0);
                    Mask_FLASH_SR_WRPRTERR = (1 << 4);
                    break;
                case 4:
                    // Overrides the size address chosen by chip id, so series 9, 10, 12 and 13 all
                    // read flash size from this one address.
                    RegAdr_FLASH_SIZE=0x1FFF75E0;
                    RegAdr_FlashBase=0x40022000;
                    RegAdr_FLASH_CR=RegAdr_FlashBase+0x14;
                    RegAdr_FLASH_SR=RegAdr_FlashBase+0x10;
                    RegAdr_FLASH_KEYR=RegAdr_FlashBase+0x08;
                    RegAdr_FLASH_OPTKEYR=RegAdr_FlashBase+0x0c;
                    RegAdr_FLASH_OBR=RegAdr_FlashBase+0x20;
                    Mask_FLASH_CR_LOCK=1<<31;
                    Mask_FLASH_CR_STRT=1<<16;
                    Mask_FLASH_SR_BSY=(1<<16);
                    Mask_FLASH_SR_EOP=(1<<0);
                    Mask_FLASH_SR_WRPRTERR=(1<<4);
                    break;
                default:
                    // Reached for type 1, type 5 and the initial 0 of a fresh object whose chip id
                    // is not listed.
                    RegAdr_FLASH_CR = 0x40022010;
                    RegAdr_FLASH_SR = 0x4002200C;
                    RegAdr_FLASH_AR = 0x40022014;
                    RegAdr_FLASH_KEYR = 0x40022004;
                    RegAdr_FLASH_OPTKEYR = 0x40022008;
                    RegAdr_FLASH_OBR = 0x4002201C;
                    RegAdr_FLASH_WRPR = 0x40022020;
                    Mask_FLASH_CR_LOCK = 1 << 7;
                    Mask_FLASH_CR_STRT = 1 << 6;
                    Mask_FLASH_CR_OPTWRE = 1 << 9;
                    Mask_FLASH_SR_BSY = (1 << 0);
                    Mask_FLASH_SR_EOP = (1 << 5);
                    Mask_FLASH_SR_WRPRTERR = (1 << 4);
                    OptionBytesAddress = 0x1ffff800;
                    break;
            }
        } else {
            // Only the control, status and option-key addresses and the busy mask are set; every
            // other field keeps its earlier value.
            RegAdr_FLASH_CR=0x40022028;
            RegAdr_FLASH_SR=0x40022020;
            RegAdr_FLASH_OPTKEYR=0x40022010;
            Mask_FLASH_SR_BSY=(1<<16);
        }

        // The chip-id switch never assigns Series 16 or 17, so after init only 7 and 12 reach this
        // case from there.
        switch (Series) {
            case 7:
            case 12:
            case 16:
            case 17:
                CpuCore=2;
                break;
        }
        return;
    }

    public int getFlashSize() {
        return mFlashSize;
    }

    public void setFlashSize(int flashSize) {
        this.mFlashSize = flashSize;
    }

    public int getChipId() {
        return mChipId;
    }

    public void setChipId(int mChipId) {
        this.mChipId = mChipId;
    }

    /**
     * Family name for Series; 0 and any unlisted number give "Unknown".
     */
    public String getSeriesString(){
        switch (Series) {
            case 1: return "Stm32F0";
            case 2: return "Stm32F1";
            case 3: return "Stm32F2";
            case 4: return "Stm32F3";
            case 5: return "Stm32F4";
            case 7: return "Stm32L0";
            case 8: return "Stm32L1";
            case 9: return "Stm32L4";
            case 18: return "Stm32U5";
            case 10: return "Stm32L4plus";
            case 11: return "Stm32L5";
            case 12: return "Stm32G0";
            case 13: return "Stm32G4";
            case 14: return "Stm32H7";
            case 15: return "Stm32MP1";
            case 16: return "Stm32WB";
            case 17: return "Stm32WL";
            case 19: return "Stm32C0";
            case 6: return "Stm32F7";
            default: return "Unknown";
        }
    }
}
