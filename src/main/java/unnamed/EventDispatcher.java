/*
 * Runs a background thread that takes messages from a RequestQueue and hands each one to the
 * registered listeners whose tag selects it. Callers register (tag, listener) pairs, then post
 * messages, which go into the source with priority 5, and call start once so the worker begins
 * polling. Every poll passes the object given to setPreferredHost. Registration changes and
 * dispatch both synchronize on the same lock, so the listener list never changes while one message
 * is being delivered.
 */
package unnamed;

import java.util.Vector;

public final class EventDispatcher implements Runnable
{	
	
	// mut exclusion
	private final Object lock = new Object();
	private boolean running = false; 
	/**
	 * Parallel vectors: tags.elementAt(i) is the tag for targets.elementAt(i), so every insert or
	 * removal must touch both at the same index.
	 */
	private Vector tags, targets;
	private int index = 0;
	// thread
	private Thread worker;
	public  RequestQueue source;
	/**
	 * Set by setPreferredHost and passed unchanged to every source.fetch call on the worker thread.
	 */
	private Object preferredHost;
	
	
	/**
	*  Constructor
	*/
	public EventDispatcher()
	{		
		tags = new Vector(5);
		targets = new Vector(5);
		source = new RequestQueue();
	}	

	/**
	* Start the dispatcher.
	* 
	*/	
	public final void start() {
		try {
			// The running flag makes repeated calls after the first start no additional worker
			// threads.
			if(running) return;			
			running = true;
			worker = new Thread(this);
			worker.start();
		} catch (Exception e) { }
	}	

	/**
	* Stop the dispatcher: the worker leaves its loop once its wait for the next message is
	* interrupted, and messages still queued are not delivered.
	*/
	public final void stop() {
		running = false;
		if(worker != null) worker.interrupt();
	}
	
	/**
	 * Add a listener.
	 * 
	 * @param tag The tag the listener is registered with. For event messages it is matched against the message key,
	 * an empty tag matching every key; for other messages it selects the response status the listener receives.
	 * @param listener The listener for dispatched events matching the specified tag
	 * @return True if the listener was sucessfully added
	 */
	public final boolean addListener(String tag, Object listener) {
		if(listener == null) return false;
		synchronized(lock) {
			int idx;
			// A listener already present gets its new pair inserted before its first entry, so one
			// listener can hold several tags and is called once per matching entry.
			if((idx = targets.indexOf(listener)) >= 0) {
				tags.insertElementAt(tag, idx);
				targets.insertElementAt(listener, idx);
			} else {
				tags.addElement(tag);
				targets.addElement(listener);
			}
		}		
		return true;
	}
	
	/**
	 * Remove a listener.
	 * 
	 * @param listener The previously added listener
	 * @return True if the listener was found and sucessfully removed
	 */
	public final boolean removeListener(Object listener) {		
		if(listener == null) return false;
		boolean found = false;	
		synchronized(lock) {
			int idx;
			// Only the first entry for the listener is removed; a listener added with two tags
			// needs two calls.
			if((idx = targets.indexOf(listener)) >= 0) {
				tags.removeElementAt(idx);
				targets.removeElementAt(idx);
				found = true;
			}
		}		
		return found;
	}

	/**
	 * Post a message to the dispatch queue.
	 * 
	 * @param message The message to place in the dispatch queue
	 * @return True of the message was successfully posted
	 */
	public final boolean post(Object message, int priority) {

		source.enqueue(message, priority);
		
		return true;
	}


	public final void run() {
		Object message = null;
		
		while(running){
			try {							
				// A null result skips dispatch and goes straight back to polling while running
				// stays true.
				if((message = source.fetch(0, preferredHost, 0L)) == null) { continue; }				
				// Holding the lock during dispatch means listener callbacks run under it; because
				// Java monitors are reentrant, a callback on this thread may still add or remove
				// listeners.
				synchronized(lock) {					
					dispatch(message);						
				}					
			} catch(Throwable ex) {}
		}
	}
	
	
	private boolean dispatch(Object msg)
	{
		Object target; String key, tag;
		try {
			for(int i = 0; i < targets.size(); ++i) {			
				tag = (String)tags.elementAt(i);
				// Errors inside one listener's branch are caught by the inner catch, so the
				// remaining listeners still receive the message.
				if((target = targets.elementAt(i)) == null || msg == null)  continue;
				try {
					int type = ((Message)msg).type;
					boolean predicate = false;
					if(type == 1) {					
						key = ((Message)msg).key;
						// an empty tag matches every key
						if(tag != null && !tag.equals("")) {
							// Example: tag "dl" with key "dl" matches; tag "dl" with key "ul" does
							// not; a null or empty tag matches any key.
							predicate = tag.equals(key);
						} else {
							predicate = true;
						}
					} else 
							{
								// tag "1" selects status other than 100, tag "2" selects status 100
								HttpMessage request = (HttpMessage)((Message)msg).params.elementAt(0);
								int status = request.kind;
								// A tag that is not a number throws here and that listener is
								// skipped; numeric tags other than 1 or 2 leave predicate false.
								int selector = Integer.parseInt(tag);									
							
								switch(selector) {
									case 1:
										predicate = status != 100;
										break;
									case 2:
										predicate = status == 100;
										break;										
								}
							}
					
					if(predicate) {						
						if(((Message)msg).type == 1) {												
							final ResultListener listener = (ResultListener)target;
							final Message message = (Message)msg;
							Vector params = null;
							// Type 1 messages call ResultListener methods chosen by code; codes
							// 1000 to 4999 other than 1000, 1003, 1004 and 1005, and negative
							// codes, call nothing.
							switch(message.code)
							{	case 1003:
									final String url = (String)message.params.elementAt(0);
									key = message.key;
									listener.onStart(url);
									break;
								case 1004:
									final String errorUrl = (String)message.params.elementAt(0);
									key = message.key;
									listener.onError(errorUrl);
									break;
								case 1005:
									params = message.params;									
									listener.onDone((String)params.elementAt(0), (String)params.elementAt(1));
									break;															
								case 1000:
									params = message.params;
									final String requestUrl = (String)params.elementAt(0);
									String select = (String)params.elementAt(1);
									key = message.key;									
									listener.onRequest(key, requestUrl, select);
									break;
								default:
									{
										// Codes 0 to 499 pass params[0] as the section; codes 500
										// to 999 pass the whole params vector; codes from 5000 up
										// pass value and extra and never read params.
										if(message.code >= 0 && message.code < 500)
										{											
											params = message.params;											
											Object section = params.elementAt(0);
											Vector inner = new Vector(1);
											for(int p = 1; p < params.size(); ++p) {	
												inner.addElement(params.elementAt(p));
											}
											listener.onEvent(message.code, message.value, section);
										} else if(message.code >= 500 && message.code < 1000)
												{
													params = message.params;
													listener.onList(message.code, message.params);
												}
												else if(message.code >= 5000)
												{
													listener.onMessage(message.code, message.value, message.extra);
												}
									}													
									break;
							}				
						} 
						else {
							// Any other message type is treated as an HTTP result: params[0] is
							// always cast to HttpMessage, and params[1] is read as a Vector for
							// codes 5000 to 5003 and as a String otherwise.
							final ResponseHandler handler = (ResponseHandler)target;
							final Message message = (Message)msg;
							switch(message.code)
							{	
								case 1000:
									handler.onResponse( (HttpMessage)message.params.elementAt(0) );
									break;
								case 5000:
								case 5001:
								case 5002:
								case 5003:
									{
										final HttpMessage request = (HttpMessage)message.params.elementAt(0);
										final Vector progress = (Vector)message.params.elementAt(1);
										handler.onResponse( message.code, request, progress );
									}									
									break;
								default:
									{
										final HttpMessage request = (HttpMessage)message.params.elementAt(0);
										final String detail = (String)message.params.elementAt(1);
										handler.onResponse( message.code, request, detail );
									}									
									break;
							}						
						}
					}
				} catch(Throwable ex) {} 			
			}
		} catch(Exception e)
		{
			return false;
		}		
		return true;
	}


	public final void setPreferredHost(Object host)
	{
		preferredHost = host;
	}
	
	public final void sendMessage(int code, String key, String value, Vector p, int len) {
		
		// All three senders build a type 1 message and post it at priority 5.
		Message m = new Message((byte) 1, code, key, value, p);
		post(m, 5);
	}
	
	public final void postMessage(int code, String key, String value, Vector p, int len) {
		
		Message m = new Message((byte) 1, code, key, value, p);
		
		post(m, 5);
	}

	public final void sendMessageWithExtra(int code, String key, String value, String extra, int len) {
		
		// With params null, only codes whose branch never reads params, such as 5000 and above,
		// reach a listener; other branches throw and are skipped.
		Message m = new Message((byte) 1, code, key, value, null);
		m.extra = extra;
		
		post(m, 5);
	}
		
	
}
