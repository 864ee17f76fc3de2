/*
 * Checks that SpelUtil.parseSpel absorbs an expression that fails on a null argument.
 */
package net.torlevo.cache.util;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SpelUtilTest {

    @Test
    void failingExpressionGivesNullOrAnEmptyList() {
        // singletonMap accepts a null value; calling length() on it makes both parses fail.
        Map<String, Object> argMap = Collections.singletonMap("id", null);
        assertNull(SpelUtil.parseSpel(argMap, "#id.length()", String.class));
        assertTrue(SpelUtil.parseSpel(argMap, Collections.singletonList("#id.length()"), String.class).isEmpty());
    }
}
