package app.ads.mediation;

/**
 * Walks text in pieces; a subclass says where each piece starts and ends.
 */
abstract class SplitIterator {
    final CharSequence text;

    SplitIterator(Splitter splitter, CharSequence text) {
        this.text = text;
    }

    public abstract int findEnd(int start);

    public abstract int findStart(int offset);
}
