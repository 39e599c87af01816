/*
 * A SplitIterator step that cuts text at fixed offsets instead of searching for delimiters.
 */
package app.ads.mediation;

// Splits the text into fixed chunks of 4000 characters.
final class ChunkSearcher extends SplitIterator {
    ChunkSearcher(SplitStrategy strategy, Splitter splitter, CharSequence text) {
        super(splitter, text);
    }

    @Override
    public final int findEnd(int start) {
        CharSequence text = this.text;
        // With 10000 characters and start 0, ends fall at 4000 and 8000; from 8000, 12000 is not
        // below 10000, so -1 signals that the rest is the final piece.
        int end = start + 4000;
        if(end < text.length()) {
            return end;
        }
        return -1;
    }

    @Override
    public final int findStart(int offset) {
        // Each chunk starts exactly where the previous one ended, with no separator skipped.
        return offset;
    }

}
