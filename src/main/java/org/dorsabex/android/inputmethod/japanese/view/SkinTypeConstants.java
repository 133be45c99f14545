package org.dorsabex.android.inputmethod.japanese.view;

/**
 * Definitions of constants for skin colors. These constants technically can be instantiated,
 * but we use them as static classes for constants.
 */
public class SkinTypeConstants {

  public class ICS {
    /**
     * The shadow is black here, behind dark text on light keys. GINGER uses white.
     */
    protected static final int SHADOW_COLOR = 0xFF000000;
    /**
     * Alpha is 0, so this draws nothing whatever its RGB part holds.
     */
    public static final int TRANSPARENT = 0x00FFFFFF;
    public static final int SELECT_RECTANGLE_COLOR = 0xFF1EBED5;
    /**
     * Colors are 0xAARRGGBB. An alpha of 0x8C is 140 of 255, about 55% opacity, so this arrow is
     * half-transparent black.
     */
    public static final int DOWN_CANDIDATES_ARROW = 0x8C000000;
    public static final int CHARACTER_COLOR = 0xFF333333;
    public static final int FUNCTION_CHARACTER_COLOR = 0xFF2BA3B5;
    public static final int BOTTOM_RELEASED_COLOR = 0xFFE8E8E8;
    public static final int TOP_RELEASED_COLOR = 0xFFFFFFFF;

    // Border Color: rgb(187,187,187)
    public static final int BORDER_COLOR = 0xFFBBBBBB;

    // Bottom Pressed: rgb(222,222,222)
    public static final int BOTTOM_PRESSED_COLOR = 0xFFDEDEDE;

    // Top Pressed: rgb(212,212,212)
    public static final int TOP_PRESSED_COLOR = 0xFFD4D4D4;
  }
  /**
   * Same names as ICS, but with light text on dark keys.
   */
  public class GINGER {
    protected static final int SHADOW_COLOR = 0xFFFFFFFF;
    public static final int TRANSPARENT = 0x00FFFFFF;
    public static final int SELECT_RECTANGLE_COLOR = 0xFF1EBED5;
    public static final int DOWN_CANDIDATES_ARROW = 0x8C000000;
    public static final int CHARACTER_COLOR = 0xFFFFFFFF;
    public static final int FUNCTION_CHARACTER_COLOR = 0xFF33E5FF;
    public static final int BOTTOM_RELEASED_COLOR = 0xFF3E3E3E;
    public static final int TOP_RELEASED_COLOR = 0xFF595959;

    // Border Color: rgb(0,0,0)
    public static final int BORDER_COLOR =  0xFF000000;

    // Bottom Pressed: rgb(34,34,34)
    public static final int BOTTOM_PRESSED_COLOR =  0xFF222222;

    // Top Pressed: rgb(0,0,0)
    public static final int TOP_PRESSED_COLOR =  0xFF000000;
  }
}
