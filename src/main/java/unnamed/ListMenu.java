/*
 * Draws a scrollable box of wrapped text lines whose bottom edge sits at a given y. The
 * constructor only stores the raw text. The first paint wraps it into lines under the lock, and
 * paintItems then fills the box, draws the border, the visible rows starting at scrollTop, and a
 * scroll bar. handleKey moves scrollTop one row on UP or DOWN and asks the owner to repaint. The
 * lock guards items and pendingText because handleKey reads the list size outside paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListMenu {

    /**
     * Each element is a char[] holding one wrapped line; it stays null until the first paint
     * converts pendingText.
     */
    private Vector items = null;
    private final Font font = TextFonts.getSelectedFont();
    private final int lineHeight = font.getHeight();
    private final int rowHeight = lineHeight + 2;
    private int messageId = -1;
    private GameCanvas owner;
    private byte scrollTop = 0;
    /**
     * The box height is clamped between minVisible and maxVisible rows.
     */
    private byte maxVisible = 5;
    private byte minVisible = 2;
    private String pendingText = null;
    private boolean dirty = false;
    private static int idCounter = 0;
    private int alignment = 1;
    private boolean visible = true;
    private Object lock = new Object(); // guards items and pendingText
    /**
     * Returns the current count and then increments it, so the first id is 0.
     */
    public static final int nextId() {
	return idCounter++;
    }

    public ListMenu(GameCanvas owner, final String content, final int alignment, final int messageId, final boolean visible) {
	this.owner = owner;

	synchronized (lock) {
	    this.pendingText = content;
	    this.items = null;
	    this.scrollTop = 0;
	}
	this.messageId = messageId;
	dirty = false;
	this.alignment = alignment;
	this.visible = visible;
	owner.repaintAll();
    }

    private void paintItems(final int y0, final Graphics g) {
	// The pattern background is drawn once. dirty then stays true until setDirty clears it, which
	// makes the next paint draw it again.
	if (!dirty) {
	    if (visible) {
		UiRenderer.drawPatternBackground(g, 0, 0, owner.getBounds().width, owner.getBounds().height - UiRenderer.headerHeight);
		dirty = true;
	    }
	}
	synchronized (lock) {
	    int numVisible = (items == null ? 0 : items.size());
	    final int numItems = numVisible;
	    // With 1 item the box is still sized for 2 rows; with 8 items it is sized for 5 rows and
	    // the rest scroll.
	    if (numVisible < minVisible) {
		numVisible = minVisible;
	    } else if (numVisible > maxVisible) {
		numVisible = maxVisible;
	    }
	    final int itemWidth = owner.getWidth();
	    // If lineHeight is 14, rowHeight is 16, so 5 rows give a box 5*16+8 = 88 pixels tall.
	    final int itemHeight = numVisible * rowHeight + 8;
	    // The box grows upward from y0.
	    final int startY = y0 - itemHeight;
	    g.setColor(ThemePalette.palette[7]);
	    g.fillRect(0, startY, itemWidth, itemHeight);
	    g.setColor(0x005d5d5d); // not used, overruled
	    g.setColor(ThemePalette.palette[62]);
	    g.drawLine(0, startY + 1, 0, startY + itemHeight - 1);
	    g.drawLine(itemWidth - 1, startY + 1, itemWidth - 1, startY + itemHeight - 1);
	    // The top edge stops one pixel short of each side, and the two single dots inside the top
	    // corners round those corners. The bottom edge runs the full width.
	    g.drawLine(1, startY, itemWidth - 2, startY);
	    g.drawLine(0, startY + itemHeight - 1, itemWidth - 1, startY + itemHeight - 1);
	    g.drawLine(1, startY + 1, 1, startY + 1);
	    g.drawLine(itemWidth - 2, startY + 1, itemWidth - 2, startY + 1);
	    g.setColor(ThemePalette.palette[8]);
	    final int padding = 12;
	    final int actualRows = Math.min(maxVisible, numItems);
	    // Centers the drawn rows vertically. With one item the box is sized for 2 rows: (40 - 16)
	    // / 2 = 12 pixels of top padding.
	    int startPadding = (itemHeight - actualRows * rowHeight) / 2;
	    int textX = padding;
	    if (numItems == 1) {
		// a single line is centered horizontally
		final char[] line = (char[]) items.elementAt(0);
		final int textWidth = font.charsWidth(line, 0, line.length);
		textX = (itemWidth - textWidth) / 2;
	    }
	    int currX = textX;
	    int currY = startY + startPadding;
	    // Draws at most numVisible rows starting at scrollTop, each placed by its position
	    // relative to scrollTop.
	    for (int i = scrollTop; i < numItems && i < scrollTop + numVisible; ++i) {
		final char[] line = (char[]) items.elementAt(i);
		TextFonts.drawChars(line, 0, line.length, currX, currY + (i - scrollTop) * rowHeight, Graphics.LEFT | Graphics.TOP, g);
	    }
	    // scroll bar along the right edge
	    final byte top = scrollTop;
	    final int trackHeight = itemHeight - 8;
	    final int trackY = startY + 4;
	    final int trackX = itemWidth - 12 + 3;
	    // Counts the possible scrollTop positions: 8 items in 5 rows give 4 positions (0 to 3).
	    // When everything fits the count is 1 or less, and no bar is drawn.
	    final int scrollSteps = numItems - numVisible + 1;
	    if (top >= 0 && top <= scrollSteps - 1 && scrollSteps != 1) {
		g.setColor(ThemePalette.palette[23]);
		g.fillRect(trackX, trackY, 4, trackHeight);
		// With 5 rows the track is 80 pixels tall; 80 / 4 = 20, which is clamped to 12.
		int thumbHeight = trackHeight / scrollSteps;
		if (thumbHeight < 8) {
		    thumbHeight = 8;
		} else if (thumbHeight > 12) {
		    thumbHeight = 12;
		}
		// The thumb moves linearly: a track of 80, a thumb of 12, 4 positions and scrollTop 2 give
		// trackY + 68*2/3 = trackY + 45.
		final int thumbY = trackY + (trackHeight - thumbHeight) * top / (scrollSteps - 1);
		g.setColor(ThemePalette.palette[24]);
		g.fillRect(trackX, thumbY, 4, thumbHeight);
		g.setColor(ThemePalette.palette[62]);
		UiRenderer.drawFrame(trackX, thumbY, 4, thumbHeight, g);
	    }
	}
    }

    public final void paint(final int y0, final Graphics g) {
	g.setFont(font);
	boolean readyToConvert = false;
	synchronized (lock) {
	    // The state is checked under the lock, and pendingText is read again inside a second
	    // locked block before the conversion.
	    readyToConvert = (pendingText != null && items == null);
	}
	if (readyToConvert) {
	    synchronized (lock) {
		if (pendingText == null) {
		    items = new Vector();
		} else {
		    // Leaves 12 pixels on each side. If the text needs more than maxVisible lines, it is
		    // wrapped again 4 pixels narrower to make room for the scroll bar.
		    items = ByteUtil.wrapText(pendingText, font, owner.getWidth() - 24, -1);
		    if (items.size() > maxVisible) {
			items.removeAllElements();
			items = ByteUtil.wrapText(pendingText, font, owner.getWidth() - 24 - 4,
				-1);
		    }
		    // Clearing pendingText makes later paints skip the conversion and reuse items.
		    pendingText = null;
		}
	    }
	}
	paintItems(y0, g);
	// Puts back the small plain font for whatever draws next.
	g.setFont(TextFonts.fontSmallPlain);
    }

    public final void handleKey(MessageEvent event) {
	// Event types other than 257 are ignored.
	switch (event.getEventType()) {
	case 257: { // key pressed
	    final int keyCode = event.wParam;
	    final int action = owner.getGameAction(keyCode);
	    if (action == Canvas.UP) {
		// UP stops at the first row.
		if (scrollTop > 0) {
		    --scrollTop;
		    owner.repaintAll();
		    return;
		}
	    } else if (action == Canvas.DOWN) {
		int listSize;
		synchronized (lock) {
		    listSize = (items == null ? 0 : items.size());
		}
		// DOWN advances only while lines remain below the window, so scrollTop never exceeds size
		// - maxVisible; with 7 lines and maxVisible 5 it stops at 2.
		final int lastIndex = scrollTop + maxVisible;
		if (lastIndex < listSize) {
		    ++scrollTop;
		    owner.repaintAll();
		}
	    }
	    break;
	}
	}
    }

    public final int getMessageId() {
	return messageId;
    }

    /**
     * Clears the flag, so the next paint draws the pattern background again.
     */
    public final void setDirty(final boolean dirty) {
	this.dirty = false;
    }

    public final int getAlignment() {
	return alignment;
    }

}
