/*
 * Registers JsonValueSerializer for springfox's Json type in a fastjson SerializeConfig and checks
 * that a Json value inside a map is written with its text inlined as JSON, not quoted as a string.
 */
package json.serializer;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import springfox.documentation.spring.web.json.Json;

public class JsonValueSerializerTest {

    @Test
    public void writesTheJsonValueRawIntoTheOutput() {
        SerializeConfig config = new SerializeConfig();
        config.put(Json.class, JsonValueSerializer.INSTANCE);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("doc", new Json("{\"a\":[1,2]}"));
        assertEquals("{\"doc\":{\"a\":[1,2]}}", JSON.toJSONString(body, config));
    }
}
