package com.telrorix.video.beacon.entity;

/**
 * The item of an Observable that only tells that it is done.
 */
public final class VOID {
}
