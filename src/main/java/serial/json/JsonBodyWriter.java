package serial.json;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.lang.reflect.Type;

import springfox.documentation.spring.web.json.Json;

/**
 * Writes the raw value of a springfox Json to the serializer's writer.
 */
public class JsonBodyWriter implements ObjectSerializer {
  public static final JsonBodyWriter INSTANCE = new JsonBodyWriter();

  @Override
  public void write(JSONSerializer serializer, Object value, Object meta, Type type, int index) {
    // Writes the Json's stored text verbatim, without quoting or escaping; a value that is not a
    // Json fails the cast.
    serializer.getWriter().write(((Json)value).value());
  }
}
