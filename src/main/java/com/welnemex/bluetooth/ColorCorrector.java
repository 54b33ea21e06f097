package com.welnemex.bluetooth;

import com.welnemex.color.Lab;
import com.welnemex.color.Observer;

/**
 * A module's colour adjustment: corrects a Lab for an observer, or maps raw values through it.
 */
interface ColorCorrector {
    Lab correctLab(Lab lab, Observer observer);

    double[] forwardRaw(double[] xs);
}
