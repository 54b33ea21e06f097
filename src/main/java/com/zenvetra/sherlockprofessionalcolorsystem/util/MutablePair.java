package com.zenvetra.sherlockprofessionalcolorsystem.util;

/**
 * Two public values that can be changed in place, such as a found device and its latest signal
 * strength.
 */
public class MutablePair<F, S> {
    public F first;
    public S second;

    public MutablePair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
