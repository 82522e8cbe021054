/*
 * Builds a logging Tag for a class, backed by ClassTag.
 */
package com.prirara.zeo.logging;

public final class TagFactory {

    public static Tag create(Class<?> clazz) {
        return new ClassTag(clazz);
    }
}
