package app.ads.mediation;

/**
 * Marks the package-private constructors that only AdLoaderFactory calls; always passed as null.
 */
final class OwnerTag {
}
