package com.galnovia.kws;

import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 唤醒词 -> spotter 的关键词行：每个音节拆成声母、带调韵母，空格分隔，末尾 " @" + 唤醒词。
 * 例：迪粉同学 -> "d í f ěn t óng x ué @迪粉同学"，女儿 -> "n ǚ ér @女儿"。
 */
public final class WakeWordTokens {
    private WakeWordTokens() {}

    private static final String[] INITIALS = {"zh", "ch", "sh", "b", "p", "m", "f", "d", "t", "n", "l",
            "g", "k", "h", "j", "q", "x", "r", "z", "c", "s", "y", "w"};

    /** pinyin4j marks the third tone with a breve; the spotter's tokens use the caron. */
    private static final String BREVE = "ăĕĭŏŭ";
    private static final String CARON = "ǎěǐǒǔ";

    /** Returns the keyword line, or null when a character of the word has no pinyin. */
    public static String toTokens(Context ctx, String word) {
        HanyuPinyinOutputFormat fmt = new HanyuPinyinOutputFormat();
        fmt.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        fmt.setToneType(HanyuPinyinToneType.WITH_TONE_MARK);
        fmt.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
        StringBuilder line = new StringBuilder();
        try {
            for (char c : word.toCharArray()) {
                String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, fmt);
                if (readings == null || readings.length == 0) return null;
                // 多音字取第一个读音
                StringBuilder syllable = new StringBuilder(readings[0]);
                for (int i = 0; i < syllable.length(); i++) {
                    int k = BREVE.indexOf(syllable.charAt(i));
                    if (k >= 0) syllable.setCharAt(i, CARON.charAt(k));
                }
                if (line.length() > 0) line.append(' ');
                line.append(split(syllable.toString()));
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
        return line.append(" @").append(word).toString();
    }

    /** "fěn" -> "f ěn"; a syllable with no initial ("ér") stays one token. */
    private static String split(String syllable) {
        for (String initial : INITIALS) {
            if (syllable.startsWith(initial) && syllable.length() > initial.length()) {
                return initial + " " + syllable.substring(initial.length());
            }
        }
        return syllable;
    }
}
