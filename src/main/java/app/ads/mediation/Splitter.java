/*
 * Package-private class with no members; SplitIterator's constructor accepts one.
 */
package app.ads.mediation;

final class Splitter {
}
