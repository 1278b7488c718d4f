package unnamed;

/**
 * Takes a screen's keys: PageView.handleKey hands each key to its key handler.
 */
public interface IntCombiner{
    /**
     * Handles the key for a page of the given type; returns the key for the next handler, or a
     * value at or below -101 that ends the chain.
     */
    int handleKey (int key, int pageType);
}
