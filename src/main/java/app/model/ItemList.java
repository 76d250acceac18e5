/*
 * Serializable wrapper around one raw List; the no-argument constructor leaves items null.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

public class ItemList implements Serializable{

    public List items;

    public ItemList() {
    }

    public ItemList(List items) {
        this.items = items;
    }
}
