/*
 * Holds the name and index of an option group inside a selection list.
 */
package unnamed;

public final class RadioGroup{

	public byte groupIndex;
	public String groupName;
        public RadioGroup(SelectField select){}

}
