/*
 * Decides per frame whether to render by combining two tests. The view test drops every frame
 * while hidden and, in the small view, renders at most one frame per 300 ms window. The backlog
 * test drops frames at random, dropping more as the buffered video count grows. A frame renders
 * only when both tests pass.
 */
package com.ixtavik.media.cast;

import com.ixtavik.cbox.module.ChannelViewInfo;

import java.util.Random;

public class CommonChannelRenderStrategy implements ChannelRenderStrategy {

    private static final String TAG = "CommonChannelRenderStrategy";

    // 默认全显示状态 (view state 0)
    private ChannelViewInfo defaultViewInfo = new ChannelViewInfo(1920, 1080,
            ChannelViewInfo.Cast_View_Show_Normal);
    private long lastRenderTime;
    private long hideRenderGap = 300;
    /**
     * Earliest time the next small-view frame may render; each render pushes it hideRenderGap past
     * the current time.
     */
    private long targetRenderTime;

    private Random random;

    public CommonChannelRenderStrategy() {
        super();
        this.random = new Random(System.currentTimeMillis());
    }

    @Override
    public boolean isRender(ChannelRenderStrategyPara para) {
        ChannelViewInfo viewInfo = para.getViewInfo();
        // A null view info counts as normal display at 1920x1080.
        viewInfo = viewInfo == null ? defaultViewInfo : viewInfo;
        if (viewInfo.getViewState() == ChannelViewInfo.Cast_View_Hide) {
            return false;// 如果组件处于隐藏状态，则直接返回丢包
        }

        boolean isRenderOp1 = true;
        if (viewInfo.getViewState() == ChannelViewInfo.Cast_View_Show_Small) {
            // 如果处于部分显示状态，控制每300毫秒渲染一次视频画面
            long now = System.currentTimeMillis();
            if (this.lastRenderTime == -1 || now >= this.targetRenderTime) {
                isRenderOp1 = true;
                this.lastRenderTime = now;
                this.targetRenderTime = now + hideRenderGap;
            } else {
                isRenderOp1 = false;
            }
        }
        boolean isRenderOp2 = true;
        // 视频渲染丢帧逻辑
        int bufferVideoSize = para.getBufferVideoSize();
        // Higher backlog bands drop more often. Above 30, frames drop unless the remainder is 1.
        // In the lower bands they drop only when it is 1, and a larger divisor means fewer drops.
        // Below 6, nothing is dropped here.
        if (bufferVideoSize > 30) {
            // 堵塞解码队列，暂时丢弃部分视频帧来消除
            if (random.nextInt() % 4 != 1) {
                isRenderOp2 = false;
            }
        } else if (bufferVideoSize <= 30 && bufferVideoSize >= 25) {
            // 堵塞解码队列，暂时丢弃部分视频帧来消除
            if (random.nextInt() % 2 == 1) {
                isRenderOp2 = false;
            }
        } else if (bufferVideoSize < 25 && bufferVideoSize >= 12) {
            // 堵塞解码队列，暂时丢弃部分视频帧来消除
            if (random.nextInt() % 3 == 1) {
                isRenderOp2 = false;
            }
        } else if (bufferVideoSize < 12 && bufferVideoSize >= 6) {
            // 堵塞解码队列，暂时丢弃部分视频帧来消除
            if (random.nextInt() % 4 == 1) {
                isRenderOp2 = false;
            }
        }
        return isRenderOp1 && isRenderOp2;
    }
}
