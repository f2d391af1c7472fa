/*
 * Plugs into fastjson so a springfox Json value is written as its raw text, embedding an
 * already-serialized document unquoted.
 */
package json.serializer;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;

import java.lang.reflect.Type;

import springfox.documentation.spring.web.json.Json;

public class JsonValueSerializer implements ObjectSerializer {

    public static final JsonValueSerializer INSTANCE = new JsonValueSerializer();

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
        // The cast means this serializer must be registered only for Json; any other type throws
        // ClassCastException.
        Json json = (Json) object;
        SerializeWriter writer = serializer.getWriter();
        writer.write(json.value());
    }
}
