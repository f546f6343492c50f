package security.info.encode;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes objects of a given type to a stream.
 */
public interface Encoder<B extends Encodable> {
    
    /**
     * Writes the bytes of the object to a stream.
     * 
     * @param object the source object
     * @param outputStream the location to write to
     * @throws IOException on error
     */
    public void writeTo(B object, OutputStream outputStream) throws IOException;

}
