package com.jalnotra.ninja_duty_ep1;

/**
 * An interface to receive event callbacks when playing a skeleton animation.
 */
public interface FrameEventListener {
	
	/**
	 * Gets called when the playback reaches a key frame that carries an event ID.
	 * <p>
	 * @param owner The owner object passed by the calling function.
	 * @param eventId The triggered event ID.
	 */
	void onEvent(Object owner, int eventId);
	
}
