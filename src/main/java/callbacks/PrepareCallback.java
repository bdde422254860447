package callbacks;

/** Ties a prepared stream back to the screen and the request that asked for it. */
public final class PrepareCallback {
    public final Object target;
    public final int requestId;

    public PrepareCallback(Object target, int requestId) {
        this.target = target;
        this.requestId = requestId;
    }
}
