/*
 * Checks the controller's property cleanup on org.json values. validateProperties trims nested
 * strings and drops keys over MAX_KEY_LENGTH, and validateEventProperties lowercases or drops
 * event keys but passes special keys through. buildCustomProperties copies at most
 * RemoteConfig.maxCustomPropertyKeys valid keys, and null inputs give empty results.
 */
package com.igaworks.v2.core;

import com.igaworks.v2.core.util.common.AbxConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PropertyRulesTest extends AbxTestSupport {
    /**
     * A fresh char array holds only '\0', so the replace yields 1500 'x' characters, past the
     * 1024-character cut checked below.
     */
    private static final String TOO_LONG = new String(new char[1500]).replace('\0', 'x');
    /**
     * One character past MAX_KEY_LENGTH, so this key must be dropped.
     */
    private static final String LONG_KEY = new String(new char[AbxConstants.MAX_KEY_LENGTH + 1]).replace('\0', 'k');

    @Test
    public void validatePropertiesCutsStringsAtEveryDepthAndDropsOverlongKeys() throws Exception {
        JSONObject input = new JSONObject().put(LONG_KEY, 1).put("bio", TOO_LONG).put("pet", new JSONObject().put("name", TOO_LONG))
                .put("tags", new JSONArray().put(TOO_LONG).put(new JSONObject().put("note", TOO_LONG)))
                .put("SPECIAL_KEY", TOO_LONG).put("age", 30);

        JSONObject output = controller.validateProperties(input);

        // The same object comes back, so the cleanup works in place on the caller's JSON.
        assertSame(input, output);
        assertEquals(1024, output.getString("bio").length());
        assertEquals(1024, output.getJSONObject("pet").getString("name").length());
        assertEquals(1024, output.getJSONArray("tags").getString(0).length());
        assertEquals(1024, output.getJSONArray("tags").getJSONObject(1).getString("note").length());
        // SPECIAL_KEY keeps all 1500 characters, so that key is exempt from the cut.
        assertEquals(1500, output.getString("SPECIAL_KEY").length());
        assertEquals(30, output.getInt("age"));
        assertFalse(output.has(LONG_KEY));
        assertEquals(0, controller.validateProperties(null).length());
        assertEquals(0, controller.validateArray(null).length());
    }

    @Test
    public void validateEventPropertiesNormalizesKeysAndKeepsSpecialOnes() throws Exception {
        JSONObject input = new JSONObject().put("Price", 1).put("count", 2).put("abx:item", 3)
                .put("COMMERCE_KEY", 4).put("9lives", 5).put("", 6);

        JSONObject output = controller.validateEventProperties(input);

        assertEquals(1, output.getInt("price"));
        assertFalse(output.has("Price"));
        assertEquals(2, output.getInt("count"));
        assertEquals(3, output.getInt("abx:item"));
        assertEquals(4, output.getInt("COMMERCE_KEY"));
        assertFalse(output.has("9lives"));
        // Six keys in, five out: Price becomes price, count, abx:item and COMMERCE_KEY stay,
        // 9lives is dropped, and the empty key is kept.
        assertEquals(5, output.length());
    }

    @Test
    public void buildCustomPropertiesStopsAtTheLimitAndLeavesItsInputAlone() throws Exception {
        // This is a static limit, so it stays at 3 for later code in the same run unless it is
        // reset.
        RemoteConfig.maxCustomPropertyKeys = 3;
        JSONObject input = new JSONObject().put("Level", 1).put("", 2).put("abx:source", "ad")
                .put("bad key", 3).put("score", 4).put("extra", 5);

        JSONObject output = controller.buildCustomProperties(input, "test", 0);

        // Level becomes level, the empty key and "bad key" are skipped, abx:source and score fill
        // the three slots, and extra finds none left.
        assertEquals("{\"level\":1,\"abx:source\":\"ad\",\"score\":4}", output.toString());
        assertEquals(6, input.length());
        assertTrue(input.has("Level"));
    }
}
