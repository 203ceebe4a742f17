/*
 * Callback reporting that titles were updated, passing the controller involved.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.kioskkit.KioskKitController;

public interface KioskKitTitlesListener {

    void onTitlesUpdated(KioskKitController controller);
}
