package org.draterio.pckeyboard.ginger;

/**
 * This class stores miscellaneous values that are commonly used by different
 * parts of the project
 */
public class GingerConst
{
	
	/**
	 * Compile-time constants: code reading them has the values inlined, so a change needs every
	 * user rebuilt.
	 */
	public static final String	API_KEY						= "YOUR_API_KEY";
	
	public static final boolean	INCLUDE_CHIENSE				= true;
	public static final boolean	CHINESE_AS_DEFAULT			= false;
	
	public static final boolean	ENABLE_EMOJI_PANEL			= true;
	public static final boolean	SHOW_EMOJI_ON_LEFT_SIDE_KEYBORAD	= true;

    public static final boolean SHOW_HINTS_ON_EN_KB = true;
    public static final boolean KB_4_ROWS_ONLY = true;
    public static final boolean SHOW_POPUP_ON_WHITESPACE_KEY = false;
}
