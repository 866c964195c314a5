package serial.json;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import serializer.JsonGenerator;

import java.io.StringWriter;

import springfox.documentation.spring.web.json.Json;

public class JsonBodyWriterTest {
    @Test
    public void writesTheRawJsonTextUnquoted() {
        StringWriter out = new StringWriter();
        JsonGenerator gen = new JsonGenerator(out);
        JsonBodyWriter.INSTANCE.writeJson(gen, new Json("{\"a\":\"b\\\"c\"}"), "body", Json.class, 0);
        gen.getWriter().flush();
        assertEquals("{\"a\":\"b\\\"c\"}", out.toString());
    }
}
