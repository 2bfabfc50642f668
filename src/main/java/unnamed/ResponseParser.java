/*
 * Incrementally decodes a framed broker response that may arrive over several parse calls. A
 * length-prefixed transfer header comes first. A sequence of length-prefixed content-info records
 * follows, each followed by a body of info.size bytes. The byte field state selects which step
 * runs next, and the loop in parse drives the steps until the input runs out. Normal bodies are
 * streamed into the caller's request object, cached bodies become new request objects, and error
 * bodies are skipped. Offsets, counters, collected cookies and any unparsed tail persist in fields
 * between calls; state never returns to 2, so one instance serves one response.
 */
package unnamed;

import java.util.Vector;

public final class ResponseParser {

    /**
     * Bytes accounted for since the start of the transfer header, including that header; parse
     * stops once this exceeds totalLength.
     */
    int consumed;
    HttpMessage response;
    Vector[] headerVectors;
    byte state = 2; // ParseHeader = 2, ReadContentInfo = 3, Normal = 4, Cached = 5, Error = 6
    BrokerTransferResponse transferResponse;

    /**
     * Read position within the working buffer of the current parse call; it is reset to 0 on each
     * call because pending bytes are placed at the front of that buffer.
     */
    int offset;
    /**
     * Header length plus the amount announced by the transfer header; compared against consumed.
     */
    int totalLength;
    /**
     * Unparsed tail kept from the previous call when saveTail was true, placed before the next
     * input.
     */
    byte pendingBytes[];

    /**
     * Record whose body is being streamed in state 4; that body can span several parse calls.
     */
    BrokerContentInfo currentInfo;
    /**
     * Record for a cached body (state 5), cleared once that body has been handled.
     */
    BrokerContentInfo pendingInfo;
    /**
     * Record for a body being skipped (state 6), cleared once it has been passed over.
     */
    BrokerContentInfo errorInfo;

    /**
     * Body bytes of currentInfo delivered so far, summed across calls and compared with
     * currentInfo.size.
     */
    int bodyRead;

    /**
     * Requests produced by one parse call; reset at its start and returned as an array.
     */
    AttributeMap results = new AttributeMap();

    /**
     * Returns null when there is no input. Otherwise returns the objects produced during this
     * call, which can repeat the caller's request once per normal body chunk.
     */
    public final Object[] parse(HttpMessage response, byte[] input, int offset, int length, boolean saveTail) {
        byte[] bytes;
        boolean complete;
        if (input == null || length <= 0) {
            return null;
        }
        this.results.reset();
        try {
            bytes = null;
            complete = false;
            // Builds one working buffer: the pending tail first, then the new slice. The caller's
            // array is used directly only when the slice covers all of it.
            if (input != null && length > 0) {
                if (this.pendingBytes != null && this.pendingBytes.length > 0) {
                    bytes = new byte[length + this.pendingBytes.length];
                    System.arraycopy(this.pendingBytes, 0, bytes, 0, this.pendingBytes.length);
                    System.arraycopy(input, offset, bytes, this.pendingBytes.length, length);
                    this.pendingBytes = null;
                } else if (offset == 0 && length == input.length) {
                    bytes = input;
                } else {
                    bytes = new byte[length];
                    System.arraycopy(input, offset, bytes, 0, length);
                }
            }
            this.offset = 0;
            int bytesLength = bytes.length;

            // Each pass runs at most one header or record step plus one body step, and passes
            // repeat while bytes remain, so several records in one buffer are handled in a single
            // call.
            while (true) {
                if (this.state == 2) {
                    // parseHeader returns true while the header is incomplete; breaking here
                    // leaves offset at 0 so the whole buffer can be kept as the tail.
                    boolean done = this.parseHeader(bytes);
                    if (done) {
                        break;
                    } else {
                        complete = done;
                    }
                }

                if (this.state == 3) {
                    BrokerContentInfo info = this.readContentInfo(bytes);
                    // Null means the next record's length prefix or bytes are not fully buffered;
                    // offset is unchanged, so those bytes stay available for the tail.
                    if (info == null) {
                        break;
                    }

                    // Codes 0, 1 and 4 stream into the caller's request, 5 is a cached body, and
                    // every other code is skipped as an error body.
                    switch (info.code) {
                        case 0:
                        case 1:
                        case 4:
                            this.state = 4;
                            this.currentInfo = info;
                            this.bodyRead = 0;
                            this.parseContent(response, this.currentInfo);
                            break;
                        case 2:
                        case 3:
                        default:
                            this.state = 6;
                            this.errorInfo = info;
                            break;
                        case 5:
                            this.state = 5;
                            this.pendingInfo = info;
                            break;
                    }
                }

                if (this.state == 4) {
                    complete = this.processNormal(bytes, response);
                } else if (this.state == 5) {
                    complete = this.processCached(bytes, response);
                } else if (this.state == 6) {
                    complete = this.processError(bytes);
                }

                // consumed exceeding totalLength ends parsing even when bytes remain in the
                // buffer.
                if (complete || this.consumed > this.totalLength || this.offset >= bytesLength) {
                    break;
                }
            }
            // Leftover bytes are kept only when the caller passes saveTail; otherwise they are
            // dropped.
            if (this.offset < bytesLength && saveTail) {
                int tailLength = bytes.length - this.offset;
                this.pendingBytes = new byte[tailLength];
                System.arraycopy(bytes, this.offset, this.pendingBytes, 0, tailLength);
            }
        } catch (Exception e) {
        }
        return this.results.toArray();
    }


    /**
     * Reads the 4-byte length at the given position and returns it only when that many bytes are
     * available from that position, so the length counts its own prefix. Example: a 100-byte
     * buffer, position 90 and value 12 give -1, because only 10 bytes remain.
     */
    private static int readLength(byte[] bytes, int position) {
        try {
            int size = bytes.length;
            if (size - position < 4) {
                return -1;
            }
            int length = ByteUtil.readInt(bytes, position);
            return size - position >= length ? length : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns true while the header is incomplete or decoding throws. On success it records the
     * total length, moves offset and consumed past the header, switches to state 3 and returns
     * false. The decoder is given the whole buffer, starting at position 0.
     */
    private boolean parseHeader(byte[] bytes) {
        boolean complete = true;
        try {
            int headerLength = ResponseParser.readLength(bytes, 0);
            if (headerLength >= 0) {
                JceDecoder decoder = new JceDecoder();
                decoder.setEncoding("utf-8");
                decoder.setBuffer(bytes);
                this.transferResponse = new BrokerTransferResponse();
                this.transferResponse = (BrokerTransferResponse) decoder.read(this.transferResponse, "BrokerTransferResponse");
                this.totalLength = this.transferResponse.amount + headerLength;
                this.consumed = headerLength;
                this.offset = headerLength;
                this.state = 3;
                complete = false;
            }
        } catch (Exception e) {
        } finally {
            return complete;
        }
    }

    /**
     * Decodes one record from a copy of exactly its bytes and advances offset and consumed past
     * it. Returns null without moving the position when the record is incomplete or decoding
     * fails.
     */
    private BrokerContentInfo readContentInfo(byte[] sourceBytes) {
        try {
            int bodyLength = ResponseParser.readLength(sourceBytes, this.offset);
            if (bodyLength < 0) {
                return null;
            }
            byte[] bodyBytes = new byte[bodyLength];

            System.arraycopy(sourceBytes, this.offset, bodyBytes, 0, bodyLength);

            JceDecoder decoder = new JceDecoder();
            decoder.setEncoding("UTF-8");
            decoder.setBuffer(bodyBytes);

            BrokerContentInfo bodyInfo = (BrokerContentInfo) decoder.read(new BrokerContentInfo(), "BrokerContentInfo");
            this.offset += bodyLength;
            this.consumed += bodyLength;
            return bodyInfo;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Applies the record's header text to the caller's request. A non-empty FileURL header turns
     * the request into type 54 with that URL; otherwise a non-empty CurUrl header only replaces
     * the URL. The record's code goes to the request's state, which the cache hands on as the
     * kind of the page event (4: bookmark data rather than a page).
     */
    private boolean parseContent(HttpMessage request, BrokerContentInfo info) {
        request.responseCode = this.parseHeaders(info.headerText, request);
        request.state = (byte) info.code;

        String url = request.getHeader("FileURL");
        if (url != null && url.length() > 0) {
            request.kind = 54;
            request.url = url;
            return true;
        }
        url = request.getHeader("CurUrl");
        if (url != null && url.length() > 0) {
            request.url = url;
        }
        return false;
    }

    /**
     * Parses CRLF-separated header text whose first line carries the status code as its second
     * space-separated token. Returns 200 for null or blank text, and -1 when the status token is
     * not a number. Returns -2 when the first line has fewer than two tokens or parsing throws.
     */
    private int parseHeaders(String headerText, HttpMessage request) {
        if (headerText == null) {
            return 200;
        }
        try {

            int code = 200;
            String text = headerText.trim();
            if (text.length() == 0) {
                return 200;
            }
            code = -1;
            Vector cookieNames = null;
            Vector cookieValues = null;

            // Cookie lines are collected in headerVectors instead of being set on the request. The
            // vectors persist across records, so cookies accumulate for the whole response.
            if (this.headerVectors == null) {
                this.headerVectors = new Vector[2];
                cookieNames = new Vector();
                cookieValues = new Vector();
            } else {
                cookieNames = this.headerVectors[0];
                cookieValues = this.headerVectors[1];
            }
            String[] headers = ByteUtil.split(text, "\r\n");
            for (int i = 0; i < headers.length; ++i) {
                if (i == 0) {
                    String[] parts = ByteUtil.split(headers[i], " ");
                    if (parts.length < 2) {
                        return -2;
                    }

                    try {
                        code = Integer.parseInt(parts[1].trim());
                    } catch (Exception e) {
                    }
                    continue;
                }
                String line = headers[i].trim();

                int sepIndex = line.indexOf(':');
                // Lines with no colon, or with a colon as their first character, are skipped.
                if (sepIndex <= 0) {
                    continue;
                }

                String key = line.substring(0, sepIndex).trim();
                String value = line.substring(sepIndex + 1, line.length()).trim();

                if ("Set-Cookie".equals(key) || "Set-QCookie".equals(key)) {
                    cookieNames.addElement(key);
                    cookieValues.addElement(value);
                    continue;
                }
                request.setHeader(key, value);
            }

            this.headerVectors[0] = cookieNames;
            this.headerVectors[1] = cookieValues;

            return code;
        } catch (Exception e) {
        }

        return -2;
    }

    /**
     * Streams as much of the current body as the buffer holds, capped so it never reads past the
     * record's size. Example: size 1000, 600 already read and 700 bytes remaining give inc 400;
     * bodyRead reaches 1000 and state returns to 3. appendData receives false only for the final
     * piece. Returns true when the buffer is used up.
     */
    private boolean processNormal(byte[] bytes, HttpMessage parentRequest) {
        boolean eof = false;
        int totalLength = bytes.length;
        BrokerContentInfo info = this.currentInfo;
        int chunkSize = info.size;

        // The first request passed in is kept, and it receives every later normal body.
        if (this.response == null) {
            this.response = parentRequest;
        }

        int remaining = totalLength - this.offset;

        int inc = 0;
        if (remaining + this.bodyRead <= chunkSize) {
            inc = totalLength - this.offset;
        } else {
            inc = chunkSize - this.bodyRead;
        }

        this.bodyRead += inc;
        boolean isExpected = true;
        if (this.bodyRead == chunkSize) {

            this.state = 3;
            isExpected = false;
        }
        this.response.appendData(bytes, this.offset, inc, isExpected);

        this.results.add(this.response);
        this.offset += inc;
        this.consumed += inc;

        if (totalLength - this.offset > 0) {
            eof = false;
        } else eof = true;

        return eof;
    }


    /**
     * Needs the whole body in this buffer. With fewer than size bytes left it returns true without
     * moving, so parse stops and the body can be kept as the tail. Otherwise it builds a type-52
     * request from the record's bytes, copies the parent's identity fields, and sets Referer and a
     * checksum header. It returns true only when the body ends the buffer exactly.
     */
    private boolean processCached(byte[] bytes, HttpMessage parentRequest) {
        boolean eof = false;
        int totalLength = bytes.length;

        BrokerContentInfo info = this.pendingInfo;
        int chunkSize = info.size;

        if (totalLength - this.offset < chunkSize) {
            return true;
        }

        if (totalLength - this.offset > chunkSize) {
            eof = false;
        } else {
            eof = true;
        }

        HttpMessage part = new HttpMessage(52, this.pendingInfo.url, null);
        part.contentLength = chunkSize;
        part.group = parentRequest.group;
        part.host = parentRequest.host;
        part.key = parentRequest.key;
        part.sourceId = parentRequest.sourceId;
        part.prefetch = parentRequest.prefetch;
        part.setHeader("Referer", parentRequest.url);

        this.parseHeaders(this.pendingInfo.headerText, part);
        part.setHeader("wImgCacheFNV", String.valueOf(this.pendingInfo.checksum));
        part.appendData(bytes, this.offset, chunkSize, false);

        this.results.add(part);

        this.offset += this.pendingInfo.size;
        this.consumed += this.pendingInfo.size;
        this.state = 3;
        this.pendingInfo = null;
        return eof;
    }

    /**
     * Skips an error body with the same all-or-nothing rule as processCached and produces no
     * request.
     */
    private boolean processError(byte[] bytes) {
        boolean done = false;
        int totalLength = bytes.length;
        BrokerContentInfo info = this.errorInfo;
        int chunkSize = info.size;
        if (totalLength - this.offset < chunkSize) {
            return true;
        }
        if (totalLength - this.offset > chunkSize) {
            done = false;
        } else {
            done = true;
        }
        this.offset += this.errorInfo.size;
        this.consumed += this.errorInfo.size;
        this.state = 3;
        this.errorInfo = null;

        return done;
    }
}
