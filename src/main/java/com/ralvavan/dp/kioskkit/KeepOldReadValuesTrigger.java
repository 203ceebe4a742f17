package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.model.Issue;

/**
 * Keeps the stored read flag, and the stored read date when there is one, of an issue that is
 * written again.
 */
public class KeepOldReadValuesTrigger implements Trigger<Issue> {

    @Override
    public void beforeUpdate(Issue issue, Issue stored) {
        if (stored != null) {
            if (stored.getReadDate() != null) {
                issue.setReadDate(stored.getReadDate());
            }
            issue.setRead(stored.isRead());
        }
    }
}
