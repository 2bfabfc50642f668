/*
 * Holds the shared color table that drawing code reads by index, such as ListMenu using slots 7,
 * 8, 23, 24 and 62. The static initializer fills the default table before anything reads it.
 * setMode replaces the table, then builds a fresh Theme with the matching adjustment, padding and
 * the old enabled flag, and installs it through ScreenManager. Readers use whatever array is
 * current, so new colors show on the next paint.
 */
package unnamed;

public final class ThemePalette {

    // theme color palette
    private static int mode = 0; // 0 = default palette, 1 and 2 = alternate palettes
    /**
     * setMode replaces the whole array rather than editing it, and callers index it directly, so
     * every table must keep the same length and slot order.
     */
    public static int[] palette = null;

    static {
	// Runs at class load, so palette is never null when first read.
	initDefaultPalette();
    }

    public static int getMode() {
	return mode;
    }

    public static void setMode(int m) {
	// A non-negative m is reduced to 0, 1 or 2, so 4 gives 1; a negative m leaves a negative mode
	// that matches no branch below, so the previous table stays.
	mode = m % 3;
	Theme theme = ScreenManager.getTheme();
	boolean wasOn = theme.isEnabled();
	theme = new Theme();
	if (mode == 0) {
	    initDefaultPalette();
	} else if (mode == 1) {
	    palette = new int[] { 855568, 5329233, 11711154, 7039851, 7039851, 3044255, 10868211, 0, 5329233,
		    10132122, 3355443, 2236962, 864850, 5263440, 2236962, 2829099, 5263440, 862532, 1590897,
		    1644825, 2434341, 2048093, 2048093, 5789527, 2631720, 0, 11574, 931414, 7042169, 5201766,
		    4662276, 7039851, 6845561, 6058871, 5271157, 5073782, 1710618, 3026478, 2048093, 1842204,
		    2236962, 1842204, 2236962, 0, 0, 0, 0, 1842204, 1842204, 0, 0, 7951878, 7951878, 6052956,
		    10980155, 0, 1842204, 7039851, 5066061, 3026478, 1842204, 1842204, 864850, 2048093, 2048093,
		    0, 0, 2763306, 3026478, 1842204, 1842204, 1842204, 2368291, 5592405, 2368291, 5263440,
		    3158064, 2960685, 2960685, 2631720, 1973790, 3026478 };
	    theme.applyAltPalette();
	} else if (mode == 2) {
	    palette = new int[] { 16777215, 0, 16777215, 15115183, 16777215, 3044255, 10868211, 16770030, 0,
		    16777215, 7697781, 16119537, 12272742, 0, 16777215, 10132122, 0, 11618921, 6134729,
		    16777215, 10132122, 13128308, 13128308, 529697, 16092596, 16777215, 11750505, 8932962,
		    15135995, 13600158, 9585708, 0, 16630484, 16630484, 16630484, 16630484, 14473694, 12366276,
		    12148089, 14013909, 16777215, 14013909, 16119537, 14735333, 14735333, 6109033, 11059917,
		    14114184, 14114184, 8012396, 16733324, 16745652, 16745652, 16777215, 15378432, 14735333,
		    15445699, 16777215, 11750505, 15511235, 14179207, 14179207, 14505352, 12148089, 12148089,
		    1736390, 1736390, 13801893, 11750505, 15511235, 14179207, 14179207, 16042969, 12277111,
		    16042969, 0, 16382457, 14474462, 14474462, 13619153, 10132122, 15592941 };
	    theme.adjustColors();
	}
	// Padding and the enabled flag are set before the theme is handed to ScreenManager, so it is
	// complete when installed.
	theme.setPadding(UserSettings.getInstance().padding);
	theme.setEnabled(wasOn);
	ScreenManager.setTheme(theme);
    }

    /**
     * setMode also calls this for mode 0, so switching back allocates a new default table.
     */
    private static void initDefaultPalette() {
	palette = new int[] { 16777215, 0, 16777215, 8040178, 16777215, 3044255, 10868211, 14938620, 0,
		16777215, 11184810, 16119537, 94413, 0, 16777215, 10132122, 0, 3506875, 6134729, 16777215,
		10132122, 562678, 562678, 529697, 9879798, 16777215, 1591931, 943272, 15135995, 11454165,
		9585708, 0, 13033444, 13033444, 13033444, 13033444, 14474460, 11059917, 562678, 14013909,
		16777215, 14013909, 16119537, 14017001, 14017001, 1591931, 11059917, 1736390, 1736390, 1591931,
		10504960, 15378432, 15378432, 14869218, 15378432, 14017001, 1736390, 16777215, 1591931, 1736390,
		1736390, 1736390, 3636173, 1736390, 1736390, 1736390, 1736390, 7446998, 1591931, 1736390,
		1736390, 1736390, 10733511, 1144780, 10733511, 0, 16382457, 14474462, 14474462, 13619153,
		10132122, 15592941 };
    }

}
