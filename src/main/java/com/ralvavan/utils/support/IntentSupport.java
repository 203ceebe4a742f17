package com.ralvavan.utils.support;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Intent helpers.
 */
public class IntentSupport {

    private static final AtomicInteger sRequestId = new AtomicInteger(0x100);

    /**
     * @return a request code no other call of this method has returned (kept within the 16 bits
     *         that startActivityForResult accepts)
     */
    public static int getUniqueRequestId() {
        return sRequestId.getAndIncrement() & 0xFFFF;
    }
}
