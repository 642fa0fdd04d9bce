/*
 * Checks WakeWordTokens.toTokens on full words, including a polyphonic character, and its null
 * result for words with non-Chinese characters.
 */
package com.galnovia.kws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WakeWordTokensTest {

    @Test
    public void splitsEachSyllableIntoInitialAndTonedFinalAndRefusesWordsWithoutPinyin() {
        assertEquals("d í f ěn t óng x ué @迪粉同学", WakeWordTokens.toTokens(null, "迪粉同学"));
        assertEquals("n ǚ ér @女儿", WakeWordTokens.toTokens(null, "女儿"));
        // 长 has more than one reading; the first one, zhǎng, is used. The null context is accepted
        // because toTokens never reads it.
        assertEquals("ch ī sh uǐ y ī w àn zh ǎng @吃水一万长", WakeWordTokens.toTokens(null, "吃水一万长"));
        assertNull(WakeWordTokens.toTokens(null, "abc"));
        assertNull(WakeWordTokens.toTokens(null, "迪粉1"));
    }
}
