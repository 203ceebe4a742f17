/*
 * Callbacks for account operations run through a KioskKitController, each receiving that
 * controller. Most carry the outcome as a ConnectionError; account lookup reports only a boolean,
 * linking adds the email, and onInformationsGot adds a string map.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;

import java.util.Map;

public interface KioskKitConnectionListener {

    void onAccountCreated(KioskKitController controller, ConnectionError error);

    void onAccountFounded(KioskKitController controller, boolean exists);

    void onAccountLinked(KioskKitController controller, String email, ConnectionError error);

    void onAccountUnlinked(KioskKitController controller, ConnectionError error);

    void onAdvantageNumberTested(KioskKitController controller, ConnectionError error);

    void onForgottenParswordRequestSent(KioskKitController controller, ConnectionError error);

    void onInformationsGot(KioskKitController controller, ConnectionError error, Map<String, String> informations);
}
