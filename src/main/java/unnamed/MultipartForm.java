/*
 * Holds an ordered list of form controls and turns their current values into a request body,
 * either as multipart/form-data parts or as an ampersand-joined query string. applyDefaults
 * reloads values and selections from each control's attribute records, and selectField keeps one
 * selected field per name among type 4 fields. writeTo walks the list in order and writes a part
 * for each named control. It passes type 2 file fields to attachFileDataRequest, which stores a
 * request on the HttpMessage and can end the walk early. The submitting field always comes last,
 * followed by the closing boundary. toQueryString makes the same walk but builds name=value pairs
 * instead.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class MultipartForm {
    public byte version;
    public byte method;
    public boolean dirty;
    public String charset;
    /**
     * Replaced on every writeTo call with "--" plus ByteUtil.randomToken(24), and kept here after
     * the call returns.
     */
    public String boundary;

    public int index;
    public String action;
    /**
     * May mix FormField and SelectField entries; every loop skips entries of any other class.
     */
    public Vector fields;

    /**
     * A new form starts at version 0 and method 1, not dirty, with an empty field list.
     */
    public MultipartForm() {
        this.version = 0;
        this.method = 1;
        this.dirty = false;
        fields = new Vector();
    }

    // Selects the given radio button and clears every other radio button of the same group
    public final void selectField(FormField formField) {
        int count = fields.size();

        for (int i = 0; i < count; i++){
            Object data = fields.elementAt(i);
            if (data instanceof FormField) {
                FormField field = (FormField) data;
                // Names are matched case-insensitively, and fields with a null name are never
                // cleared. If formField.name is null, equalsIgnoreCase(null) is false, so nothing
                // is cleared.
                if (field.type == 4 && field.name != null && field.name.equalsIgnoreCase(formField.name)) {
                    field.selected = false;
                }
            }
        }
        // This is set after the loop because the chosen field usually matches its own group and is
        // cleared with the others.
        formField.selected = true;
    }

    /**
     * Restores each control to the state its attribute records describe, field by field in list
     * order.
     */
    public final void applyDefaults() {
        int numFields = this.fields.size();

        for (int i = 0; i < numFields; ++i) {
            Object element = fields.elementAt(i);
            if (element instanceof FormField) {
                FormField field = (FormField) element;
                switch (field.type) {
                    case 0:
                    case 1:
                    case 2:
                    case 9:
                    case 12:
                        // getString returns null when attribute 160 is absent, so the value
                        // becomes null rather than keeping its old text.
                        field.value = field.getString((short) 160);
                        break;

                    case 3:
                    case 4:

                        // A field is checked again exactly when its attribute 83 is the string
                        // "checked".
                        field.selected = "checked".equalsIgnoreCase(field.getString((short) 83));
                        break;
                }
            } else if (element instanceof SelectField) {
                SelectField selectField = (SelectField) element;
                selectField.chosenIndex = selectField.defaultIndex;
            }
        }
    }

    /**
     * Returns 1 when the body is complete, or the non-1 code from attachFileDataRequest (3) as
     * soon as a file field fails; in that case no later parts and no closing boundary are written.
     */
    public final int writeTo(HttpMessage brokerMessage, ByteArrayOutputStream stream, FormField field) {
        if (stream == null) {
            stream = new ByteArrayOutputStream();
        }
        // Because the field already starts with "--", every delimiter line written by writePart is
        // "--" followed by the token.
        boundary = new StringBuffer().append("--").append(ByteUtil.randomToken(24)).toString();
        String boundaryString = this.boundary;
        int length = this.fields.size();

        for (int i = 0; i < length; ++i) {
            Object element = fields.elementAt(i);
            if (element instanceof FormField) {
                FormField formField = (FormField) element;
                // Unnamed controls add nothing to the body, whatever their type.
                if (formField.name != null)
                    switch (formField.type) {
                        case 0:
                        case 1:
                        case 9:
                        case 12:
                            // A value left null by applyDefaults is sent empty.
                            writePart(stream, formField.name, formField.value == null ? "" : formField.value, boundaryString);
                            break;

                        case 2:
                            // A file's contents are not written into stream here; only a
                            // SimplifiedBrokerRequest describing the file is left on the message.
                            int dataRequestCode = this.attachFileDataRequest(brokerMessage, boundaryString, formField.value, formField.name);

                            // A result of 1 continues the walk. Any other code returns straight
                            // away and leaves the stream holding only the parts written so far.
                            if (dataRequestCode == 1)
                                break;
                            return dataRequestCode;

                        case 3:
                        case 4:

                            if (formField.selected)
                                writePart(stream, formField.name, formField.value, boundaryString);
                            break;
                    }
            } else if (element instanceof SelectField) {
                SelectField selectField = (SelectField) element;
                if (selectField.name != null) {
                    String partValue = null;

                    if (!selectField.multiple) {
                        // A single-choice select sends the option at chosenIndex, which
                        // applyDefaults copies from defaultIndex. getPartValue turns a null
                        // option, as a list with no options gives, into "".
                        partValue = getPartValue(selectField.chosenIndex < selectField.options.size() ? (SelectOption) selectField.options.elementAt(selectField.chosenIndex) : null);
                        writePart(stream, selectField.name, partValue, boundaryString);
                    }
                    else
                    {
                        // A multi-choice select writes one part per selected option, all under the
                        // same name. Entries that are not SelectOption are skipped.
                        int count = selectField.options.size();
                        for (int j = 0; j < count; j++){
                            Object option = selectField.options.elementAt(j);
                            if (option instanceof SelectOption) {
                                SelectOption selectOption = (SelectOption) option;
                                if (selectOption.selected) {
                                    partValue = getPartValue(selectOption);
                                    writePart(stream, selectField.name, partValue, boundaryString);
                                }
                            }
                        }

                    }
                }
            }
        }

        // field must be non-null. A null value is replaced with "" and that empty string is stored
        // back into the field before its part is written.
        if (field.name != null) {
            if (field.value == null) {
                field.value = "";
            }
            writePart(stream, field.name, field.value, boundaryString);
        }
        // The closing delimiter is the boundary followed by "--" and CRLF.
        writeBytes(stream, new StringBuffer().append(boundaryString).append("--\r\n").toString());

        return 1;
    }

    // Opens the file to upload and hands a request describing it to the message; returns 1 on success, 3 if the file is unavailable
    private int attachFileDataRequest(HttpMessage brokerMessage, String boundaryString, String filePath, String partName){
        String fileName = filePath;
        int fileHandle = 0;
        long fileSize = 0;
        SimplifiedBrokerRequest brokerRequest;

        // A file is opened only when a path is given and AppConfig.checkFileSupport() is true.
        // Otherwise fileSize stays 0 and the check below returns 3.
        if (filePath != null && AppConfig.checkFileSupport()) {
            fileHandle = FileManager.openFileWithMode(filePath, "", 1);
            fileSize = FileManager.fileSize(fileHandle);
        } else {
            if (partName == null) {
                partName = "";
            }
            if (fileName == null) {
                fileName = "";
            }
        }

        if (fileSize <= 0) {
            FileManager.closeHandle(fileHandle);
            return 3;
        }


        // Only the last path segment is kept for the MIME lookup and the file name. For example,
        // "dir/sub/photo.jpg" becomes "photo.jpg", while the full path still goes into filePath.
        if (fileName.lastIndexOf('/') >= 0) {
            fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
        }

        brokerRequest = new SimplifiedBrokerRequest();

        // The request fields carry the upload data: the boundary, the MIME type, the file name,
        // the part name, the size, the full path and the open file handle.
        brokerRequest.boundary = boundaryString;
        brokerRequest.mimeType = ByteUtil.mimeType(fileName);
        brokerRequest.fileName = fileName;
        brokerRequest.partName = partName;
        brokerRequest.level = 0;
        // The long size is narrowed to int here.
        brokerRequest.fileSize = (int) fileSize;
        brokerRequest.sortOrder = 0;
        brokerRequest.filePath = filePath;
        brokerRequest.fileHandle = fileHandle;

        brokerMessage.brokerRequest = brokerRequest;

        return 1;
    }

    /**
     * Appends every byte of the ByteUtil.toBytes conversion of text.
     */
    private static void writeBytes(ByteArrayOutputStream stream, String text) {
        byte[] arr = ByteUtil.toBytes(text);
        stream.write(arr, 0, arr.length);
    }

    /**
     * For boundary "--abc", key "q" and value "x", this writes --abc CRLF, Content-Disposition:
     * form-data; name="q", CRLF CRLF, x, CRLF. Neither key nor value is escaped.
     */
    private void writePart(ByteArrayOutputStream stream, String key, String value, String boundary) {
        StringBuffer content = new StringBuffer();
        content.append(new StringBuffer().append(boundary).append("\r\n").toString());
        content.append("Content-Disposition: form-data; name=\"");
        content.append(key);
        content.append("\"\r\n\r\n");
        content.append(value);
        content.append("\r\n");
        writeBytes(stream, content.toString());
    }

    /**
     * Pairs are joined with "&". For example, text fields a="1" and b="2" give "a=1&b=2". Type 2
     * file fields are never included.
     */
    public final String toQueryString(FormField field, String charset) {
        int count = this.fields.size();
        StringBuffer queryString = new StringBuffer();
        // Strips a leading "charset=" (8 characters) and trims the rest, so "charset= UTF-8"
        // becomes "UTF-8".
        if (charset != null && charset.startsWith("charset=")) {
            charset = charset.substring(8, charset.length()).trim();
        }

        // The flag drives encoding for select fields, type 12 fields and the submitting field.
        // Types 0, 1, 9, 3 and 4 pass the charset string to UrlUtil.encode instead.
        boolean isUtf8 = "utf-8".equalsIgnoreCase(charset);

        for (int i = 0; i < count; ++i) {
            Object element = this.fields.elementAt(i);
            if (element instanceof SelectField) {
                SelectField selectField = (SelectField) element;

                String value = null;
                if (!selectField.multiple) {
                    value = getPartValue(selectField.chosenIndex < selectField.options.size() ? (SelectOption) selectField.options.elementAt(selectField.chosenIndex) : null);
                    queryString.append(selectField.name).append("=").append(UrlUtil.encode(value, isUtf8)).append("&");
                }
                else
                {
                    int optionCount = selectField.options.size();
                    for (int j = 0; j < optionCount; j++) {
                        Object option = selectField.options.elementAt(j);
                        if (option instanceof SelectOption) {
                            SelectOption selectOption = (SelectOption) option;
                            if (selectOption.selected) {
                                value = getPartValue(selectOption);
                                queryString.append(selectField.name).append("=").append(UrlUtil.encode(value, isUtf8)).append("&");
                            }
                        }
                    }
                }
            }
            else if (element instanceof FormField) {
                FormField formField = (FormField) element;

                // Unnamed controls add no pair, as in writeTo.
                if (formField.name == null) {
                    continue;
                }
                switch (formField.type) {
                    case 0:
                    case 1:
                    case 9:
                        queryString.append(formField.name).append("=").append(UrlUtil.encode(formField.value, charset)).append("&");
                        break;

                    case 3:
                    case 4:

                        if (formField.selected)
                            queryString.append(formField.name).append("=").append(UrlUtil.encode(formField.value, charset)).append("&");
                        break;

                    case 12:
                        queryString.append(formField.name).append("=").append(UrlUtil.encode(formField.value, isUtf8)).append("&");
                        break;

                }
            }
        }

        // The submitting field is added only when it is type 7 with both name and value set. It
        // gets no trailing "&".
        if (field.type == 7) {
            if (field.value != null && field.name != null) {
                queryString.append(field.name).append("=").append(UrlUtil.encode(field.value, isUtf8));
            }
        }
        String result;
        // Drops the single trailing separator, so "a=1&" becomes "a=1".
        if (queryString.toString().endsWith("&")) {
            result = queryString.toString().substring(0, queryString.length() - 1);
        } else {
            result = queryString.toString();
        }

        return result;
    }

    /**
     * Returns "" for a null option. Otherwise it prefers text and falls back to value, which may
     * itself be null.
     */
    public static String getPartValue(SelectOption selectOption) {
        String value = "";
        if (selectOption == null){
            return value;
        }
        if (selectOption.text != null) {
            value = selectOption.text;
        } else {
            value = selectOption.value;
        }

        return value;
    }
}
