/*
 * Translates device key codes into the program's own key numbers using one of two lookup tables.
 * The table is chosen on every call by whether UserSettings has the standard keys.
 */
package unnamed;

public final class KeyMap {

    // pairs of { key code, mapped key }
    private static int[][] keyCodesPrimary = { { 49, 1 }, { 52, 2 }, { 51, 3 }, { 54, 4 }, { 2, 5 }, { 5, 6 }, { 1, 7 }, { 6, 8 },
            { 53, 9 }, { 48, 10 }, { 35, 11 }, { 42, 12 },
            { 56, 13 }, { 55, 14 }, { 57, 15 }, { 50, 16 } };
    private static int[][] keyCodesAlt = { { 2, 1 }, { 5, 2 }, { 42, 13 }, { 6, 6 }, { 1, 5 }, { 49, 9 }, { 50, 7 }, { 51, 15 },
            { 52, 1 }, { 54, 2 }, { 55, 17 },
            { 56, 8 }, { 57, 16 }, { 48, 18 }, { 35, 11 } };

    /**
     * Scans the chosen table from the start and returns the first match, so a code that is not
     * listed returns 0.
     */
    public static int mapKey(int keyCode) {
	int key = 0;
	int[][] table = UserSettings.getInstance().isStandardKeys() ? keyCodesPrimary : keyCodesAlt;
	for (int i = 0; i < table.length; ++i) {
	    if (table[i][0] == keyCode) {
		key = table[i][1];
		break;
	    }
	}
	return key;
    }

}
