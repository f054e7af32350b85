// Stand-in for the Baidu Map SDK's Stroke, not the real SDK: written from this app's calls only.
// An outline: width in pixels and ARGB colour.
package com.baidu.mapapi.map;

public final class Stroke {

    final int width;
    final int color;

    public Stroke(int width, int color) {
        this.width = width;
        this.color = color;
    }
}
