// Stand-in for Minecraft's BlockStatePredictionHandler (no registry serves Minecraft): the open
// prediction's sequence number.
package net.minecraft.client.multiplayer.prediction;

public class BlockStatePredictionHandler {
    private int sequence;
    private boolean predicting;

    public BlockStatePredictionHandler startPredicting() {
        sequence++;
        predicting = true;
        return this;
    }

    public int currentSequence() { return sequence; }

    public boolean isPredicting() { return predicting; }
}
