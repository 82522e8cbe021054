package com.prirara.zeo.logging;

public final class ClassTag implements Tag {

    String className;

    /**
     * Keeps the fully qualified name, such as com.prirara.zeo.media.AudioRouter.
     */
    ClassTag(Class<?> clazz) {
        super();
        className = clazz.getName();
    }

}
