// Stand-in for the Baidu Map SDK's LogoPosition, not the real SDK: written from this app's calls
// only (the constant keeps the SDK's spelling).
package com.baidu.mapapi.map;

public enum LogoPosition {
    logoPostionRightBottom
}
