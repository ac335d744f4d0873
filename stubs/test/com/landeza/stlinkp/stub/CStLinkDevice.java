// Stand-in for a device: an ST-Link/V2 adapter (USB 0483:3748, bulk OUT 0x02, IN 0x81, trace IN
// 0x83) with an STM32F407 target (1 MB flash in sectors 4x16K, 64K, 7x128K; 128 KB SRAM). It
// answers the ST-Link commands the app sends, models the F4 flash interface (keys, CR, SR, OPTCR,
// readout levels) and the debug registers. It runs no target code: running the core with PC at
// the start of SRAM does what a flash loader does (programs R2 words from R0 to R1, R2 = 0, halt).
package com.landeza.stlinkp.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;

public class CStLinkDevice {
    public static final int FLASH_BASE = 0x08000000;
    public static final int FLASH_SIZE = 0x100000;
    public static final int SRAM_BASE = 0x20000000;
    public static final int SRAM_SIZE = 0x20000;
    public static final int OPTION_BYTES_DEFAULT = 0x0FFFAAEC;

    private static final int[] SECTOR_SIZES = {0x4000, 0x4000, 0x4000, 0x4000, 0x10000,
            0x20000, 0x20000, 0x20000, 0x20000, 0x20000, 0x20000, 0x20000};

    private static final int IDCODE = 0xE0042000;
    private static final int FLASH_SIZE_REG = 0x1FFF7A20;
    private static final int DHCSR = 0xE000EDF0;
    private static final int DEMCR = 0xE000EDFC;
    private static final int AIRCR = 0xE000ED0C;
    private static final int FLASH_KEYR = 0x40023C04;
    private static final int FLASH_OPTKEYR = 0x40023C08;
    private static final int FLASH_SR = 0x40023C0C;
    private static final int FLASH_CR = 0x40023C10;
    private static final int FLASH_OPTCR = 0x40023C14;
    private static final int ITM_TER = 0xE0000E00;

    private static final int CR_PG = 1, CR_SER = 2, CR_MER = 4, CR_STRT = 1 << 16, CR_LOCK = 1 << 31;
    private static final int SR_WRPERR = 1 << 4, SR_PGSERR = 1 << 7;
    private static final int STATUS_OK = 0x80, STATUS_FAULT = 0x14;

    private static final CStLinkDevice sDevice = new CStLinkDevice();

    private UsbDevice mUsbDevice;
    private boolean mPlugged;

    private final byte[] mFlash = new byte[FLASH_SIZE];
    private final byte[] mSram = new byte[SRAM_SIZE];
    private final HashMap<Integer, Integer> mRegs = new HashMap<>();
    private final int[] mCoreRegs = new int[21];
    private int mMode;
    private boolean mHalted;
    private boolean mInReset;
    private int mDhcsr;
    private int mDemcr;
    private int mFlashCr;
    private int mFlashSr;
    private int mKeyStep;
    private int mOptKeyStep;
    private int mOptcr;
    private int mOptionBytes;
    private int mLastRwStatus;

    private byte[] mReply;
    private int mPendingAddress;
    private int mPendingLength;
    private final ByteArrayOutputStream mTrace = new ByteArrayOutputStream();
    private boolean mTracing;
    private boolean mBlockReadTimeout;

    public static CStLinkDevice get() {
        return sDevice;
    }

    /**
     * Plugs the adapter in, new from the factory (blank flash, level 0), with or without the
     * USB permission.
     */
    public synchronized UsbDevice plugIn(Context context, boolean permission) {
        Arrays.fill(mFlash, (byte) 0xFF);
        Arrays.fill(mSram, (byte) 0);
        mRegs.clear();
        mOptionBytes = OPTION_BYTES_DEFAULT;
        mMode = 0;
        mTracing = false;
        mBlockReadTimeout = false;
        mTrace.reset();
        mReply = null;
        mPendingLength = 0;
        mLastRwStatus = STATUS_OK;
        mDemcr = 0;
        mDhcsr = 0;
        systemReset();
        mHalted = false;

        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint trace = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface intf = new UsbInterface(0, 0, "ST-Link Debug", UsbConstants.USB_CLASS_VENDOR_SPEC, 0xFF, 0xFF);
        intf.setEndpoints(new Parcelable[] {in, out, trace});
        UsbConfiguration conf = new UsbConfiguration(1, "default", 0x80, 50);
        conf.setInterfaces(new Parcelable[] {intf});
        mUsbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x3748,
                UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0, "STMicroelectronics", "STM32 STLink", "1.00",
                new UsbConfiguration[] {conf}, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
        mPlugged = true;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(mUsbDevice, permission);
        return mUsbDevice;
    }

    public synchronized void unplug(Context context) {
        mPlugged = false;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(mUsbDevice);
    }

    public synchronized boolean isPlugged() {
        return mPlugged;
    }

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    //---------- the target's flash, option bytes and trace, for tests and runs ----------
    public synchronized byte[] readFlash(int address, int length) {
        return Arrays.copyOfRange(mFlash, address - FLASH_BASE, address - FLASH_BASE + length);
    }

    public synchronized void writeFlash(int address, byte[] data) {
        System.arraycopy(data, 0, mFlash, address - FLASH_BASE, data.length);
    }

    public synchronized int getOptionBytes() {
        return mOptionBytes;
    }

    public synchronized void setOptionBytes(int value) {
        mOptionBytes = value;
        mOptcr = value | 1;
    }

    /** A failing cable: memory block reads get no answer. */
    public synchronized void setBlockReadTimeout(boolean timeout) {
        mBlockReadTimeout = timeout;
    }

    /** Text the target sends on an ITM stimulus port, seen while the trace runs and the port is on. */
    public synchronized void sendSwo(int port, String text) {
        Integer enabledPorts = mRegs.get(ITM_TER);
        if (!mTracing || enabledPorts == null || ((enabledPorts >> port) & 1) == 0)
            return;
        for (byte b : text.getBytes()) {
            mTrace.write((port << 3) | 0x01);
            mTrace.write(b);
        }
    }

    //---------- USB ----------
    synchronized int bulkOut(byte[] buffer, int offset, int length) {
        if (mPendingLength > 0) {
            // the data stage of a memory write
            int count = Math.min(length, mPendingLength);
            for (int i = 0; i < count; i++)
                writeByte(mPendingAddress + i, buffer[offset + i]);
            mPendingAddress += count;
            mPendingLength -= count;
            return length;
        }
        byte[] cmd = Arrays.copyOfRange(buffer, offset, offset + Math.max(length, 16));
        mReply = command(cmd);
        return length;
    }

    synchronized int bulkIn(int endpointAddress, byte[] buffer, int offset, int length) {
        if (endpointAddress == 0x83) {
            byte[] trace = mTrace.toByteArray();
            int count = Math.min(length, trace.length);
            System.arraycopy(trace, 0, buffer, offset, count);
            mTrace.reset();
            mTrace.write(trace, count, trace.length - count);
            return count;
        }
        if (mReply == null)
            return -1;
        int count = Math.min(length, mReply.length);
        System.arraycopy(mReply, 0, buffer, offset, count);
        mReply = null;
        return count;
    }

    private static int dword(byte[] b, int offset) {
        return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8) | ((b[offset + 2] & 0xFF) << 16) | ((b[offset + 3] & 0xFF) << 24);
    }

    private static byte[] reply(int status, int value, int length) {
        byte[] r = new byte[length];
        r[0] = (byte) status;
        for (int i = 0; i < 4 && length >= 8; i++)
            r[4 + i] = (byte) (value >> (8 * i));
        return r;
    }

    private byte[] command(byte[] cmd) {
        switch (cmd[0] & 0xFF) {
            case 0xF1: // version: v2, JTAG 37, SWIM 7, VID 0483, PID 3748
                return new byte[] {0x29, 0x47, (byte) 0x83, 0x04, 0x48, 0x37};
            case 0xF3: // DFU exit
                if (cmd[1] == 0x07)
                    mMode = 1;
                return null;
            case 0xF5: // current mode
                return new byte[] {(byte) mMode, 0};
            case 0xF7: // target voltage: 2400 * 1650 / 1200 = 3300 mV
                byte[] r = new byte[8];
                r[0] = (byte) 0xB0; r[1] = 0x04;
                r[4] = 0x72; r[5] = 0x06;
                return r;
            case 0xF2:
                return debugCommand(cmd);
            default:
                return null;
        }
    }

    private byte[] debugCommand(byte[] cmd) {
        int address = dword(cmd, 2);
        switch (cmd[1] & 0xFF) {
            case 0x01: // status
                return new byte[] {(byte) (mHalted ? 0x81 : 0x80), 0};
            case 0x03: // reset
                systemReset();
                return reply(STATUS_OK, 0, 2);
            case 0x07: { // read memory, 32-bit
                if (mBlockReadTimeout)
                    return null;
                int length = dword(cmd, 6);
                byte[] data = new byte[length];
                mLastRwStatus = STATUS_OK;
                for (int i = 0; i < length; i++)
                    data[i] = readByte(address + i);
                return data;
            }
            case 0x08: // write memory, 32-bit
            case 0x0D: // write memory, 8-bit
                mPendingAddress = address;
                mPendingLength = dword(cmd, 6);
                mLastRwStatus = STATUS_OK;
                return null;
            case 0x21: // exit debug
                mMode = 1;
                return reply(STATUS_OK, 0, 2);
            case 0x22: // core id
                return new byte[] {0x77, 0x14, (byte) 0xA0, 0x2B}; // 0x2BA01477
            case 0x30: // enter SWD
                mMode = 2;
                return reply(STATUS_OK, 0, 2);
            case 0x33: // read core register
                return reply(STATUS_OK, mCoreRegs[cmd[2] & 0x1F], 8);
            case 0x34: // write core register
                mCoreRegs[cmd[2] & 0x1F] = dword(cmd, 3);
                return reply(STATUS_OK, 0, 2);
            case 0x35: { // write 32-bit word
                mLastRwStatus = STATUS_OK;
                writeWord(address & ~3, dword(cmd, 6));
                return reply(mLastRwStatus, 0, 2);
            }
            case 0x36: { // read 32-bit word
                mLastRwStatus = STATUS_OK;
                int value = readWord(address & ~3);
                return reply(mLastRwStatus, value, 8);
            }
            case 0x3A: { // read all core registers
                byte[] all = new byte[mCoreRegs.length * 4];
                for (int i = 0; i < mCoreRegs.length; i++)
                    for (int j = 0; j < 4; j++)
                        all[4 * i + j] = (byte) (mCoreRegs[i] >> (8 * j));
                return all;
            }
            case 0x3B: // last read/write status
                return new byte[] {(byte) mLastRwStatus, 0};
            case 0x3E:
                return reply(mLastRwStatus, 0, 12);
            case 0x3C: // NRST: 0 holds the chip in reset, 1 releases it
                if (cmd[2] == 0)
                    mInReset = true;
                else if (mInReset) {
                    mInReset = false;
                    systemReset();
                }
                return reply(STATUS_OK, 0, 2);
            case 0x40: // start trace
                mTracing = true;
                mTrace.reset();
                return reply(STATUS_OK, 0, 2);
            case 0x41: // stop trace
                mTracing = false;
                return reply(STATUS_OK, 0, 2);
            case 0x42: { // trace byte count
                int count = mTrace.size();
                return new byte[] {(byte) count, (byte) (count >> 8)};
            }
            default:
                return reply(STATUS_OK, 0, 2);
        }
    }

    //---------- the target ----------
    private boolean isReadoutProtected() {
        return ((mOptionBytes >> 8) & 0xFF) != 0xAA;
    }

    private boolean isFlash(int address) {
        return address - FLASH_BASE >= 0 && address - FLASH_BASE < FLASH_SIZE;
    }

    private boolean isSram(int address) {
        return address - SRAM_BASE >= 0 && address - SRAM_BASE < SRAM_SIZE;
    }

    private byte readByte(int address) {
        if (isFlash(address)) {
            // level 1 stops debug reads of flash
            if (isReadoutProtected()) {
                mLastRwStatus = STATUS_FAULT;
                return 0;
            }
            return mFlash[address - FLASH_BASE];
        }
        if (isSram(address))
            return mSram[address - SRAM_BASE];
        return (byte) (readWord(address & ~3) >> (8 * (address & 3)));
    }

    /**
     * Block writes (debug commands 0x08 and 0x0D) reach flash only through this method, which just
     * sets the fault status and programs nothing, even with PG set; a real F4 programs such writes
     * once flash is unlocked and PG is set.
     */
    private void writeByte(int address, byte value) {
        if (isSram(address))
            mSram[address - SRAM_BASE] = value;
        else if (isFlash(address))
            mLastRwStatus = STATUS_FAULT;
    }

    private int readWord(int address) {
        if (isFlash(address) || isSram(address)) {
            int value = 0;
            for (int i = 0; i < 4; i++)
                value |= (readByte(address + i) & 0xFF) << (8 * i);
            return value;
        }
        switch (address) {
            case IDCODE: return 0x10016413;
            case FLASH_SIZE_REG: return (FLASH_SIZE >> 10) << 16;
            case DHCSR: return (mHalted ? 1 << 17 : 0) | (1 << 16) | mDhcsr;
            case DEMCR: return mDemcr;
            case FLASH_SR: return mFlashSr;
            case FLASH_CR: return mFlashCr;
            case FLASH_OPTCR: return mOptcr;
            default:
                Integer value = mRegs.get(address);
                return value == null ? 0 : value;
        }
    }

    private void writeWord(int address, int value) {
        if (isSram(address)) {
            for (int i = 0; i < 4; i++)
                mSram[address - SRAM_BASE + i] = (byte) (value >> (8 * i));
            return;
        }
        if (isFlash(address)) {
            program(address, value);
            return;
        }
        switch (address) {
            case DHCSR:
                if ((value >>> 16) == 0xA05F)
                    writeDhcsr(value & 0xF);
                break;
            case DEMCR: mDemcr = value; break;
            case AIRCR:
                if ((value >>> 16) == 0x05FA && (value & 4) != 0)
                    systemReset();
                break;
            // A wrong key here only restarts the sequence, so a later correct pair still unlocks;
            // a real F4 answers a wrong key with a bus error and keeps CR locked until the next
            // reset.
            case FLASH_KEYR:
                // 0x45670123 then 0xCDEF89AB; anything else keeps the lock
                if (mKeyStep == 0 && value == 0x45670123)
                    mKeyStep = 1;
                else if (mKeyStep == 1 && value == 0xCDEF89AB) {
                    mFlashCr &= ~CR_LOCK;
                    mKeyStep = 0;
                } else
                    mKeyStep = 0;
                break;
            case FLASH_OPTKEYR:
                if (mOptKeyStep == 0 && value == 0x08192A3B)
                    mOptKeyStep = 1;
                else if (mOptKeyStep == 1 && value == 0x4C5D6E7F) {
                    mOptcr &= ~1;
                    mOptKeyStep = 0;
                } else
                    mOptKeyStep = 0;
                break;
            case FLASH_SR: mFlashSr &= ~value; break;
            case FLASH_CR: writeFlashCr(value); break;
            case FLASH_OPTCR: writeOptcr(value); break;
            default: mRegs.put(address, value); break;
        }
    }

    private void writeDhcsr(int control) {
        // Only C_DEBUGEN is kept for read-back, and C_STEP does nothing but leave the core halted;
        // a real Cortex-M DHCSR also reads back C_HALT, C_STEP and C_MASKINTS, and single-steps on
        // C_STEP.
        mDhcsr = control & 1;
        if ((control & 2) != 0) {
            mHalted = true;
        } else if ((control & 1) != 0 && mHalted && (control & 4) == 0) {
            // run: the loader is the only code that runs, and it halts at its end
            if (mCoreRegs[15] == SRAM_BASE) {
                runFlashLoader();
            } else
                mHalted = false;
        }
    }

    private void runFlashLoader() {
        while (mCoreRegs[2] != 0) {
            if (!program(mCoreRegs[1], dword(mSram, mCoreRegs[0] - SRAM_BASE)))
                break;
            mCoreRegs[0] += 4;
            mCoreRegs[1] += 4;
            mCoreRegs[2]--;
        }
        mHalted = true;
    }

    // programming only clears bits, and needs the flash unlocked, PG set and level 0
    private boolean program(int address, int value) {
        // The PSIZE bits in CR are ignored, and programming finishes within the call, so SR never
        // shows BSY or a parallelism error; a real F4 sets BSY while programming and PGPERR when
        // the write size does not match PSIZE.
        if ((mFlashCr & CR_LOCK) != 0 || (mFlashCr & CR_PG) == 0 || !isFlash(address)) {
            mFlashSr |= SR_PGSERR;
            return false;
        }
        if (isReadoutProtected()) {
            mFlashSr |= SR_WRPERR;
            return false;
        }
        for (int i = 0; i < 4; i++)
            mFlash[address - FLASH_BASE + i] &= (byte) (value >> (8 * i));
        return true;
    }

    private void writeFlashCr(int value) {
        if ((mFlashCr & CR_LOCK) != 0)
            return;
        // Erases also finish within this call and never set BSY; a real F4 keeps BSY set in SR
        // until a sector or mass erase ends.
        mFlashCr = value & ~CR_STRT;
        if ((value & CR_STRT) == 0)
            return;
        if (isReadoutProtected()) {
            mFlashSr |= SR_WRPERR;
        } else if ((value & CR_MER) != 0) {
            Arrays.fill(mFlash, (byte) 0xFF);
        } else if ((value & CR_SER) != 0) {
            int sector = (value >> 3) & 0xF;
            int start = 0;
            for (int i = 0; i < sector; i++)
                start += SECTOR_SIZES[i];
            Arrays.fill(mFlash, start, start + SECTOR_SIZES[sector], (byte) 0xFF);
        }
    }

    private void writeOptcr(int value) {
        if ((mOptcr & 1) != 0)
            return;
        mOptcr = value & ~2;
        if ((value & 2) == 0)
            return;
        int oldLevel = (mOptionBytes >> 8) & 0xFF;
        int newLevel = (value >> 8) & 0xFF;
        // level 2 is for good
        if (oldLevel == 0xCC)
            return;
        // going back to level 0 mass-erases
        if (oldLevel != 0xAA && newLevel == 0xAA)
            Arrays.fill(mFlash, (byte) 0xFF);
        mOptionBytes = value & ~3;
    }

    private void systemReset() {
        mFlashCr = CR_LOCK;
        mFlashSr = 0;
        mKeyStep = 0;
        mOptKeyStep = 0;
        mOptcr = mOptionBytes | 1;
        Arrays.fill(mCoreRegs, 0);
        mCoreRegs[13] = dword(mFlash, 0);
        mCoreRegs[15] = dword(mFlash, 4) & ~1;
        mCoreRegs[16] = 0x01000000;
        // DEMCR.VC_CORERESET halts the core at the reset vector
        mHalted = (mDemcr & 1) != 0;
    }
}
