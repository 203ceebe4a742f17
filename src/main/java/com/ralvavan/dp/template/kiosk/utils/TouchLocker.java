package com.ralvavan.dp.template.kiosk.utils;

/**
 * Counts the locks put on the screen's touches and tells one listener when the screen becomes
 * locked or unlocked.
 */
public class TouchLocker {

    public interface TouchLockListener {
        void onTouchLockStateChanged(boolean isLocked);
    }

    private static TouchLocker sInstance;

    private int _lockCount;
    private TouchLockListener _listener;

    public static synchronized TouchLocker getInstance() {
        if (sInstance == null) {
            sInstance = new TouchLocker();
        }
        return sInstance;
    }

    public synchronized void lock() {
        _lockCount++;
        if (_lockCount == 1 && _listener != null) {
            _listener.onTouchLockStateChanged(true);
        }
    }

    /**
     * An unlock without a lock is ignored.
     */
    public synchronized void unlock() {
        if (_lockCount > 0) {
            _lockCount--;
            if (_lockCount == 0 && _listener != null) {
                _listener.onTouchLockStateChanged(false);
            }
        }
    }

    public synchronized void resetLockCount() {
        _lockCount = 0;
    }

    public synchronized void setListener(TouchLockListener listener) {
        _listener = listener;
    }

    /**
     * Drops the listener only if it is still the given one.
     */
    public synchronized void removeListener(TouchLockListener listener) {
        if (_listener == listener) {
            _listener = null;
        }
    }
}
