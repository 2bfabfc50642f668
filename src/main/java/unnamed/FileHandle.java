/*
 * Wraps one file connection, tagged with its descriptor id and URL, together with at most one open
 * data input stream and one data output stream. Opening a stream of either kind first closes the
 * previous stream of that kind. Any failure returns null rather than throwing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

final class FileHandle {
	final int id;
	final String path;
	FileConnection connection;
	private DataOutputStream output;
	private DataInputStream input;

	public FileHandle(int id, String path, FileConnection connection) {
		this.id = id;
		this.path = path;
		this.connection = connection;
	}

	public final DataOutputStream openOutput(long offset) {
		if(connection == null) return null;		
		try {
			// Any earlier output stream is closed first, so a caller must not keep writing to a
			// stream it obtained before.
			if(output != null) { output.close(); output = null; }
			if(connection != null) {
				OutputStream out = connection.openOutputStream(offset);
				output = new DataOutputStream(out);							
			}	
			else output = null;			
		} catch (Exception e) {	
			output = null; 
		}
		return output;	
	}

	public final DataInputStream openInput() {
		if(connection == null) return null;		
		try {
			if(input != null) { input.close(); input = null; }
			if(connection != null) {
				input = connection.openDataInputStream();				
			}	
			else input = null;			
		} catch (Exception e) {	
			input = null; 
		}
		return input;	
	}
	

	/**
	 * Closes the input stream, then the output stream, then the connection, ignoring IOExceptions;
	 * the fields are nulled, so a second call does nothing and later opens return null.
	 */
	public final void close() {		
		if(input != null) {
			try { input.close(); } catch (IOException e) { }
			input = null;
		}						
		if(output != null) {
			try { output.close(); } catch (IOException e) { }
			output = null;
		}				
		if(connection != null) {
			try { connection.close(); } catch (IOException e) { }
			connection = null;
		}		
	}
}
