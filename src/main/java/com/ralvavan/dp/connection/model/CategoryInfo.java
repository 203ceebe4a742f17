package com.ralvavan.dp.connection.model;

/**
 * A category of the server's catalogue.
 */
public class CategoryInfo {
}
