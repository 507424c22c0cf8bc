package org.fensalin.ChumashTargum;

import android.content.res.AssetManager;

// the main section of the book: its type flag and the number of its sections
public class MyResources {
	static int book_info_flag;
	static boolean isDateDriven;
	static boolean useRandom;
	int number_of_resources;

	// reads asset "0"; returns 0 when it could be read
	int init(AssetManager assets) {
		byte[] main = util.readFile(assets, "0");
		// Fewer than 8 bytes cannot hold the two header words.
		if (main == null || main.length < 8)
			return 1;
		book_info_flag = readUint32(main, 0);
		number_of_resources = readUint32(main, 4);
		// Only the top byte picks the type; for example, 0x0C000009 gives 0x0C000000, which is
		// date driven.
		switch (book_info_flag & ~0xFFFFFF) {
		case 0x01000000: case 0x02000000: case 0x03000000: case 0x04000000:
		case 0x05000000: case 0x06000000: case 0x08000000: case 0x09000000:
		case 0x0A000000: case 0x0B000000: case 0x0C000000: case 0x0D000000:
			isDateDriven = true;
			break;
		default:
			isDateDriven = false;
			break;
		}
		useRandom = !isDateDriven;
		return 0;
	}

	// big-endian
	static int readUint32(byte[] buf, int offset) {
		return ((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16)
				| ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
	}
}
