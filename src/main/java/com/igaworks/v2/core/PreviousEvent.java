package com.igaworks.v2.core;

/**
 * The last event built, which the next event refers to.
 */
public class PreviousEvent {
    public String id;
    public String group;
    public String name;

    public void set(String id, String group, String name) {
        this.id = id;
        this.group = group;
        this.name = name;
    }
}
