package com.ixtavik.bjcastsdk.configuration;

import com.ixtavik.bjcastsdk.listener.Listener;

import java.util.Properties;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 配置
 */
@Data
@Accessors(chain = true)
public class Configurations {

    /**
     * "LAN" 发现
     */
    private boolean discover = true;
    /**
     * 启用 pin-code
     */
    private boolean enablePinCode = false;
    /**
     * 启用写入
     */
    private boolean enableWrite = false;
    /**
     * 启用 Airplay 低延迟
     */
    private boolean airplayLowLatencyEnable = true;
    /**
     * 启用 全屏
     */
    private boolean fullScreenEnable = false;
    /**
     * 启用 mediacodec
     */
    private boolean mediacodec;
    /**
     * 启用 googleCast mirror
     */
    private boolean googleCastMirror;
    /**
     * 启用 bjTp
     */
    private boolean bjTp;
    /**
     * 启用 BJ投屏
     */
    private boolean bjCast = true;

    /**
     * Airplay
     */
    private boolean airplay = true;

    /**
     * 启用 dlna
     */
    private boolean dlna = true;

    /**
     * 启用 GoogleCast
     */
    private boolean googleCast = true;

    /**
     * 屏幕数量
     */
    private int screenCount = 1;

    /**
     * player
     */
    private int player = 0;

    /**
     * 设备名称
     */
    private String deviceName;

    /**
     * 随机 Id
     */
    private boolean randomId;

    /**
     * 客户码
     */
    private String userCode;
    /**
     * byom 码
     */
    private int byomCode = 1;
    /**
     * uuid
     */
    private String uuid;

    /**
     * 触摸屏幕
     */
    private boolean touch = false;

    /**
     * screenAble
     */
    private boolean screenAble = true;

    /**
     * 验证类型
     */
    private String authType = "2";

    /**
     * 兼容模式
     */
    private boolean compatibility;

    /**
     * BJ投屏 配置 Properties
     */
    private Properties bjCastProperties;

    /**
     * Airplay 配置 Properties
     */
    private Properties airplayProperties;

    /**
     * DLNA 配置 Properties
     */
    private Properties dlnaProperties;

    /**
     * GoogleCast 配置 Properties
     */
    private Properties googleCastProperties;

    /**
     * 公共 配置 Properties
     */
    private Properties publicProperties;

    /**
     * 监听器
     */
    private Listener listener;

    /**
     * 默认播放速度
     */
    private float player_speed = 1f;

    /**
     * 最大分辨率
     */
    private int resolution_max = 0;

}
