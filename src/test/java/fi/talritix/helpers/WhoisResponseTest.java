/*
 * Checks that Gson fills WhoisResponse and its result from a JSON-RPC reply by field name, and
 * that toString prints the same JSON back.
 */
package fi.talritix.helpers;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;

public class WhoisResponseTest {

    @Test
    public void aReplyParsesByFieldNameAndPrintsBackAsJson() {
        String reply = "{\"jsonrpc\":\"2.0\",\"id\":7,\"result\":{\"devicename\":\"Hall\","
                + "\"ipaddress\":\"127.0.0.14\",\"supplier\":\"Magnum Oy\",\"macaddress\":\"00:11:22:33:44:55\"}}";
        WhoisResponse response = new Gson().fromJson(reply, WhoisResponse.class);
        assertEquals(7, response.id);
        assertEquals("2.0", response.jsonrpc);
        assertEquals("Hall", response.getResult().devicename);
        assertEquals("127.0.0.14", response.getResult().ipaddress);
        assertEquals("Magnum Oy", response.getResult().supplier);
        assertEquals("00:11:22:33:44:55", response.getResult().macaddress);
        // Both sides are parsed to trees, so key order and spacing in the output of toString don't
        // matter.
        assertEquals(JsonParser.parseString(reply), JsonParser.parseString(response.toString()));
    }
}
