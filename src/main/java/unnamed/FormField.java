/*
 * Form control whose attributes live in a DataBlock record read through Element. It holds the live
 * value, selection state and editing flags. isInteractive and setValue decide whether and how user
 * input is stored.
 */
package unnamed;

public final class FormField extends Element
{
    public MultipartForm form;
    public int caret = 0;
    public String label;
    public String name;
    public String value;
    public boolean selected;
    public boolean readOnly;
    public boolean disabled;
    public byte type;
    public String pattern;
    public boolean editing;

    public FormField(DataBlock root){
        super(root);
    }

    /**
     * Unlike the base class, no attributes are read: type 9, read-only and disabled fields are
     * never interactive.
     */
    public final boolean isInteractive()
    {
        if (type == 9 || readOnly)
        {
            return false;
        }
        else if (disabled)
        {
            return false;
        } else {
            return true;
        }
    }

    // Stores the value of an editable text field, honouring the numeric pattern and the maximum length attribute
    public final void setValue(String value){

        int maxLength = 0;
        int indexOfN = -1;
        String maxLengthStr = "";
        // Any 'n' or 'N' in pattern means the value must pass ByteUtil.isNumeric; a rejected value
        // leaves the old one unchanged.
        if (pattern != null) {
            indexOfN = pattern.toLowerCase().indexOf('n');
        }

        if (indexOfN != -1 && !ByteUtil.isNumeric(value)) {
            return;
        }

        // Values for other types are silently ignored.
        if (type != 0 && type != 1 && type != 12)
        {
            return;
        }
        else if ((maxLengthStr = getString((short)123)) != null && maxLengthStr.length() > 0)
        {
            // The limit comes from attribute 123; an absent or unparsable value falls back to
            // 4000.
            try {
                maxLength = Integer.parseInt(maxLengthStr);
            } catch (Exception e) {
                maxLength = 4000;
            }
        } else {
            maxLength = 4000;
        }

        // For example, a limit of 10 trims "hello world!" to "hello worl".
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }

        this.value = value;
    }
}
