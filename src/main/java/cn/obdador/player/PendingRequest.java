package cn.obdador.player;

/**
 * Immutable holder pairing a track request with its response and logical id.
 */
public final class PendingRequest {
    public final TrackInfo request;
    public final e0.j1_2 response;
    public final String logicalId;

    public PendingRequest(TrackInfo request, e0.j1_2 response, String logicalId) {
        this.request = request;
        this.response = response;
        this.logicalId = logicalId;
    }
}
