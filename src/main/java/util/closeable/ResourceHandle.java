/*
 * A Closeable whose close declares no checked IOException, so callers need no try-catch.
 */
package util.closeable;

import java.io.Closeable;

public interface ResourceHandle extends Closeable {
    @Override
    public void close();
}
