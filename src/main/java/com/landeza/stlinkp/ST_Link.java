package com.landeza.stlinkp;

public class ST_Link {

    /**
     * Decimal form of the USB vendor ID 0x0483.
     */
    public static final int VENDOR_ID=1155;

    public static final byte STLINK_DEV_DFU_MODE=0x00;
    public static final byte STLINK_DEV_MASS_MODE=0x01;
    public static final byte STLINK_DEV_DEBUG_MODE=0x02;

    /**
     * Codes above 0x7F need the (byte) cast because Java bytes are signed, so 0xF1 is stored as
     * -15. Compare against these constants, not against int literals like 0xF1.
     */
    public static final byte COMMAND_GET_VERSION=(byte)0xF1;
    public static final byte COMMAND_DFU=(byte)0xF3;
    public static final byte COMMAND_DEBUG=(byte)0xF2;
    public static final byte COMMAND_SWIM=(byte)0xF4;
    public static final byte COMMAND_GET_CURRENT_MODE=(byte)0xF5;
    public static final byte COMMAND_GET_TARGET_VOLTAGE=(byte)0xF7;

    /**
     * Plain holder with package-private fields and no constructor, so every field reads 0 until it
     * is set.
     */
    public static class Version{
        int st_vid;
        int stlink_pid;
        int stlink_v;
        int jtag_v;
        int swim_v;
    }

    /**
     * Target-side addresses are stored as 32-bit ints. Addresses from 0x80000000 up, such as
     * 0xE000ED2C, become negative ints, so widening to long needs & 0xFFFFFFFFL to get the address
     * back.
     */
    public static final int REGISTER_FLASH_ACR=0x40023C00;
    public static final int REGISTER_RCC_CR=0x40023800;
    public static final int REGISTER_RCC_CFGR=0x40023808;

    public static final int REGISTER_HFSR=	0xE000ED2C;	//HardFault Status of HFSR Register: Address of the HFSR register. This register takes the value of the HardFault Status register. This register is read, write to clear.
    public static final int REGISTER_CFSR=	0xE000ED28; //Configurable Fault Status Register: Configurable Fault Status Register. Consists of MMSR, BFSR and UFSR.LSW= MMSR, MSW=BFSR, LSH of MSW=UFSR, MSH of MSW = ‘0’ (write as zeros, read value unknown)
    public static final int REGISTER_MPU_CTRL=0xE000ED94; //MPU Control: Use the MPU Control Register to enable and disable the MPU, and to control whether the default memory map is enabled as a background region for privileged accesses, and whether the MPU is enabled for HardFaults, NMIs, and exception handlers when FAULTMASK is set to 1.
    public static final int REGISTER_DFSR =0xE000ED30; //Debug Fault Status Register: Programmers model for DFSR.0x0: DFSR for CORE reset; 0x1: DFSR for NRST_DRIVE; 0x2: DFSR for other cases

    /**
     * Debug commands
     */
    public  static final byte DEBUG_STATUS=0x01;
    public static final byte DEBUG_FORCEDEBUG=0x02;
    public static final byte DEBUG_RESETSYS=0x03;
    public static final byte DEBUG_READREG=0x05;
    public static final byte DEBUG_WRITEREG=0x06;
    public static final byte DEBUG_READMEM32=0x07;
    public static final byte DEBUG_WRITEMEM32=0x08;
    public static final byte DEBUG_RUNCORE=0x09;
    public static final byte DEBUG_STEPCORE=0x0A;
    public static final byte DEBUG_READCOREID=0x22;
//SWD Commands
    public static final byte DEBUG_ENTER_SWD=(byte)0xA3;
//Misc Commands
    public static final byte DEBUG_READMEM_8BIT=0x0C;
    public static final byte DEBUG_WRITEMEM_8BIT=0x0D;
    public static final byte DEBUG_EXIT=0x21; //Get out of Debug Mode

//Generic API v2 commands
    public static final byte DEBUG_APIV2_ENTER=0x30; //Enter Debug or Switch modes over USB,parameter=SWD/JTAG
    /**
     * The v2 codes are not in numeric order. Each value is fixed by the adapter protocol, not by
     * its position here.
     */
    public static final byte DEBUG_APIV2_READALLREGS=0x3A;
    public static final byte DEBUG_APIV2_READREG=	0x33;
    public static final byte DEBUG_APIV2_WRITEREG=0x34;
    public static final byte DEBUG_APIV2_READDEBUGREG=	0x36;
    public static final byte DEBUG_APIV2_WRITEDEBUGREG=	0x35;
    public static final byte DEBUG_APIV2_GETLASTRWSTATUS=0x3B;
    public static final byte DEBUG_APIV2_RESETSYS=0x32;
    public static final byte DEBUG_APIV2_DRIVE_NRST=0x3C;
    public static final byte DEBUG_APIV2_GETLASTRWSTATUS2=0x3E;
    public static final byte DEBUG_APIV2_READMEM_16BIT=0x47;
    public static final byte DEBUG_APIV2_WRITEMEM_16BIT=0x48;
    public static final byte DEBUG_APIV2_START_TRACE_RX=0x40; //4 byte reply, status in  1st byte (0x80=MODE_NO_DEV), 2nd byte=bitfield status, 3rd byte trace notification cycle in ms, 4th byte=trace unit size  in bytes
    public static final byte DEBUG_APIV2_STOP_TRACE_RX=0x41;
    public static final byte DEBUG_APIV2_GET_TRACE_NB=0x42; //2 byte reply
    public static final byte DEBUG_MAGIC_43=0x43;
}
