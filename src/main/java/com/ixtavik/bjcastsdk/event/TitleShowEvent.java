/*
 * Field-less marker type; constructing it carries no data beyond its class.
 */
package com.ixtavik.bjcastsdk.event;

//标题栏显示事件
public class TitleShowEvent {

    public TitleShowEvent() {

    }

}
