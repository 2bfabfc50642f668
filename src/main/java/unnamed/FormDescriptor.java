/*
 * Plain data holder for a described form item; kind stays -1 until assigned.
 */
package unnamed;

public final class FormDescriptor {
    public DataBlock owner;
    public byte kind;
    public String label;
    public String key;
    public String description;
    public String data;
    public boolean required;

    public FormDescriptor(){
        kind = (byte)-1;
    }
}
