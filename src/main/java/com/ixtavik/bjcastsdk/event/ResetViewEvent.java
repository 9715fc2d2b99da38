package com.ixtavik.bjcastsdk.event;

//恢复接入窗事件
public class ResetViewEvent {
}
