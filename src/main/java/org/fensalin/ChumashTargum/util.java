/*
 * C-style helpers for NUL-terminated char and byte buffers, plus a loader that reads a whole
 * Android asset into a byte array.
 */
package org.fensalin.ChumashTargum;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class util {
	/**
	 * Counts the elements before the first NUL; if there is none, indexing runs past the end and
	 * throws.
	 */
	public static int strlen(char[] s) { int i = 0; while(s[i] != '\0') ++i; return(i); }
	public static int strlen(byte[] s) { int i = 0; while(s[i] != '\0') ++i; return(i); }

	public static void bzero(char[] p, int i) { while(i-- > 0) p[i] = '\0'; }
	public static void bzero(byte[] p, int i) { while(i-- > 0) p[i] = 0; }

	/**
	 * Copies src[ofs..ofs+len) into dst starting at 0, e.g. ofs 2, len 3 fills dst[0..2].
	 */
	public static void memcpy(byte[] dst, byte[] src, int ofs, int len)
	{
		for(int i = 0; i < len; i++) dst[i] = src[ofs + i];
	}

	public static void memcpy(char[] dst, char[] src, int len)
	{
		while((len--) > 0) dst[len] = src[len];
	}
	/**
	 * The offset applies to dst here, and copying runs from the last element down.
	 */
	public static void memcpy(char[] dst, int ofs, char[] src, int len)
	{
		while((len--) > 0) dst[ofs + len] = src[len];
	}
	public static void memcpy(byte[] dst, int ofs, byte[] src, int len)
	{
		while((len--) > 0) dst[ofs + len] = src[len];
	}

	public static byte[] readFile(AssetManager assets, String fname) {
		InputStream is = null;
		byte[] ret = null;

		try {
			is = assets.open(fname);
			if(is == null)
				return(null);

			// skip to the end to learn the asset's length, then reopen it to read the contents
			long len = is.skip(Integer.MAX_VALUE);
			// An empty asset leaves ret null.
			if(len > 0) {
				is.close();
				if((is = assets.open(fname)) == null)
					return(null);

				ret = new byte[(int)len];
				if(is.read(ret) <= 0)
					ret = null;
			}
			is.close();
		} catch (IOException e) {
			// Any I/O failure also yields null.
			ret = null;
			if(is != null) {
				try {
					is.close();
				} catch(IOException x) {
					;
				}
			}
		}

		return(ret);
	}
}
