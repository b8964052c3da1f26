// Stand-in for tesseract4android's com.googlecode.tesseract.android.ResultIterator: only the members TesseractEngine
// calls, walking word by word over the words TessBaseAPI read from Debian's `tesseract`.
package com.googlecode.tesseract.android;

import android.graphics.Rect;
import java.util.List;

public class ResultIterator {
    static final class Word {
        final String line;
        final String text;
        final Rect box;
        final float confidence;

        Word(String line, String text, Rect box, float confidence) {
            this.line = line;
            this.text = text;
            this.box = box;
            this.confidence = confidence;
        }
    }

    private final List<Word> words;
    private int index;

    ResultIterator(List<Word> words) { this.words = words; }

    public void begin() { index = 0; }

    /** Moves to the next word. */
    public boolean next(int level) { return ++index < words.size(); }

    /** True at the first word of a text line. */
    public boolean isAtBeginningOf(int level) {
        return index < words.size() && (index == 0 || !words.get(index).line.equals(words.get(index - 1).line));
    }

    /** The current word's text; null when there is none. */
    public String getUTF8Text(int level) { return index < words.size() ? words.get(index).text : null; }

    public Rect getBoundingRect(int level) { return words.get(index).box; }

    /** 0..100. */
    public float confidence(int level) { return words.get(index).confidence; }

    public void delete() {}
}
