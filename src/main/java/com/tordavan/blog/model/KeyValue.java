/*
 * Mutable pair of a public name and an integer count, with no logic.
 */
package com.tordavan.blog.model;

public class KeyValue {

    public String name;
    public int count;

    public KeyValue() {

    }
}
