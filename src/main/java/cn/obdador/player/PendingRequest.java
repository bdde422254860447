/*
 * Immutable holder that groups a TrackInfo, the TrackSelectionOverride paired with it and a
 * logical id string, so the three travel together as one value.
 */
package cn.obdador.player;

public final class PendingRequest {
    public final TrackInfo request;
    public final androidx.media3.common.TrackSelectionOverride response;
    public final String logicalId;

    public PendingRequest(TrackInfo request, androidx.media3.common.TrackSelectionOverride response, String logicalId) {
        this.request = request;
        this.response = response;
        this.logicalId = logicalId;
    }
}
