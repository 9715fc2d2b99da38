package com.ixtavik.dlna.mediarender;

import com.ixtavik.cbox.module.MediaChannel;

/**
 * Entry the native renderer engine calls into: each action a controller invokes (SetAVTransportURI,
 * Stop, Play, Pause, Seek, SetVolume, SetMute) arrives here and goes to the one listener set by
 * DlnaMediaRenderModule.init.
 */
public class DlnaBJReflection {

	/** Receiver of the controllers' actions. */
	public interface ActionInvokeListener {
		/**
		 * @param cmd            0x100 SetAVTransportURI, 0x101 Stop, 0x102 Play, 0x103 Pause,
		 *                       0x104 Seek, 0x105 SetVolume, 0x106 SetMute
		 * @param value          the action's argument (URL, seek target, volume, mute flag...)
		 * @param metaData       the second argument (DIDL-Lite metadata, seek unit...)
		 * @param from_client_id the controller that sent the action
		 */
		void onActionInvoke(int cmd, String value, String metaData, String from_client_id);

		MediaChannel getActiveChannel();
	}

	/**
	 * One listener per process; a new set replaces the old one and null stops delivery.
	 */
	private static ActionInvokeListener actionInvokeListener = null;

	public static void setActionInvokeListener(ActionInvokeListener listener) {
		actionInvokeListener = listener;
	}

	/**
	 * Called by the native engine for every action; dropped when no listener is set.
	 */
	public static void onActionInvoke(int cmd, String value, String metaData, String from_client_id) {
		// Read once into a local, so the null check and the call use the same listener.
		ActionInvokeListener listener = actionInvokeListener;
		if (listener != null) {
			// The listener runs on the calling native thread before this returns.
			listener.onActionInvoke(cmd, value, metaData, from_client_id);
		}
	}
}
