// The app's name for json-simple 1.1.1's parser: every JSON object, nested ones too, comes back as
// an f.c.a.d_2.
package f.c.a.a;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import f.c.a.d_2;

public class c_2 {

    private static final ContainerFactory CONTAINERS = new ContainerFactory() {
        @Override
        public Map createObjectContainer() {
            return new d_2();
        }

        @Override
        public List creatArrayContainer() {
            return new JSONArray();
        }
    };

    /** Parses a JSON text */
    public Object a(String json) throws ParseException {
        return new JSONParser().parse(json, CONTAINERS);
    }
}
