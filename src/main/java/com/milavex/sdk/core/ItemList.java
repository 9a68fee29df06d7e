/*
 * Holds a public, final reference to the given ArrayList of items.
 */
package com.milavex.sdk.core;

import java.util.ArrayList;

public class ItemList {
    public final ArrayList items;
    
    public ItemList(ArrayList items, boolean selectItems, int selectNum) {
        this.items = items;
    }
}
