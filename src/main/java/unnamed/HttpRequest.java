/*
 * Holds one request's URL, method, body and content type, plus result fields that applyResponse
 * copies from a PageView. parseValues snapshots the current state of a DataBlock's form
 * controls into a map keyed by each element's position.
 */
package unnamed;

import java.util.Hashtable;

public final class HttpRequest {
    public String url = "";
    public String originalUrl = "";
    /**
     * timeoutMs and sizeLimit start at -1 and change only through applyResponse.
     */
    public int timeoutMs = -1;
    public String method = "GET";
    public String contentType = "";
    public byte[] body;
    public int resultCode;
    public String redirectUrl;
    public Hashtable headers = null;
    public boolean cached = false;
    public int sizeLimit = -1;
    public Hashtable parsedValues = null;

    public HttpRequest(String url, byte[] body, String contentType, String method) {
        this.url = url;
        // Both start equal; applyResponse overwrites each from the response separately.
        this.originalUrl = url;
        this.body = body;
        this.contentType = contentType;
        this.method = method;
    }

    /**
     * Fields are copied by reference, so headers is the same Hashtable object the response holds
     * and changes to it are shared.
     */
    public final void applyResponse(PageView response) {
        this.resultCode = response.resultCode;
        this.timeoutMs = response.timeoutMs;
        this.headers = response.headers;
        this.sizeLimit = response.sizeLimit;
        this.url = response.url;
        this.originalUrl = response.originalUrl;
        this.redirectUrl = response.redirectUrl;
    }

    public final void parseValues(DataBlock dataBlock) {
        if (dataBlock.elements != null) {
            // Keys are Integer positions in elements, so skipped elements leave gaps; a
            // SelectField at index 3 with selection 1 maps Integer 3 to Integer 1.
            this.parsedValues = new Hashtable(1);
            int size = dataBlock.elements.size();
            for (int i = 0; i < size; i++) {
                FormField formField;
                Element element = (Element) dataBlock.elements.elementAt(i);
                if (element instanceof FormField) {
                    formField = (FormField) element;
                    // Types 3 and 4 store a Boolean from checked; they then reach the chained test
                    // below but match none of its types.
                    if (formField.type == 3 || formField.type == 4) {
                        this.parsedValues.put(new Integer(i), new Boolean(formField.selected));
                    }
                    // Types 0, 1, 2 and 12 store the text value, with null turned into "" because
                    // Hashtable rejects null values.
                    if (formField.type == 2 || formField.type == 1 || formField.type == 0) {
                        this.parsedValues.put(new Integer(i), formField.value == null ? "" : formField.value);
                        continue;
                    } else if (formField.type == 12) {
                        this.parsedValues.put(new Integer(i), formField.value == null ? "" : formField.value);
                    }
                } else if (element instanceof SelectField) {
                    this.parsedValues.put(new Integer(i), new Integer(((SelectField) element).chosenIndex));
                }
            }
            // An empty map is replaced by null, so a non-null parsedValues always has at least one
            // entry.
            if (this.parsedValues.size() <= 0) {
                this.parsedValues = null;
            }
        }
    }
}
