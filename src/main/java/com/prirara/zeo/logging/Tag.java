package com.prirara.zeo.logging;

/**
 * Marker type with no members. An instance only names a class for logging.
 */
public interface Tag {

}

/*
 * Tag for logging
 */
