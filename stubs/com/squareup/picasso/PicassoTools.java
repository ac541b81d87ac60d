// Helper placed in Picasso's own package because it needs package access: Picasso 2.5.2 keeps its
// memory cache in a package-private field. It stands in for the small helper that a library
// offered for emptying that cache.
package com.squareup.picasso;

public class PicassoTools {

	/**
	 * Empties the memory cache of the given Picasso instance, so every image is loaded again.
	 */
	public static void clearCache(Picasso picasso) {
		picasso.cache.clear();
	}
}
