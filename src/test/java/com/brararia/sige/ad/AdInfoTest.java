/*
 * Checks that AdInfo calls its shown and hidden hooks, recorded here by an anonymous subclass,
 * only when setShown changes the state, and that an empty id makes an ad invalid.
 */
package com.brararia.sige.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AdInfoTest {
    @Test
    public void hooksFireOncePerChangeAndAnEmptyIdIsInvalid() {
        final List<String> heard = new ArrayList<>();
        AdInfo ad = new AdInfo("ca-banner-1", "banner") {
            @Override public void shown() { heard.add("shown"); }
            @Override public void hidden() { heard.add("hidden"); }
        };
        // The ad starts hidden, so this first call fires nothing.
        ad.setShown(false);
        ad.setShown(true);
        ad.setShown(true);
        ad.setShown(false);
        assertEquals(Arrays.asList("shown", "hidden"), heard);
        assertTrue(ad.isValid());
        assertFalse(new AdInfo("", "banner").isValid());
    }
}
