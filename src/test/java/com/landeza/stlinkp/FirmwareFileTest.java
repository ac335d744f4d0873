/*
 * Reads Intel HEX, S-record and binary firmware files into pages of a set maximum size and checks
 * the result through assertPage. Each test writes its file into a temporary folder, sets the page
 * size, then calls open. Further checks cover the error codes open reports, a hex file written in
 * two chunks and read back, the write error on a full disk, and padding pages with alignPages.
 * Only the first Length bytes of a page's Data count.
 */
package com.landeza.stlinkp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Intel HEX, S-record and binary files read into pages, their errors, and the hex download file.
 */
public class FirmwareFileTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Text files are encoded as US-ASCII, matching the record formats.
     */
    private String file(String name, String text) throws Exception {
        return file(name, text.getBytes(StandardCharsets.US_ASCII));
    }

    private String file(String name, byte[] data) throws Exception {
        File f = mFolder.newFile(name);
        Files.write(f.toPath(), data);
        return f.getPath();
    }

    private static void assertPage(CFirmwareFile fw, int index, int address, int... bytes) {
        CMemPage page = fw.getPage(index);
        // Addresses are compared as hex strings so a failure message shows them in hex.
        assertEquals(String.format("0x%08X", address), String.format("0x%08X", page.Address));
        byte[] expected = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            expected[i] = (byte) bytes[i];
        // Data can be longer than the page, so only its first Length bytes are compared.
        assertArrayEquals(expected, Arrays.copyOf(page.Data, page.Length));
    }

    @Test
    public void hexRecordsCrossPagesLeaveGapsAndReachAbove64K() throws Exception {
        CHexFile hex = new CHexFile(file("a.hex",
                ":020000040800F2\n"
                + ":06000000010203040506E5\n"      // 0x08000000, 6 bytes
                + ":0400060007080900DE\n"          // continues it and crosses the 8-byte page
                + ":020020001122AB\n"              // after a gap
                + ":020000040801F1\n"
                + ":01FFFF00AA57\n"                // 0x0801FFFF
                + ":020000021000EC\n"              // segment 0x1000: 0x00010000
                + ":0100000033CC\n"
                + ":00000001FF\n"));
        // With 8-byte pages, 6 bytes at 0x08000000 plus 4 more at offset 6 fill page 0 with 1 to 8
        // and leave 9 and 0 for page 1 at 0x08000008. The data at 0x08000020 is not contiguous, so
        // it starts page 2. The single byte at 0x0801FFFF becomes page 3, which starts at that
        // unaligned address. Segment 0x1000 times 16 puts the last byte at 0x00010000 in page 4.
        hex.setMemPageSize(8);
        assertTrue(hex.open());
        assertEquals(5, hex.getPageCount());
        assertPage(hex, 0, 0x08000000, 1, 2, 3, 4, 5, 6, 7, 8);
        assertPage(hex, 1, 0x08000008, 9, 0);
        assertPage(hex, 2, 0x08000020, 0x11, 0x22);
        assertPage(hex, 3, 0x0801FFFF, 0xAA);
        assertPage(hex, 4, 0x00010000, 0x33);
    }

    @Test
    public void srecRecordsCrossPagesAndLeaveGaps() throws Exception {
        CSrecFile srec = new CSrecFile(file("a.srec",
                "S00600004844521B\n"
                + "S30B08000000010203040506D7\n"      // 0x08000000, 6 bytes
                + "S3090800000607080900D0\n"          // continues it and crosses the 8-byte page
                + "S3070800002011229D\n"              // after a gap
                + "S70508000000F2\n"));
        srec.setMemPageSize(8);
        assertTrue(srec.open());
        // The same layout as the hex test above: a full 8-byte page, its 2-byte rest, then the
        // data after the gap.
        assertEquals(3, srec.getPageCount());
        assertPage(srec, 0, 0x08000000, 1, 2, 3, 4, 5, 6, 7, 8);
        assertPage(srec, 1, 0x08000008, 9, 0);
        assertPage(srec, 2, 0x08000020, 0x11, 0x22);
    }

    @Test
    public void binSplitsIntoPagesFromTheLoadAddress() throws Exception {
        // Five bytes loaded at 0x08004000 in 4-byte pages give bytes 1 to 4 in page 0 and byte 5
        // alone in page 1 at 0x08004004.
        CBinFile bin = new CBinFile(file("a.bin", new byte[] {1, 2, 3, 4, 5}), 0x08004000);
        bin.setMemPageSize(4);
        assertTrue(bin.open());
        assertEquals(2, bin.getPageCount());
        assertPage(bin, 1, 0x08004004, 5);
    }

    /**
     * open must fail, and the failure must leave the given code in getLastErrorCode.
     */
    private static void assertOpenError(int code, CFirmwareFile fw) {
        assertFalse(fw.open());
        assertEquals(code, fw.getLastErrorCode());
    }

    @Test
    public void openErrors() throws Exception {
        // As these cases show, code 1 is a missing file, code 2 a bad record (a wrong checksum or
        // a line that is not a record), and code 3 a file that holds no data.
        assertOpenError(1, new CHexFile(new File(mFolder.getRoot(), "none.hex").getPath()));
        assertOpenError(2, new CHexFile(file("b.hex", ":0400000001020304F3\n")));    // bad checksum
        assertOpenError(2, new CHexFile(file("c.hex", "hello\n")));
        assertOpenError(3, new CHexFile(file("d.hex", ":00000001FF\n")));
        assertOpenError(3, new CSrecFile(file("e.srec", "S9030000FC\n")));
        assertOpenError(3, new CBinFile(file("f.bin", new byte[0]), 0x08000000));
    }

    @Test
    public void downloadWrittenAsHexReadsBack() throws Exception {
        String path = new File(mFolder.getRoot(), "dump.hex").getPath();
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        CHexFile out = new CHexFile(path);
        // rewrite must succeed before writeData is called.
        assertTrue(out.rewrite());
        // ascending chunks of at most 256 bytes that cross a 64K boundary
        out.writeData(0x0800FF00, data, 256);
        out.writeData(0x08010000, Arrays.copyOfRange(data, 256, 300), 44);
        out.close();
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.US_ASCII);
        assertTrue(text, text.startsWith(":020000040800F2"));
        assertTrue(text, text.contains(":020000040801F1"));
        assertTrue(text, text.trim().endsWith(":00000001FF"));

        CHexFile in = new CHexFile(path);
        // A 0x1000-byte page holds all 300 bytes, so data running across the 64K boundary must
        // read back as one page starting at 0x0800FF00.
        in.setMemPageSize(0x1000);
        assertTrue(in.open());
        assertEquals(1, in.getPageCount());
        assertEquals(0x0800FF00, in.getPage(0).Address);
        assertArrayEquals(data, Arrays.copyOf(in.getPage(0).Data, in.getPage(0).Length));
    }

    @Test
    public void writeErrorsAreReported() throws Exception {
        // a full disk
        CFirmwareFile[] files = {new CHexFile("/dev/full"), new CSrecFile("/dev/full"), new CBinFile("/dev/full", 0x08000000)};
        for (CFirmwareFile out : files) {
            assertTrue(out.rewrite());
            out.writeData(0x08000000, new byte[256], 256);
            out.close();
            assertEquals(4, out.getLastErrorCode());
            assertEquals("Error of writing file /dev/full", out.getLastErrorStr());
        }
    }

    @Test
    public void alignPagesPadsStartAndEndWithFill() throws Exception {
        CHexFile hex = new CHexFile(file("g.hex", ":020000040800F2\n:03000300010203F4\n:00000001FF\n"));
        hex.setMemPageSize(4);
        assertTrue(hex.open());
        // The three bytes at 0x08000003 to 0x08000005 grow to 0x08000000 to 0x08000007, with 0xFF
        // filling three bytes before and two after.
        hex.alignPages(CFirmwareFile.Alignment.ALIGN_8, (byte) 0xFF);
        assertPage(hex, 0, 0x08000000, 0xFF, 0xFF, 0xFF, 1, 2, 3, 0xFF, 0xFF);
        // Aligning the same page again to 32 stretches it to 32 bytes.
        hex.alignPages(CFirmwareFile.Alignment.ALIGN_32, (byte) 0xFF);
        assertEquals(32, hex.getPage(0).Length);
    }
}
