/*
 * Holds the width, height and display state of a channel's view; the state is meant to be one of
 * the three Cast_View_* constants, but the constructor and setViewState store any int without
 * checking.
 */
package com.ixtavik.cbox.module;

public class ChannelViewInfo {
    public static final int Cast_View_Show_Normal = 0;//正常大小
    public static final int Cast_View_Show_Small = 1;//小尺寸显示
    public static final int Cast_View_Hide = 2;//隐藏显示
    /**
     * These initial values are always overwritten, because the only constructor sets all three
     * fields.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int viewState = Cast_View_Show_Normal;

    public ChannelViewInfo(int viewWidth, int viewHeight, int viewState) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.viewState = viewState;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public int getViewState() {
        return viewState;
    }

    public void setViewState(int viewState) {
        this.viewState = viewState;
    }

    @Override
    public String toString() {
        return "ChannelViewInfo{" +
                "viewWidth=" + viewWidth +
                ", viewHeight=" + viewHeight +
                ", viewState=" + viewState +
                '}';
    }
}
