/*
 * Holds a raw item list, empty at start, that Product checks for restored SKUs.
 */
package com.nordelor.coolsms.ui.adcontrol.inapppurchase;

import java.util.ArrayList;

public class ProductList {
    private ArrayList items = new ArrayList();

    public ArrayList getItems(){
        return this.items;
    }
}
