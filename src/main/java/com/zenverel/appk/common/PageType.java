/*
 * Lists the page kinds: cooking, saved, cookbooks, cart and search.
 */
package com.zenverel.appk.common;

public enum PageType {
    COOKING,
    SAVED,
    COOKBOOKS,
    CART,
    SEARCH
}
