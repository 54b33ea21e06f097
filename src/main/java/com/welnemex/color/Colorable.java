/*
 * Lets a colour give itself both as an int colour value and as hex text.
 */
package com.welnemex.color;

public interface Colorable {
    int toColor();
    String toHex();
}
