/*
 * Package-private interface with no members, declared for the splitting code.
 */
package app.ads.mediation;

interface SplitStrategy {
}
