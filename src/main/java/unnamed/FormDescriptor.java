/*
 * Plain data holder for a page report (event 104): the document, its state, title, uri, referrer
 * and charset, and whether its entry has stopped; state stays -1 until assigned.
 */
package unnamed;

public final class FormDescriptor {
    public DataBlock document;
    public byte state;
    public String referrer;
    public String title;
    public String charset;
    public String uri;
    public boolean stopped;

    public FormDescriptor(){
        state = -1;
    }
}
