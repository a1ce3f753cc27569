// Stand-in for the Skobbler map SDK's SKPackage (not served by any registry): an installed map package.
package com.skobbler.ngx.packages;

public class SKPackage {
    private final String name;

    SKPackage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
