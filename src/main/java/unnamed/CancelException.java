package unnamed;

/**
 * Abandons the request being run (a cache hit on the start notice, or a request already
 * cancelled); RequestQueue reports it as stage 3.
 */
public final class CancelException extends RuntimeException {
}
