/*
 * Holds one channel's video counters as public mutable fields that other code writes directly.
 * reset clears the per-round counters between reporting rounds while totals, resolution, address
 * and rate fields keep their values, and toString formats most of them into one log line.
 */
package com.ixtavik.media.stat;

public class VideoStatInfo {
    public int width = 0;
    public int height = 0;
    public String ip = "";

    public float videobitInputThisRound = 0;
    public int videoFramesInputThisRound = 0;
    public int totalVideoFramesInput = 0;
    public int videoFramesOutThisRound = 0;
    public int totalVideoFramesOut = 0;
    public int videoFramesInBuffer = 0;
    public int videoFramesQueneToDecodeThisRound = 0;
    /**
     * Unlike its neighbours it has no initializer, so it starts at Java's default of zero.
     */
    public int videoFramesQueneToDecodeThisRoundFailed;
    public int videoFramesDecodeOutThisRound = 0;
    public int videoLoopCountThisRound = 0;
    public int videoFramesRenderThisRound = 0;
    public int videoFramesRenderFailedThisRound = 0;

    public int videoFramesNoOutRounds = 0;
    public int videoFramesNodataRounds = 0;

    public long queneInTsDuation = 0;
    public int videoFramesNoQueneToDecodeRounds = 0;

    public float bitrate_kbps = 0; //码率kbps
    public float bitrate_kbps_this_round = 0; //本轮码率kbps
    public float lostrate_this_round = 0;
    public float lostrate = 0;

    /**
     * Does not clear videoFramesDecodeOutThisRound, bitrate_kbps_this_round or
     * lostrate_this_round; those keep their last values until a caller overwrites them.
     */
    public void reset(){
        videobitInputThisRound = 0;
        videoFramesInputThisRound = 0;
        videoFramesOutThisRound = 0;
        videoFramesQueneToDecodeThisRoundFailed = 0;
        videoFramesQueneToDecodeThisRound = 0;
        videoLoopCountThisRound = 0;
        videoFramesRenderThisRound = 0;
        videoFramesRenderFailedThisRound = 0;
        queneInTsDuation = 0;
    }

    @Override
    public String toString() {
        // Resolution prints as width*height, e.g. 1280 and 720 give res=(1280*720); the
        // videobitBpsThisRound label shows bitrate_kbps_this_round followed by kbps, and ip,
        // videobitInputThisRound, bitrate_kbps and both lost rates are left out.
        return "VideoStatInfo{" +
                ", res=(" + width + "*" + height +
                ") , videobitBpsThisRound=" + bitrate_kbps_this_round +
                "kbps, videoFramesInputThisRound=" + videoFramesInputThisRound +
                ", totalVideoFramesInput=" + totalVideoFramesInput +
                ", videoFramesOutThisRound=" + videoFramesOutThisRound +

                ", totalVideoFramesOut=" + totalVideoFramesOut +
                ", videoFramesInBuffer=" + videoFramesInBuffer +
                ", queneInTsDuation=" + queneInTsDuation +
                ", videoFramesQueneToDecodeThisRound=" + videoFramesQueneToDecodeThisRound +
                ", videoFramesQueneToDecodeThisRoundFailed=" + videoFramesQueneToDecodeThisRoundFailed +
                ", videoFramesNoQueneToDecodeRounds=" + videoFramesNoQueneToDecodeRounds +
                ", videoFramesDecodeOutThisRound=" + videoFramesDecodeOutThisRound +
                ", videoLoopCountThisRound=" + videoLoopCountThisRound +
                ", videoFramesRenderThisRound=" + videoFramesRenderThisRound +
                ", videoFramesRenderFailedThisRound=" + videoFramesRenderFailedThisRound +
                ",videoFramesNoOutRounds=" + videoFramesNoOutRounds +
                ",videoFramesNodataRounds=" + videoFramesNodataRounds +
                '}';
    }

}
