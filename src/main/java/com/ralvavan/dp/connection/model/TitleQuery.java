package com.ralvavan.dp.connection.model;

/**
 * Asks the server for the latest issues of one title.
 */
public class TitleQuery {

    private final String _titleId;
    private final int _limit;

    /**
     * @param limit the number of latest issues, -1 for all
     */
    public TitleQuery(String titleId, int limit) {
        _titleId = titleId;
        _limit = limit;
    }

    public String getTitleId() {
        return _titleId;
    }

    public int getLimit() {
        return _limit;
    }
}
