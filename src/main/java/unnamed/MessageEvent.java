/*
 * An event record that holds a type fixed at construction and two public integer parameters that
 * callers fill in, such as the key code read by ListMenu.handleKey. toString formats all three
 * values as text.
 */
package unnamed;

public final class MessageEvent {
    
    private int eventType;
    
    // numeric parameters of the event
    public int wParam; // first parameter, e.g. key code
    public int lParam; // second parameter

    public MessageEvent(int eventType) {
	this.eventType = eventType;
    }

    public final int getEventType() {
	return eventType;
    }
    
    public final String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append("{eType=").append(eventType);
	sb.append(", wParam=").append(wParam);
	sb.append(", lParam=").append(lParam);
	sb.append("}");
	return sb.toString();
    }

}
