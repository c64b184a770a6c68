package com.igaworks.v2.core.event.model;

/**
 * The base of everything handed to EventDispatcher.dispatch.
 */
public abstract class Event {
}
