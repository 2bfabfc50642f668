/*
 * Holds one list option's text, value, title, nesting depth and selected state, as PageDecoder
 * fills them.
 */
package unnamed;

public final class SelectOption {

	public boolean selected;
	public String text;
	public String value;
	public String title;
	public int depth;
        public boolean defaultSelected=false;
        public SelectOption(SelectField select){}

}
