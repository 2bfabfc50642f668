/*
 * Holds one dispatchable message: a type that selects how EventDispatcher routes it, a numeric
 * code, a key, value and extra strings, and an optional parameter vector.
 */
package unnamed;

import java.util.Vector;

/**
 * Message.
 * 
 */
public final class Message
{
	/**
	 *  Message type
	 */
	public byte type = 1;
	/**
	 * The message code
	 **/
	public int code;
	/**
	 *  The message parameters
	 **/
	public Vector params;
	/**
	 * The message key
	 **/
	public String key;
	public String value;
	public String extra;
	

	/**
	 * Message construction.
	 * 
	 * @param type The type of message
	 * @param code The message code
	 * @param key The message key
	 * @param value The message value
	 * @param p The message parameters
	 * 
	 */
	public Message(byte type, int code, String key, String value, Vector p) 
	{
		this.type = type;
		this.code = code;		
		this.key = key;	
		this.value = value;					
		// Clock.tick() is called once for every message constructed.
		Clock.tick();
		this.params = p;	
	}	

	/**
	 * Add a param to the message.
	 * 
	 * @param p The param to add
	 */
	public final void addParam(Object p)
	{
		// The vector is created only on the first added parameter, so params stays null for
		// messages built without any.
		if( params == null)
			params = new Vector(1, 1);
		params.addElement(p);
	}	

}
