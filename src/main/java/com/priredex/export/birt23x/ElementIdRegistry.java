/*
 * Assigns 1-based sequence numbers to ElementRef objects in registration order and looks them up
 * by number. Registering an item already present (by equals) returns its existing number and adds
 * no duplicate.
 */
package com.priredex.export.birt23x;

import java.util.ArrayList;
import java.util.List;

final class ElementIdRegistry {

    private List<ElementRef> items = new ArrayList<>();

    public static final ElementIdRegistry create() {
        return new ElementIdRegistry();
    }

    private ElementIdRegistry() {
    }

    /**
     * Scans linearly and returns null when no registered item has that number.
     */
    public ElementRef findItem(SequenceNumber number) {
        for (ElementRef item : items) {
            if (item.getSequenceNumber().equals(number))
                return item;
        }
        return null;
    }

    public SequenceNumber register(ElementRef id) {
        if (!items.contains(id)) {
            // The number is the list size plus one, so the first item gets 1 and the second gets
            // 2.
            SequenceNumber number = new SequenceNumber(items.size() + 1);
            id.setSequenceNumber(number);

            items.add(id);
            return number;
        } else {
            // Returns the stored element's number, because an equal but distinct argument may not
            // carry one.
            for (ElementRef element : items) {
                if (element.equals(id))
                    return element.getSequenceNumber();
            }
        }
        throw new IllegalStateException();
    }

    public List<ElementRef> getItems() {
        return items;
    }
}
