/*
 * Restores an object from Java serialization bytes and casts it to the requested type. Stream and
 * class-lookup failures become ObjectReadWriteException, and a type mismatch becomes a
 * ClassCastException.
 */
package io.ixlatra.appfuse.bean;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class ObjectReader {

    public <T> T readObject(byte[] bytes, Class<T> type) throws ObjectReadWriteException {
        try (var byteArrayInputStream = new ByteArrayInputStream(bytes);
             var objectInputStream = new ObjectInputStream(byteArrayInputStream)) {
            return type.cast(objectInputStream.readObject());
        } catch (IOException | ClassNotFoundException e) {
            throw new ObjectReadWriteException(e);
        }
    }

}
