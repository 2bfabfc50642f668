package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileManager {

	/**
	 * Incremented before each use, so descriptors start at 1 and -1 can never be a valid one.
	 */
	private static int nextId = 0;
	/**
	 * Object container.
	 */
	private static Hashtable handles;
	/*
     * Static initializier
     */

    static {
    	handles = new Hashtable(4);        
    }
	
	/** Returns a pair of strings, the first is the trunk and the second the extension. */
	private static String[] splitName(String name) {
		String[] result = new String[2];
		int i = name.lastIndexOf('.');
		// Example: "a.b.txt" gives "a.b" and "txt"; "a." gives "a" and ""; ".profile" has its dot
		// at index 0 and stays whole with an empty extension.
		if(i > 0) {
			result[0] = name.substring(0,i);
			if(i+1 < name.length())
				result[1] = name.substring(i+1);
			else result[1] = "";
		} else {
			result[0] = name;
			result[1] = "";
		}
		return result;
	}

	/** Sanitize string containing a file name. */
	public static String sanitize(String s) {
		if(s == null || s.length() == 0) return "";
		String[] comps = splitName(s);
		StringBuffer buf = new StringBuffer();
		char c;		
		for(int i=0; i < comps[0].length(); i++) {
			c = comps[0].charAt(i);
			// Only the trunk is filtered: letters and digits, '(' and ')', and characters above
			// 0xFF are kept, everything else becomes '_', and the extension is appended unchanged;
			// "my file!.txt" becomes "my_file_.txt".
			if((c >= 0 && c <= '/' && c != '(' && c != ')') || (c >= ':' && c <= '@') || (c >= '[' && c <= '`') || (c >= '{' && c <= '\u00ff'))
				buf.append('_');
			else buf.append(c);
		}
		if(comps[1] != null && comps[1].length() > 0)
			buf.append('.').append(comps[1]);
		return buf.toString();
	}

	/** Retreive the file handle associated to the given descriptor. Return null if none is found or if the given descriptor is -1. */
	private static FileHandle getHandle(int descriptor) {
		if(descriptor == -1) return null;
		return (FileHandle)handles.get(String.valueOf(descriptor));
	}

	
	/** Retrieve the available size of a file. If it cannot be retreived, returns -1. */
	public final static long availableSize(int descriptor) {
		FileHandle h = getHandle(descriptor);
		if(h != null) {
			return h.connection.availableSize();
		}
		return -1;
	}
	
	/** Delete a file 
	 * @param descriptor the descriptor associated to the file
	 * @return True if the file was removed*/
	public final static boolean deleteFile(int descriptor) {
		FileHandle h = getHandle(descriptor);
		if(h != null) {
			try {
				h.connection.delete();
				h.close();
				handles.remove(String.valueOf(descriptor));
				return true;
			} catch (Exception e) {				
			}			
		}
		return false;		
	}
	

	public final static int openFile(String folder, String filename) {
		return openFileWithMode(folder, filename, Connector.READ_WRITE);
	}
	
	/** Open a file with the given access mode. 
	 * If the file is currently open, the function will return -1. 
	 * If no more file handles are available the file will not be opened and the function will return -1. 
	 * If the file didn't exist, it will be created.
	 * @return A unique descriptor of the file, or -1.*/
	public final static int openFileWithMode(String folder, String filename, int mode) {
		String uri = buildUrl(filename, folder);
		boolean canOpen = true;
		// An open is refused when both parts are empty, when four handles are already open, or
		// when a handle with the same URL exists.
		if(folder.length() == 0 && filename.length() == 0) canOpen = false;
		if(handles.size() < 4) 	{									
			Enumeration map = handles.elements();
			FileHandle h;
			while(map.hasMoreElements())     { 		
				h = (FileHandle)map.nextElement();
				if(h.path.equals(uri)) {
					canOpen = false;
					break;
				}
			}
		}
		else canOpen = false;		
		
		if(canOpen) { // open file	
			FileConnection conn = null;
			try {	
				// The loop always breaks on its first pass; a missing target is created as a
				// directory when folder is empty, otherwise as a file.
				do {
					conn = (FileConnection)Connector.open(uri, mode);
					if(conn.exists()) break;
					else {										
						if(folder == null || folder.equals(""))
							conn.mkdir();
						else
							conn.create();
						break;
					}
				} while(true);				
			} catch(Exception e) {
				if(conn != null) { try {conn.close();} catch(Exception ex) {} }
				conn = null;
			}
			if(conn != null) {
				// The handle is stored under String.valueOf(id), which matches the key getHandle
				// builds from a descriptor.
				nextId++;
				FileHandle h = new FileHandle(nextId, uri, conn);
				handles.put(String.valueOf(h.id), h);
				return h.id;
			}
		}
		return -1;
	}
	
	/** Open the file for reading. 
	 * If the given descriptor is not the one in use by the manager, then the method will return null. 
	 * Any InputStream already open for the file is closed and a new one is opened. */
	public final static DataInputStream openInputStream(int descriptor) {
		FileHandle h = getHandle(descriptor);
		if(h != null) return h.openInput();
		return null;
	}
	
	/** Open the file for writing. 
	 * If the given descriptor is not the one in use by the manager, then the method will return null. 
	 * Any OutputStream already open for the file is closed and a new one is opened. */
	public final static DataOutputStream openOutputStream(int descriptor) {
		// Writing always starts at byte offset 0 of the file.
		long offset = 0;
		FileHandle h = getHandle(descriptor);
		if(h != null) return h.openOutput(offset);
		return null;
	}

	/** Retreive the size of the file described by the descriptor. 
	 * If it cannot be retreived, returns -1. */
	public final static long fileSize(int descriptor) {
		FileHandle h = getHandle(descriptor);
		if(h != null) {
			try {
				return h.connection.fileSize();
			} catch (IOException e) {
				return -1;
			}	
		}		
		return -1;
	}	

	/** Close the file handle with the given descriptor. 
	 *  If no associated handle is found or a problem occurs, the methods returns silently*/
	public final static void closeHandle(int descriptor) {
		try {
			FileHandle h = getHandle(descriptor);
			if(h != null) {
				h.close();
				handles.remove(String.valueOf(h.id));	
			}
		} catch(Exception e){}
	}

	/** Return an Enumeration of file names at 'path', or the file system roots if 'path' is empty. */
	public final static Enumeration listFiles(String path, boolean sort) {				
		FileConnection conn = null;
		if(path.equals(""))
				return FileSystemRegistry.listRoots();
		else {			
			String url = buildUrl("", path);			
			try {
				conn = (FileConnection)Connector.open(url, Connector.READ);
				// The enumeration is taken before the connection is closed; the true argument asks
				// the connection to include hidden entries.
				Enumeration ens = conn.list("*", true);
				conn.close();
				conn = null;
				return ens;
			} catch (Exception e) {
				if(conn != null) { try { conn.close(); } catch(IOException ex) {} }
				conn = null;
				return null;
			}
			finally {
				if(conn != null) { try { conn.close(); } catch(IOException ex) {} }
			}
		}		
	}
	
	/** Return a file URL. */
	public final static String buildUrl(String name, String folder) {
		StringBuffer sb = new StringBuffer();
		sb.append(folder);
		sb.append(name);
		String uri = sb.toString();
		if(!uri.startsWith("file:///"))
			uri = "file:///" + uri;
		return uri;
	}

	/** Ensure that the given folder doesn't contain a file with the same given name. 
	 * If a file with the same name exists, a derived unique name is returned. */
	public final static String uniqueName(String name, String folderName) {
		String[] parts = splitName(name);
		String trunk = parts[0];
		String ext = parts[1];
		// On platform type 1, a jar or jad extension is folded into the trunk, so "app.jar" is
		// treated as "app_jar" with no extension.
		if(AppConfig.getPlatformType() == 1 && ("jar".equalsIgnoreCase(ext) || "jad".equalsIgnoreCase(ext))) {
			trunk = name = trunk + "_" + ext;
			ext = null;
		}
		Vector names = new Vector();
		Enumeration ens = listFiles(folderName, true);
		while(ens != null && ens.hasMoreElements())
			names.addElement(ens.nextElement());
		StringBuffer fn = new StringBuffer(100);
		int n = 1;
		for(int i=0; i<names.size(); i++) {
			if(name.equalsIgnoreCase((String)names.elementAt(i))) {
				fn.setLength(0);
				fn.append(trunk).append('(').append(n).append(')');
				if(ext != null && ext.length() != 0)
					fn.append('.').append(ext);
				name = fn.toString();
				// After a clash, the scan restarts from the first entry with the next number; if
				// "a.txt" and "a(1).txt" both exist, the name goes "a.txt" to "a(1).txt" to
				// "a(2).txt".
				i = -1;
				n++;			
			}
		}
		return name;
	}
}
