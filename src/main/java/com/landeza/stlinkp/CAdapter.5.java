package com.landeza.stlinkp;

import android.hardware.usb.UsbDevice;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;

public class CAdapter {
   protected boolean mIsMandatoryReset = false; //Признак того, что нужно сделать принуд. ресет процессора

   private UsbDevice mDevice; //Устройство, к которому будем подключаться.

   class CWatchDogChecker {
      private static final int AVAILABLE_INTERVAL=20;

      private int mCheckCount=0;
      private int mResetCount=0;
      private long mLastResetTick=0;

      /**
       * The result is true when at least 20 ms have passed since the last reset. With the tick
       * still at 0, the first check is true.
       */
      public boolean checkResetUrgency(){
         mCheckCount++;
         long delta = SystemClock.elapsedRealtime() - mLastResetTick;
         return delta >= AVAILABLE_INTERVAL;
      }

      public void reset(){
         mResetCount++;
         mLastResetTick = SystemClock.elapsedRealtime();
      }

      public String toString(){
         String result = "CWatchDogChecker{";
         result += "mCheckCount=" + mCheckCount;
         result += ", mResetCount=" + mResetCount;
         result += "}";
         return result;
      }

   }



   class CTaskStage{
      public int No;
      public String StageName;
      public int Max;
      public int ScrollMax;
      
      public CTaskStage(){
         No=0;
      }

      /**
       * Only the number, name and scroll limit change here, and Max is left as it was.
       */
      public void NextStage(String name, int max){
         No++;
         StageName=name;
         ScrollMax = max;
      }

      public void setScrollMax(int max){ScrollMax = max;}
   }


   private class CFirmwareThread extends CTaskThread {
      protected int mMemPageSize = 2048;
      protected CFirmwareFile mFile;

      /**
       * The page size must be set before open, so that the file is split using the device's page
       * size.
       */
      protected boolean openFile() {
         mFile.setMemPageSize(mMemPageSize);
         if (!mFile.open()){
            String msg = CGeneral.getResString(R.string.str_error_opening_file_failed);
            msg += "\n" + mFile.mFileName + "\n";
            // For any other error code the message holds only the header and the file name.
            switch (mFile.getLastErrorCode()){
               case 1:
                  msg += CGeneral.getResString(R.string.str_error_no_file);
                  break;
               case 2:
                  msg += CGeneral.getResString(R.string.str_error_file_corrupted);
                  break;
               case 3:
                  msg += CGeneral.getResString(R.string.str_error_file_empty);
                  break;
            }
            setErrorString(msg);
            return false;
         }

         return true;
      }
   }

   private class CWriteThread extends CFirmwareThread {
      // Address in SRAM of the data buffer used by the loader
      private int mLoaderDataAdr;

      private void internalCheck(int index) {
         logStr("Check if flash is locked (" + Integer.toString(index) + ")" ,1);
         boolean isLocked = isFlashLocked();
         if (isLocked) logStr("Flash is locked",1);
         else logStr("Flash is unlocked",1);
      }

      private int getLoaderResIdOpt() {
         int result=0;
         if ((mDevice.Series==1)||
                 (mDevice.Series==2)||
                 (mDevice.Series==4))
            result=R.raw.ldr_opt_l;

         return result;
      }

      private int getLoaderResId(){
         int result=0;
         if (mDevice.Series==8) result = R.raw.ldrstm32l;
         else if ((mDevice.Series==2)||(mDevice.Series==4))
            result = R.raw.ldrstm32vl;
         else if ((mDevice.getChipId()==0x411)||(mDevice.Series==5))
         {
            // Low-voltage targets get their own loader variant.
            if (!isLowVoltageLevel()) result = R.raw.ldrstm32f4;
            else result = R.raw.ldrstm32f4_lv;
         }
         else if (mDevice.Series==6)
         {
            if (!isLowVoltageLevel()) result = R.raw.ldrstm32f7;
            else result = R.raw.ldrstm32f7_lv;
         }
         else if (mDevice.Series==1)
            result = R.raw.ldrstm32f0;
         else if (mDevice.Series==7)
            result = R.raw.ldrstm32l;
         else if ((mDevice.Series==9)||(mDevice.Series==10)||(mDevice.Series==13))
            result = R.raw.ldrstm32l4;
         else if (mDevice.Series==12)
            result = R.raw.ldrstm32g;
         else if (mDevice.Series==14)
            result = R.raw.ldrstm32h7;
         else if (mDevice.FlashType==6)
            result = R.raw.ldrstm32l5;

         return result;
      }

      protected boolean writeLoaderInSRAM(boolean optional) {
         boolean result=true;

         byte[] buf = new byte[0x100];
         int resId;
         if (optional) resId = getLoaderResIdOpt();
         else resId = getLoaderResId();

         // A resource id of 0 means no loader matches the series.
         if (resId==0){
            logError("Unknown which loader is need.");
            return false;
         }

         InputStream s = CGeneral.resources.openRawResource(resId);
         int len=0;
         boolean loadFailed=false;
         try{
            len = s.read(buf);
            if (len<=0) loadFailed = true;
         }catch (IOException ex){
            loadFailed = true;
         }

         if (loadFailed){
            logError("Getting loader is failed.");
            return false;
         }

         logStr("Loader size is " + len, 1 );
         // Дополняем длину до кратной 4-м, чтобы операция копирования выполнялась успешно
         while ((len % 4)>0) len++;

         // Пишем стаб программирования в SRAM
         writeMemBlock(0x20000000, buf, len);

         // The data buffer starts right after the padded loader. For example, a 0x5A-byte loader
         // pads to 0x5C, giving a buffer at 0x2000005C. runFlashLoader and checkSramData both
         // depend on this address.
         mLoaderDataAdr = 0x20000000 + len;
         reloadWatchDog();

         // The readback covers the padded length, so the zero padding is checked as well.
         byte[] chk = new byte[len];
         readMemBlock(0x20000000, chk, len);
         boolean failed=false;
         for (int i=0; i<len; i++)
         {
            if (chk[i]!=buf[i])
            {
               failed = true;
               break;
            }
         }
         if (failed){
            result=false;
         }

         return result;
      }

      protected boolean checkSramData(byte[] buf, int len){
         boolean result=true;
         boolean diffFound = false;
         logStr("SRAM check", 1);
         // Only whole 64-byte blocks are compared. For example, len 200 checks 3 blocks, which is
         // 192 bytes.
         int blocks = len / 64;
         byte[] temp = new byte[64];
         int addr=0;
         for (int block=0; block < blocks; block++)
         {
            addr = block * 64;
            readMemBlock(mLoaderDataAdr + addr, temp, 64);
            diffFound = false;
            for(int j=0; j<64; j++)
            {
               if (temp[j]!=buf[addr+j]){
                  diffFound = true;
                  break;
               }
            }
            if (diffFound)
            {
               int index=0;
               while ((temp[index]==buf[addr + index])&&(index<64)) index++;
               // The mismatch index is rounded down to a 4-byte boundary so that a whole word is
               // shown. For example, index 6 gives 4.
               int dwindex = index - (index % 4);
               mFinishMessage = "Difference in SRAM is found 0x" + YarConverter.DWordToHex(mLoaderDataAdr + addr + dwindex) + "\n";
               String memstr="";
               String local="";
               for (int j=dwindex; j<(dwindex+4); j++)
               {
                  local = local + " " + YarConverter.ByteToHex(buf[addr + j]);
                  memstr = memstr + " " + YarConverter.ByteToHex(temp[j]);
               }
               mFinishMessage = mFinishMessage + "in file:  " + local + "\n";
               mFinishMessage = mFinishMessage + "in sram: " + memstr + "\n";
               logStr(mFinishMessage, 1);
               result = false;
               break;
            }
         }
         return result;
      }



      protected boolean runFlashLoader(int startWriteAddr, byte[] buf, int len) {
         int regIndex=0;
         int regValue=0;
         boolean failed = false;

         // Делим длину на часть, кратную 4-м байтам, и хвост
         int lenPure = len  & 0xfffffffc;
         int tail = len & 0x3;
         checkDebugMode();
         if (lenPure>0){
            if (!writeMemBlock(mLoaderDataAdr, buf, lenPure)) logStr("WARNING! writeMemBlock failed",1);
         }
         if (tail>0){
            // The tail bytes go into a 4-byte scratch array and are sent with the 8-bit write, so
            // that only tail bytes land after the word-aligned part.
            byte[] tempBuf = new byte[4];
            for (int j=0; j<tail;j++) tempBuf[j] = buf[j + lenPure];
            WriteMemBlock8(mLoaderDataAdr + lenPure, tempBuf, tail);
         }
         reloadWatchDog();
         // Начинаем готовить к загрузке стабы записи, размещаем в регистрах ЦПУ необходимые данные
         String regName="";
         int regCount=0;

         // Получение количества записываемых единиц в зависимости от типа флеша,
         // в который идет запись

         switch (mDevice.FlashType) {
         // The count is in flash programming units, rounded up. Type 1 uses 2-byte halfwords,
         // types 2, 3 and 5 use 4-byte words, and types 4 and 6 use 8-byte double words. For
         // example, len 10 gives 5, 3 or 2. Any other type leaves the count at 0.
         case 1:
            regCount = len >> 1;
            if (len % 2 > 0) { regCount++; }
            break;
         case 2:
         case 3:
         case 5:
            regCount = len >> 2;
            if (len % 4 > 0){ regCount++; }
            break;
         case 4:
         case 6:
            regCount = len >> 3;
            if (len % 8 > 0) { regCount++; }
            break;
         }
         if (regCount==0) logStr("WARNING! Count = 0",1);


         // Five registers are set up for the loader in a fixed order: R0 is the data buffer, R1
         // the target address, R2 the unit count, R3 the bank, and the PC last. The loop stops at
         // the first register that still reads back wrong after 3 tries.
         for (int i=0; i<5; i++)
         {
            switch(i){
               case 0: // Load's Data Address (LDA)
                  regValue = mLoaderDataAdr;
                  regName = "R0: LoaderData Address";
                  regIndex=0;
                  break;
               case 1: // First Programmed Address (FPA)
                  regValue = startWriteAddr;
                  regName = "R1: Target Flash Address";
                  regIndex=1;
                  break;
               case 2: // Number of flash units to program (COUNT)
                  regValue = regCount;
                  regName = "R2: Count";
                  regIndex=2;
                  break;
               case 3: // Bank number
                  if (mDevice.Series==14) {
                     // The bank is picked from the offset past 0x08000000. An offset below
                     // FlashBankSize selects bank 0 and anything else selects bank 1.
                     int bankNumber = startWriteAddr - 0x08000000;
                     if (bankNumber<mDevice.FlashBankSize) bankNumber=0;
                     else bankNumber=1;
                     regValue = bankNumber;
                     regName = "R3: Bank number";
                     regIndex=3;
                  }else{
                     regValue = 0;
                     regName = "R3: 0";
                     regIndex=3;
                  }
                  break;
               case 4:
                  regName = "R15: pc register";
                  regIndex=15;
                  // The PC is pointed at the start of SRAM, where writeLoaderInSRAM placed the
                  // loader.
                  regValue=0x20000000;
                  break;
            }

            logStr("Write CPU Reg " + regName, 2);
            failed = !writeCpuRegisterWithCheck(regIndex, regValue, 3);
            clearTempLogLevel();

            if (failed)
            {
               logError("Failed to write CPU register R" + Integer.toString(regIndex));
               break;
            }
         } // for цикл для записи значений в регистры

         if (failed) return false;

         // Проверка регистра xPSR
         int psr = readCpuRegister(16);
         // Bit 24 of xPSR is the Thumb bit. A Cortex-M core can only run in Thumb state, so a
         // clear bit would fault as soon as the loader is started.
         if ((psr & 0x01000000)==0)
         {
            logStr("Check PSR register" ,1);
            logStr("Thumb state bit is not set. PSR = 0x" + YarConverter.DWordToHex(psr) ,1);
            logStr("Try to set Thumb state bit" ,1);
            writeCpuRegister(16, 0x01000000);
            psr = readCpuRegister(16);
            if ((psr & 0x01000000)==0)
            {
               logStr("Failed!" ,1);
               return false;
            }
         }
         
         // Проверка что процессор находится в состоянии halt
         logStr("Check core halted", 3);
         isCoreHalted2();

         // Выводим в лог значение регистра MPU_CTRL
         logStr("MPU_CTRL = 0x" + YarConverter.DWordToHex(readMemDWORD(0xE000ED94)), 3);

         reloadWatchDog();

         // Начинаем выполнять стабы для записи
         if (mDevice.CpuCore==2)
         {
            // Отключаем SysTick
            writeMemDWORD(0xE000E010, 0x00);
         }
         runCore();
         int waitCount;
         // 1000 polls of 10 ms give about 10 seconds for the loader to halt. On Series 7 the
         // watchdog is also reloaded while waiting.
         for (waitCount=0; waitCount<1000; waitCount++)
         {
            SystemClock.sleep(10); // Ждем останова ЦПУ методом halt в течении 10 секунд
            if (isCoreHalted2()) break;
            if (mDevice.Series==7)
               reloadWatchDog();
         }
         
         if (waitCount>=1000)
         {
            logError("Processor is not halted");
            logStr("PC register = 0x" + YarConverter.DWordToHex(readCpuRegister(15)) ,1);
            readRccCSR(false);
            return false;
         } else{
            // After the halt, a nonzero R2 is treated as a failed write. Only a loader that
            // brought the count down to 0 counts as success.
            regCount = readCpuRegister(2);
            if (regCount!=0){
               logStr("Count reg R2 = 0x" + YarConverter.DWordToHex(regCount) ,1);
               return false;
            }
         }
         return true;
      }

   } // Class CWriteThread

   private class CTaskThread extends CBaseThread {
      protected ST_Link.Version mStLinkVersion;
      protected boolean mRwStatusVer2=false;
      protected int mFlashSize=0;
      protected int mFlashEraseWaitSecond;
      protected boolean mShowFinishMessage;
      protected byte[] mGetBuf;
      protected byte[] mSendBuf;

      static protected final int FLASH_ER_SECOND_DWORDS = 20;

      protected int mVoltage;
      protected CTaskStage mStage = new CTaskStage();
      protected CCpuDevice mDevice = new CCpuDevice();

      protected CWatchDogChecker mWatchDogChecker;

      protected boolean connectToCpuSimple(){
         if (!enterDebugMode()) { return false; }
         if (!checkChip()){
            logError("Cannot connect to target CPU");
            mFinishMessage = CGeneral.getResString(R.string.str_result_cannot_connect);
            return false;
         }
         return true;
      }

      /**
       * Подключиться к процессору под сбросом, не стандартная процедура
       */
      protected boolean connectToCpuUnderReset(){
         logStr("Try connect under reset" ,1);

         // The adapter is first taken out of DFU (mode 0) or mass storage (mode 1) so that the SWD
         // commands that follow are accepted.
         switch (getCurrentMode(true)) {
            case 0:
               exitDfuMode(); break;
            case 1:
               sendMagic43(); break;
         }
         // NRST is held low while SWD and the debug registers are set up, and is released only
         // after the halt-on-reset request is in place.
         setNRST(0);
         SystemClock.sleep(1);
         enterSwdMode();
         SystemClock.sleep(1);

         // DHCSR: останов ядра и включение отладки
         int dhcsr = 0xE000EDF0;
         // The upper halfword 0xA05F is the DHCSR debug key; without it the write is ignored. The
         // low bits turn on debugging and halt the core.
         writeMemDWORD(dhcsr, 0xA05F0003);
         SystemClock.sleep(1);
         readMemDWORD(dhcsr);
         // DEMCR: останов по сбросу
         writeMemDWORD(0xE000EDFC, 1);
         readMemDWORD(dhcsr);
         setNRST(1);
         SystemClock.sleep(1);
         clearTempLogLevel();
         return connectToCpuSimple();
      }

      protected boolean connectToCpu(boolean sendVersion){
         if (sendVersion) getVersion(mStLinkVersion);
         
         CWriteFlashSettings settings = CWriteFlashSettings.getInstance();
         // Because of short-circuit evaluation, a normal connect is not tried when the setting or
         // the forced-reset flag asks for reset. The flag is cleared before the reset attempt, so
         // it forces at most one reset.
         if (settings.getConnectionUnderReset() || CAdapter.this.mIsMandatoryReset
                 || !connectToCpuSimple()) {
            CAdapter.this.mIsMandatoryReset = false;
            if (!connectToCpuUnderReset()) return false;
            clearFinishMessage();
         }
         turnOffWatchdogs();
         disableDMA();
         logStr("forceDebug" ,1);
         if (!forceDebug()){return false;}
         return true;
      }

      public CTaskThread(){
         super();
         mRwStatusVer2 = false;
         mFlashSize = 0;
         mStLinkVersion = new ST_Link.Version();
         mGetBuf = new byte[32];
         mSendBuf = new byte[32];
         mFlashEraseWaitSecond = FLASH_ER_SECOND_DWORDS;
         mShowFinishMessage = false;
         mWatchDogChecker = new CWatchDogChecker();
      }


      /**
       * The value is written little-endian. For example, 0x12345678 is stored as 78 56 34 12.
       */
      protected void copyDWORDToBuf(byte[] buffer, int offset, int param){
         for (int i = 0; i < 4; i++)
         {
            buffer[offset] = (byte)(param & 0xff);
            param >>= 8;
            offset++;
         }
      }

      protected int copyDWORDFromBuf(byte[] buffer, int offset){
         int Result = 0;
         for (int i = 0; i<4; i++)
         {
            Result |= YarConverter.ByteToUInt(buffer[offset]) << (8 * i);
            offset++;
         }
         return Result;
      }

      protected boolean writeMemDWORD(int address, int value){
         clearSendBuf();
         mSendBuf[0] = (byte)0xF2;
         mSendBuf[1] = 0x35;
         copyDWORDToBuf(mSendBuf, 2, address);
         copyDWORDToBuf(mSendBuf, 6, value);
         sendData(mSendBuf, 16, 10);
         getData(mGetBuf, 2,10);
         return (mGetBuf[0]==(byte)0x80);
      }

      protected int readMemDWORD(int address){
         clearSendBuf();
         mSendBuf[0] = (byte)0xF2;
         mSendBuf[1] = 0x36;
         copyDWORDToBuf(mSendBuf, 2, address);

         byte status=0;
         int value;
         for (int i=0;i<3;i++)
         {
            sendData(mSendBuf, 16, 10);
            if (getData(mGetBuf, 8, 10))
            {
               status = mGetBuf[0];
               if (status==(byte)0x80){
                  value = copyDWORDFromBuf(mGetBuf, 4);
                  return value;
               }
            }
            else SystemClock.sleep(1);
         }  // for

         // After status 0x1D, the word is read again through the block read instead.
         if (status == (byte)0x1D)
         {
            byte[] buf = new byte[4];
            if (readMemBlock(address, buf, 4))
               return copyDWORDFromBuf(buf, 0);
         }

         // 0 is returned on failure, which is the same as memory that holds 0.
         return 0;
      }


      /**
       * Очистка буфера для посылки данных
       */
      protected void clearSendBuf(){
         // All 32 bytes are zeroed, so parameter bytes a command does not set are sent as 0 within
         // its 16-byte frame.
         for (int i = 0; i < mSendBuf.length; i++)
            mSendBuf[i] = 0;
      }

      /**
       * Запись содержимого регистра CPU ЦПУ методом halt.
       *
       * @param RegIndex индекс регистра которому делаем запись значения.
       * @param value значение в частности адрес, который пишем в программный счетчик PC
       */
      protected void writeCpuRegister(int RegIndex, int value){
         mSendBuf[0]=(byte)0xF2;
         if (mStLinkVersion.stlink_v>=2)
            mSendBuf[1]=0x34;
         else mSendBuf[1]=0x06;
         mSendBuf[2]=(byte)RegIndex;
         copyDWORDToBuf(mSendBuf, 3, value);
         sendData(mSendBuf, 16, 1);
         getData(mGetBuf, 16, 5);
      }

      protected void readAllCpuRegisters(){
         clearSendBuf();
         byte[] buf = new byte[64];
         mSendBuf[0]=(byte)0xF2;
         mSendBuf[1]=0x3A;
         sendData(mSendBuf, 8, 10);
         getData(buf, 8*4, 20);
      }

      /**
       * Чтение содержимого регистра CPU ЦПУ методом halt.
       *
       * @param regIndex индекс регистра содержимое которого нужно считать
       */
      protected int readCpuRegister(int regIndex){
         clearSendBuf();
         int value;
         int ofs=0;
         mSendBuf[0]=(byte)0xF2;
         if (mStLinkVersion.stlink_v>=2)
         {
            mSendBuf[1]=0x33;
            // From version 2 on, the reply starts with 4 status bytes and the register value
            // follows them.
            ofs=4;
         }else mSendBuf[1]=0x05;
         mSendBuf[2]=(byte)regIndex;
         for (int i=0;i<3;i++)
         {
            sendData(mSendBuf, 16, 10);
            if (getData(mGetBuf, 16,10))
            {
               value = copyDWORDFromBuf(mGetBuf, ofs);
               return value;
            }
         }
         // -1 signals failure, which cannot be told apart from a register that really holds
         // 0xFFFFFFFF.
         return -1;
      }

      /**
       * Запись содержимого регистра CPU ЦПУ методом halt с последующим проверкой результата.
       *
       * @param regIndex индекс регистра которому пишем содержимое
       * @param value значение в частности адрес, который пишем в программный счетчик PC
       * @param tries количество попыток записи с проверкой
       */
      protected boolean writeCpuRegisterWithCheck(int regIndex, int value, int tries){

         int wcmd=0;
         int rcmd=0;
         int ofs=0;

         if (mStLinkVersion.stlink_v>=2)
         {
            wcmd = 0x34;
            rcmd = 0x33;
            ofs=4;
         }else
         {
            wcmd = 0x06;
            rcmd = 0x05;
         }


         // Fewer than 1 try is raised to 1, so the register is always written at least once.
         if (tries<1) tries=1;
         for (int i=0;i<tries;i++)
         {
            clearSendBuf();
            mSendBuf[0]=(byte)0xF2;
            mSendBuf[1]=(byte)wcmd;
            mSendBuf[2]=(byte)regIndex;
            copyDWORDToBuf(mSendBuf, 3, value);
            sendData(mSendBuf, 16, 10);
            getData(mGetBuf, 16, 10);

            clearSendBuf();
            mSendBuf[0]=(byte)0xF2;
            mSendBuf[1]=(byte)rcmd;
            mSendBuf[2]=(byte)regIndex;

            sendData(mSendBuf, 16, 10);
            if (getData(mGetBuf, 16, 10))
            {
               int regValue = copyDWORDFromBuf(mGetBuf, ofs);
               if (regValue==value) return true;
            }
         }
         return false;
      }

      protected void getVersion(ST_Link.Version version){
         clearSendBuf();
         mSendBuf[0]=(byte)0xF1;
         sendData(mSendBuf, 16, 5);
         getData(mGetBuf, 16, 10);
         // Byte 0 holds stlink_v in its high nibble. Its low nibble plus the top 2 bits of byte 1
         // form the 6-bit jtag_v, and the low 6 bits of byte 1 are swim_v. For example, 0x26 0x07
         // gives 2, 24 and 7.
         version.stlink_v = (mGetBuf[0] & 0xF0) >> 4;
         version.jtag_v = ((mGetBuf[0] & 0xF) << 2) | ((mGetBuf[1] & 0xC0) >> 6);
         version.swim_v = mGetBuf[1] & 0x3F;
         version.st_vid = (mGetBuf[3] << 8) | YarConverter.ByteToUInt(mGetBuf[2]);
         version.stlink_pid = (mGetBuf[5] << 8) | mGetBuf[4];

         logStr("St-Link version:", 1);
         logStr("  st_vid = 0x" + YarConverter.DWordToHex(version.st_vid), 1);
         logStr("  stlink_pid = 0x" + YarConverter.DWordToHex(version.stlink_pid), 1);
         logStr("  stlink_version = 0x" + YarConverter.DWordToHex(version.stlink_v), 1);
         logStr("  jtag version = 0x" + YarConverter.DWordToHex(version.jtag_v), 1);
         logStr("  swim version = 0x" + YarConverter.DWordToHex(version.swim_v), 1);

         // A reported version of 0 is treated as version 2, which selects the v2 command codes
         // used elsewhere.
         if (version.stlink_v==0) version.stlink_v=2;
         mRwStatusVer2 =(version.stlink_v==3)||(version.stlink_v==3)&&(version.jtag_v>=15);
      }

      protected boolean checkDebugMode(){
         int mode = getCurrentMode(false);
         if (mode==2) return true;
         logStr("Current mode is not debug! It is " + getModeName(mode), 1);
         return false;
      }

      protected String getModeName(int mode){
         String curMode;
         switch(mode) {
            case 0:
               curMode = "dfu";
               break;
            case 1:
               curMode = "mass";
               break;
            case 2:
               curMode = "debug";
               break;
            default:

               curMode = "unknown (" + Integer.toString(mode) + ")";
         }
         return curMode;
      }

      protected int getCurrentMode(boolean show){
         mSendBuf[0]=(byte)0xF5; // Get current mode command
         mSendBuf[1]=0;
         sendData(mSendBuf, 16, 0);
         getData(mGetBuf, 2, 10);
         int curMode = mGetBuf[0];
         String mode = getModeName(curMode);
         if (show){
            logStr("CurrentMode is " + mode, 1);
         }
         return curMode;
      }

      protected void setNRST(int action) {
         clearSendBuf();
         mSendBuf[0] = (byte)0xF2;
         mSendBuf[1] = 0x3C;
         mSendBuf[2] = (byte)action;
         sendData(mSendBuf, 16, 10);
         getData(mGetBuf, 16, 10);
      }
      
      protected void sendMagic43(){
         clearSendBuf();
         mSendBuf[0] = (byte)0xF2;
         mSendBuf[1] = 0x43;
         sendData(mSendBuf, 16, 0);
         getData(mGetBuf, 16, 1);
      }

      private int getLastRWStatus(){
         SystemClock.sleep(1);
         int size=2;
         int cmd=0x3B;
         // The extended status command returns 12 bytes instead of 2. In both cases the status is
         // byte 0.
         if (mRwStatusVer2){
            size = 12;
            cmd = 0x3E;
         }
         mSendBuf[0] = (byte)0xF2;
         mSendBuf[1] = (byte)cmd;

         for (int i=0;i<3;i++)
         {
            sendData(mSendBuf, 16, 10);
            if (getData(mGetBuf, size, 20)) break;
         }
         return CTools.ByteToUInt(mGetBuf[0]);
      }

      protected boolean writeMemIntAsBlock(int address, int value){
         byte[] bytes = new byte[4];
         copyDWORDToBuf(bytes, 0, value);
         return writeMemBlock(address, bytes, 4);
      }

      protected boolean writeMemBlock(int address, byte[] data, int len){
         clearSendBuf();
         mSendBuf[0] = (byte) 0xF2;
         mSendBuf[1] = (byte) 0x08;
         copyDWORDToBuf(mSendBuf, 2, address);
         copyDWORDToBuf(mSendBuf, 6, len);
         sendData(mSendBuf, 16, 10);
         // The delay grows by 30 ms for each started 512 bytes. For example, len 1024 gives 90 ms.
         int delay = 30 * ((len >> 9) + 1);
         int bytesSended = sendData(data, len, delay);
         // When no data went out, the code waits half the delay before asking for the status.
         if (bytesSended <= 0) SystemClock.sleep(delay >> 1);
         int status = getLastRWStatus();
         return (status == 0x80);
      }

   }

}
