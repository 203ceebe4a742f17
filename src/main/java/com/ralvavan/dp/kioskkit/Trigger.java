package com.ralvavan.dp.kioskkit;

/**
 * Hook a batch createOrUpdate runs for each item before it is written.
 *
 * @param <T> the model type
 */
public interface Trigger<T> {

    /**
     * @param item   the item about to be written
     * @param stored the row stored under the same id, or null
     */
    void beforeUpdate(T item, T stored);
}
