/*
 * Declares one static native method that takes six strings and returns a string, and a private
 * constructor that blocks instances.
 */
package org.beltenex;

public final class GameBuilder {

    private GameBuilder() {}

    public static native String build(
            String xmlName,
            String dist,
            String codeName,
            String displayName,
            String language,
            String specName
    );

}
