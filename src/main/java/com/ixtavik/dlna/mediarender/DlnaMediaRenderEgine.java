/*
 * Connects a native DLNA media-renderer library to the app's media channels, for music, video and
 * pictures. Native actions arrive through onActionInvoke, which records the sender's client id and
 * dispatches each command to a handler. onRenderAvTransport only stores media info and a current
 * type, and onRenderPlay requests, reuses or resumes a channel from the module. Other handlers act
 * on curMediaChannel only when its stored client id matches the sender. Channel callbacks become
 * GENA events through responseGenaEvent, and the Timer created in init runs the delayed stop tasks
 * that share this state under the engine's monitor.
 */
package com.ixtavik.dlna.mediarender;

import android.content.Context;

import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.MediaModel;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class DlnaMediaRenderEgine implements DlnaBJReflection.ActionInvokeListener
{
  /**
   * Values stored in mCurMediaInfoType, which starts at -1 until the first media URI is set.
   */
  public static final int CUR_MEDIA_TYPE_MUSIC = 1;
  
  public static final int CUR_MEDIA_TYPE_PICTURE = 3;
  
  public static final int CUR_MEDIA_TYPE_VIDEO = 2;
  /**
   * Channel property holding the id of the client that started the channel; pause, seek, stop,
   * volume, mute and resume compare it with curMsgFromClientId and ignore other clients.
   */
  public static final String PROP_DLNA_CLIENT_ID = "ip";
  private static final com.ixtavik.dlna.log.DlnaLogger log;
  /**
   * Pending delayed picture stop, scheduled 2000 ms after a stop; play, a type change or a newer
   * stop cancels it.
   */
  private TimerTask checkNewPicTask;
  /**
   * Pending delayed video stop, scheduled 2000 ms after a stop so a quick replay of the same video
   * can keep the channel.
   */
  private TimerTask checkNewViedoTask;
  /**
   * Pending stopPlayer call scheduled 8000 ms after the player state becomes STOPPED; any other
   * state cancels it.
   */
  private TimerTask checkPlayerStopppedTimeoutTask;
  private Context context;
  /**
   * Client id of the action being handled, set at the start of onActionInvoke and empty until the
   * first action.
   */
  private String curMsgFromClientId = "";
  
  static
  {
    // The library must load before any native method below is called.
    System.loadLibrary("bjdlna_mediarender");
    log = com.ixtavik.dlna.log.DlnaLoggerFactory.getLogger();
  }
  
  /**
   * Applied to each new music or video channel right after play(); updated only when a volume
   * change reaches an owned channel.
   */
  private int curVolume = 100;
  private String curPlayerState;
  private DlnaMediaInfo mImageMediaInfo;
  private int mCurMediaInfoType = -1;
  private DlnaMediaInfo mMusicMediaInfo;
  private DlnaMediaInfo mVideoMediaInfo;
  private DlnaMediaRenderModule module;
  /**
   * The single active channel, null when none; it is released through module.relMediaChannel
   * before being replaced.
   */
  protected MediaChannel curMediaChannel = null;
  private TimerTask limitTask;
  private Timer limitTimer;
  /**
   * Created by init and cancelled by fini; while null, stop handlers schedule no delayed tasks.
   */
  private Timer timer;
  
  DlnaMediaRenderEgine(DlnaMediaRenderModule paramDlnaMediaRenderModule)
  {
    this.module = paramDlnaMediaRenderModule;
    this.timer = null;
 
  }
  
  /**
   * Does nothing when the type is unchanged. Leaving video releases the video channel and sends
   * event 1001 with "0"; entering any type but picture cancels a pending picture stop. A pending
   * video stop stays scheduled, but stopVideo then sees the type is no longer video and only
   * clears its task.
   */
  private void SetCurMediaInfoType(int newType)
  {
    if (this.mCurMediaInfoType != newType)
    {
      if (this.mCurMediaInfoType == CUR_MEDIA_TYPE_VIDEO)
      {
		  if (this.curMediaChannel != null)
		  {
			  this.module.relMediaChannel(this.curMediaChannel);
			  responseGenaEvent(1001, "0", "");
			  this.curMediaChannel = null;
		  }
      }
      
      this.mCurMediaInfoType = newType;     
      if (this.mCurMediaInfoType != CUR_MEDIA_TYPE_PICTURE)
      {
        if (this.checkNewPicTask != null)
        {
          this.checkNewPicTask.cancel();
          this.checkNewPicTask = null;
        }
      }
      
    }
  }
  
  /**
   * Called after each handled play, so a later play without a new URI takes the resume branch
   * instead of requesting a channel.
   */
  private void clearState()
  {
    this.mMusicMediaInfo = null;
    this.mVideoMediaInfo = null;
    this.mImageMediaInfo = null;
  }
  
  /**
   * Copies album, album art URI, artist, title and URL into a new MediaModel for the channel
   * request.
   */
  private MediaModel getMediaModel(DlnaMediaInfo mediaInfo)
  {
    MediaModel localMediaModel = new MediaModel();
    localMediaModel.setAlbum(mediaInfo.getAlbum());
    localMediaModel.setAlbumUri(mediaInfo.getAlbumArtUri());
    localMediaModel.setArtist(mediaInfo.getArtist());
    localMediaModel.setTitle(mediaInfo.getTitle());
    localMediaModel.setUrl(mediaInfo.getUrl());
    return localMediaModel;
  }
  
  private native void nativeSetCastEnable(boolean paramBoolean);
  

   /**
    * Sets NO_MEDIA_PRESENT last; as that is neither STOPPED nor KICKOUT, it also cancels any
    * pending 8 s auto-stop.
    */
   private void relCurMediaChannel(){
	   if (curMediaChannel!=null)
	   {
		  module.relMediaChannel(curMediaChannel);
		  curMediaChannel = null;
		  responseGenaEvent(1001,"0","");
		  setCurPlayerState("NO_MEDIA_PRESENT");
	  }
   }
  
  /**
   * STOPPED schedules one stopPlayer after 8000 ms, if the timer exists; a repeated STOPPED does
   * not restart the clock. KICKOUT stops at once, and any other state cancels the pending stop.
   * Example: STOPPED at 0 s, then PLAYING at 3 s, means the channel is not released.
   */
  private void setCurPlayerState(String playerState){
	  curPlayerState = playerState;
	  log.debug("setCurPlayerState: "+playerState);
	  if (curPlayerState.equals("STOPPED")){
		  if (this.timer != null) {
			   if(checkPlayerStopppedTimeoutTask == null){
				   this.checkPlayerStopppedTimeoutTask = new TimerTask() {
						public void run() {
							stopPlayer();
						}
					};
					this.timer.schedule(this.checkPlayerStopppedTimeoutTask, 8000);
			   }
			}
		  
	  }else if (curPlayerState.equals("KICKOUT")){
		  stopPlayer();
	  }else {
		  if (checkPlayerStopppedTimeoutTask!=null)
		  {
			  checkPlayerStopppedTimeoutTask.cancel();
			  checkPlayerStopppedTimeoutTask = null;
		  }
		  
	  }
  }
  /**
   * Only with a channel owned by the sender: applies the volume, sends event 1000 with the number
   * and remembers it. With no channel the value is dropped and curVolume keeps its old value.
   */
  private void setCurrentVolume(int uVolume)
  {
	  if (this.curMediaChannel!=null)
	  {
		    String activeClient = (String)this.curMediaChannel.getProp(PROP_DLNA_CLIENT_ID);
		    if(!activeClient.equals(curMsgFromClientId))
		    {
		    	log.warn("ingnore setCurrentVolume from other client:"+curMsgFromClientId+" activeclient:"+activeClient);
		    	return;
		    }
		    
	        this.curMediaChannel.setVolume(uVolume);
	        responseGenaEvent(1000,Integer.toString(uVolume),"");
	        setCurVolume(uVolume);
	    }
    
  }
  
  /**
   * Mute state is not stored here; the channel holds it and event 1001 carries "1".
   */
  private void setVolumeMute()
  {
	  if (this.curMediaChannel!=null)
	  {
		    String activeClient = (String)this.curMediaChannel.getProp(PROP_DLNA_CLIENT_ID);
		    if(!activeClient.equals(curMsgFromClientId))
		    {
		    	log.warn("ingnore setVolumeMute from other client:"+curMsgFromClientId+" activeclient:"+activeClient);
		    	return;
		    }
		    
	        this.curMediaChannel.setMute();
	        responseGenaEvent(1001,"1","");
	    }
    
  }
  
  
  /**
   * Mirror of setVolumeMute, sending event 1001 with "0".
   */
  private void setVolumeUnmute()
  {
	  if (this.curMediaChannel!=null)
	  {
		    String activeClient = (String)this.curMediaChannel.getProp(PROP_DLNA_CLIENT_ID);
		    if(!activeClient.equals(curMsgFromClientId))
		    {
		    	log.warn("ingnore setVolumeUnmute from other client:"+curMsgFromClientId+" activeclient:"+activeClient);
		    	return;
		    }
	        this.curMediaChannel.setUnmute();
	        responseGenaEvent(1001,"0","");
	    }
    
  }
  
  /**
   * Runs on the timer thread; the monitor keeps it from interleaving with onActionInvoke. A null
   * task means play or a type change cancelled this stop, so nothing is released. The channel is
   * released only if the type is still picture.
   */
  private void stopPicture(){
	  synchronized (this) {
	  if (this.checkNewPicTask == null) {
		  return;
	  }
	  
	  if (this.mCurMediaInfoType == CUR_MEDIA_TYPE_PICTURE)
	  {
	     if (this.curMediaChannel!=null)
	     {
		    this.module.relMediaChannel(this.curMediaChannel);
		    this.curMediaChannel = null;
	     }
	  }
	    // checkNewPicTask is still set here; a stop that was cancelled by play or a type change
	    // returns above.
	    this.checkNewPicTask.cancel();
	    this.checkNewPicTask = null;
	  

	  }
  }
  
  /**
   * Reached from the 8 s timeout or a KICKOUT state. It releases a video or music channel through
   * relCurMediaChannel and leaves a picture channel alone. The monitor is reentrant, so calls from
   * inside onActionInvoke do not block.
   */
  private void stopPlayer(){
	  log.debug("stopPlayer: ");
	  synchronized (this) {
		  if (this.mCurMediaInfoType == CUR_MEDIA_TYPE_VIDEO)
		  {
			if (this.curMediaChannel != null)
		    {
			   relCurMediaChannel();
		    }
		  }else if(this.mCurMediaInfoType == CUR_MEDIA_TYPE_MUSIC){
			   relCurMediaChannel();
		  }
		  if (this.checkPlayerStopppedTimeoutTask!=null){
			this.checkPlayerStopppedTimeoutTask.cancel();
			this.checkPlayerStopppedTimeoutTask = null;
		  }
	  }
	  log.debug("stopPlayer: down");
  }
  
  /**
   * Timer-thread counterpart of stopPicture for video; it also sends event 1001 with "0" when it
   * releases the channel.
   */
  private void  stopVideo(){
	  synchronized (this) {
		  if (this.checkNewViedoTask == null) {
			  return;
		  }
		  if (this.mCurMediaInfoType == CUR_MEDIA_TYPE_VIDEO)
		  {
			  if (this.curMediaChannel!=null)
		      {
			    this.module.relMediaChannel(this.curMediaChannel);
			    responseGenaEvent(1001,"0","");
			    this.curMediaChannel = null;
		      }
		  }
		  
		    // Like stopPicture, checkNewViedoTask is still set here; a stop that a play cancelled
		    // returns above.
		    this.checkNewViedoTask.cancel();
		    this.checkNewViedoTask = null;
		 
		 
	  }
  }
  
  public void SetCastEnable(boolean paramBoolean) {	  
    nativeSetCastEnable(paramBoolean);
  }
  
  /**
   * Cancelling the timer drops all pending stop tasks; a later init creates a new one.
   */
  public void fini() {
	if (this.timer != null)
    {
      this.timer.cancel();
      this.timer = null;
    }
    nativeFini();
    
  }
  
  @Override
  public MediaChannel getActiveChannel(){
	  return this.curMediaChannel;
  }
  
  public int getCurVolume()
  {
    return this.curVolume;
  }
  
  /**
   * setContext must be called first; the constructor leaves context null, and calling a method on
   * null throws NullPointerException.
   */
  public String getItemFromSharedPreferences(String prefsName, String key, String defaultValue)
  {
    return this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defaultValue);
  }
  
  public Object getUserDataObj()
  {
    if (this.module != null) {
      return this.module.getUserDataObj();
    }
    return null;
  }
  
  /**
   * Creates the timer once, then fills in a missing "uuid". A non-empty name gives a name-based
   * UUID, so the same name yields the same uuid on every start; without a name it is random. The
   * caller's Properties object is modified before being passed to nativeInit.
   */
  public int init(Properties properties)
  {
    String name = "";
    if (this.timer == null) {
      this.timer = new Timer("MediaRender_Check");
    }
    if (properties.containsKey("name")) {
      name = (String)properties.get("name");
    }
    if (!properties.containsKey("uuid"))
    {
      UUID localUUID;
      if (name.equals(""))
      {
        localUUID = UUID.randomUUID();
      }else
      {
        // getBytes uses the platform default charset, so the bytes, and thus the UUID, depend on
        // it.
        localUUID = UUID.nameUUIDFromBytes(name.getBytes());
      }
      properties.put("uuid", localUUID.toString());
    }
    return nativeInit(properties);
  }
  
  public void logger(int level, String tag, String msg)
  {
    if (this.module != null) {
      this.module.logger(level, tag, msg);
    }
  }
  
  public native void nativeFini();
  
  public native int nativeInit(Properties properties);
  
  public native boolean nativeResponseGenaEvent(int cmd, String value, String data);
  
  public native void nativeUpdateProp(String name, String value);
  
  /**
   * The whole dispatch holds the engine monitor, so handlers and the timer's stop tasks never run
   * at once. The client id is stored first because every ownership check reads it. Example: cmd
   * 0x105 with value "40" reaches onRenderSetVolume. Unknown commands are only logged.
   */
  @Override
  public void onActionInvoke(int cmd, String value, String metaData,String from_client_id)
  {
	 synchronized (this) {
		 
	 
    log.debug(new StringBuilder().append("onActionInvoke:client_id:").append(from_client_id).append(" cmd").append(cmd).append(" value:").append(value).append(" data:").append(metaData).toString());
    curMsgFromClientId = from_client_id;
    switch (cmd)
    {
   
    case 0x100:
      onRenderAvTransport(value, metaData);
      break;
    case 0x101:
      onRenderStop(value, metaData);
      break;
    case 0x102:
      onRenderPlay(value, metaData);
      break;
    case 0x103:
      onRenderPause(value, metaData);
      break;
    case 0x104:
      onRenderSeek(value, metaData);
      break;
    case 0x105:
      onRenderSetVolume(value, metaData);
      break;
    case 0x106:
      onRenderSetMute(value, metaData);
      break;
   
    default:
      log.error("unrognized cmd!!!");
    }
	 }
  }
  
  /**
   * Does not start playback; it only records what the next onRenderPlay will use. It needs
   * non-null metadata and a URL of at least 2 characters. Blank or unparsed metadata falls back to
   * guessing from the URL extension, and anything unresolved is treated as video.
   */
  public void onRenderAvTransport(String uCurrentStreamUrl, String metaData)
  {
	 
    if (metaData == null)
    {
      log.error("meteData = null!!!");
      return;
    }
    
    if ((uCurrentStreamUrl == null) || (uCurrentStreamUrl.length() < 2))
    {
      log.error(new StringBuilder().append("url = ").append(uCurrentStreamUrl).append(", it's invalid...").toString());
      return;
    }
    
    
  
      // This special URL value releases the current channel instead of setting new media.
      if (uCurrentStreamUrl.equals("exit_all")){
    	  relCurMediaChannel();
    	  return;
      }

      
      if(metaData!=null)
          metaData = metaData.trim();
      DlnaMediaInfo localMediaInfoIns = null;
      // When metadata is blank, or parsing returns null, the extension check below decides the
      // type.
      if (!metaData.equals("")) 
        localMediaInfoIns = DidlLiteParser.parse(metaData);

      // No usable metadata: guess the media type from the URL's file extension
      if (localMediaInfoIns == null)
      {
        URL  url = null;
        // A malformed URL leaves url null, so the code falls through to the video default.
        try {
         url = new URL(uCurrentStreamUrl);
        } catch (MalformedURLException e) {
          e.printStackTrace();
          log.error(new StringBuilder().append("onRenderAvTransport:createFromMetaData failed data:").append(metaData).append(" value:").append(uCurrentStreamUrl).toString());
        }      
        if (url != null)
        {
          String urlPath = url.getPath();
          if (urlPath != null)
          {
            // Images are checked first, and only all-lowercase or all-uppercase extensions match.
            // Example: "/a/b.PNG" becomes an image item, while "/a/b.Jpg" matches nothing and ends
            // up as video.
            if (!(urlPath.endsWith(".jpg"))&&
            		!(urlPath.endsWith(".png"))&&
            		!(urlPath.endsWith(".bmp"))&&
            		!(urlPath.endsWith(".jpeg"))&&
            			!(urlPath.endsWith(".JPG"))&&
            		!(urlPath.endsWith(".PNG"))&&
            		!(urlPath.endsWith(".BMP"))&&
            		!(urlPath.endsWith(".JPEG")))
            {
              // ".m3u8" matches only in lowercase; audio is recognised only from ".mp3" or ".MP3".
              if ((urlPath.endsWith(".mp4")) || (urlPath.endsWith(".mov")) || 
            		  (urlPath.endsWith(".flv")) || (urlPath.endsWith(".avi")) || 
            		  (urlPath.endsWith(".mkv"))||
            		  (urlPath.endsWith(".MP4")) || (urlPath.endsWith(".MOV")) || 
                		  (urlPath.endsWith(".FLV")) || (urlPath.endsWith(".AVI")) || 
                		  (urlPath.endsWith(".MKV"))||
                		  (urlPath.endsWith(".m3u8")))
              {
                localMediaInfoIns = new DlnaMediaInfo();
                localMediaInfoIns.setObjectClass("object.item.videoItem");
              }else if ((urlPath.endsWith(".mp3"))||
            		 (urlPath.endsWith(".MP3"))){
            	  localMediaInfoIns = new DlnaMediaInfo();
                  localMediaInfoIns.setObjectClass("object.item.audioItem");
              }
            }
            else
            {
              localMediaInfoIns = new DlnaMediaInfo();
              localMediaInfoIns.setObjectClass("object.item.imageItem");
            }
          }
        }
      }
      
      // Reached when every check failed, e.g. a ".wav" path or a malformed URL.
      if (localMediaInfoIns == null)
      {
        localMediaInfoIns = new DlnaMediaInfo();
        localMediaInfoIns.setObjectClass("object.item.videoItem");
      }
      
      // The action's URL replaces any URL parsed from the metadata, and the sender becomes the
      // item's client.
      localMediaInfoIns.setUrl(uCurrentStreamUrl);   
      localMediaInfoIns.setClientId(this.curMsgFromClientId);
     
      
      // Types are tested in order audio, video, image; the stored info waits in its slot until
      // play.
      if (DlnaMediaUtil.isAudio(localMediaInfoIns))
      {
        this.mMusicMediaInfo = localMediaInfoIns;
        SetCurMediaInfoType(CUR_MEDIA_TYPE_MUSIC);
     
      }else 
      if (DlnaMediaUtil.isVideo(localMediaInfoIns))
      {
        this.mVideoMediaInfo = localMediaInfoIns;
        SetCurMediaInfoType(CUR_MEDIA_TYPE_VIDEO);
        return ;
       
      }
      else if (DlnaMediaUtil.isImage(localMediaInfoIns))
      {
        this.mImageMediaInfo = localMediaInfoIns;
       
        SetCurMediaInfoType(CUR_MEDIA_TYPE_PICTURE);
     
      }
      else
      {
        log.error(new StringBuilder().append("unknow media type!!! mediainfo.objectclass = \n").append(localMediaInfoIns.getObjectClass()).toString());
      }
    

  }
  
  /**
   * Changes no local state; the channel reports the result through setPauseStateEvent.
   */
  public void onRenderPause(String value, String metaData)
  {
		 
	     if (this.curMediaChannel!=null){
	    	 String activeClient = (String)this.curMediaChannel.getProp(PROP_DLNA_CLIENT_ID);
	    	
	         if(activeClient.equals(curMsgFromClientId))	    
	         {
	        	 log.debug("onRenderPause");
	        	 this.curMediaChannel.pause();
	         }else{
	        	 log.warn("ingnore onRenderPause from other client:"+curMsgFromClientId+" activeclient:"+activeClient);
	         }
	     }
	   
  }
  
  /**
   * Acts on the current type. New music or video info releases the old channel and requests a
   * fresh one, tagging it with the sender and applying curVolume. Without new info the existing
   * channel is resumed only for its owner. Starting new media has no owner check, so any client
   * can take over. Stored infos are cleared at the end unless the type is still -1.
   */
  public void onRenderPlay(String value, String metaData)
  {
	 synchronized (this) {
    
    switch (this.mCurMediaInfoType)
    {
    case CUR_MEDIA_TYPE_MUSIC:
      if (this.mMusicMediaInfo != null)
      {
    	     	
    	  log.debug(new StringBuilder().append("start Music video:").append(mMusicMediaInfo.toString()).toString());
    	  
    	  MediaChannelInfo mediaChannelInfo = new MediaChannelInfo(this.mMusicMediaInfo.getUrl());
          // Play type 5 is used for music and 4 for video; picture channels are built with 6.
          mediaChannelInfo.setChannelPlayType(5);
       
          mediaChannelInfo.setMediaModel(getMediaModel(mMusicMediaInfo));
          
          // Releasing the old channel and cancelling the auto-stop first keeps the pending task
          // from stopping the new channel.
          relCurMediaChannel();
          //获取到新的媒体通道
          if (checkPlayerStopppedTimeoutTask!=null){
        	  checkPlayerStopppedTimeoutTask.cancel();
      		  checkPlayerStopppedTimeoutTask = null;
          }
          curMediaChannel = module.reqMediaChannel(mediaChannelInfo);
          if (curMediaChannel!=null)
          {
        	    curMediaChannel.setProp(PROP_DLNA_CLIENT_ID, this.curMsgFromClientId);
        	    curMediaChannel.play();
        	    curMediaChannel.setVolume(curVolume);
          }
      }
      else
      {
    	  log.debug(new StringBuilder().append("play Music:").append(mVideoMediaInfo).toString());
    	  
    	  if (this.curMediaChannel!=null){
    		   String activeClient = (String)this.curMediaChannel.getProp(PROP_DLNA_CLIENT_ID);
    		
    	       if(activeClient.equals(curMsgFromClientId))	    
    	       {
        		   this.curMediaChannel.play();
    	      }else{
    	    	   log.warn("ingnore play Music:"+mVideoMediaInfo+"from other client");
    	      }
    	  }
    	  
      }
      break;
    case CUR_MEDIA_TYPE_VIDEO:
      // Despite its name, isSameMed is true when there is no channel or no new info, or the
      // channel's URL differs from the new one. The same URL makes it false, which resumes the
      // existing channel. Example: stop, then the same URI and play within 2 s, cancels the
      // delayed stop and resumes.
      boolean isSameMed = true;
      if (this.curMediaChannel!=null && this.mVideoMediaInfo!=null){
    	  String prop_url_path = (this.curMediaChannel.getMediaInfo()).getUrlPath();
    	  isSameMed =  !prop_url_path.equals(this.mVideoMediaInfo.getUrl());
      }else{
    	  isSameMed = true;
      }
      if ((this.mVideoMediaInfo != null)&&(isSameMed))
      {
         
        
          log.debug(new StringBuilder().append("start play video:").append(mVideoMediaInfo).toString());
          // Cancelled before requesting, as stopVideo would otherwise release the newly requested
          // channel.
          if (this.checkNewViedoTask != null)
          {
            this.checkNewViedoTask.cancel();
            this.checkNewViedoTask = null;
          }
          if (this.checkPlayerStopppedTimeoutTask != null)
          {
        	this.checkPlayerStopppedTimeoutTask.cancel();
  			this.checkPlayerStopppedTimeoutTask = null;
          }
          
          MediaChannelInfo mediaChannelInfo = new MediaChannelInfo(this.mVideoMediaInfo.getUrl());
          mediaChannelInfo.setChannelPlayType(4);
         
          mediaChannelInfo.setMediaModel(getMediaModel(mVideoMediaInfo));
          relCurMediaChannel();
          //获取到新的媒体通道
          curMediaChannel = module.reqMediaChannel(mediaChannelInfo);
          if (curMediaChannel!=null)
          {
        	  curMediaChannel.setProp(PROP_DLNA_CLIENT_ID, this.curMsgFromClientId);
        	  curMediaChannel.play();
        	  curMediaChannel.setVolume(curVolume);
          }else{
        	  // A refused request is reported as STOPPED, which also starts the 8 s auto-stop.
        	  setGenaPlayState("STOPPED");
          }
          
       
        
      }
      else
      {
    	  log.debug(new StringBuilder().append("play video:").append(mVideoMediaInfo).toString());
    	  // The resume path cancels both stop tasks so the reused channel survives.
    	  if (this.checkNewViedoTask != null)
          {
            this.checkNewViedoTask.cancel();
            this.checkNewViedoTask = null;
          }
    	  if (this.checkPlayerStopppedTimeoutTask != null)
          {
        	this.checkPlayerStopppedTimeoutTask.cancel();
  			this.checkPlayerStopppedTimeoutTask = null;
          }
    	
    	  if (this.curMediaChannel!=null){
    		   String activeClient = (String)this.curMediaChannel.getProp(PROP_DLNA_CLIENT_ID);
    		   
    	       if(activeClient.equals(curMsgFromClientId))	    
    	       {
        		   this.curMediaChannel.play();
    	      }else{
    	    	   log.warn("ingnore play video:"+mVideoMediaInfo+"from other client");
    	      }
    	  }
      }
      break;
    case CUR_MEDIA_TYPE_PICTURE:
    	log.debug(new StringBuilder().append("onRenderPlay mCurMediaInfoType:").append(this.mCurMediaInfoType).append(" mImageMediaInfo:").append(this.mImageMediaInfo).toString());
    	
    	// With an existing channel the new picture is shown on it for its owner only. Otherwise a
    	// channel is requested with the URL set, and no showPicture or play call follows here.
    	if (this.curMediaChannel != null)
        {
    		if (this.checkNewPicTask != null)
            {
              this.checkNewPicTask.cancel();
              this.checkNewPicTask = null;
            }
    		   
    		if (this.mImageMediaInfo !=null)
    		{
    			String activeClient = (String)this.curMediaChannel.getProp(PROP_DLNA_CLIENT_ID);
    			if(activeClient.equals(curMsgFromClientId))	    
       		   {
    				this.curMediaChannel.showPicture(this.mImageMediaInfo.getUrl());
       		   }else{
       			   log.warn("ingnore play pic:"+mImageMediaInfo+"from other client:"+activeClient);
       		   }	
    		}
    	   
        }
    	else{
    		   if (this.checkNewPicTask != null)
               {
                 this.checkNewPicTask.cancel();
                 this.checkNewPicTask = null;
               }
         	 
         	   if (this.mImageMediaInfo !=null)
         	   {
         		  	MediaChannelInfo mediaChannelInfo = new MediaChannelInfo(6);
                    mediaChannelInfo.setUrlPath(this.mImageMediaInfo.getUrl());
                    //获取到新的媒体通道
                    curMediaChannel = module.reqMediaChannel(mediaChannelInfo);
                    if (curMediaChannel!=null)
                    {
                  	  curMediaChannel.setProp(PROP_DLNA_CLIENT_ID, this.curMsgFromClientId);
                  	 
                    }
        
         	    }
    	    }
    	break;
    default:
      return;
    }
    // Default returned earlier, so this runs only for the three known types.
    clearState();
	 }
  }
  
  /**
   * onActionInvoke passes its metadata argument in as unit, and a null unit becomes empty. The
   * string "unit=target" is parsed, and the result is divided by 1000 with integer division, e.g.
   * 90500 becomes seek(90). Parse or seek errors are printed and otherwise ignored.
   */
  public void onRenderSeek(String target, String unit)
  {
	  if (this.curMediaChannel!=null){
	   	 String activeClient = (String)this.curMediaChannel.getProp(PROP_DLNA_CLIENT_ID);
	   	
	        if(!activeClient.equals(curMsgFromClientId))	    
			{
	        	log.warn("ingnore onRenderSeek from other client:"+curMsgFromClientId+" activeclient:"+activeClient);
	    		return;
	    	}
	 
	  
		  String seekArgument;
		 
		  if(unit == null)
			   unit = "";
		  
		  seekArgument = unit+"="+target;
			
		  try{
			  int seekPos = DlnaMediaUtil.parseSeekTarget(seekArgument); 
			  log.debug(new StringBuilder().append("onRenderSee seekPos:").append(seekPos).append(" value:").append(seekArgument).toString());
			  this.curMediaChannel.seek(seekPos/1000);
		  }catch (Exception e){
			  e.printStackTrace();
		  }
	  }
      
  }
  
  public void onRenderSetMute(String desiredMute, String metaData)
  {
      // DesiredMute "1" mutes and "0" unmutes; any other value is ignored.
      if ("0".equals(desiredMute))
      {
            setVolumeUnmute();
            return;
      }else if ("1".equals(desiredMute))
      {
    	    setVolumeMute();
            return;
      } 
    

  }
  
  /**
   * Values of 101 or more are dropped, with no lower bound checked; non-numeric text throws, which
   * is caught and printed.
   */
  public void onRenderSetVolume(String volume, String metaData)
  {
    try
    {
      int uCurrentSetVolume = Integer.valueOf(volume).intValue();
      if (uCurrentSetVolume < 101) {
        setCurrentVolume(uCurrentSetVolume);
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  /**
   * The owner check applies only when a channel exists. Music is released at once. Video and
   * picture stops are delayed 2000 ms, and nothing is scheduled before init creates the timer.
   */
  public void onRenderStop(String value, String metaData)
  {
	  if (this.curMediaChannel!=null){
	   	 String activeClient = (String)this.curMediaChannel.getProp(PROP_DLNA_CLIENT_ID);
	   	
	        if(!activeClient.equals(curMsgFromClientId))	    
			{
	        	log.warn("ingnore onRenderStop from other client:"+curMsgFromClientId+" activeclient:"+activeClient);
	    		return;
	    	}
		}
		 
	  log.debug(new StringBuilder().append("onRenderStop mCurMediaInfoType:").append(this.mCurMediaInfoType).toString());
   
	    switch (this.mCurMediaInfoType)
	    {
	     case CUR_MEDIA_TYPE_MUSIC:
	    	 if (this.curMediaChannel != null)
	         {
	            this.module.relMediaChannel(this.curMediaChannel);
	            responseGenaEvent(1001,"0","");
	            this.curMediaChannel = null;
	         }
	        return;
	    case CUR_MEDIA_TYPE_VIDEO:
	         // Delay the release so a following play of the same video can reuse the channel
	         if (this.timer != null)
	          {
	            // Replacing the pending task restarts the 2 s window from the latest stop.
	            if (this.checkNewViedoTask != null)
	            {
	              this.checkNewViedoTask.cancel();
	              this.checkNewViedoTask = null;
	            }
	            this.checkNewViedoTask = new TimerTask()
	            {
	              public void run()
	              {
	            	  stopVideo();
	              }
	            };
	            log.debug("onRenderStop: pending stop video");
	            this.timer.schedule(this.checkNewViedoTask, 2000);
	          }
	            
	          return;
	    case CUR_MEDIA_TYPE_PICTURE:
	      if (this.timer != null)
          {
	        if (this.checkNewPicTask != null)
            {
              this.checkNewPicTask.cancel();
              this.checkNewPicTask = null;
            }
            this.checkNewPicTask = new TimerTask()
            {
              public void run()
              {
            	  stopPicture();
              }
            };
            
            this.timer.schedule(this.checkNewPicTask, 2000);
          }
      }
    
  }
  
  /**
   * Null arguments become empty strings, and KICKOUT goes to native code as STOPPED, while
   * setCurPlayerState still sees KICKOUT and stops the player at once.
   */
  public boolean responseGenaEvent(int cmd, String value, String data)
  {	
	  if (value == null)
		 value = "";
	 
	  if(data == null)
		  data = "";
	  
	  if(value.equals("KICKOUT"))
		  value = "STOPPED";
	  
	  return nativeResponseGenaEvent(cmd, value,data);
  }
  
  /**
   * Events for any other channel are dropped. For the current one it sends event 3, event 4 with
   * the URL, then event 0 with the formatted time and "duration" when the duration is nonzero.
   */
  public void sendDurationEvent(MediaChannel channel ,int curDuration)
  {
	  if (channel==this.curMediaChannel){
		   setTrackEvent(channel);
		   setTrackUriEvent(channel,this.curMediaChannel.getMediaInfo().getUrlPath());
		   if(curDuration!=0)
		   {
            String timeStr = DlnaMediaUtil.formatTime(curDuration);
            responseGenaEvent(0,timeStr,"duration");
		   }
	  } 
  }
  
  public void setContext(Context context) {
    this.context = context;
  }
  
  public void setCurVolume(int volume)
  {
    log.debug(new StringBuilder().append("setCurVolume:").append(volume).toString());
    this.curVolume = volume;
  }
  
  /**
   * Sends event 2 before updating local state, because the state change may schedule or trigger
   * stopPlayer.
   */
  public void setGenaPlayState(String state)
  { 
    log.debug(new StringBuilder().append("setGenaPlayState: ").append(state).toString());
    responseGenaEvent(2, state, null);
    setCurPlayerState(state);
  }
  
  /**
   * This and the other channel callbacks compare by identity, so events from an already released
   * channel are ignored.
   */
  public void setKickOutEvent(MediaChannel channel){
	  if (channel==this.curMediaChannel){
		   setGenaPlayState("KICKOUT");
	  }
  }
  
  public void setModule(DlnaMediaRenderModule paramDlnaMediaRenderModule) {
    this.module = paramDlnaMediaRenderModule;
  }

  public void setPauseStateEvent(MediaChannel channel){
	  if (channel==this.curMediaChannel){
		   setGenaPlayState("PAUSED_PLAYBACK");
	  }
  }
  
  public void setPlayStateEvent(MediaChannel channel){ 
	  if (channel==this.curMediaChannel){
		   setGenaPlayState("PLAYING");
	  }
  }
  
 
  
  /**
   * A zero position is not reported.
   */
  public void setPositionEvent(MediaChannel channel ,int curPosition){
	  if (channel==this.curMediaChannel){	   
		   if(curPosition!=0)
		   {
            String timeStr = DlnaMediaUtil.formatTime(curPosition);
            responseGenaEvent(1,timeStr,null);
		  }
      }
  }
  public void setStopStateEvent(MediaChannel channel){
	  if (channel==this.curMediaChannel){
		   setGenaPlayState("STOPPED");
	  }
  }
  public void setTrackEvent(MediaChannel channel){
	  if (channel==this.curMediaChannel){
		   responseGenaEvent(3,"","");
	  }
  }
  public void setTrackUriEvent(MediaChannel channel,String uri){
	  if (channel==this.curMediaChannel){
		   responseGenaEvent(4,uri,"");
	  }
  }
  public void setTranstionEvent(MediaChannel channel){
	  if (channel==this.curMediaChannel){
		   setGenaPlayState("TRANSITIONING");
	  }
  }
  public void updateProp(String name, String value)
  {
    nativeUpdateProp(name, value);
  }
  
 
}
