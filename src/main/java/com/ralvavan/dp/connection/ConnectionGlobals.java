package com.ralvavan.dp.connection;

/**
 * Global settings and shared enums of the connection layer.
 */
public class ConnectionGlobals {

    /** Market of this build: "2" is Google Play, "4" is the Amazon App-Shop. */
    public static String MARKET_TYPE_ID = "2";

    /** Set from the store's answer once in-app billing is initialized. */
    public static boolean MARKET_INN_APP_SANDBOX_MODE = false;

    public enum IssueAvailability {
        All, ReadyForSale, RemoveFromSale, SoldOut
    }

    public enum IssueImageType {
        AFDPConnectionIssueImageThumb
    }

    public enum ProductKind {
        Issue, Subscription;

        /**
         * @return the value stored in the "kind" column
         */
        public String getProductKind() {
            return name();
        }
    }
}
