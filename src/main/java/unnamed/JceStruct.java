/*
 * Base of every tagged-binary struct. A subclass writes its fields to a ByteStream in writeTo
 * and reads them back in readFrom, in ascending tag order. Both are concrete here because many
 * structs are only ever sent or only ever received: the side a struct leaves out has no fields.
 */
package unnamed;

import java.io.IOException;

public abstract class JceStruct {

    /** Writes the fields bare, with no struct begin or end around them. */
    public void writeTo(ByteStream s) throws IOException {
        // a struct that is never sent has no fields to write
    }

    /** Reads the fields; the caller consumes the struct end that follows. */
    public void readFrom(ByteStream s) throws IOException {
        // a struct that is never received has no fields to read
    }
}
