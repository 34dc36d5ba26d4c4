package com.garrobex.inputmethod.keyboard;

import com.garrobex.inputmethod.core.InputSource;

/**
* Interface for listening to the events that happen on a keyboard.
*/
public interface KeyboardListener {

    /**
     * Shared no-op listener to hold in place of null, so callers can notify it without a null
     * check.
     */
    public KeyboardListener EMPTY_LISTENER = new EmptyKeyboardListener();

    public void onPressKey(
            int keyLabelCode, int x, int y, long timeStamp, boolean fromGesture );

    public void onReleaseKey( int keyLabelCode, boolean sliding );

    public void onCancelInput();

    public void onPointerMove(int x, int y, boolean newKey);

    public void onTextCommit( String text, long metaState );

    public void onTouchEvent(InputSource inputSource);

    public boolean onInterceptKey(int keyCode);

    public void onStartBatch();

    public void onEndBatch();

    public void onShowMoreKeys();

    public void onDismissMoreKeys();

    public void onRelease();

    /**
     * Every callback is ignored. onInterceptKey returns false, so no key is ever intercepted.
     */
    public static class EmptyKeyboardListener implements KeyboardListener {
        @Override
        public void onPressKey(int keyLabelCode, int x, int y, long timeStamp, boolean fromGesture) {
            // Nothing to do.
        }

        @Override
        public void onReleaseKey(int keyLabelCode, boolean sliding) {
            // Nothing to do.
        }

        @Override
        public void onCancelInput() {
            // Nothing to do.
        }

        @Override
        public void onPointerMove(int x, int y, boolean withDown) {
            // Nothing to do.
        }

        @Override
        public void onTextCommit(String text, long metaState) {
            // Nothing to do.
        }

        @Override
        public void onTouchEvent(InputSource inputSource) {
            // Nothing to do.
        }

        @Override
        public boolean onInterceptKey(int keyCode) {
            return false;
        }

        @Override
        public void onStartBatch() {
            // Nothing to do.
        }

        @Override
        public void onEndBatch() {
            // Nothing to do.
        }

        @Override
        public void onShowMoreKeys() {
            // Nothing to do.
        }

        @Override
        public void onDismissMoreKeys() {
            // Nothing to do.
        }

        @Override
        public void onRelease() {
            // Nothing to do.
        }
    }
}
