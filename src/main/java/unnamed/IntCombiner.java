package unnamed;

/**
 * Strategy for merging two int values into one result.
 */
public interface IntCombiner{
    /**
     * Given two integers return a third integer.
     */
    int combine (int first, int second);
}
