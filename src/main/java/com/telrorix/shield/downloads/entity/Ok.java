package com.telrorix.shield.downloads.entity;

/**
 * Marks that an operation succeeded.
 */
public final class Ok {
}
