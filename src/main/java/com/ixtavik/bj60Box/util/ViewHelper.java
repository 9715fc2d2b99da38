/*
 * Lays out cast display views in two columns, linearLayout1 and linearLayout2, inside
 * linearLayout, driven by EventBus events. Every source-specific handler passes the channel and a
 * type code to addChannel. If the SDK reports it is not in the foreground, addChannel stores the
 * channel in channelTemp/typeTemp and starts CastDisplayActivity; otherwise it builds a BaseView,
 * places it in a column and resizes everything through initDisplayUI. onPreview must run before
 * any view is shown, and setContext before a deferred launch, since those paths dereference the
 * fields they set. Close events and clear tear views down, and ViewHelperNotify receives the
 * remaining channel count.
 */
package com.ixtavik.bj60Box.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

import com.ixtavik.bj60Box.activity.CastDisplayActivity;
import com.ixtavik.bj60Box.airplay.imp.AirplayUrlIJKPlayChannel;
import com.ixtavik.bj60Box.bjcast.imp.GLScreenRenderChannel;
import com.ixtavik.bj60Box.core.CastManager;
import com.ixtavik.bj60Box.dlna.DlnaVideoChannel;
import com.ixtavik.bj60Box.event.AirAudioEvent;
import com.ixtavik.bj60Box.event.AirSurfaceEvent;
import com.ixtavik.bj60Box.event.AirUrlEvent;
import com.ixtavik.bj60Box.event.AirplayEvent;
import com.ixtavik.bj60Box.event.BJCastEvent;
import com.ixtavik.bj60Box.event.BJCastSurfaceEvent;
import com.ixtavik.bj60Box.event.CloseChannelEvent;
import com.ixtavik.bj60Box.event.DlnaMusicChannelEvent;
import com.ixtavik.bj60Box.event.DlnaPicChannelEvent;
import com.ixtavik.bj60Box.event.DlnaVideoChannelEvent;
import com.ixtavik.bj60Box.event.FullScreenEvent;
import com.ixtavik.bj60Box.log.DLog;
import com.ixtavik.bj60Box.view.BaseView;
import com.ixtavik.bj60Box.view.surfaceview.AirAudioView;
import com.ixtavik.bj60Box.view.surfaceview.AirUrlSurfaceView;
import com.ixtavik.bj60Box.view.surfaceview.AirplaySurfaceVideoView;
import com.ixtavik.bj60Box.view.surfaceview.BJSurfaceView;
import com.ixtavik.bj60Box.view.surfaceview.DlnaAudioView;
import com.ixtavik.bj60Box.view.surfaceview.DlnaVideoSurfaceView;
import com.ixtavik.bj60Box.view.textureview.AirplayTextureView;
import com.ixtavik.bj60Box.view.textureview.BJCastTextureView;
import com.ixtavik.bj60Box.websocket.GlobalData;
import com.ixtavik.bjcastsdk.BJCastSdk;
import com.ixtavik.cbox.module.MediaChannel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ViewHelper {
    private static final String TAG = ViewHelper.class.getSimpleName();

    /**
     * Bjcast TextureView
     */
    private static final int BJCAST_TEXTUREVIEW = 0;
    /**
     * Type codes chosen by the event handlers and mapped to a view class in getVideoView;
     * DLNA_PICTURE shares the AirAudioView branch with AIRPLAY_AUDIO.
     */
    private static final int BJCAST_SURFACEVIEW = 1;
    private static final int AIRPLAY_TEXTUREVIEW = 2;
    private static final int AIRPLAY_SURFACEVIEW = 3;
    private static final int AIRPLAY_AUDIO = 4;
    private static final int AIRPLAY_URL = 5;
    private static final int DLNA_MUSIC = 6;
    private static final int DLNA_VIDEO = 7;
    private static final int DLNA_PICTURE = 9;

    /**
     * May be null; close and addChannel both check it before calling back.
     */
    protected ViewHelperNotify notify;

    /**
     * displayViews
     */
    private List<BaseView> views = new ArrayList<>();
    /**
     * close pairs channels.get(i) with views.get(i) by index, so both lists are appended and
     * removed together.
     */
    private List<MediaChannel> channels = new ArrayList<>();

    /**
     * 将views按照view1,view2分类显示
     */
    private List<BaseView> views1 = new ArrayList<>();
    /**
     * views1 mirrors the children added to linearLayout1 and views2 those of linearLayout2;
     * placement, layout and fullscreen all branch on their sizes.
     */
    private List<BaseView> views2 = new ArrayList<>();

    /**
     * A single pending channel kept while CastDisplayActivity is being started; typeTemp of -1
     * means nothing is pending, and a second deferral overwrites the first.
     */
    protected MediaChannel channelTemp;
    protected int typeTemp = -1;
    LinearLayout linearLayout;
    LinearLayout linearLayout1;
    LinearLayout linearLayout2;
    Activity activity;

    protected Context context;
    /**
     * Cached size of linearLayout, read lazily by initWidthHeight and used for every LayoutParams
     * built here.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Registers with the default EventBus as soon as the helper exists; destroy must be called to
     * unregister, or the bus keeps delivering events to this instance.
     */
    public ViewHelper() {
        EventBus.getDefault().register(this);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void destroy() {
        EventBus.getDefault().unregister(this);
    }


    /**
     * Supplies the activity used to construct views and the three layouts that addChannel,
     * initDisplayUI and fullScreen write to; these fields are null until this is called.
     */
    public void onPreview(Activity activity, LinearLayout linearLayout, LinearLayout linearLayout1, LinearLayout linearLayout2, ViewHelperNotify notify) {
        this.activity = activity;
        this.linearLayout = linearLayout;
        this.linearLayout1 = linearLayout1;
        this.linearLayout2 = linearLayout2;
        this.notify = notify;
    }

    /**
     * Kicks out and closes every displayed channel but leaves the EventBus registration in place;
     * that is removed only by destroy.
     */
    public void onDestroy() {
        clear();
    }

    /**
     * Measured sizes are 0 before the first layout pass, so the read is retried on every call
     * until both values are nonzero, then kept.
     */
    private void initWidthHeight() {
        if (screenHeight == 0 || screenWidth == 0) {
            screenWidth = linearLayout.getMeasuredWidth();
            screenHeight = linearLayout.getMeasuredHeight();
        }
        DLog.i(TAG, "width" + screenWidth + "height" + screenHeight);
    }

    /**
     * Resets every view to non-fullscreen (flag 0, plus a control-status notice for
     * GLScreenRenderChannel channels), then sizes the columns by view count; counts of 0 or above
     * 4 get only that reset.
     */
    private void initDisplayUI() {
        int viewCount = views.size();

        for (BaseView view : views) {
            CastManager.getMgr().putFullScreen(0, view.getChannel());
            if (CastManager.getMgr().getChannelById(view.getChannelId()) instanceof GLScreenRenderChannel) {
                CastManager.getMgr().getCastModule().notifyCtrlStatus(CastManager.getMgr().getChannelById(view.getChannelId()), 0);
            }
        }

        if (viewCount == 1) {
            // One view takes the full width (screenWidth / 1); if it sits in the second column,
            // the first column is collapsed to width 0 so the second can fill the screen.
            LinearLayout.LayoutParams layoutParams_da = new LinearLayout.LayoutParams(screenWidth / viewCount, screenHeight);
            linearLayout1.setLayoutParams(layoutParams_da);
            if (views1.size() == 1) {
                linearLayout1.setLayoutParams(layoutParams_da);
            }
            if (views2.size() == 1) {
                linearLayout1.setLayoutParams(new LinearLayout.LayoutParams(0, screenHeight));
                linearLayout2.setLayoutParams(layoutParams_da);
            }
            for (BaseView view : views) {
                view.setLayoutParams(layoutParams_da);
            }
            for (BaseView view : views) {
                view.setDisplayViewCount(1);
            }
        } else if (viewCount == 2) {
            // Two views: with both in one column, that column spans the screen and turns
            // horizontal so they sit side by side, e.g. 1920x1080 gives each view 960x1080; the
            // other column is set to width 0 only when both views are in column 2.
            LinearLayout.LayoutParams layoutParams_da = new LinearLayout.LayoutParams(screenWidth / viewCount, screenHeight);
            linearLayout1.setLayoutParams(layoutParams_da);
            linearLayout2.setLayoutParams(layoutParams_da);
            if (views1.size() == 2) {
                linearLayout1.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenHeight));
                linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
                for (BaseView view : views1) {
                    view.setLayoutParams(layoutParams_da);
                }
            } else if (views2.size() == 2) {
                linearLayout1.setLayoutParams(new LinearLayout.LayoutParams(0, screenHeight));
                linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenHeight));
                linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                for (BaseView view : views2) {
                    view.setLayoutParams(layoutParams_da);
                }
            } else{
                for (BaseView view : views) {
                    view.setLayoutParams(layoutParams_da);
                }
            }
            for (BaseView view : views) {
                view.setDisplayViewCount(2);
            }
        } else if (viewCount == 3) {
            // Three views: each column is half width; orientation is reset to vertical because the
            // two-view case may have made a column horizontal.
            LinearLayout.LayoutParams layoutParams_da = new LinearLayout.LayoutParams(screenWidth / 2, screenHeight);
            linearLayout1.setLayoutParams(layoutParams_da);
            linearLayout2.setLayoutParams(layoutParams_da);
            if (linearLayout1.getOrientation() == LinearLayout.HORIZONTAL || linearLayout2.getOrientation() == LinearLayout.HORIZONTAL) {
                linearLayout1.setOrientation(LinearLayout.VERTICAL);
                linearLayout2.setOrientation(LinearLayout.VERTICAL);
            }

            // For a 1920x1080 screen: the column holding one view shows it at 960x1080, and the
            // column holding two stacks them at 960x540 each.
            LinearLayout.LayoutParams layoutParams_xiao = new LinearLayout.LayoutParams(screenWidth / 2, screenHeight / 2);

            if (views1.size() == 1) {
                views1.get(0).setLayoutParams(new LinearLayout.LayoutParams((screenWidth / 2), screenHeight));
                views1.get(0).setDisplayViewCount(2);
            } else {
                for (BaseView view : views1) {
                    view.setLayoutParams(layoutParams_xiao);
                    view.setDisplayViewCount(1);
                }
            }
            if (views2.size() == 1) {
                views2.get(0).setLayoutParams(new LinearLayout.LayoutParams((screenWidth / 2), screenHeight));
                views2.get(0).setDisplayViewCount(2);
            } else {
                for (BaseView view : views2) {
                    view.setLayoutParams(layoutParams_xiao);
                    view.setDisplayViewCount(1);
                }
            }
        } else if (viewCount == 4) {
            // Four views: both columns are half width and full height, and every view is a quarter
            // of the screen.
            LinearLayout.LayoutParams layoutParams_xiao = new LinearLayout.LayoutParams(screenWidth / 2, screenHeight / 2);
            linearLayout1.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 2, screenHeight));
            linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 2, screenHeight));

            for (BaseView view : views) {
                view.setLayoutParams(layoutParams_xiao);
                view.setDisplayViewCount(1);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseEvent(CloseChannelEvent messageEvent) {
        close(messageEvent.getChannelID());
    }

    /**
     * Clears the pending channel if it matches, sets the channel's flag to 2, then finds the
     * channel's index, removes its view from its column and layout, destroys it and re-lays out
     * the rest. Exceptions are printed and swallowed, and notify still fires with the current
     * count even when the id was not found.
     */
    private void close(int channelID) {
        try {
            if (channelTemp != null && channelID == channelTemp.getChannelId()) {
                channelTemp = null;
            }

            CastManager.getMgr().updateChannelFlag(channelID, 2);
            for (int i = 0; i < channels.size(); i++) {
                if (channelID == channels.get(i).getChannelId()) {
                    for (BaseView view : views1) {
                        // The break right after remove is what keeps the for-each from touching
                        // the modified list and throwing ConcurrentModificationException.
                        if (view == views.get(i)) {
                            linearLayout1.removeView(view);
                            views1.remove(view);
                            break;
                        }
                    }
                    for (BaseView view : views2) {
                        if (view == views.get(i)) {
                            linearLayout2.removeView(view);
                            views2.remove(view);
                            break;
                        }
                    }
                    views.get(i).onDestroy();
                    views.remove(i);
                    channels.remove(i);
                    initDisplayUI();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (notify != null)
            notify.onCloseChannel(channels.size());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAirplay(AirplayEvent airplayEvent) {
        addChannel(airplayEvent.mediaChannel, AIRPLAY_TEXTUREVIEW);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAirAudio(AirAudioEvent airAudioEvent) {
        addChannel(airAudioEvent.mediaChannel, AIRPLAY_AUDIO);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBJCast(BJCastEvent bjCastEvent) {
        addChannel(bjCastEvent.mediaChannel, BJCAST_TEXTUREVIEW);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBJCastSurface(BJCastSurfaceEvent bjCastSurfaceEvent) {
        addChannel(bjCastSurfaceEvent.mediaChannel, BJCAST_SURFACEVIEW);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAirSurface(AirSurfaceEvent airSurfaceEvent) {
        addChannel(airSurfaceEvent.mediaChannel, AIRPLAY_SURFACEVIEW);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAirUrl(AirUrlEvent airUrlEvent) {
        addChannel(airUrlEvent.mediaChannel, AIRPLAY_URL);
    }

    public boolean hasViews() {
        return views.size() > 0;
    }

    public void clear() {
        // close() removes from views1/views2, so iterate over copies
        for (BaseView videoView : new ArrayList<>(views1)) {
            // Each view's channel is kicked out before its view is closed, so both the cast
            // session and the on-screen view are ended.
            CastManager.getMgr().kickout(videoView.getChannel());

            close(videoView.getChannelId());
            DLog.w(TAG, "kick out view1");
        }
        for (BaseView videoView : new ArrayList<>(views2)) {
            CastManager.getMgr().kickout(videoView.getChannel());
            close(videoView.getChannelId());
            DLog.w(TAG, "kick out view2");
        }
    }

    /**
     * Replays a channel deferred by addChannel once the display is up. DlnaVideoChannel and
     * AirplayUrlIJKPlayChannel are handed the given context first; other channel types are passed
     * through unchanged. Does nothing if no channel is pending.
     */
    public void addChannel(Context activity) {
        if (channelTemp != null && typeTemp != -1) {
            if (channelTemp instanceof DlnaVideoChannel) {
                ((DlnaVideoChannel) channelTemp).setContext(activity);
            }
            if (channelTemp instanceof AirplayUrlIJKPlayChannel) {
                ((AirplayUrlIJKPlayChannel) channelTemp).setContext(activity);
            }
            addChannel(channelTemp, typeTemp);
        }
    }

    /**
     * Shared path for every add event: rejects expired sessions, defers while the display is not
     * foreground, otherwise creates, places and lays out the view, then clears the pending slot
     * and reports the new count.
     */
    private void addChannel(MediaChannel mediaChannel, int type) {
        DLog.e(TAG, "addChannel: " + mediaChannel.getChannelId() + "type" + type);

        // Active states -1 and -2 make the channel be kicked out instead of shown.
        if (GlobalData.getDefault().getActiveState() == -1 ||
                GlobalData.getDefault().getActiveState() == -2) {
            DLog.e(TAG, "add channel expired");
            CastManager.getMgr().kickout(mediaChannel);
            return;
        }

        if (!BJCastSdk.isForeground()) {
            DLog.d(TAG, "not CastDisplayActivity foreground");
            channelTemp = mediaChannel;
            typeTemp = type;
            // Uses the context from setContext, which may not be an Activity; starting an Activity
            // from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            Intent intent = new Intent(context, CastDisplayActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }

        initWidthHeight();

        channels.add(mediaChannel);

        BaseView videoView = getVideoView(mediaChannel, type);

        if (videoView == null) {
            DLog.e(TAG, "videoView == null");
            return;
        }

        videoView.onCreate(mediaChannel);
        views.add(videoView);

        // Placement by total count: the 1st view goes to column 1; the 2nd goes to column 2 when
        // column 1 already holds one, else column 1; the 3rd goes to column 2 when column 1 holds
        // two, else column 1; a 4th or later goes to column 1 when it holds exactly one, else
        // column 2. Example: after views A and B occupy columns 1 and 2, C lands in column 1 and D
        // in column 2, giving a 2x2 grid.
        int size = views.size();

        if (size == 1) {
            linearLayout1.addView(videoView);
            views1.add(videoView);
        } else if (size == 2) {
            if (views1.size() == 1) {
                linearLayout2.addView(videoView);
                views2.add(videoView);
            } else {
                linearLayout1.addView(videoView);
                views1.add(videoView);
            }
        } else if (size == 3) {
            if (views1.size() == 2) {
                linearLayout2.addView(videoView);
                views2.add(videoView);
            } else {
                linearLayout1.addView(videoView);
                views1.add(videoView);
            }
        } else {
            if (views1.size() == 1) {
                linearLayout1.addView(videoView);
                views1.add(videoView);
            } else {
                linearLayout2.addView(videoView);
                views2.add(videoView);
            }
        }
        initDisplayUI();
        // The pending slot is cleared only after a successful add, so an early return leaves a
        // deferred channel in place.
        channelTemp = null;
        typeTemp = -1;
        if (notify != null)
            notify.onAddChannel(mediaChannel, channels.size());
    }

    /**
     * Builds an unattached view with the stored activity; returns null for a type with no case,
     * which makes addChannel stop before onCreate.
     */
    public BaseView getVideoView(MediaChannel mediaChannel, int type) {
        BaseView airplayViewAdapter = null;

        switch (type) {
            case BJCAST_TEXTUREVIEW:
                airplayViewAdapter = new BJCastTextureView(activity);
                break;
            case BJCAST_SURFACEVIEW:
                airplayViewAdapter = new BJSurfaceView(activity);
                break;
            case AIRPLAY_TEXTUREVIEW:
                airplayViewAdapter = new AirplayTextureView(activity);
                break;
            case AIRPLAY_SURFACEVIEW:
                airplayViewAdapter = new AirplaySurfaceVideoView(activity);
                break;
            case DLNA_PICTURE:
            case AIRPLAY_AUDIO:
                airplayViewAdapter = new AirAudioView(activity);
                break;
            case AIRPLAY_URL:
                airplayViewAdapter = new AirUrlSurfaceView(activity);
                break;
            case DLNA_MUSIC:
                airplayViewAdapter = new DlnaAudioView(activity);
                DLog.i("music", "done ");
                break;
            case DLNA_VIDEO:
                airplayViewAdapter = new DlnaVideoSurfaceView(activity);
                break;
            default:
                break;
        }
        return airplayViewAdapter;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ondDlnaPicChannelEvent(DlnaPicChannelEvent pv) {
        addChannel(pv.mediaChannel, DLNA_PICTURE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ondDlnaMusicChannelEvent(DlnaMusicChannelEvent ap) {
        addChannel(ap.mediaChannel, DLNA_MUSIC);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDlnaVideoChannelEvent(DlnaVideoChannelEvent dv) {
        addChannel(dv.mediaChannel, DLNA_VIDEO);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFullScreen(FullScreenEvent fullScreenEvent) {
        DLog.d(TAG, "onFullScreen: " + fullScreenEvent);
        fullScreen(fullScreenEvent.getType(), fullScreenEvent.getChannelId());
    }

    /**
     * Type 0 makes the given channel fill the screen: its column gets the full size and the other
     * column 0x0, the chosen view gets the full size and flag 1, and every other view gets 0x0 and
     * flag 0. Any other type restores the grid through initDisplayUI.
     */
    private void fullScreen(int type, int channelId) {
        if (type == 0) {
            LinearLayout.LayoutParams layoutParams_da = new LinearLayout.LayoutParams(screenWidth, screenHeight);
            LinearLayout.LayoutParams layoutParams_xa = new LinearLayout.LayoutParams(0, 0);

            // A false result means the channel was not in views1; it is then treated as a column-2
            // channel even if it is in neither list.
            if (whichOneListFS(channelId)) {
                linearLayout1.setLayoutParams(layoutParams_da);
                linearLayout2.setLayoutParams(layoutParams_xa);
                for (int i = 0; i < views1.size(); i++) {
                    BaseView view = views1.get(i);
                    if (view.getChannelId() == channelId) {
                        if (CastManager.getMgr().getChannelById(view.getChannelId()) instanceof GLScreenRenderChannel) {
                            CastManager.getMgr().getCastModule().notifyCtrlStatus(CastManager.getMgr().getChannelById(view.getChannelId()), 1);
                        }
                        CastManager.getMgr().putFullScreen(1, view.getChannel());
                        view.setLayoutParams(layoutParams_da);
                    } else {
                        // 当前设置为全屏状态,去除其他设备全屏状态
                        if (CastManager.getMgr().getChannelById(view.getChannelId()) instanceof GLScreenRenderChannel) {
                            CastManager.getMgr().getCastModule().notifyCtrlStatus(CastManager.getMgr().getChannelById(view.getChannelId()), 0);
                        }
                        CastManager.getMgr().putFullScreen(0, view.getChannel());
                        view.setLayoutParams(layoutParams_xa);
                    }
                }
                for (BaseView view : views2) {
                    if (CastManager.getMgr().getChannelById(view.getChannelId()) instanceof GLScreenRenderChannel) {
                        CastManager.getMgr().getCastModule().notifyCtrlStatus(CastManager.getMgr().getChannelById(view.getChannelId()), 0);
                    }
                    CastManager.getMgr().putFullScreen(0, view.getChannel());
                    view.setLayoutParams(layoutParams_xa);
                }
            } else {
                linearLayout1.setLayoutParams(layoutParams_xa);
                linearLayout2.setLayoutParams(layoutParams_da);
                for (int i = 0; i < views2.size(); i++) {
                    BaseView view = views2.get(i);
                    if (view.getChannelId() == channelId) {
                        if (CastManager.getMgr().getChannelById(view.getChannelId()) instanceof GLScreenRenderChannel) {
                            CastManager.getMgr().getCastModule().notifyCtrlStatus(CastManager.getMgr().getChannelById(view.getChannelId()), 1);
                        }
                        CastManager.getMgr().putFullScreen(1, view.getChannel());
                        view.setLayoutParams(layoutParams_da);
                    } else {
                        // 当前设置为全屏状态,去除其他设备全屏状态
                        if (CastManager.getMgr().getChannelById(view.getChannelId()) instanceof GLScreenRenderChannel) {
                            CastManager.getMgr().getCastModule().notifyCtrlStatus(CastManager.getMgr().getChannelById(view.getChannelId()), 0);
                        }
                        CastManager.getMgr().putFullScreen(0, view.getChannel());
                        view.setLayoutParams(layoutParams_xa);
                    }
                }
                for (BaseView view : views1) {
                    if (CastManager.getMgr().getChannelById(view.getChannelId()) instanceof GLScreenRenderChannel) {
                        CastManager.getMgr().getCastModule().notifyCtrlStatus(CastManager.getMgr().getChannelById(view.getChannelId()), 0);
                    }
                    CastManager.getMgr().putFullScreen(0, view.getChannel());
                    view.setLayoutParams(layoutParams_xa);
                }
            }
        } else {
            initDisplayUI();
        }
    }

    /**
     * Returns true on the first view in views1 whose channel id matches; false when there is no
     * match in views1.
     */
    private boolean whichOneListFS(int fsChannelId) {
        boolean flag = false;
        for (BaseView view1 : views1) {
            if (view1.getChannelId() == fsChannelId) {
                flag = true;
                return flag;
            }
        }
        return flag;
    }
}
