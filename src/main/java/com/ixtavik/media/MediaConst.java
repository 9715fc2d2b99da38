/*
 * Fixed thresholds for audio handling: spotting gaps between the audio and video queues, and
 * capping buffered mirror audio before and after dropping.
 */
package com.ixtavik.media;

public class MediaConst {
    // 所有流类别的视频，当待解码video队列长度小于下面值，则认为音频尾部有gap
    public static final int AUDIO_MAX_AVSYNC_LIMIT_SIZE = 25280;
    // 所有流类别的视频，当audio与video连续不一致的次数
    public static final int AUDIO_MAX_GAP_STATE_ROUND_NUM = 5;

    public static final int AUDIO_MAX_GAP_STATE_ROUND_SIZE_LIMIT = 8820;

    // 旧镜像类别的audio，当audio队列的size大于等于此值，则丢简单丢弃部分数据
    public static final int AUDIO_MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR = 88200;

    public static final int AUDIO_MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR_AFTERDROP = 44100;

}
