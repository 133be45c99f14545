package net.zenlarel.scutgpen.lib;

/** 
 * Interface to the native handwriting recognition library.
 */
public class gPenLib {
	
	// code support gb2312 template
	public final static int GPEN_CODE_GBK = 0x0001;
	// code support unicode template
	public final static int GPEN_CODE_UNICODE = 0x0000;
	// half space upper case English
	public final static int GPEN_TR_UPPERCASE_SC = 0x0001;
	// full space upper case English
	public final static int GPEN_TR_UPPERCASE_DC = 0x0002;
	// half space lower case English
	public final static int GPEN_TR_LOWERCASE_SC 			= 0x0004;
	// full space lower case English
	public final static int GPEN_TR_LOWERCASE_DC 		= 0x0008;
	// half space number
	public final static int GPEN_TR_NUMBER_SC 			= 0x0010;
	// full space number
	public final static int GPEN_TR_NUMBER_DC 			= 0x0020;
	// half space punctuation
	public final static int GPEN_TR_PUNCTUATION_SC 		= 0x0040;
	// full space punctuation
	public final static int GPEN_TR_PUNCTUATION_DC 		= 0x0080;
	// gesture
	public final static int GPEN_TR_GESTURE 				= 0x0100;
	// Chinese Character
	public final static int GPEN_TR_CHINESE_CHAR           = 0x0400;
	/**
	 * 0x0510 = NUMBER_SC 0x0010 | GESTURE 0x0100 | CHINESE_CHAR 0x0400.
	 */
	public final static int GPEN_TR_DEFAULT 				= 0x0510;
	/**
	 * 0x0155 = all half-space flags (0x01|0x04|0x10|0x40 = 0x55) | GESTURE 0x0100.
	 */
	public final static int GPEN_TR_OTHER_SC 				= 0x0155;
	/**
	 * 0x01AA = all full-space flags (0x02|0x08|0x20|0x80 = 0xAA) | GESTURE 0x0100.
	 */
	public final static int GPEN_TR_OTHER_DC 				= 0x01AA; 
	/**
	 * 0x0555 = GPEN_TR_OTHER_SC | GPEN_TR_CHINESE_CHAR.
	 */
	public final static int GPEN_TR_ALLSC 				= 0x0555;
	/**
	 * 0x05AA = GPEN_TR_OTHER_DC | GPEN_TR_CHINESE_CHAR.
	 */
	public final static int GPEN_TR_ALLDC 				= 0x05AA;
	
	public final static int GPEN_VER_TRANDITIONAL = 0x0001;
	public final static int GPEN_VER_SIMPLIFIED = 0x0002; 
	/**
	 * 0x0003 is the bitwise OR of the traditional and simplified values.
	 */
	public final static int GPEN_VER_MIX = 0x0003; 
	/**
	 * Set the character set version
	 * @param version GPEN_VER_TRANDITIONAL, GPEN_VER_SIMPLIFIED or GPEN_VER_MIX
	 */
	public native int iSetVersion(int version);
	
	/**
	 * Recognize a character, treat points as arguments
	 * @param ptGrid the grid points of the character
	 * @param nNum the point numbers of the character
	 * @param nCode code mode GPEN_CODE_GBK GPEN_CODE_UNICODE
	 * @return the recognized candidates
	 */
	public native char[] iRecognize(int[] ptGrid, int nNum, int nCode, int outNum, float[] symbolScores);
	 
	/**
	 * Get candidate count
	 */
	public native int iGetCandidateCount();

	 /**
	  * Loads when the class is first initialized. If the library is missing, an
	  * UnsatisfiedLinkError is thrown before any native method can be called.
	  */
	 static
	{ 
	    System.loadLibrary("gpen_api_so");
	}
}
