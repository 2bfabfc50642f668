/*
 * Base for laid-out document items. offset and length locate this element's attribute records
 * inside root.bytes. The getters scan those records in order, using AttributeReader to read each
 * id, skip its header, and either decode the value or skip past it. Layout fields and children
 * feed getBounds, and the tag decides interactivity and container status.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public class Element{
    /**
     * root.bytes must cover offset through offset + length for any getter to work.
     */
    public DataBlock root;
    public short tag;
    public int offset;
    public int length;
    public int width;
    public int height;
    public short flags;
    public int top;
    public int left;
    private short minWidth;
    private short minHeight;
    /**
     * Shared by reference when copied.
     */
    public Element[] children;

    Element(DataBlock root){
        this.root = root;
    }

    /**
     * Copies layout and record location but keeps this element's own root. The children array is
     * shared, not cloned.
     */
    public final void copyFrom(Element other) {

        left = other.left;
        top = other.top;
        length = other.length;
        offset  = other.offset;
        flags = other.flags;
        height = other.height;
        minWidth = other.minWidth;
        minHeight = other.minHeight;
        children = other.children;
        tag = other.tag;
        width = other.width;

    }

    /**
     * Only ids whose attributeType is 0 are strings; any other id returns null at once. The first
     * matching record wins, and an absent id returns null.
     */
    public final String getString(short varId){
        if (AttributeReader.attributeType(varId) != 0)
        {
            return null;
        }
        int position = offset;
        byte[] data = root.bytes;
        int attrsEnd = offset + length;

        while (position < attrsEnd){

            short id = AttributeReader.readId(data, position);
            position += AttributeReader.readHeaderSize(data, position);

            if (varId == id) {
                int stringLength = AttributeReader.readInt(data, position);

                position += AttributeReader.readLengthPrefixSize(data, position);
                byte[] result = new byte[stringLength];
                System.arraycopy(data, position, result, 0, stringLength);
                // postProcess changes the copied bytes in place before UTF-8 decoding. If the
                // encoding is unsupported, the result is "".
                AttributeReader.postProcess(result);

                String value = "";
                try {
                    value = new String(result, "UTF-8");
                } catch (UnsupportedEncodingException e){
                }
                return value;
            } else {
                position += AttributeReader.skipSize(data, id, position);
            }
        }
        return  null;
    }

    /**
     * String-typed ids and absent attributes both give false, so a missing attribute looks the
     * same as a stored zero. Any non-zero 1-, 2- or 4-type value is true.
     */
    public final boolean getBoolean(short varId){

        if (AttributeReader.attributeType(varId) == 0)
        {
            return false;
        }
        byte[] data = root.bytes;
        int position = offset;
        int attrsEnd = offset + length;
        int result = 0;
        while (position < attrsEnd)
        {
            short id = AttributeReader.readId(data, position);

            position = position + AttributeReader.readHeaderSize(data, position);

            if (varId == id) {
                switch(AttributeReader.attributeType(varId)) {
                    case 1:
                        if (data[position] != 0){
                            return true;
                        } else{
                            return false;
                        }
                    case 2:
                        result = AttributeReader.readShort(data, position);
                        if (result != 0)
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    case 4:
                        result =  AttributeReader.readDword(data, position);
                        if (result != 0)
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    default:
                        break;
                }
            }
            position = position + AttributeReader.skipSize(data, id, position);
        }
        return false;
    }

    /**
     * Integer.MIN_VALUE means not found, and it is also returned for string-typed ids.
     */
    public final int getInt(short varId){
        if (AttributeReader.attributeType(varId) == 0)
        {
            return Integer.MIN_VALUE;
        }
        else if (tag == 49 && varId == 12)
        {
            // Tag 49 always reports 2 for id 12 without reading its records.
            return 2;
        }
        byte[] data = root.bytes;
        int position = offset;
        int attrsEnd = offset + length;
        while (position < attrsEnd)
        {
            short id = AttributeReader.readId(data, position);

            position = position + AttributeReader.readHeaderSize(data, position);

            if (varId == id) {
                switch(AttributeReader.attributeType(varId)) {
                     case 1:
                        // The byte is sign-extended, so a stored 0xFF returns -1.
                        return data[position];
                    case 2:
                        return AttributeReader.readShort(data, position);
                    case 3:
                        return AttributeReader.readInt(data, position);
                    case 4:
                        return AttributeReader.readDword(data, position);
                    default:
                        continue;
                }
            }
            position = position + AttributeReader.skipSize(data, id, position);
        }
        return Integer.MIN_VALUE;

    }

    /**
     * Without children, the element's own box is returned. With children, the horizontal extent is
     * the widest span across all of them, but the vertical extent runs from the first child's top
     * to the last child's bottom.
     */
    public final Rect getBounds(){

        if (children == null || children.length == 0)
        {
            return new Rect(left, top, width, height);
        } else {
            int startX = children[0].left;
            int endX = children[0].left + children[0].width;
            for (int i = 1; i < children.length; i++) {
                if (children[i].left < startX)
                {
                    startX = children[i].left;
                }
                if (children[i].left + children[i].width > endX)
                {
                    endX = children[i].left + children[i].width;
                }
            }
            // Children (10,0,20,5) and (5,5,10,5) give startX 5, endX 30, and Rect(5, 0, 25, 10).
            return new Rect(startX, children[0].top, endX - startX, children[children.length - 1].top + children[children.length - 1].height - children[0].top);
        }
    }

    public boolean isInteractive(){
        // The presence of attribute 200 with any value makes the element interactive.
        if (getInt((short)200) != Integer.MIN_VALUE)
        {
            return true;
        }
        boolean result = true;
        switch(tag) {
            case 49: // '1'
            case 36: // '$'
            case 23: // '\027'
            case 22: // '\026'
                result = true;
                break;

            case 21: // '\025'
                String disabled = getString((short)102);
                if (disabled != null && (disabled.equalsIgnoreCase("disabled") || disabled.equalsIgnoreCase("true")))
                {
                    result = false;
                }
                break;

            case 3: // '\003'
                // When id 12 is absent, (short)Integer.MIN_VALUE is 0, so the result is false.
                short subType = (short)getInt((short)12);
                result = subType == 2 || subType == 93;
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Tags 3 and 49 are containers; tag 49 is also the one getInt special-cases.
     */
    public final boolean isContainer(){

        if (tag == 3 || tag == 49)
        {
            return true;
        } else {
            return false;
        }
    }
}
