package serializer;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Holds the writer that serializers write JSON text to.
 */
public class JsonGenerator {
    private final PrintWriter writer;

    public JsonGenerator(Writer out) {
        writer = new PrintWriter(out);
    }

    public PrintWriter getWriter() {
        return writer;
    }
}
