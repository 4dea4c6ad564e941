/*
 * With English saved, AppLanguage.t maps Spanish source text to its English string resource and
 * keeps leading and trailing spaces. Text with no resource comes back unchanged.
 */
package com.obtetra.archerytrace;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLanguageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void translatesThroughTheStringResources() {
        AppLanguage.save(context, "en");
        assertEquals("ArcheryTrace live", AppLanguage.t(context, "ArcheryTrace en vivo"));
        // The R id must equal the id the runtime finds by name, so this also checks that the
        // packaged ids match R.
        assertEquals(R.string.at_9e4c0852, context.getResources()
                .getIdentifier("at_9e4c0852", "string", context.getPackageName()));
        assertEquals("  Release threshold: ", AppLanguage.t(context, "  Umbral de suelta: "));
        assertEquals("sin traducción", AppLanguage.t(context, "sin traducción"));
    }
}
