/*
 * Checks that JsonBodyWriter writes a springfox Json value's text into fastjson output as it
 * stands rather than as a quoted string, so the escaped quote inside stays escaped once; the flush
 * moves SerializeWriter's buffer into the StringWriter.
 */
package serial.json;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;

import java.io.StringWriter;

import springfox.documentation.spring.web.json.Json;

public class JsonBodyWriterTest {
    @Test
    public void writesTheRawJsonTextUnquoted() {
        StringWriter out = new StringWriter();
        JSONSerializer serializer = new JSONSerializer(new SerializeWriter(out));
        JsonBodyWriter.INSTANCE.write(serializer, new Json("{\"a\":\"b\\\"c\"}"), "body", Json.class, 0);
        serializer.getWriter().flush();
        assertEquals("{\"a\":\"b\\\"c\"}", out.toString());
    }
}
