/*
 * Module facade for the Tpq cast path. It forwards channel requests, kickout and fin to its
 * TpqModuleImp when one has been set; otherwise it does nothing or returns null. setTpqImp stores
 * the implementation in this class and also hands it to the base class through setImp.
 */
package com.ixtavik.bj60Box.tpq;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.Module;
import com.ixtavik.cbox.module.UserInfo;

public class TpqModule extends Module {
    private static final String TAG = "TpqModule";
    private TpqModuleImp moduleImp;

    @Override
    public MediaChannel reqMediaChannel(MediaChannelInfo channelInfo, UserInfo info) {
        if (moduleImp != null)
            return moduleImp.reqMediaChannel(channelInfo, info);
        else
            return null;

    }

    @Override
    public int getModuleType() {
        // TpqSeivice builds its MediaChannelInfo and UserInfo with this same value, 100.
        return 100;
    }

    @Override
    public String getModuleTypeName() {
        return TAG;
    }

    public void kickout(String ip){
        if (null!=moduleImp)
            moduleImp.kickout(ip);
    }

    public void fin(){
        if (null!=moduleImp)
            moduleImp.fin();
    }

    public void setTpqImp(TpqModuleImp tt) {
        moduleImp = tt;
        setImp(tt);
    }
}
