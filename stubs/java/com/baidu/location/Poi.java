/* Stand-in for the Baidu location SDK (not served by any registry here): only the members this app calls. */
package com.baidu.location;

/**
 * A named place near a location.
 */
public class Poi {

    private final String name;

    public Poi(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
