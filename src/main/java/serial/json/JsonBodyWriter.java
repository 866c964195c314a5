package serial.json;

import serializer.JsonGenerator;
import serializer.JsonSerializer;

import java.lang.reflect.Type;

import springfox.documentation.spring.web.json.Json;

/**
 * Writes the raw value of a springfox Json to the generator's writer.
 */
public class JsonBodyWriter implements JsonSerializer {
  public static final JsonBodyWriter INSTANCE = new JsonBodyWriter();

  @Override
  public void writeJson(JsonGenerator gen, Object value, Object meta, Type type, int index) {
    // Writes the Json's stored text verbatim, without quoting or escaping; a value that is not a
    // Json fails the cast.
    gen.getWriter().write(((Json)value).value());
  }
}
