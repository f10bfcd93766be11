/*
 * Reads a .mod file's header and manifest, then copies each manifest entry that has data into a
 * new data container and writes a matching manifest under PAKS. convert drives the run. readInfo
 * parses the header and manRead the manifest. Each record is then copied through, except texture
 * names, which are inflated if needed and passed to toSwitchTexture; that routes DDS through
 * ddsToXtx and other images through tgaDecode or an ImageDecoder, and xtxBuild lays out the
 * swizzled mip chain. Rd and Wr are the little-endian reader and writer that every binary step
 * shares. Header deletions are appended as content-less entries, the container header is patched
 * with the largest stored size and pakHash's value, and both files are renamed into place.
 */
package com.elvinex.d2r;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Converts a Torchlight 2 {@code .mod} into a pack: a data container plus its manifest.
 *
 * <ul>
 *   <li><b>.mod container</b> - header metadata (title, author, requirements, the files
 *       to delete) and the manifest.</li>
 *   <li><b>Textures</b>: DDS (BC1/2/3 or uncompressed 24/32-bit) and TGA become swizzled
 *       <b>.xtx</b>; other images are decoded via {@link ImageDecoder}.</li>
 *   <li><b>Other files</b> are carried over raw.</li>
 *   <li><b>Deletions</b> become delete entries (type 0, content-less).</li>
 * </ul>
 */
final class Tl2ModConv {
    /**
     * Static helpers only; no instances are made.
     */
    private Tl2ModConv() {
    }

    /** Texture pixel formats. */
    static final int RGBA8 = 0x25;
    /**
     * bpb and bsz key off these values: BC1 blocks take 8 bytes, BC2 and BC3 take 16, and RGBA8 is
     * treated as 1x1 blocks of 4 bytes.
     */
    static final int BC1 = 0x42;
    static final int BC2 = 0x43;
    static final int BC3 = 0x44;

    /** Decodes an image (e.g. PNG/JPEG) to ARGB pixels. */
    interface ImageDecoder {
        /** -> {width,height,0xAARRGGBB...}; null if the image cannot decode. */
        int[] decode(byte[] bytes);
    }

    // ---- little-endian stream helpers --------------------------------

    /** A manifest entry (directory, name and data location). */
    static final class Entry {
        /**
         * In entries that convert writes, off is the position of the record's 8-byte length header
         * in the new container and size is the uncompressed length; ft passes through unchanged.
         */
        String dir;
        String name;
        int type;
        long off;
        long size;
        int crc;
        long ft;

        Entry(String dir, String name, int type, long off, long size, int crc, long ft) {
            this.dir = dir;
            this.name = name;
            this.type = type;
            this.off = off;
            this.size = size;
            this.crc = crc;
            this.ft = ft;
        }
    }

    /** Byte reader for the mod/pak binary formats. */
    private static final class Rd {
        /**
         * There are no bounds checks: reading past buf throws an index exception, which readInfo
         * and convert turn into IOException.
         */
        final byte[] buf;
        int pos;

        Rd(byte[] buf, int pos) {
            this.buf = buf;
            this.pos = pos;
        }

        int u8() {
            return buf[pos++] & 0xff;
        }

        int u16() {
            int v = (buf[pos] & 0xff) | ((buf[pos + 1] & 0xff) << 8);
            pos += 2;
            return v;
        }

        /**
         * Assembled in a long so the top byte does not sign-extend; the result is 0..4294967295.
         */
        long u32() {
            long v = (buf[pos] & 0xffL) | ((buf[pos + 1] & 0xffL) << 8)
                    | ((buf[pos + 2] & 0xffL) << 16) | ((buf[pos + 3] & 0xffL) << 24);
            pos += 4;
            return v;
        }

        long u64() {
            // The low word comes first and the high word is shifted into bits 32..63, so a value
            // above 2^63-1 comes out negative.
            long lo = u32();
            return (u32() << 32) | lo;
        }

        /** UTF-16LE string with a u16 element count. */
        String ws() {
            // n counts UTF-16 units, so the string spans 2n bytes; e.g. n=3 covers 6 bytes and
            // advances pos by 8 including the count.
            int n = u16();
            String s = new String(buf, pos, n * 2, StandardCharsets.UTF_16LE);
            pos += n * 2;
            return s;
        }
    }

    /** Growable little-endian byte writer. */
    private static final class Wr {
        byte[] buf = new byte[256];
        int count;

        /**
         * Grows to double the capacity, or exactly to count+k when doubling is not enough; e.g.
         * 256 bytes with count 250 and k 300 grows to 550.
         */
        void need(int k) {
            if (count + k > buf.length) {
                buf = Arrays.copyOf(buf, Math.max(buf.length * 2, count + k));
            }
        }

        Wr u8(int v) {
            need(1);
            buf[count++] = (byte) v;
            return this;
        }

        Wr u16(int v) {
            need(2);
            buf[count++] = (byte) v;
            buf[count++] = (byte) (v >> 8);
            return this;
        }

        /**
         * Writes the low 32 bits of v; callers pass unsigned sizes held in longs.
         */
        Wr u32(long v) {
            need(4);
            for (int i = 0; i < 4; i++) {
                buf[count++] = (byte) (v >> (i * 8));
            }
            return this;
        }

        Wr u64(long v) {
            u32(v);
            // The unsigned shift gives the high word of a negative value as its raw bits.
            return u32(v >>> 32);
        }

        Wr raw(byte[] x) {
            need(x.length);
            System.arraycopy(x, 0, buf, count, x.length);
            count += x.length;
            return this;
        }

        Wr ws(String s) {
            byte[] e = s.getBytes(StandardCharsets.UTF_16LE);
            // Writes the count of UTF-16 units, not bytes, matching Rd.ws.
            u16(e.length / 2);
            return raw(e);
        }

        byte[] bytes() {
            // Returns a copy trimmed to count, so spare capacity is not returned.
            return Arrays.copyOf(buf, count);
        }
    }

    /**
     * The result is signed; callers that need an unsigned 32-bit value mask it with 0xFFFFFFFFL,
     * as convert does.
     */
    static int le32(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16)
                | ((b[off + 3] & 0xff) << 24);
    }

    // ---- .mod binary -------------------------------------------------

    /** A mod's metadata (from its header). */
    static final class Info {
        /**
         * Header layout version; readInfo accepts 1 through 4 and uses it to decide which optional
         * fields exist.
         */
        int format;
        int modver;
        String gamever = "";
        String title = "";
        String author = "";
        String descr = "";
        String website = "";
        String download = "";
        long modid;
        int flags;
        long reqHash;
        final List<String> requires = new ArrayList<>();
        /**
         * Absolute file positions: manifest entry offsets are added to offData, and the manifest
         * runs from offMan to the end of the file.
         */
        long offData;
        long offMan;
        final List<String> deletes = new ArrayList<>();
    }

    static Info readInfo(byte[] head) throws IOException {
        try {
            // Fields are parsed in file order, so each read depends on the one before; running off
            // the end of head surfaces as the truncated-header IOException.
            Rd r = new Rd(head, 0);
            Info i = new Info();
            i.format = r.u16();
            if (i.format < 1 || i.format > 4) {
                throw new IOException("not a TL2 .MOD (header version " + i.format + ")");
            }
            i.modver = r.u16();
            if (i.format >= 4) {
                // Format 4 adds four u16 parts joined with dots, e.g. 1, 25, 9, 5 becomes
                // 1.25.9.5.
                i.gamever = r.u16() + "." + r.u16() + "." + r.u16() + "." + r.u16();
            }
            // Format 1 has (modver + 1) 9-byte records here; they are skipped.
            if (i.format == 1) {
                r.pos += (i.modver + 1) * 9;
            }
            i.offData = r.u32();
            i.offMan = r.u32();
            i.title = r.ws();
            i.author = r.ws();
            i.descr = r.ws();
            i.website = r.ws();
            i.download = r.ws();
            i.modid = r.u64();
            i.flags = (int) r.u32();
            i.reqHash = r.u64();
            int nreq = r.u16();
            // Each requirement is a name, a discarded u64 and, except in format 1, a discarded
            // u16; only the names are kept.
            for (int k = 0; k < nreq; k++) {
                String n = r.ws();
                r.u64();
                if (i.format != 1) {
                    r.u16();
                }
                i.requires.add(n);
            }
            // Delete lists exist only from format 3; older formats leave deletes empty.
            if (i.format >= 3) {
                int nd = r.u16();
                for (int k = 0; k < nd; k++) {
                    i.deletes.add(r.ws());
                }
            }
            return i;
        } catch (ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException e) {
            throw new IOException("truncated .MOD header");
        }
    }

    static Info readInfo(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // Only the first 64 KiB is read, so the header, including its requirement and delete
            // lists, must fit within it; shorter files are read whole.
            byte[] head = new byte[(int) Math.min(raf.length(), 65536)];
            raf.readFully(head);
            return readInfo(head);
        }
    }

    // ---- manifest ----------------------------------------------------

    /** Reads the manifest (entries grouped by directory). */
    static List<Entry> manRead(byte[] bytes) {
        Rd r = new Rd(bytes, 0);
        // The layout matches what manWrite emits: a u16 version, an extra u32 only from version 2,
        // the root string, a u32 total that is read and ignored, then the directory count.
        if (r.u16() >= 2) {
            r.u32();
        }
        r.ws();
        r.u32();
        long nd = r.u32();
        List<Entry> out = new ArrayList<>();
        for (long i = 0; i < nd; i++) {
            String dir = r.ws();
            long n = r.u32();
            for (long j = 0; j < n; j++) {
                // Each entry is crc, type byte, name, u32 offset, u32 size and u64 ft, and it
                // inherits the directory string read above.
                int crc = (int) r.u32();
                int type = r.u8();
                String name = r.ws();
                long off = r.u32();
                long size = r.u32();
                long ft = r.u64();
                out.add(new Entry(dir, name, type, off, size, crc, ft));
            }
        }
        return out;
    }

    /** Serializes entries (grouped by directory) into the manifest. */
    static byte[] manWrite(String root, List<Entry> ents) {
        // LinkedHashMap keeps directories in first-seen order and gathers interleaved entries;
        // e.g. A/x, B/y, A/z become A:[x,z] and B:[y], and the count field is 3 + 2 = 5.
        Map<String, List<Entry>> dirs = new LinkedHashMap<>();
        for (Entry e : ents) {
            dirs.computeIfAbsent(e.dir, k -> new ArrayList<>()).add(e);
        }
        // Version 2 means the extra u32 (written as 0) is present; the u32 after root counts
        // entries plus directories.
        Wr w = new Wr().u16(2).u32(0).ws(root).u32(ents.size() + dirs.size()).u32(dirs.size());
        for (Map.Entry<String, List<Entry>> d : dirs.entrySet()) {
            w.ws(d.getKey()).u32(d.getValue().size());
            for (Entry e : d.getValue()) {
                w.u32(e.crc).u8(e.type).ws(e.name).u32(e.off).u32(e.size).u64(e.ft);
            }
        }
        return w.bytes();
    }

    /** Hash of the file, sampled at a size-dependent step. */
    static int pakHash(RandomAccessFile f) throws IOException {
        long n = f.length();
        if (n == 0) {
            return 0;
        }
        // Example: n=1000 gives seed 4206458344, and 4206458344 % 51 = 19, so there are 44 samples
        // and a step of 1000/44 = 22, sampling offsets 8, 30, 52 and on below 1000.
        long seed = ((n >>> 32) + (n & 0xFFFFFFFFL) * 695696193) & 0xFFFFFFFFL;
        long samples = Math.min(seed % 51 + 25, 75);
        // samples falls in 25..75, and step is at least 2 so small files still advance.
        long step = Math.max(2, n / samples);
        long h = n;
        // Sampling starts at offset 8, so the 8-byte container header does not feed the loop; the
        // last byte is mixed in once more afterwards.
        for (long o = 8; o < n; o += step) {
            f.seek(o);
            // The (byte) cast sign-extends, so bytes 0x80..0xFF subtract; the mask keeps h in 32
            // bits, so h*33 fits in a long.
            h = (h * 33 + (byte) f.read()) & 0xFFFFFFFFL;
        }
        f.seek(n - 1);
        return (int) ((h * 33 + (byte) f.read()) & 0xFFFFFFFFL);
    }

    // ---- .xtx (Switch) texture -----------------------------------------

    /** Bytes per block. */
    static int bpb(int f) {
        return (f == BC1) ? 8 : (f == RGBA8) ? 4 : 16;
    }

    /** Block edge in pixels. */
    static int bsz(int f) {
        return (f == RGBA8) ? 1 : 4;
    }

    /** Ceiling integer division. */
    static int cdiv(int a, int b) {
        return (a + b - 1) / b;
    }

    /** Base block height. */
    static int bh0(int h) {
        // Returns the smallest power of two, capped at 16, that is at least h/8 rounded up; e.g.
        // h=100 gives 13 and so 16, and h=64 gives 8.
        int g = cdiv(h, 8);
        int bh = 1;
        for (; bh < g && bh < 16; bh *= 2) {
            /* grow */
        }
        return bh;
    }

    /** Per-mip layout: {@code {offset, size, widthBlocks, heightBlocks, blockHeight}}. */
    static int[][] levels(int w, int h, int f, int mips) {
        int bp = bpb(f);
        int bs = bsz(f);
        // The base block height comes from the top level's height in blocks and only shrinks for
        // smaller mips.
        int b0 = bh0(cdiv(h, bs));
        int[][] out = new int[mips + 1][];
        int off = 0;
        for (int i = 0; i < mips; i++) {
            int lw = Math.max(1, w >> i);
            int lh = Math.max(1, h >> i);
            int wb = cdiv(lw, bs);
            int hb = cdiv(lh, bs);
            int bh = b0;
            // Halves while the level fits in half as many 8-row GOBs; e.g. 256x256 BC1 has 64
            // block rows and b0=8, so mip 0 keeps 8 and mip 1 (32 rows) drops to 4.
            while (bh > 1 && hb <= bh / 2 * 8) {
                bh /= 2;
            }
            // Width is padded to whole 64-byte GOB columns and height to whole groups of bh*8
            // rows; for that mip 0, 8*64 bytes times 64 rows is 32768, and mip 1 is 256*32 = 8192
            // bytes at offset 32768.
            int size = cdiv(wb * bp, 64) * 64 * cdiv(hb, bh * 8) * 8 * bh;
            out[i] = new int[] {off, size, wb, hb, bh};
            off += size;
        }
        // The extra final row holds only the total size, which xtxBuild reads as L[mips][0].
        out[mips] = new int[] {off};
        return out;
    }

    /** Swizzles one linear mip into the GOB layout. */
    static void swizzle(byte[] lin, int linOff, byte[] dst, int dstOff,
            int rowBytes, int rows, int bh) {
        // A GOB is 512 bytes, 64 bytes wide by 8 rows. pitch is the row width in GOB columns, and
        // a column of bh GOBs spans bh*512 bytes. rows counts block rows, and dst must hold the
        // padded size from levels.
        int pitch = cdiv(rowBytes, 64);
        for (int y = 0; y < rows; y++) {
            // Inside a GOB, row pairs are 64 bytes apart and the odd row of a pair sits 16 bytes
            // in; e.g. bh=2 and y=9 give 512 + 0 + 16 = 528.
            int rowBase = (y / (bh * 8)) * (pitch * bh * 512) + dstOff
                    + ((y % (bh * 8)) / 8) * 512 + ((y % 8) / 2) * 64 + (y % 2) * 16;
            for (int x = 0; x < rowBytes; x += 16) {
                // Each 16-byte chunk is placed by GOB column, 32-byte half and 16-byte quarter;
                // continuing the example, x=40 adds 256 for 784. The last chunk of a row may be
                // shorter than 16.
                int o = (x / 64) * (bh * 512) + rowBase + ((x % 64) / 32) * 256 + ((x % 32) / 16) * 32;
                System.arraycopy(lin, y * rowBytes + linOff + x, dst, o, Math.min(16, rowBytes - x));
            }
        }
    }

    /** One .xtx block (type, group id). */
    private static byte[] buildBlock(int type, int gid, byte[] payload) {
        // The header fields come before the payload: the value 36, the payload length, 36 again,
        // the type, the group id and a zero word.
        return new Wr().raw(new byte[0]).u32(36).u64(payload.length).u64(36)
                .u32(type).u32(gid).u32(0).raw(payload).bytes();
    }

    /** Builds the mipmapped, swizzled .xtx; {@code pf < 0} derives it from the format and alpha. */
    static byte[] xtxBuild(byte[][] lv, int w, int h, int f, int pf) {
        // An explicit pf is used as given; BC formats map to fixed codes, and RGBA8 picks one of
        // two codes by whether level 0 has any alpha byte other than 0xFF.
        if (pf < 0) {
            pf = 0x0b;
            if (f == BC1) {
                pf = 0x11;
            } else if (f == BC2) {
                pf = 0x13;
            } else if (f == BC3) {
                pf = 0x15;
            } else {
                byte[] l0 = lv[0];
                // Alpha is every fourth byte starting at index 3; the scan stops at the first
                // pixel that is not opaque.
                for (int i = 3; i < l0.length; i += 4) {
                    if ((l0[i] & 0xff) != 0xff) {
                        pf = 0x0c;
                        break;
                    }
                }
            }
        }
        // There are lv.length levels, so L has lv.length+1 rows and the last one gives the total
        // image size.
        int[][] L = levels(w, h, f, lv.length);
        int total = L[lv.length][0];
        byte[] img = new byte[total];
        for (int i = 0; i < lv.length; i++) {
            // Each level's rowBytes is its width in blocks times the bytes per block, and rows is
            // its height in blocks.
            swizzle(lv[i], 0, img, L[i][0], L[i][2] * bpb(f), L[i][3], L[i][4]);
        }
        // The info payload holds the total size, 512, width, height, two 1s, the format, the level
        // count and the total again, followed by 17 offset slots.
        Wr info = new Wr().u64(total).u32(512).u32(w).u32(h).u32(1).u32(1).u32(f).u32(lv.length).u32(total);
        // Slots past the last level are written as zero.
        for (int i = 0; i < 17; i++) {
            info.u32(i < lv.length ? L[i][0] : 0);
        }
        // bh is a power of two, so its trailing zeros give its log2; e.g. 8 gives 3.
        info.u32(Integer.numberOfTrailingZeros(L[0][4])).u32(65543).u32(0);
        byte[] tail = new Wr().u64(0).u32(1).u32(1).u32(1).u32(0).bytes();
        // Four blocks follow in order: info (type 2), swizzled pixels (3), pixel format code (4)
        // and the fixed tail (5), with group ids 0 to 3.
        return new Wr().raw(new byte[0]).u32(16).u32(1).u32(1)
                .raw(buildBlock(2, 0, info.bytes()))
                .raw(buildBlock(3, 1, img))
                .raw(buildBlock(4, 2, new Wr().u32(pf).bytes()))
                .raw(buildBlock(5, 3, tail)).bytes();
    }

    // ---- DDS -> .xtx ---------------------------------------------------

    /** Converts a DDS (BC1/2/3 or uncompressed 24/32-bit) to a mipmapped, swizzled .xtx. */
    static byte[] ddsToXtx(byte[] b) throws IOException {
        // The data must hold at least the 128-byte header and start with the magic word compared
        // at offset 0.
        if (b.length < 128 || le32(b, 0) != 0x20534444) {
            throw new IOException("");
        }
        // Header words are read at fixed offsets of the DDS layout; the masks are used only for
        // uncompressed data.
        int flags = le32(b, 8);
        int h = le32(b, 12);
        int w = le32(b, 16);
        int mips = le32(b, 28);
        int pff = le32(b, 80);
        int fourcc = le32(b, 84);
        int bits = le32(b, 88);
        int rm = le32(b, 92);
        int gm = le32(b, 96);
        int bm = le32(b, 100);
        int am = le32(b, 104);
        int caps2 = le32(b, 112);
        // Cube maps and volume textures are refused before any pixel data is read.
        if ((caps2 & 0x200) != 0 || (flags & 0x800000) != 0) {
            throw new IOException("cube / volume DDS not supported");
        }
        // The stored mip count is used only when flag 0x20000 is set, and the count is never below
        // 1.
        mips = Math.max(1, (flags & 0x20000) != 0 ? mips : 1);
        int format;
        int dataOff = 128;
        byte[] data;
        // Compressed data stays in b, so level slicing starts at offset 128.
        if ((pff & 4) != 0) {
            String fc = new String(new byte[] {(byte) fourcc, (byte) (fourcc >> 8),
                    (byte) (fourcc >> 16), (byte) (fourcc >> 24)}, StandardCharsets.ISO_8859_1);
            switch (fc) {
                case "DXT1":
                    format = BC1;
                    break;
                case "DXT2":
                case "DXT3":
                    format = BC2;
                    break;
                case "DXT4":
                case "DXT5":
                    format = BC3;
                    break;
                default:
                    throw new IOException("DDS fourcc " + fc + " not supported");
            }
            data = b;
        } else if ((pff & 0x40) != 0 && (bits == 24 || bits == 32)) {
            // Uncompressed RGB(A): normalize to an RGBA8 payload.
            format = RGBA8;
            int bpp = bits / 8;
            // Each channel must occupy a whole byte inside the pixel; e.g. 24-bit with R 0xff0000,
            // G 0xff00 and B 0xff gives lanes 2, 1 and 0, turning stored B,G,R into R,G,B,0xFF.
            int ri = mbyte(rm);
            int gi = mbyte(gm);
            int bi = mbyte(bm);
            // Alpha is taken only when the alpha flag is set and its mask is nonzero; otherwise
            // every pixel is made opaque.
            boolean al = (pff & 1) != 0 && am != 0;
            int ai = al ? mbyte(am) : 0;
            if (ri < 0 || gi < 0 || bi < 0 || ri >= bpp || gi >= bpp || bi >= bpp
                    || (al && (ai < 0 || ai >= bpp))) {
                throw new IOException("DDS masks not supported");
            }
            // Every pixel after the header is repacked, mips included, so level slicing starts at
            // 0 with 4 bytes per pixel; a partial trailing pixel is dropped.
            int n = (b.length - 128) / bpp;
            data = new byte[n * 4];
            dataOff = 0;
            for (int px = 0; px < n; px++) {
                int s = 128 + px * bpp;
                data[px * 4] = b[s + ri];
                data[px * 4 + 1] = b[s + gi];
                data[px * 4 + 2] = b[s + bi];
                data[px * 4 + 3] = al ? b[s + ai] : (byte) 0xff;
            }
        } else {
            throw new IOException("DDS pixel format flags 0x"
                    + Integer.toHexString(pff) + " / " + bits + " bits not supported");
        }
        int bp = bpb(format);
        int bs = bsz(format);
        List<byte[]> lv = new ArrayList<>();
        int o = dataOff;
        // Each level is ceil(w/bs)*ceil(h/bs)*bp bytes; e.g. a 100x60 BC3 level is 25*15*16 =
        // 6000. The loop keeps the levels that fit and stops at the first one that runs past the
        // data.
        for (int mip = 0; mip < mips; mip++) {
            int lw = Math.max(1, w >> mip);
            int lh = Math.max(1, h >> mip);
            long n = ((lw + bs - 1L) / bs) * ((lh + bs - 1L) / bs) * bp;
            if (o + n > data.length) {
                break;
            }
            lv.add(Arrays.copyOfRange(data, o, o + (int) n));
            o += (int) n;
        }
        // If even the top level is missing, there is nothing to build.
        if (lv.isEmpty()) {
            throw new IOException("DDS data truncated");
        }
        return xtxBuild(lv.toArray(new byte[0][]), w, h, format, -1);
    }

    /** The byte lane (0..3) for a DDS bit mask, or -1 if it is not a whole byte. */
    private static int mbyte(int m) {
        // Lanes follow little-endian order, so mask 0xff00 means byte 1; masks that span lanes or
        // cover part of a byte give -1, which ddsToXtx rejects.
        return m == 0xff ? 0 : m == 0xff00 ? 1 : m == 0xff0000 ? 2 : m == ((int) 0xff000000L) ? 3 : -1;
    }

    // ---- TGA decode (straight ARGB) ------------------------------------

    /** Decodes a TGA to straight-alpha RGBA8; its width and height go to {@code wh}. */
    static byte[] tgaDecode(byte[] b, int[] wh) throws IOException {
        // Any read past b surfaces as ArrayIndexOutOfBoundsException and becomes the truncation
        // IOException below.
        try {
            int idl = b[0] & 0xff;
            int cmt = b[1] & 0xff;
            int it = b[2] & 0xff;
            int c0 = (b[3] & 0xff) | ((b[4] & 0xff) << 8);
            int clen = (b[5] & 0xff) | ((b[6] & 0xff) << 8);
            int csz = b[7] & 0xff;
            int w = (b[12] & 0xff) | ((b[13] & 0xff) << 8);
            int h = (b[14] & 0xff) | ((b[15] & 0xff) << 8);
            int bpp = b[16] & 0xff;
            int desc = b[17] & 0xff;
            // The low three bits of the image type select color-mapped (1), true-color (2) or
            // grayscale (3); bit 3 marks run-length encoding.
            int base = it & 7;
            if ((base != 1 && base != 2 && base != 3) || w == 0 || h == 0) {
                throw new IOException("" + it + " not supported");
            }
            // Pixel data follows the 18-byte header, the image ID and any color map.
            int o = 18 + idl;
            int[] pal = null;
            if (cmt == 1) {
                // Palette entries are csz bits rounded up to whole bytes and are decoded like
                // pixels; e.g. 24-bit entries take 3 bytes each.
                int es = (csz + 7) / 8;
                pal = new int[clen];
                for (int i = 0; i < clen; i++) {
                    pal[i] = tgaPixel(b, o + i * es, csz, desc);
                }
                o += clen * es;
            }
            int ps = (bpp + 7) / 8;
            byte[] raw;
            // Checked in long with at least 4 bytes per pixel, so both the raw buffer and the RGBA
            // output fit in an int-sized array.
            if ((long) w * h * Math.max(4, ps) > Integer.MAX_VALUE) {
                throw new IOException("TGA image too large");
            }
            int n = w * h;
            if ((it & 8) != 0) {
                // Each packet header byte yields at most 128 pixels.
                if (n > (long) (b.length - o) * 128) {
                    throw new IOException("TGA data truncated");
                }
                raw = new byte[n * ps];
                for (int i = 0; i < raw.length; ) {
                    // A set high bit marks a run packet, one pixel value repeated (hd & 0x7f) + 1
                    // times; otherwise that many literal pixels follow.
                    int hd = b[o++] & 0xff;
                    int c = (hd & 0x7f) + 1;
                    if ((hd & 0x80) != 0) {
                        // Copies are clamped to raw.length, so a packet that spills past the image
                        // is cut off.
                        for (int j = 0; j < c && i < raw.length; j++) {
                            for (int q = 0; q < ps && i < raw.length; q++) {
                                raw[i++] = b[o + q];
                            }
                        }
                        o += ps;
                    } else {
                        int m = Math.min(c * ps, raw.length - i);
                        System.arraycopy(b, o, raw, i, m);
                        i += m;
                        o += c * ps;
                    }
                }
            } else {
                if (o + (long) n * ps > b.length) {
                    throw new IOException("TGA data truncated");
                }
                raw = Arrays.copyOfRange(b, o, o + n * ps);
            }
            // The output is RGBA bytes, top-left pixel first.
            byte[] out = new byte[n * 4];
            for (int i = 0; i < n; i++) {
                int s = i * ps;
                int q;
                if (base == 1) {
                    int v = (raw[s] & 0xff) | (ps > 1 ? (raw[s + 1] & 0xff) << 8 : 0);
                    int k = v - c0;
                    // Indices are offset by the first color-map entry c0; an out-of-range index or
                    // a missing map gives opaque black.
                    q = (pal != null && k >= 0 && k < pal.length) ? pal[k] : 0xff000000;
                } else if (base == 3) {
                    // Grayscale copies g into red, green and blue, with alpha from a second byte
                    // when pixels are 2 bytes wide.
                    int g = raw[s] & 0xff;
                    int a = ps > 1 ? (raw[s + 1] & 0xff) : 0xff;
                    q = (a << 24) | (g << 16) | (g << 8) | g;
                } else {
                    q = tgaPixel(raw, s, bpp, desc);
                }
                int y = i / w;
                int x = i % w;
                // Descriptor bit 0x10 marks right-to-left storage and a clear 0x20 marks bottom-up
                // storage; e.g. with h=4 and desc 0, the first stored row goes to output row 3.
                if ((desc & 0x10) != 0) {
                    x = w - 1 - x;
                }
                if ((desc & 0x20) == 0) {
                    y = h - 1 - y;
                }
                int d = (y * w + x) * 4;
                // q is 0xAARRGGBB; its bytes are written as R, G, B, A.
                out[d] = (byte) (q >> 16);
                out[d + 1] = (byte) (q >> 8);
                out[d + 2] = (byte) q;
                out[d + 3] = (byte) (q >>> 24);
            }
            wh[0] = w;
            wh[1] = h;
            return out;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("TGA data truncated");
        }
    }

    private static int tgaPixel(byte[] c, int o, int sz, int desc) throws IOException {
        // 5-bit channels expand to 8 bits by copying their top bits into the low bits: 31 becomes
        // 255 and 16 becomes 132.
        if (sz == 15 || sz == 16) {
            int v = (c[o] & 0xff) | ((c[o + 1] & 0xff) << 8);
            int r = (v >> 10) & 31;
            int g = (v >> 5) & 31;
            int bl = v & 31;
            // Alpha is opaque for 15-bit pixels, when the descriptor declares no alpha bits, or
            // when the top bit is set; otherwise it is fully transparent.
            int a = (sz == 15 || (desc & 15) == 0 || (v & 0x8000) != 0) ? 0xff : 0;
            return (a << 24) | ((r << 3) | (r >> 2)) << 16 | ((g << 3) | (g >> 2)) << 8
                    | ((bl << 3) | (bl >> 2));
        }
        // 24-bit and 32-bit pixels are stored B, G, R and then A for 32-bit; 24-bit pixels get
        // opaque alpha.
        if (sz == 24) {
            return (0xff << 24) | ((c[o + 2] & 0xff) << 16) | ((c[o + 1] & 0xff) << 8)
                    | (c[o] & 0xff);
        }
        if (sz == 32) {
            return ((c[o + 3] & 0xff) << 24) | ((c[o + 2] & 0xff) << 16)
                    | ((c[o + 1] & 0xff) << 8) | (c[o] & 0xff);
        }
        throw new IOException("TGA pixel size " + sz + " not supported");
    }

    // ---- per-file conversion ---------------------------------------------

    static boolean isTexture(String name) {
        // Upper-casing with Locale.ROOT makes the suffix tests case-insensitive whatever the
        // default locale is.
        String u = name.toUpperCase(Locale.ROOT);
        return u.endsWith("") || u.endsWith(".PNG") || u.endsWith(".JPG") || u.endsWith("");
    }

    /** Converts a texture's data to .xtx data; {@code null} = keep it as is. */
    static byte[] toSwitchTexture(String name, byte[] d, ImageDecoder img, int[] kind)
            throws IOException {
        // Returns null only for data already in the target format; kind[0] records the path taken
        // (0, 1 or 2) before any conversion step that may throw.
        if (d.length >= 4 && le32(d, 0) == 0x4E764644) {
            kind[0] = 0; // already in the target format
            return null;
        }
        if (d.length >= 4 && le32(d, 0) == 0x20534444) {
            kind[0] = 1; // DDS
            return ddsToXtx(d);
        }
        kind[0] = 2; // other image (TGA / PNG / JPEG)
        // The signature checks read the leading bytes, so the content decides the decoder even
        // when the name suggests otherwise.
        boolean png = d.length >= 8 && (d[0] & 0xff) == 0x89 && d[1] == 0x50 && d[2] == 0x4E
                && d[3] == 0x47;
        boolean jpg = d.length >= 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8
                && (d[2] & 0xff) == 0xff;
        byte[] px;
        int w;
        int h;
        // The TGA decoder is used when the name test passes and the bytes carry neither signature;
        // otherwise the ImageDecoder is used.
        if (name.toUpperCase(Locale.ROOT).endsWith("") && !png && !jpg) {
            int[] wh = new int[2];
            px = tgaDecode(d, wh);
            w = wh[0];
            h = wh[1];
        } else {
            // Without a decoder, or when it returns null, the image counts as undecodable.
            int[] p = img == null ? null : img.decode(d);
            if (p == null) {
                throw new IOException("image not decodable");
            }
            w = p[0];
            h = p[1];
            // ImageDecoder returns {width, height, ARGB...}, so the pixels are reordered into RGBA
            // bytes.
            px = new byte[w * h * 4];
            for (int i = 0; i < w * h; i++) {
                int c = p[2 + i];
                px[i * 4] = (byte) (c >> 16);
                px[i * 4 + 1] = (byte) (c >> 8);
                px[i * 4 + 2] = (byte) c;
                px[i * 4 + 3] = (byte) (c >>> 24);
            }
        }
        // Decoded images get a single level, and the format code depends on whether any pixel has
        // alpha below 0xFF.
        return xtxBuild(new byte[][] {px}, w, h, RGBA8, -1);
    }

    static String slug(String s) {
        String u = s.toUpperCase(Locale.ROOT).replaceAll("", "_");
        // Leading and trailing underscores are trimmed, the result is capped at 40 characters, and
        // an empty result becomes MOD.
        int a = 0;
        int e = u.length();
        while (a < e && u.charAt(a) == '_') {
            a++;
        }
        while (e > a && u.charAt(e - 1) == '_') {
            e--;
        }
        u = u.substring(a, e);
        if (u.length() > 40) {
            u = u.substring(0, 40);
        }
        return u.isEmpty() ? "MOD" : u;
    }

    /** The pack name for the mod at {@code slot}, from its title or file name. */
    static String packName(int slot, Info info, File mod) {
        // Falls back to the file's name when the header title is empty; the slot and the slug form
        // the pack name.
        String t = info.title.isEmpty() ? mod.getName().replaceFirst("", "") : info.title;
        return String.format(Locale.ROOT, "", slot, slug(t));
    }

    // ---- driver ---------------------------------------------------------

    /** Result of one conversion. */
    static final class Result {
        /**
         * files counts entries written with data, textures counts textures processed without
         * error, converted counts those replaced by xtx data, deleted counts the appended delete
         * entries, and failed holds the path and message of each texture kept as stored.
         */
        int files;
        int textures;
        int converted;
        int deleted;
        String pack;
        final List<String> failed = new ArrayList<>();
    }

    /**
     * Converts {@code mod} into a pack under {@code outDir}/PAKS: a data container and its
     * manifest. Textures are converted where possible, other files are copied as stored,
     * and deletions become type-0 delete entries.
     */
    static Result convert(File mod, File outDir, int slot, ImageDecoder img) throws IOException {
        Result res = new Result();
        try (RandomAccessFile in = new RandomAccessFile(mod, "")) {
            byte[] head = new byte[(int) Math.min(in.length(), 65536)];
            in.readFully(head);
            Info info = readInfo(head);
            // The manifest must start after the data start and inside the file; it is read from
            // offMan to the end of the file.
            if (info.offMan <= info.offData || info.offMan > in.length()) {
                throw new IOException("bad .MOD offsets");
            }
            byte[] man = new byte[(int) (in.length() - info.offMan)];
            in.seek(info.offMan);
            in.readFully(man);
            List<Entry> ents;
            // Rd's index exceptions from a short manifest become an IOException.
            try {
                ents = manRead(man);
            } catch (IndexOutOfBoundsException e) {
                throw new IOException("truncated .MOD manifest");
            }

            File pdir = new File(outDir, "PAKS");
            if (!pdir.isDirectory() && !pdir.mkdirs()) {
                throw new IOException("cannot create " + pdir);
            }
            // Build under one pair of names, then rename into place.
            res.pack = packName(slot, info, mod);
            File pak = new File(pdir, res.pack + "");
            File manf = new File(pdir, res.pack + "");
            List<Entry> out = new ArrayList<>();
            // pos tracks where the next record starts, just past the 8-byte container header at
            // first.
            long pos = 8;
            long largest = 0;
            // 8-byte header (patched below), then per entry u32 size, u32 stored size and the data.
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(pak), 65536)) {
                os.write(new byte[8]);
                byte[] hdr = new byte[8];
                int[] kind = new int[1];
                for (Entry e : ents) {
                    // Type 7 entries and entries with zero offset and size carry no data, so they
                    // keep a zero location; only type 7 keeps its crc.
                    if (e.type == 7 || (e.off == 0 && e.size == 0)) {
                        out.add(new Entry(e.dir, e.name, e.type, 0, 0,
                                e.type == 7 ? e.crc : 0, e.ft));
                        continue;
                    }
                    // Each source record starts with a u32 uncompressed length and a u32
                    // compressed length; a compressed length of 0 means the data is stored plain.
                    in.seek(info.offData + e.off);
                    in.readFully(hdr);
                    long dl = le32(hdr, 0) & 0xFFFFFFFFL;
                    long cl = le32(hdr, 4) & 0xFFFFFFFFL;
                    int crc = e.crc;
                    long stored = cl != 0 ? cl : dl;
                    // The stored size must fit in an array and lie within the rest of the file
                    // before the buffer is allocated.
                    if (stored > Integer.MAX_VALUE
                            || stored > in.length() - in.getFilePointer()) {
                        throw new IOException("truncated .MOD data");
                    }
                    byte[] raw = new byte[(int) stored];
                    in.readFully(raw);
                    byte[] outBytes = null;
                    if (isTexture(e.name)) {
                        try {
                            // Inflation happens only when cl is nonzero and differs from dl;
                            // otherwise the bytes are already plain.
                            byte[] plain = (cl != 0 && cl != dl) ? inflate(raw, (int) dl) : raw;
                            byte[] conv = toSwitchTexture(e.name, plain, img, kind);
                            res.textures++;
                            if (conv != null) {
                                outBytes = conv;
                                res.converted++;
                            }
                        } catch (IOException | RuntimeException ex) {
                            // A failure leaves outBytes null, so the original bytes and crc are
                            // copied through and the path is recorded in failed.
                            res.failed.add(e.dir + e.name + ": " + ex.getMessage());
                        }
                    }
                    // A converted texture is written uncompressed: dl and cl both become its
                    // length and the crc is recomputed over the new bytes. Any other record passes
                    // through still compressed if it was.
                    if (outBytes != null) {
                        dl = outBytes.length;
                        cl = dl;
                        CRC32 c = new CRC32();
                        c.update(outBytes);
                        crc = (int) c.getValue();
                    } else {
                        outBytes = raw;
                    }
                    // The entry points at the record's length header, not its data, and records
                    // the uncompressed length.
                    out.add(new Entry(e.dir, e.name, e.type, pos, dl, crc, e.ft));
                    os.write(new Wr().u32(dl).u32(cl).bytes());
                    os.write(outBytes);
                    pos += 8 + outBytes.length;
                    // largest is the biggest stored size among the data records and is written
                    // into the container header.
                    largest = Math.max(largest, cl != 0 ? cl : dl);
                    res.files++;
                }
            }
            for (String del : info.deletes) {
                // Paths are normalized to forward slashes and upper case and split at the last
                // slash; e.g. media/Foo\bar.dat gives dir MEDIA/FOO/ and name BAR.DAT, and a bare
                // name gets dir /.
                String u = del.replace('\\', '/').toUpperCase(Locale.ROOT);
                int k = u.lastIndexOf('/');
                out.add(new Entry((k >= 0 ? u.substring(0, k) : "") + "/", u.substring(k + 1),
                        0, 0, 0, 0, 0));
                res.deleted++;
            }
            // Patch the container header: the largest stored size, then the file hash.
            try (RandomAccessFile f = new RandomAccessFile(pak, "")) {
                // largest goes at offset 0 and offset 4 is zeroed first; pakHash's loop skips
                // offsets 0..7, and its result is then stored at 4.
                f.seek(0);
                f.write(new Wr().u32(largest).u32(0).bytes());
                int h = pakHash(f);
                f.seek(4);
                f.write(new Wr().u32(h).bytes());
            }
            try (OutputStream os = new FileOutputStream(manf)) {
                // The manifest root is MEDIA/, and out holds the data entries in source order
                // followed by the delete entries.
                os.write(manWrite("MEDIA/", out));
            }
            // Clear the targets so the renames can succeed.
            File pakF = new File(pdir, res.pack + "");
            File manF = new File(pdir, res.pack + "");
            pakF.delete();
            manF.delete();
            // The manifest is renamed first; if that fails, the container rename is not attempted.
            if (!manf.renameTo(manF) || !pak.renameTo(pakF)) {
                throw new IOException("cannot rename the pack in " + pdir);
            }
        }
        return res;
    }

    /** Inflates a zlib buffer to its known decompressed size. */
    static byte[] inflate(byte[] z, int size) throws IOException {
        // Negative sizes are refused.
        if (size < 0) {
            throw new IOException("zlib size out of range");
        }
        Inflater inf = new Inflater();
        inf.setInput(z);
        // Grow the output as data actually inflates, up to the known size.
        byte[] o = new byte[(int) Math.min(size, Math.max(65536L, (long) z.length * 4))];
        int n = 0;
        try {
            // Stops at the expected size, at stream end, or when inflation stalls for input or a
            // dictionary; output past size is not read, and size 0 returns an empty array.
            while (n < size && !inf.finished()) {
                if (n == o.length) {
                    o = Arrays.copyOf(o, (int) Math.min(size, (long) o.length * 2));
                }
                int k = inf.inflate(o, n, o.length - n);
                if (k == 0 && (inf.needsInput() || inf.needsDictionary())) {
                    break;
                }
                n += k;
            }
        } catch (DataFormatException e) {
            throw new IOException("");
        } finally {
            // end releases the Inflater's native memory on every path.
            inf.end();
        }
        // Because the buffer never grows past size, a full read means o.length equals size
        // exactly.
        if (n != size) {
            throw new IOException("zlib data short");
        }
        return o;
    }
}
