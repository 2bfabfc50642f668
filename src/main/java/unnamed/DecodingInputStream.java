/*
 * Inflates a gzip or deflate response body while it is read. The phone has no inflater, so the
 * host's java.util.zip.Inflater does the work (the emulator runs on Java SE). Mode 1 looks at the
 * first bytes: a gzip header (1F 8B) is skipped, a zlib header is left to the inflater, and
 * anything else is raw deflate when nowrap is allowed. totalRead counts the compressed bytes taken
 * from the wrapped stream, which is what the network delivered.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class DecodingInputStream extends InputStream {

    private final InputStream in;
    private final byte[] input;
    private final int mode;
    private final boolean nowrapAllowed;
    /**
     * Bytes of input not yet handed to the inflater: input[pos..end).
     */
    private int pos;
    private int end;
    private long total;
    private Inflater inflater;

    public DecodingInputStream(InputStream in, int bufSize, int mode, boolean nowrapAllowed) {
        this.in = in;
        this.input = new byte[bufSize];
        this.mode = mode;
        this.nowrapAllowed = nowrapAllowed;
    }

    public final long totalRead() {
        return this.total;
    }

    public final int read() throws IOException {
        byte[] one = new byte[1];
        return this.read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (this.inflater == null) {
            this.start();
        }
        try {
            while (true) {
                int n = this.inflater.inflate(b, off, len);
                if (n > 0) {
                    return n;
                }
                if (this.inflater.finished()) {
                    return -1;
                }
                if (this.inflater.needsDictionary()) {
                    throw new IOException("deflate dictionary not supported");
                }
                if (this.inflater.needsInput()) {
                    if (!this.fill()) {
                        return -1;
                    }
                    this.inflater.setInput(this.input, this.pos, this.end - this.pos);
                    this.pos = this.end;
                }
            }
        } catch (DataFormatException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Reads the next input block; false at the end of the wrapped stream.
     */
    private boolean fill() throws IOException {
        int n = this.in.read(this.input, 0, this.input.length);
        if (n < 0) {
            return false;
        }
        this.total += n;
        this.pos = 0;
        this.end = n;
        return true;
    }

    private int nextByte() throws IOException {
        if (this.pos >= this.end && !this.fill()) {
            throw new IOException("truncated gzip header");
        }
        return this.input[this.pos++] & 0xFF;
    }

    /**
     * Picks the framing from the first two bytes and creates the inflater.
     */
    private void start() throws IOException {
        while (this.end - this.pos < 2) {
            int n = this.in.read(this.input, this.end, this.input.length - this.end);
            if (n < 0) {
                break;
            }
            this.total += n;
            this.end += n;
        }
        int b0 = this.end - this.pos > 0 ? this.input[this.pos] & 0xFF : -1;
        int b1 = this.end - this.pos > 1 ? this.input[this.pos + 1] & 0xFF : -1;
        boolean nowrap;
        if (this.mode == 1 && b0 == 0x1F && b1 == 0x8B) {
            this.skipGzipHeader();
            nowrap = true;
        } else if (this.mode == 1 && b1 >= 0 && (b0 & 0x0F) == 8 && ((b0 << 8) | b1) % 31 == 0) {
            nowrap = false;
        } else if (this.nowrapAllowed) {
            nowrap = true;
        } else {
            throw new IOException("unknown content encoding");
        }
        this.inflater = new Inflater(nowrap);
        this.inflater.setInput(this.input, this.pos, this.end - this.pos);
        this.pos = this.end;
    }

    /**
     * Skips the gzip header (RFC 1952): ten fixed bytes, then the optional extra field, file
     * name, comment and header CRC its flag byte announces.
     */
    private void skipGzipHeader() throws IOException {
        int flags = 0;
        for (int i = 0; i < 10; ++i) {
            int c = this.nextByte();
            if (i == 3) {
                flags = c;
            }
        }
        if ((flags & 4) != 0) {
            int n = this.nextByte() | (this.nextByte() << 8);
            while (n-- > 0) {
                this.nextByte();
            }
        }
        if ((flags & 8) != 0) {
            while (this.nextByte() != 0) {
            }
        }
        if ((flags & 16) != 0) {
            while (this.nextByte() != 0) {
            }
        }
        if ((flags & 2) != 0) {
            this.nextByte();
            this.nextByte();
        }
    }
}
