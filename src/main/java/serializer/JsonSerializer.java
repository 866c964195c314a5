package serializer;

import java.lang.reflect.Type;

/**
 * Writes one value of a known kind as JSON through a generator.
 */
public interface JsonSerializer {
    void writeJson(JsonGenerator gen, Object value, Object meta, Type type, int index);
}
