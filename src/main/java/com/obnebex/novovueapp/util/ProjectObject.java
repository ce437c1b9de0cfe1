/*
 * Pairs a numeric project id with its name.
 */
package com.obnebex.novovueapp.util;

public class ProjectObject {

    public int id;
    public String name;
}
