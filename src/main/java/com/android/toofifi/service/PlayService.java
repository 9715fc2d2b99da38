/*
 * Sets up playback resources. onCreate initialises ServiceHelper, starts a MediaController,
 * creates a SessionManager, starts four VideoPlayer slots and a PtbWorker, then loads license data
 * and stores the PTBSoftware value in AppState. onStartCommand publishes the instance on
 * AppContext and asks to be restarted as sticky. onDestroy releases the same resources, resets
 * AppState.playState to 0 and notifies AppContext's playStopListener last. Two lookup methods scan
 * the players array to hand out a slot: the first idle one, or the one bound to a given ip.
 */
package com.android.toofifi.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.android.toofifi.a.AppContext;
import com.android.toofifi.b.AppLog;
import com.android.toofifi.b.AppState;
import com.android.toofifi.b.PtbWorker;
import com.android.toofifi.b.ServiceHelper;
import com.android.toofifi.c.MediaController;
import com.android.toofifi.c.PlayerSlot;
import com.android.toofifi.c.SessionManager;
import com.android.toofifi.c.VideoPlayer;
import com.android.toofifi.d.LicenseUtil;

public class PlayService extends Service
{
    private final String logTag = PlayService.class.getSimpleName();
    
    private final IBinder binder = new PlayBinder();
    public MediaController mediaController = null;
    public SessionManager sessionManager;

    public static int playMode = 1;
    
    public static String softwareInfo;

    /**
     * Fixed slot count that sizes players and bounds every loop over it.
     */
    private final int playerCount = 4;

    public PlayerSlot[] players = new PlayerSlot[playerCount];
    
    public PtbWorker extraWorker;

    @Override
    public IBinder onBind( Intent intent )
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        AppLog.log( logTag, "onCreate()" );

        ServiceHelper.init();

        mediaController = new MediaController();
        mediaController.init();
        
        mediaController.start();
        
        sessionManager = new SessionManager();

        for ( int i=0; i<playerCount; i++ ) {
            // Slots get ids 10008 to 10011 and names mHardVideoPlay0 to mHardVideoPlay3, and each
            // starts playing at once.
            players[i] = new VideoPlayer( 10008 + i, "mHardVideoPlay"+i) ;

            players[i].startPlay() ;
        }

        extraWorker = new PtbWorker();
        extraWorker.startWorker() ;

        LicenseUtil.load(getFilesDir().toString(), this);
        
        // Must follow load, since getValue reads the key "PTBSoftware=" from the data just loaded.
        AppState.ptbSoftware = LicenseUtil.getValue("PTBSoftware=", this);
    }

    public final class PlayBinder extends Binder
    {}

    @Override
    public void onDestroy()
    {
        AppLog.log(logTag, "onDestroy() enter." ) ;
        
        super.onDestroy();

        AppState.playState = 0;
        ServiceHelper.release() ;
        
        // Set in onCreate and cleared here after release.
        mediaController.release();
        mediaController = null ;
        
        if ( sessionManager != null)
            sessionManager.release();

        for ( int i=0; i<playerCount; i++ ) {
            if (null != players[i])
                players[i].stopPlay();
        }

        if ( extraWorker != null )
            extraWorker.stopWorker();

        AppLog.log(logTag, "onDestroy() exit." ) ;
        
        // Called only after every resource above has been released.
        if (null != AppContext.getInstance().playStopListener ) {
            AppContext.getInstance().playStopListener.onPlayServiceDestroyed();
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        AppLog.log( logTag, "onStartCommand()" );
        
        AppContext.getInstance().playService = this;

        // Unlike PairService, which returns the default from super, this asks the system to
        // recreate the service if it is killed.
        return Service.START_STICKY;  
    }

    /**
     * getFreeVideoplay2 : 得到一个空闲的播放实例.
     */
    public final PlayerSlot getFreeVideoplay2() 
    {
        // Returns the first non-null slot whose ip is null or equals AppState.idleIp. For ips [A,
        // null, idle, B] it picks slot 1; if every slot is busy it returns null.
        String ip = null;

        PlayerSlot player = null;

        for ( int i=0; i<playerCount; i++ ) {
            if ( null == players[i] )
                continue;

            ip = players[i].getIp() ;
            
            Log.e(logTag,"getFreeVideoplay() ip=" + ip) ;
            if ( null == ip || ip.equals(AppState.idleIp) ) {
                player = players[i] ;
                break;
            }
        }
        return player;
    }

    /**
     * 通过ip地址,得到相应的播放实例.
     */
    public final PlayerSlot getVideoplayByIp2(String ip) {

        // Matches by exact string equality and returns the first slot found. A null ip returns
        // null without scanning.
        PlayerSlot result = null;
        
        if ( null == ip ) {
            AppLog.log( logTag, "getVideoplayByIp() ip == null" ) ;
            return null ;
        }
        
        for ( int i=0; i<playerCount; i++ ) {
            if ( null == players[i] )
                continue;
            
            if ( ip.equals(players[i].getIp()) ) {
                result= players[i];
                break;
            }
        }
        return result;
    }
}
