/*
 * SpannableStringBuilder with chained append helpers that attach spans only to the text just
 * appended, a helper that spans every match of a substring, and static helpers that span a whole
 * SpannableString. All instance methods use the flag field as the span flag.
 */
package com.britetix.android.forms.presentation.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

public class Spanny extends SpannableStringBuilder {

    /**
     * Instance initializers run after super(text), so the constructors that set spans always use
     * this default. setFlag affects only later calls.
     */
    public int flag = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;


    public Spanny() {
        super("");
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public Spanny(CharSequence text, Object what) {
        //noinspection ConstantConditions
        super(text);
        setSpan(what, 0, text.length(), flag);
    }

    public Spanny(CharSequence text, Object... whats) {
        super(text);
        for (Object what : whats) {
            setSpan(what, 0, length(), flag);
        }
    }

    public Spanny(CharSequence text) {
        super(text);
    }

    public Spanny append(CharSequence text, Object what) {
        append(text);
        // The span covers just the new text. For example, appending "cde" to "ab" gives length 5
        // and a span from 2 to 5.
        setSpan(what, length() - text.length(), length(), flag);
        return this;
    }

    /**
     * prefixes the text with a dot that carries the given image span
     */
    public Spanny append(CharSequence text, ImageSpan what) {
        text = "." + text;
        append(text);
        // The span covers only the dot, so the image takes the dot's place and the text follows.
        // For example, appending "x" to "ab" gives "ab.x" with the span from 2 to 3.
        setSpan(what, length() - text.length(), length() - text.length() + 1, flag);
        return this;
    }

    public Spanny append(CharSequence text, Object... whats) {
        append(text);
        for (Object what : whats) {
            setSpan(what, length() - text.length(), length(), flag);
        }
        return this;
    }

    @Override
    public Spanny append(CharSequence text) {
        super.append(text);
        return this;
    }

    @Deprecated
    public Spanny appendText(CharSequence text) {
        append(text);
        return this;
    }

    public interface GetSpan {
        Object getSpan();
    }

    /**
     * Spans non-overlapping matches from left to right. Searching "aaaa" for "aa" spans 0-2 and
     * 2-4. The match must not be empty, because the index moves on by the match length. getSpan is
     * called once per match because attaching the same object again would move it instead of
     * adding a second span.
     */
    public Spanny findAndSpan(CharSequence match, GetSpan what) {
        int index = 0;
        while (index != -1) {
            index = toString().indexOf(match.toString(), index);
            if (index != -1) {
                Object span = what.getSpan();
                setSpan(span, index, index + match.length(), flag);
                index += match.length();
            }
        }
        return this;
    }

    public static SpannableString spanText(CharSequence text, Object what) {
        SpannableString ss = new SpannableString(text);
        // The static helpers pass flag 33 directly and ignore any instance's flag field.
        ss.setSpan(what, 0, text.length(), 33);
        return ss;
    }

    public static SpannableString spanText(CharSequence text, Object... what) {
        SpannableString ss = new SpannableString(text);
        for (Object w : what) {
            ss.setSpan(w, 0, text.length(), 33);
        }
        return ss;
    }

}
