package com.obnebex.novovueapp.airnote;

/**
 * A point of a stroke, in float view coordinates.
 */
public class Point {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
