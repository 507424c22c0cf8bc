package org.fensalin.ChumashTargum;

import android.content.res.AssetManager;

public class UnCompress {
	private static final int COUNT_BITS = 3;
	private static final int COMPRESSED_HEADER_ST_LenHigh = 0;
	private static final int COMPRESSED_HEADER_ST_LenLow = 1;
	private static final int COMPRESSED_HEADER_ST_RealStrLenHigh = 2;
	private static final int COMPRESSED_HEADER_ST_RealStrLenLow = 3;
	private static final int COMPRESSED_HEADER_ST_sizeof = 4;

	static final int MOREH_FENSALIN_RESOURCES_IN_1 = 51;
	static final int MOREH_FENSALIN_RESOURCES_IN_3 = 17;
	static final int MOREH_FENSALIN_RESOURCES_IN_1_AND_3 = 68;

	private static final int FLAG_NEED_HEBREW_SUPPORT =	0x00000001;
	private static final int FLAG_SIE_BOOK =			0x00010000;
	private static final int FLAG_HOLIDAY_GUIDE =		0x00020000;
	private static final int FLAG_BOOK_TYPE_MASK =		0xFF000000;
	private static final int FLAG_BOOK_RAMBAM_1 =		0x02000000;
	private static final int FLAG_BOOK_RAMBAM_3 =		0x03000000;
	private static final int FLAG_BOOK_HAYOM =			0x01000000;
	private static final int FLAG_BOOK_TANYA =			0x04000000;
	private static final int FLAG_BOOK_MOREH_FENSALIN =	0x09000000;
	private static final int FLAG_BOOK_TANYA_MASK =		0xF7000000;

	private static final int TOC_TREE_ID = 0;

	private static final int UNCOMPRESS_ERR_INVALID_VALUE = 3;
	private static final int UNCOMPRESS_ERR_NO_HANDLE = 4;
	private static final int UNCOMPRESS_ERR_INCONSISTANT = 5;
	private static final int UNCOMPRESS_ERR_NO_MEMORY = 2;

	private int b_offset;
	private int b_len;
	private int b_RealStrLen;
	private static int err;
	private byte[] pOut;

	public UnCompress() {
		err = 0;
		pOut = null;
	}

	// The Main decompression content, based on LZSS algorithm
	private int UnCompressMain(byte[] pIn) {
		if ((b_RealStrLen == 0) || (pIn == null))
			return UNCOMPRESS_ERR_NO_HANDLE;
		// Two spare bytes past the real length; the first of them receives the terminating 0.
		pOut = new byte[b_RealStrLen+2];
		if (pOut == null)
			return UNCOMPRESS_ERR_NO_MEMORY;
		
		int pOutIndex = 0, pRealBufferEnd = pOut.length-2;
		int pInIndex = b_offset, pInEnd = pInIndex+b_len;

		while ((pOutIndex < pRealBufferEnd) && (pInIndex < pInEnd)) {
			int Word0 = pIn[pInIndex++] & 0xFF;
			// Values 1 to 8 are a literal-run count; 0 and 9 to 127 fall through and are written
			// as they are.
			if (Word0 <= (1<<COUNT_BITS)  &&  Word0 > 0) {
				// Word0 here holds the count of uncompressed bytes.
				// Simply duplicate the given number of uncompressed
				// bytes to our new buffer

				while (pOutIndex<pRealBufferEnd  &&  Word0-- != 0)
					pOut[pOutIndex++] = pIn[pInIndex++];

			} else if (Word0 < 128) {
				// pure ASCII characters that did not need decompression
				pOut[pOutIndex++] = (byte) Word0;

			} else if (Word0 >= 192) {
				// a space followed by a character packed into one byte
				//   First byte, output is always 20 (ASCII space) 
				//   Second byte, output is Word0 with the high bit cleared (40-7F)
				pOut[pOutIndex++] = 0x20;
				// When the space fills the last slot, the packed character is dropped.
				if (pOutIndex < pRealBufferEnd)
					pOut[pOutIndex++] = (byte) (Word0 ^ 0x80);

			} else {
				// case of 128<=x<192
				// Strings to decompress, based on the LZSS algorithm

				int WordLen;
				int Word1 = pIn[pInIndex++] & 0xFF;
				WordLen = Word0 << 8;
				WordLen += Word1;
				// Example: bytes 0x85 0x2B give 0x852B; the mask leaves 0x052B (1323), so the
				// offset is 1323>>3 = 165 and the count is (1323&7)+3 = 6 bytes.
				int nLookBackOffset = WordLen & 0x3FFF;	// low 14 bits hold the look-back offset and count
				nLookBackOffset >>= COUNT_BITS;		// shift-off lower bits for the pure offset (divide by 8)
				WordLen &= (1 << COUNT_BITS) - 1;	// get lower bits, the count of bytes to use
				WordLen += 3;						// minimum match length
				while ((pOutIndex < pRealBufferEnd) && (WordLen-- != 0)) {
					// Copies one byte at a time, so an offset shorter than the match repeats bytes
					// written earlier in this same loop.
					pOut[pOutIndex] = pOut[pOutIndex-nLookBackOffset];
					pOutIndex++;
				}
			}
		}

		// The output must fill exactly b_RealStrLen bytes; input that runs out early is reported
		// as inconsistent.
		if (pOutIndex != pRealBufferEnd)
			return UNCOMPRESS_ERR_INCONSISTANT;

		pOut[pOutIndex] = 0;
		return 0;
	}

	// Once we have the string, check the compression params
	// and hand it off to Main.
	private void UnCompressStrFromBuf(byte[] pStrStart, int offset, int len, int stridx) {

		if (stridx < 0 || len <= COMPRESSED_HEADER_ST_sizeof)
			err = UNCOMPRESS_ERR_INVALID_VALUE;

		while (len > COMPRESSED_HEADER_ST_sizeof) {
			// Each entry has a 4-byte header, a big-endian compressed length and then a big-endian
			// decompressed length, followed by the data. A zero length ends the list with an
			// invalid-value error.
			b_len = ((pStrStart[offset + COMPRESSED_HEADER_ST_LenHigh]&0xFF) << 8) +
					(pStrStart[offset + COMPRESSED_HEADER_ST_LenLow]&0xFF);
			if (b_len == 0)
				break;

			// SIE books always decode the entry at the given offset, whatever stridx is.
			if ((MyResources.book_info_flag & FLAG_SIE_BOOK) != FLAG_SIE_BOOK) {
				if (stridx-- > 0) {
					offset += (b_len + COMPRESSED_HEADER_ST_sizeof);
					len    -= (b_len + COMPRESSED_HEADER_ST_sizeof);
					continue;
				}	
			}

			b_offset = offset + COMPRESSED_HEADER_ST_sizeof;
			b_RealStrLen = ((pStrStart[offset + COMPRESSED_HEADER_ST_RealStrLenHigh]&0xFF) << 8) +
					(pStrStart[offset + COMPRESSED_HEADER_ST_RealStrLenLow]&0xFF);
			err = UnCompressMain(pStrStart);
			return;
		}
		err = UNCOMPRESS_ERR_INVALID_VALUE;
		return;
	}
	
	// Morah Fensalin is actually 3 back-to-back, so find where
	// it belongs and read that resource
	private byte[] UnCompressStrFromResourceMorehFensalinPart(AssetManager assets, int idx, int stridx) {
		// Part files are named by the decimal idx+1.
		byte[] compressedStr = util.readFile(assets, ""+(idx+1));
		if (compressedStr == null)
			return null;

		// The leading 32-bit value is taken as the length of the entry area that follows it.
		int compressedBuffLen = MyResources.readUint32(compressedStr, TOC_TREE_ID);
		UnCompressStrFromBuf(compressedStr, COMPRESSED_HEADER_ST_sizeof, compressedBuffLen, 0);
		if (err != 0)
			return null;

		byte[] uncompressedStr = pOut;
		int tocIndex = 0;
		while (stridx-- > 0) {
			// The decompressed part is a run of strings, each one a length byte followed by that
			// many bytes.
			int len = (uncompressedStr[tocIndex] & 0xFF) + 1;
			tocIndex += len;
		}
		int len = uncompressedStr[tocIndex] & 0xFF;
		byte[] s = new byte[len+1];
		tocIndex++;
		util.memcpy(s, uncompressedStr, tocIndex, len);
		s[len] = 0;

		return s;
	}	

	private byte[] UnCompressStrFromResource_MorehFensalin(AssetManager assets, int location) {
		// Locations run 1..1017. Example: location 400 reads string 19 of part 36, then string 0
		// of parts 3 and 71, which are files 37, 4 and 72.
		if ((location-1 < 0) || (location-1 >= 1017)) {
			err = UNCOMPRESS_ERR_INVALID_VALUE;
			return null;
		}

		byte[] uncompressedStr = UnCompressStrFromResourceMorehFensalinPart(assets,
				((location-1)/20)+MOREH_FENSALIN_RESOURCES_IN_3,
				(location-1)%20);
		if (uncompressedStr == null)
			return null;

		byte[] uncompressedStr2 = UnCompressStrFromResourceMorehFensalinPart(assets,
				(((location-1)%339)/20),
				((location-1)%339)%20);
		if (uncompressedStr2 == null)
			return null;

		byte[] uncompressedStr3 = UnCompressStrFromResourceMorehFensalinPart(assets,
				(((location-1)%339)/20)+MOREH_FENSALIN_RESOURCES_IN_1_AND_3,
				((location-1)%339)%20);
		if (uncompressedStr3 == null)
			return null;

		// The piece from parts 0-16 goes first, then the one from parts 17-67, then the one from
		// parts 68 and up.
		byte[] str = CustomField.strcpy_3(uncompressedStr2, uncompressedStr, uncompressedStr3);
		if (str == null && err != 0)
			err = UNCOMPRESS_ERR_NO_MEMORY;

		return str;
	}	

	// Determine which book to load and which index has the string we need.
	// Perform some basic error checking too.
	// Read from resource, order/unpack the data and hand it off to Main.
	public byte[] UnCompressStrFromResource(AssetManager assets, int location) {
		int cmp_area = MyResources.book_info_flag & FLAG_BOOK_TYPE_MASK;
		int idx = 0;
		int stridx = 0;

		if (cmp_area == FLAG_BOOK_MOREH_FENSALIN)
			return UnCompressStrFromResource_MorehFensalin(assets,location);

		if (location-1 < 0)
			return null;

		// Standard Books
		if (location-1 == 0xFFFE) {
			idx = 0;
			stridx = 0;
		} else if (cmp_area == FLAG_BOOK_RAMBAM_1) {
			if (location-1 == -1) {
				idx = 0;
				stridx = 0;
			} else {
				// Fifteen strings per file, starting at file 1: location 31 gives file 3, string
				// 0.
				idx = ((location-1)/15)+1;
				stridx = (location-1)%15;
			}
		} else if (cmp_area == FLAG_BOOK_RAMBAM_3) {
			if (location-1 == -1) {
				idx = 0;
				stridx = 0;
			} else {
				// Five strings per file, starting at file 1.
				idx = ((location-1)/5)+1;
				stridx = (location-1)%5;
			}
		} else if (cmp_area == FLAG_BOOK_HAYOM) {
			// The low byte picks the string and the next byte picks the file; file 0 is sent to
			// the special entry.
			stridx = (location-1)&0xFF;
			idx = ((location-1)>>8)&0xFF;
			if (idx == 0)
				location = 0xFFFE+1;	// read the special entry of file 0
		} else if ( cmp_area != 0  && (cmp_area & ~FLAG_BOOK_TANYA_MASK) == 0) {
			if (location-1 == -1) {
				idx = 0;
				stridx=0;
			} else {
				// Bit 12 selects the second set, and only the Tanya type shifts files for it.
				boolean need_2nd_one = ((location-1) & 0x1000) != 0;
				if ((MyResources.book_info_flag & FLAG_NEED_HEBREW_SUPPORT) == 1) {
					// One file per chapter, taken from bits 8-11; the second set starts twelve
					// files later.
					idx = (((location-1)>>8)&0xF);
					if (need_2nd_one && cmp_area == FLAG_BOOK_TANYA)
						idx += 12;
					stridx=(location-1)&0xFF;
				} else {
					// Three files per chapter, 11 strings each: location-1 0x0215 gives file 5,
					// string 10.
					idx = (((((location-1)>>8)&0xF)-1)*3)+1;
					int tanyaIdx = (location-1)&0xFF;
					if (need_2nd_one && cmp_area == FLAG_BOOK_TANYA)
						idx += 36;
					idx += (tanyaIdx / 11);
					stridx = (tanyaIdx % 11);
				}
			}
		} else if ((MyResources.book_info_flag & FLAG_HOLIDAY_GUIDE) == FLAG_HOLIDAY_GUIDE || (MyResources.book_info_flag & FLAG_SIE_BOOK) == FLAG_SIE_BOOK) {
			// The location itself names the file, and its first entry is read.
			idx = location;
		} else {
			// Thirty strings per file, starting at file 1: location 31 gives file 2, string 0.
			idx = (location-1)/30;
			stridx = (location-1)%30;
			idx++;
		}
		
		byte[] compressedStr = util.readFile(assets, ""+idx);
		if (compressedStr == null)
			return null;

		// The special entry 0xFFFE has its table at byte 8 of file 0, not byte 0.
		int tocOffset = (location-1 == 0xFFFE)?8:TOC_TREE_ID;
		int compressedStrBuflen = MyResources.readUint32(compressedStr, tocOffset);
		UnCompressStrFromBuf(compressedStr, tocOffset + COMPRESSED_HEADER_ST_sizeof,
			compressedStrBuflen, stridx);
		if (err != 0)
			return null;

		return pOut;
	}
}	// UnCompress
