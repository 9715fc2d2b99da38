package com.torsavel.sdk.api;

import android.content.Context;
import android.view.MotionEvent;

/*
Papa Video SDK的接口定义文件，上层可调用
*/
public interface TFFPapaMirrorInterface {
    /*
        作用：功能模块初始化
        参数：
        @context 上下文
        @papa_call_back TFFPapaMirrorCallBackInterface 的实现类，由上层APP实现
        @papa_static_para Papa Video SDK 初始静态参数
        返回值：错误码
    */
    int init(Context context, TFFPapaMirrorCallBackInterface papa_call_back, PapaStaticPara papa_static_para);

    /**
     * Fixed settings handed to init once; the constructor supplies the defaults for any field left
     * unchanged.
     */
    class PapaStaticPara {
        public PapaStaticPara() {
            // At most two instruction screens by default.
            papa_max_number = 2;
            // 1 favours speed over UDP; 2 favours quality over TCP with more delay.
            prior_type = 1;
            app_uuid = "";
            // Selects whether the caller or the SDK allocates and frees the picture and sound
            // buffers; the default is 1.
            pic_sound_data_mem_mgr_type = 1;
            // 0 means plain RGB data; 1 tells the SDK to encode RGB as 25 fps H264 for 4K-to-2K.
            send_4k_compress_2k_tag = 0;
        }

        @Override
        public String toString() {
            // pic_sound_data_mem_mgr_type and send_4k_compress_2k_tag are left out of this text.
            return "papa_max_number=" + papa_max_number + ";prior_type=" + prior_type + ";app_uuid=" + app_uuid;
        }

        public int papa_max_number;
        // 1: 优先速度,udp传输; 2:优先质量,单张图最清晰,tcp传输，但延时比较大.
        public int prior_type;
        // 一个手机应用程序的一个UUID，多个应用程序使用时必须传入每个应用程序唯一的一个uuid
        public String app_uuid;
        /*
        * TFFPapaMirrorCallBackInterface 中的图片和音频数据内存初始化，释放管理方式
        * 可以用上层自己去管理（SDK回调），或者SDK这边进行内存管理
        */
        public int pic_sound_data_mem_mgr_type;
        // 0x00: 正常的RGB数据数据(初始化默认值), 0x01: 告诉SDK降RGB数据编码为H264共25fps用于4K转2K
        public int send_4k_compress_2k_tag;
    }

    /*
        作用：功能模块去初始化
    */
    void exit();

    /*
        作用：Papa 服务开始
    */
    void startService();

    /*
        作用：Papa 服务停止
    */
    void stopService();

    /*
        作用：触屏事件的转换，并发信给连接的PAPA功能指令屏
        参数：
        @motionEvent 原生Java层触屏事件对象
        @scale_x 横屏缩放系数
        @scale_y 竖屏缩放系数
        @papa_screen_id 初始化时已有字符串ID，作为唯一标示对应某个指令屏幕
    */
    void sendTouchDataInfo(MotionEvent motionEvent, int scale_x, int scale_y, String papa_screen_id);

    /*
        作用：通知某个屏开始播放
        参数：
        @papa_screen_id 指令屏ID
    */
    void startPapaMirror(String papa_screen_id);

    /*
        作用：通知某个屏停止播放
        参数：
        @papa_screen_id 指令屏ID
    */
    void stopPapaMirror(String papa_screen_id);

    /*
        作用：通知所有屏停止播放
    */
    void stopAllPapaMirror();


    /**
     * Settings that may change while running, passed to setDynamicPara; the meanings of the
     * numbers are not defined here.
     */
    class PapaDynamicPara {
        public PapaDynamicPara() {
            // Defaults: one screen, resolution 1, bit rate 2, frame rate 1.
            cur_screen_count = 1;
            display_resolution = 1;
            bit_rate = 2;
            frame_rate = 1;
        }

        @Override
        public String toString() {
            return "cur_screen_count=" + cur_screen_count + ";display_resolution=" + display_resolution + ";bit_rate=" + bit_rate + ";frame_rate=" + frame_rate;
        }

        public int cur_screen_count;
        public int display_resolution;
        public int bit_rate;
        public int frame_rate;
    }

    /*
        作用：通知SDK动态参数改变，SDK内部做相应的动态参数调整
        参数：
        @papa_dynamic_para Papa Video SDK 动态参数
    */
    int setDynamicPara(PapaDynamicPara papa_dynamic_para);
}
