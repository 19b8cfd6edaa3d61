// The app's name for a JSON object of json-simple 1.1.1, which it is.
package f.c.a;

import org.json.simple.JSONObject;

public class d_2 extends JSONObject {
}
