/*
 * Holds a fixed error type and its message text, plus an optional extra message that can be set
 * later. Each type maps to a string resource id, and ConnectionErrorFactory builds an instance
 * whose message is that resource's text. getMessage joins the base message and the extra message.
 */
package com.ralvavan.dp.connection.error;

import com.gelish.nailstyle.R;

/**
 * Typed result of a server or store operation, with its message.
 */
public class ConnectionError {

    /**
     * Several types share one resource, for example the four that map to the action-failed string
     * and the three that map to the check-login string, so only the type tells these errors apart.
     */
    public enum ConnectionErrorType {
        NoError(R.string.dp_connection_error_ok),
        ActionFailedError(R.string.dp_connection_error_action_failed),
        BadLoginError(R.string.dp_connection_error_check_login),
        BadParameterError(R.string.dp_connection_error_bad_parameter),
        ConnectionCouldNotBeEstablishedError(R.string.dp_connection_error_no_server_connection),
        ConsumableAlreadyBoughtError(R.string.dp_connection_error_action_failed),
        DemoEnable(R.string.demo_version),
        InAppProductSkuError(R.string.dp_connection_inapp_invalid_sku),
        InvalidLoginError(R.string.dp_connection_error_check_login),
        InvalidPasswordError(R.string.dp_connection_error_check_login),
        IssueAlreadyBoughtError(R.string.dp_connection_error_action_failed),
        LoginAlreadeyUsedError(R.string.dp_connection_error_login_already_created),
        MissingFieldsError(R.string.dp_connection_error_missing_fields),
        NoConnectionError(R.string.dp_connection_error_no_connection),
        NoIssuesError(R.string.dp_connection_error_issue_not_found),
        NoTitlesError(R.string.dp_connection_error_unknown),
        NoTransactionsToRestore(R.string.dp_connection_error_no_transaction),
        SessionExistError(R.string.dp_connection_error_session_already_exists),
        SubscriptionAlreadyBoughtError(R.string.dp_connection_error_action_failed),
        TimeOutError(R.string.dp_connection_error_timeout),
        UserCancelNoError(R.string.dp_connection_error_cancelled),
        UserCreationFailedError(R.string.dp_connection_error_user_creation),
        UserLimitReachedError(R.string.dp_connection_error_limit_reached),
        UserNotFoundError(R.string.dp_connection_error_account_not_valid),
        UserSessionExistError(R.string.dp_connection_error_user_session_already_exists);

        private final int _messageId;

        private ConnectionErrorType(int messageId) {
            _messageId = messageId;
        }

        public int getMessageId() {
            return _messageId;
        }
    }

    private final ConnectionErrorType _type;
    private final String _message;
    /**
     * The only mutable field; null or empty means there is no extra text.
     */
    private String _aditionalMessage;

    public ConnectionError(ConnectionErrorType type, String message) {
        _type = type;
        _message = message;
    }

    public ConnectionErrorType getType() {
        return _type;
    }

    /**
     * @return the type's message, followed by the additional message when one is set
     */
    public String getMessage() {
        // With message "Failed" and extra "code 5" the result is "Failed code 5"; a null or empty
        // extra returns the base message with no trailing space.
        if (_aditionalMessage == null || _aditionalMessage.length() == 0) {
            return _message;
        }
        return _message + " " + _aditionalMessage;
    }

    public void setAditionalMessage(String aditionalMessage) {
        _aditionalMessage = aditionalMessage;
    }
}
