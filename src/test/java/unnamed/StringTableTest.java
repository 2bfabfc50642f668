/*
 * Checks that StringTable.getText fills {0} from its argument array and that texts keep their
 * leading and trailing spaces.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringTableTest {

    @Test
    public void argumentsFillTheirPlaceholders() {
        String text = StringTable.getText(70);
        assertTrue(text.indexOf("{0}") >= 0);
        // Comparing with a plain replace of {0} shows that nothing else in the text changes.
        assertEquals(text.replace("{0}", "5551234"), StringTable.getText(70, new String[]{"5551234"}));
    }

    /** Callers append these texts to others (field name + 73, 218 + "File"), so edge spaces stay. */
    @Test
    public void textKeepsSpacesAfterTheEqualsSign() {
        assertTrue(StringTable.getText(73).startsWith(" "));
        assertTrue(StringTable.getText(218).endsWith(" "));
    }
}
