package com.garrobex.inputmethod.timing;

/**
 * Callbacks for timed events on a key.
 */
public interface KeyTimingListener {
	/**
	 * @param keyCode
	 *            The key that had a tap.
	 */
	void onSingleTap(int keyCode);

	/**
	 * @param keyCode
	 *            The key that had a double tap.
	 */
	void onDoubleTap(int keyCode);

	/**
	 * @param keyCode
	 *            The key that had a hold.
	 */
	void onHold(int keyCode);

	/**
	 * @param keyCode
	 *            The key that is being released.
	 */
	void onRelease(int keyCode);
}
