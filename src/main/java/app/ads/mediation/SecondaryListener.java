/*
 * Empty interface implemented by SecondaryListenerImpl, with no members of its own.
 */
package app.ads.mediation;

public interface SecondaryListener {
}
