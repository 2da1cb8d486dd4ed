// Stand-in for Fabric Loader's Version: a mod's version string.
package net.fabricmc.loader.api;

/** A version as written in fabric.mod.json. */
public interface Version extends Comparable<Version> {
    String getFriendlyString();

    static Version of(final String text) {
        return new Version() {
            @Override
            public String getFriendlyString() {
                return text;
            }

            @Override
            public int compareTo(final Version other) {
                return text.compareTo(other.getFriendlyString());
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }
}
