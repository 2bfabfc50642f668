/*
 * Named byte buffer with the page's element and form lists and its meta list. appendData grows
 * bytes, and Element instances read records from it by offset.
 */
package unnamed;

import java.util.Vector;

public final class DataBlock {
 public String name;
 public short code;
 public byte version;
 public int color;
 public int size;
 public byte bytes[];
 public AttributeMap elements;
 public AttributeMap forms;
 public Vector metaList;

 /**
  * A new block starts at version 3 with color 0xffffff.
  */
 public DataBlock()
 {
     elements = new AttributeMap();
     forms = new AttributeMap();
     metaList = new Vector();
     version = 3;
     color = 0xffffff;
 }

 /**
  * The first non-empty chunk is kept by reference. Later chunks are copied after the existing
  * bytes, so earlier offsets stay valid; for example, 3 + 2 bytes gives a new 5-byte array.
  */
 public final void appendData(byte data[]){

     byte[] result;

     if (data == null || data.length == 0) {
         return;
     }

     if (bytes == null) {
         bytes = data;
     }
     else
     {
         result = new byte[bytes.length + data.length];

         System.arraycopy(bytes, 0, result, 0, bytes.length);
         System.arraycopy(data, 0, result, bytes.length, data.length);
         bytes = result;
     }
 }

}
