/*
 * Reports one stream's receive statistics. The constructor takes all four values and only getters
 * follow, so a new report needs a new object. toString lists all four values for logs.
 */
package com.ixtavik.cbox.module;

/**
 * Receive statistics of one stream as the engine reports them: bitrate in kbps and packet loss
 * rate (0..1), overall and for the latest round.
 */
public class MediaStatistics {
    private float bitrateKbps;
    private float bitrateKbpsCurRound;
    private float lostRate;
    private float lostRateCurRound;

    /**
     * The order is overall bitrate, this round's bitrate, overall loss, then this round's loss.
     * All four are floats, so swapped arguments still compile.
     */
    public MediaStatistics(float bitrateKbps, float bitrateKbpsCurRound, float lostRate, float lostRateCurRound) {
        this.bitrateKbps = bitrateKbps;
        this.bitrateKbpsCurRound = bitrateKbpsCurRound;
        this.lostRate = lostRate;
        this.lostRateCurRound = lostRateCurRound;
    }

    public float getBitrateKbps() {
        return bitrateKbps;
    }

    public float getBitrateKbpsCurRound() {
        return bitrateKbpsCurRound;
    }

    /**
     * For example, 0.05 means 5% of packets were lost.
     */
    public float getLostRate() {
        return lostRate;
    }

    public float getLostRateCurRound() {
        return lostRateCurRound;
    }

    @Override
    public String toString() {
        return "MediaStatistics{" +
                "bitrateKbps=" + bitrateKbps +
                ", bitrateKbpsCurRound=" + bitrateKbpsCurRound +
                ", lostRate=" + lostRate +
                ", lostRateCurRound=" + lostRateCurRound +
                '}';
    }
}
