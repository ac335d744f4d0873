package com.landeza.stlinkp;

public class CAdapter {

    /**
     * Base class for tasks that work on a firmware file. Subclasses assign mFile in their
     * constructors before openFile is used.
     */
    private class CFirmwareThread extends CTaskThread
    {
        protected CFirmwareFile mFile;
        protected int mMemPageSize = 2048;

        private CFirmwareThread()
        {
            super();
        }

        protected boolean openFile()
        {
            // The page size must reach the file before open(), which presumably splits the data
            // into pages. The default here is 2048, and subclasses may change it first.
            mFile.setMemPageSize(mMemPageSize);
            if (!mFile.open()) {
                String S;
                S = CGeneral.getResString(R.string.str_error_opening_file_failed)+"\n"+mFile.mFileName+"\n";
                // Error codes other than 1 to 3 leave only the header line and the file name in
                // the message.
                switch (mFile.getLastErrorCode())
                {
                    case 1:
                        S += CGeneral.getResString(R.string.str_error_no_file);
                        break;
                    case 2:
                        S += CGeneral.getResString(R.string.str_error_file_corrupted);
                        break;
                    case 3:
                        S += CGeneral.getResString(R.string.str_error_file_empty);
                        break;
                }
                this.setErrorString(S);
                return false;
            }
            else
                return true;
        }
    }

    private class CDownloadThread extends CFirmwareThread
    {

        public CDownloadThread(CFirmwareFile file)
        {
            mFile = file;
            mIsBreakSupported = true;
        }

        @Override
        public int makeTask()
        {
            super.makeTask();
            CDownloadSettings downloadSettings = CDownloadSettings.getInstance();
            mTaskCaption = CGeneral.getResString(R.string.menu_cap_download_flash_to_file);
            logStr("Downloading flash memory to file  \n"+ mFile.getFileName(), 1);
            // The file is opened for writing before connecting. Every later early return must
            // close it.
            if (!mFile.rewrite())
            {
                setErrorString(mFile.getLastErrorStr());
                return 1;
            }
            // connect to cpu
            mStage.Max = 2;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_connecting_to_cpu), 1);
            updateStage(mStage);

            if (!connectToCpu(true))
            {
                mFile.close();
                return 1;
            }

            // Protected flash cannot be read out, so the task stops before any read is attempted.
            if (checkReadProtection())
            {
                mFile.close();
                setErrorString(CGeneral.getResString(R.string.msg_readout_protection_is_set));
                return 1;
            }

            getFlashSize();
            long N, addr;
            if (downloadSettings.isFullMemory()) {
                N = mFlashSize;
                addr = 0x08000000L; // start of flash
            }
            else
            {
                addr = downloadSettings.getAddressFrom();
                // addressTo is exclusive: the bytes from addr up to addressTo-1 are read. Equal
                // addresses give N = 0, so no chunks are read and the file is left empty.
                N = downloadSettings.getAddressTo()-addr;
            }

            int J;
            int chunkCount, chunkSize, chunkMod, lastJ;
            final int cchunkSize = 256;
            chunkSize = cchunkSize;
            lastJ = chunkSize;
            // The range is split into 256-byte chunks, with a shorter last one for any remainder.
            // For example, N = 1000 gives 3 full chunks plus 232 bytes, so chunkCount = 4 and
            // lastJ = 232.
            chunkCount = (int) (N/chunkSize);
            chunkMod = (int) (N%chunkSize);
            if (chunkMod != 0)
            {
                chunkCount++;
                lastJ = chunkMod;
            }
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_downloading), chunkCount);
            updateStage(mStage);

            // flash download
            J = chunkSize ;
            // This must hold at least chunkSize bytes, because every readMemBlock call fills up to
            // J bytes of it.
            byte[] buf = new byte[256];
            final int cupdateProgressMask = getUpdateProgressMask(chunkCount);
            logStr("chunkNumber = "+Integer.toString(chunkCount), 1);
            boolean success = true;
            for (int i = 0; i < chunkCount; i++) {
                if (checkForBreaking())
                {
                    success = false;
                    break;
                }
                // Only the final chunk may be shorter. When N is an exact multiple of 256, lastJ
                // stays 256.
                if (i == chunkCount-1)
                    J = lastJ;
                // Flash addresses such as 0x08000000 fit in a positive int, so the cast keeps the
                // address unchanged.
                readMemBlock((int)addr, buf, J);
                mFile.writeData((int)addr, buf, J);
                addr += J;
                // Progress is reported only for indices with none of the mask bits set, so not
                // every chunk triggers a UI update.
                if ((i & cupdateProgressMask) == 0)
                {
                    updateProgress(i);
                }
                checkWatchDog();
            }

            mFile.close();
            // The finish message is shown even after a break. mFinishMessage is set here only when
            // the download succeeds.
            mShowFinishMessage = true;
            finishReset();
            if (!success)
                return 1;
            else {
                mFinishMessage = CGeneral.getResString(R.string.str_result_download_good)+"\n"+mFile.getFileName();
                return 0;
            }
        }
    }

    private class CCheckLokoNumberThread extends CTaskThread
    {
        private CCheckLokoNumberThread()
        {
            super();
        }

        @Override
        public int makeTask()
        {
            mTaskCaption = CGeneral.getResString(R.string.menu_cap_check_loko_number);
            logStr("Check lokomotive number", 1);
            mStage.Max = 2;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_connecting_to_cpu), 1);
            updateStage(mStage);

            boolean success;
            // connect to cpu
            success = connectToCpu(true);
            if (!success) return 1;
            // The step count of this stage is taken from mFlashEraseWaitSecond.
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_read_compare), mFlashEraseWaitSecond);
            updateStage(mStage);
            byte b[] = new byte[4];
            // flash address where the lokomotive number is stored
            final int ofs = 0x080C0000;
            logStr("Read number from address = 0x"+YarConverter.DWordToHex(ofs), 1);
            int lokoNumber = 0;
            // If the read fails, lokoNumber stays 0 and the task returns 1.
            success = readMemBlock(ofs, b, 4);
            if (success)
            {
                lokoNumber = copyDWORDFromBuf(b, 0);
            }
            logStr("Reset", 1);
            // The CPU is reset whether or not the read succeeded.
            sysReset();
            mShowFinishMessage = true;
            if (!success)
                return 1;
            else {
                mFinishMessage = CGeneral.getResString(R.string.str_result_lokomotive_number)+" "+Integer.toString(lokoNumber);
                return 0;
            }
        }
    }

    private class CCompareThread extends CFirmwareThread
    {

        public CCompareThread(CFirmwareFile file)
        {
            mFile = file;
            mIsBreakSupported = true;
        }

        @Override
        public int makeTask()
        {
            mTaskCaption = CGeneral.getResString(R.string.menu_cap_compare);
            logStr("Comparing flash memory with file \n"+mFile.getFileName(), 1);
            mStage.Max = 2;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_connecting_to_cpu), 1);
            updateStage(mStage);

            boolean success;
            // connect to cpu
            success = connectToCpu(true);
            if (!success) return 1;

            if (checkReadProtection())
            {
                setErrorString(CGeneral.getResString(R.string.msg_readout_protection_is_set));
                return 1;
            }

            // read flash page by page and compare with memory model
            mMemPageSize = 256;
            // mMemPageSize must be set before this call. openFile passes it to the file, which
            // splits its contents into pages of that size.
            if (!openFile())
                return 1;

            mStage.NextStage(CGeneral.getResString(R.string.str_stage_read_compare), mFile.getPageCount());
            updateStage(mStage);

            // Each page's Length is read into this buffer, so it is sized to the page size given
            // to the file.
            byte[] buf = new byte[mMemPageSize];
            int count = mFile.getPageCount();
            final int cupdateProgressMask = getUpdateProgressMask(count);
            String S;
            success = true;
            for (int i = 0; i < count; i++)
            {
                if (checkForBreaking())
                {
                    success = false;
                    break;// for
                }
                checkWatchDog();
                if ((i & cupdateProgressMask) == 0)
                {
                    updateProgress(i);
                }
                CMemPage page = mFile.getPage(i);
                if (!readMemBlock(page.Address, buf, page.Length))
                {
                    this.setErrorString(String.format("Read memory failed by address 0x%08H", page.Address));
                    success = false;
                    break;
                }
                else
                {
                    for (int j = 0; j < page.Length; j++)
                    {
                        if (buf[j] == page.Data[j])
                        {
                            continue;
                        }
                        else
                        {
                            // найдено различие: show the whole 4-byte word that holds it
                            int mempageaddr = j-j%4;
                            // Example: a mismatch at j = 6 gives word offset 4, so bytes 4 to 7 of
                            // both the file and the flash are shown.
                            mFinishMessage = CGeneral.getResString(R.string.str_result_compare_failed)+" 0x"+YarConverter.DWordToHex(page.Address+mempageaddr)+"\n";
                            S = "";
                            String S1 = "";
                            for (int k = mempageaddr; k < mempageaddr+4; k++)
                            {
                                S1 += " "+YarConverter.ByteToHex(page.Data[k]);
                                S += " "+YarConverter.ByteToHex(buf[k]);
                            }
                            mFinishMessage += "in file:  "+S1+"\n";
                            mFinishMessage += "in flash: "+S+"\n";
                            logStr(mFinishMessage, 1);
                            success = false;
                            break;
                        }
                    }
                    // Leaves the page loop as well, so only the first difference is reported.
                    if (!success)
                        break;
                }
            }
            // Runs after a break or a mismatch too. The earlier returns, before any reading, do
            // not reset.
            finishReset();
            mShowFinishMessage = true;
            if (!success)
                return 1;
            else {
                mFinishMessage = CGeneral.getResString(R.string.str_result_compare_good);
                return 0;
            }
        }
    }

    private class CCheckBlankThread extends CTaskThread
    {
        public CCheckBlankThread()
        {
            mIsBreakSupported = true;
        }

        @Override
        public int makeTask()
        {
            mTaskCaption = CGeneral.getResString(R.string.menu_cap_check_blank);
            logStr("Start check for blank", 1);
            mStage.Max = 2;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_connecting_to_cpu), 1);
            updateStage(mStage);
            // connect to cpu
            if (!connectToCpu(true))
                return 1;
            getFlashSize();

            if (checkReadProtection())
            {
                setErrorString(CGeneral.getResString(R.string.msg_readout_protection_is_set));
                return 1;
            }

            int mempageSize = 256;
            // Only whole 256-byte pages are checked. For example, 131072 bytes gives 512 pages,
            // and any remainder is ignored.
            int count = mFlashSize/mempageSize;
            mStage.NextStage(CGeneral.getResString(R.string.str_stage_read_compare), count);
            updateStage(mStage);
            byte[] buf = new byte[256];
            final int cupdateProgressMask = getUpdateProgressMask(count);
            int addr = 0x08000000; // start of flash
            boolean success, firstRead;
            byte blankByte = 0;
            firstRead = true;
            success = true;
            for (int i = 0; i < count; i ++)
            {
                if (checkForBreaking())
                {
                    success = false;
                    break;// for
                }

                if (!readMemBlock(addr, buf, mempageSize))
                {
                    mFinishMessage = CGeneral.getResString(R.string.str_result_read_mem_block_failed)+String.format(" 0x%1$08X\n", addr);
                    success = false;
                    break;
                }
                // the first byte read decides whether blank means 0x00 or 0xFF
                if (firstRead)
                {
                    firstRead = false;
                    // Java bytes are signed, so -1 is 0xFF. Any other first byte keeps 0x00 as the
                    // blank value.
                    if (buf[0] == -1)
                    {
                        blankByte = -1;
                    }
                }
                for (int j = 0; j < mempageSize; j++)
                {
                    if (buf[j] == blankByte)
                        continue;
                    else
                    {
                        // данные не пустые: show the whole 4-byte word that holds it
                        int mempageaddr = j-j%4;
                        mFinishMessage = CGeneral.getResString(R.string.str_result_check_blank_failed)+" 0x"+YarConverter.DWordToHex(addr+mempageaddr)+"\n";
                        String S = "";
                        for (int k = mempageaddr; k < mempageaddr+4; k++)
                        {
                            S += " "+YarConverter.ByteToHex(buf[k]);
                        }
                        mFinishMessage = mFinishMessage + "in flash: "+S+"\n";
                        logStr(mFinishMessage, 1);
                        success = false;
                        break;
                    }
                }
                if (!success)
                    break;
                // The address advances only after the whole page has matched the blank value.
                addr += mempageSize;
                if ((i & cupdateProgressMask) == 0)
                {
                    updateProgress(i);
                }
                checkWatchDog();
            }
            finishReset();
            mShowFinishMessage = true;
            if (!success)
                return 1;
            else
            {
                mFinishMessage = CGeneral.getResString(R.string.str_result_check_blank_good);
                return 0;
            }
        }
    }

}
