/*
 * Lists the two standard observer angles, parses several spellings, and prints the degree form
 * that fromString reads back.
 */
package com.welnemex.color;

public enum Observer {
    TWO_DEGREE, TEN_DEGREE;

    public static Observer fromString(String observerKey) {
        switch (observerKey) {
            case "2°", "2deg", "TWO_DEGREE":
                return TWO_DEGREE;
            case "10°", "10deg", "TEN_DEGREE":
                return TEN_DEGREE;
            // Unknown keys silently become TWO_DEGREE.
            default:
                return TWO_DEGREE;
        }
    }

    @Override
    public String toString() {
        return switch (this) {
            case TWO_DEGREE -> "2°";
            case TEN_DEGREE -> "10°";
        };
    }
}
