package com.ixtavik.bjcastsdk.event;

//关闭自定义CastDisplay蒙层事件
public class CloseCastDisplayEvent {
}
