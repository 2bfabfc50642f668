/*
 * Holds a selection list built by PageDecoder: its options and groups in document order, its
 * chosen and default selection, its flags, and an interactive state that holds unless disabled.
 */
package unnamed;

import java.util.Vector;

public final class SelectField extends Element{
    public int chosenIndex;
    public String name;
    public int defaultIndex;
    public int highlightedIndex=0;
    public boolean multiple;


    public byte rowCount=5;
    public int flags2=0;
    public int scrollTop=0;
    public int scrollLeft=0;
    // массив опций и групп
    public Vector options = new Vector();
    public boolean disabled;

    public Rect listBounds =new Rect();


    public final boolean isInteractive()
	{
		return (disabled==false);
	}
    SelectField(DataBlock root)
	{
		super(root);

	}
}
