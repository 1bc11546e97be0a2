/*
 * Tests FateApplication's static helpers under Robolectric. Locale, language and currency guesses
 * are checked against the JVM default locale, and GoToBackground is checked against an activity
 * launched through the manifest.
 */
package com.galvetia.fate.support;

import static com.galvetia.fate.support.Host.launch;
import static com.galvetia.fate.support.Host.launcherIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FateApplicationTest {

    /**
     * Captured when the test instance is built so that restoreLocale can put it back.
     * Locale.setDefault changes the whole process, so without the restore later tests would run
     * under the French locale.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void localeLanguageAndCurrencyFollowTheDefaultLocale() {
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr_FR", FateApplication.GetDefaultLocale());
        assertEquals("fr", FateApplication.GetDefaultLanguage());
        assertEquals("EUR", FateApplication.GetCurrencyGuess());

        Locale.setDefault(new Locale("fr"));
        // A language-only locale has no country, so no currency can be picked from it, and the
        // guess is expected to throw.
        assertThrows(IllegalArgumentException.class, FateApplication::GetCurrencyGuess);
    }

    @Test
    public void goToBackgroundMovesUnitysActivityBack() throws Exception {
        Fate fate = launch(launcherIntent()).get();

        FateApplication.GoToBackground();

        // The shadow records a moveTaskToBack call on the launched activity.
        assertTrue(shadowOf(fate).isTaskMovedToBack());
    }
}
