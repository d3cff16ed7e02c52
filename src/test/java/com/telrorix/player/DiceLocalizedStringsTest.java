/*
 * Checks that translations pushed from JavaScript replace the built-in English texts of the shared
 * DiceLocalizedStrings instance, looked up by id or by key.
 */
package com.telrorix.player;

import static org.junit.Assert.assertEquals;

import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.player.translations.DiceLocalizedStrings.StringId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DiceLocalizedStringsTest {

    @Test
    public void javascriptTranslationsReplaceTheEnglishTexts() {
        DiceLocalizedStrings strings = DiceLocalizedStrings.getInstance();
        assertEquals("Up next", strings.string(StringId.player_up_next_title));

        strings.updateTranslations(Map.of("player_up_next_title", "À suivre"));
        // A null update leaves the earlier translation in place, as the next assertion shows.
        strings.updateTranslations(null);

        assertEquals("À suivre", strings.string(StringId.player_up_next_title));
        assertEquals("À suivre", strings.string("player_up_next_title"));
        // An unknown key gives an empty string; an unknown language code comes back unchanged.
        assertEquals("", strings.string("no_such_text"));
        assertEquals("Français", DiceLocalizedStrings.getLangDisplayName("fr"));
        assertEquals("xx", DiceLocalizedStrings.getLangDisplayName("xx"));
        // Puts the English text back, since other tests share the instance.
        strings.updateTranslations(Map.of("player_up_next_title", "Up next"));
    }
}
