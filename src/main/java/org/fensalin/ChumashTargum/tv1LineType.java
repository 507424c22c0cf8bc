package org.fensalin.ChumashTargum;

// one laid-out line of a TreeView or a CustomField
class tv1LineType {
	int id;
	/**
	 * CustomField never sets lineVisibleID.
	 */
	int flag;
	int len;
	int offset;
	int left;
	int pixelWidth;
	int pixelHeight;
	int lineVisibleID;
}
