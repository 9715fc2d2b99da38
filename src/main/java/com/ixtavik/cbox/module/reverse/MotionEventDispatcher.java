package com.ixtavik.cbox.module.reverse;

import android.content.Context;
import android.view.MotionEvent;

import com.ixtavik.MotionEventToMiracastUibc;
import com.ixtavik.cbox.module.WorkHandler;
import com.ixtavik.cbox.module.WorkThread;
import com.ixtavik.cbox.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Reverse control for BJCast senders: touch and mouse input on a sender's cast view goes back to
 * that sender's agent as UIBC HID reports (encoded by MotionEventToMiracastUibc) over a TCP
 * connection to the agent's UIBC port. One connection per sender ip, opened on its first event
 * and closed when the agent exits. Connecting, encoding and sending all run on one work thread,
 * never on the UI thread; events are copied before they are handed over.
 */
public class MotionEventDispatcher {
    private static final String TAG = "MotionEventDispatcher";
    /** the agent's UIBC port, the default of MiracastNativeUibc */
    private static final int AGENT_UIBC_PORT = 50000;
    /**
     * A first event for an unreachable ip holds up every queued event for up to this long.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;
    /** logical X and Y range of the digitizer in MotionEventToMiracastUibc's report descriptor */
    private static final int UIBC_HRES = 1920;
    private static final int UIBC_VRES = 1080;

    private final Context context;
    private final WorkThread workThread;
    private final WorkHandler workHandler;
    /** used on the work thread only */
    private final Map<String, Agent> agents = new HashMap<>();

    private static class Agent {
        Socket socket;
        MotionEventToMiracastUibc uibc;
        /**
         * View coordinates of this sender's last ACTION_UP, 0 before any.
         */
        int lastUpX = 0;
        int lastUpY = 0;
    }

    public MotionEventDispatcher(Context context) {
        this.context = context;
        workThread = new WorkThread("MotionEventDispatcher");
        workThread.start();
        workHandler = new WorkHandler(workThread.getLooper());
    }

    /**
     * Touches and mouse button presses/moves; coordinates are scaled from the view's width and
     * height to the UIBC range.
     */
    public boolean onTouchListener(final String ip, MotionEvent event, final int width, final int height) {
        // The caller's event may be reused once this returns, so the work thread gets its own
        // copy; it is recycled in finally, also when no agent is reachable.
        final MotionEvent ev = MotionEvent.obtain(event);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Agent agent = getAgent(ip);
                    if (agent == null) {
                        return;
                    }
                    agent.uibc.mouseAction(ev, UIBC_HRES, UIBC_VRES, width, height, context, agent.lastUpX, agent.lastUpY);
                    // Kept in view pixels, not in the UIBC range, and only after mouseAction has
                    // returned.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        agent.lastUpX = (int) ev.getX();
                        agent.lastUpY = (int) ev.getY();
                    }
                } finally {
                    ev.recycle();
                }
            }
        });
        // Always consumed, even when the event is dropped for want of a connection.
        return true;
    }

    /**
     * Mouse hover moves and wheel scrolls.
     */
    public boolean onGenericMotionEvent(final String ip, MotionEvent event, final int width, final int height) {
        // Nothing else is sent, so nothing else connects: the HOVER_EXIT a view gets when its
        // session has ended would fail to connect and keep the failure for the sender's next cast.
        if (event.getActionMasked() != MotionEvent.ACTION_HOVER_MOVE && event.getActionMasked() != MotionEvent.ACTION_SCROLL) {
            return true;
        }
        final MotionEvent ev = MotionEvent.obtain(event);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Agent agent = getAgent(ip);
                    if (agent == null) {
                        return;
                    }
                    if (ev.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE) {
                        agent.uibc.hoverMouseAction(ev, UIBC_HRES, UIBC_VRES, width, height);
                    } else if (ev.getActionMasked() == MotionEvent.ACTION_SCROLL) {
                        // Only AXIS_VSCROLL is read; the event's horizontal scroll is not
                        // forwarded.
                        agent.uibc.takeAction(MotionEvent.ACTION_SCROLL, ev.getAxisValue(MotionEvent.AXIS_VSCROLL), 0);
                    }
                } finally {
                    ev.recycle();
                }
            }
        });
        return true;
    }

    /**
     * The sender has gone: its connection is closed, and a later cast from the same ip connects
     * anew.
     */
    public void onAgentExit(final String ip) {
        // Posted so it runs after the events already queued for this ip, and so agents is touched
        // on the work thread only.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // Also removes an entry left by a failed connect, which clears that failure; the
                // next event for the ip connects anew.
                Agent agent = agents.remove(ip);
                if (agent != null && agent.socket != null) {
                    try {
                        agent.socket.close();
                    } catch (IOException e) {
                        Log.w(TAG, "close uibc socket of", ip, e);
                    }
                    Log.i(TAG, "agent exit", ip);
                }
            }
        });
    }

    /**
     * The agent of ip with a connected socket, connecting on first use; null when the agent
     * could not be reached, which is remembered until the agent exits.
     */
    private Agent getAgent(String ip) {
        Agent agent = agents.get(ip);
        if (agent == null) {
            agent = new Agent();
            // Stored before connecting so a failure is remembered: later events get null at once
            // instead of each waiting up to CONNECT_TIMEOUT_MS.
            agents.put(ip, agent);
            Socket socket = new Socket();
            try {
                socket.setTcpNoDelay(true);
                socket.connect(new InetSocketAddress(ip, AGENT_UIBC_PORT), CONNECT_TIMEOUT_MS);
                // socket is set only after connect succeeds, so a non-null socket marks a
                // connected agent.
                agent.socket = socket;
                agent.uibc = new MotionEventToMiracastUibc();
                agent.uibc.setSocket(socket);
                Log.i(TAG, "uibc connected", ip, AGENT_UIBC_PORT);
            } catch (IOException e) {
                Log.w(TAG, "uibc connect failed", ip, AGENT_UIBC_PORT, e);
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        return agent.socket != null ? agent : null;
    }
}
