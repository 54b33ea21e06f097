package com.welnemex.bluetooth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;

import java.util.List;

/**
 * Corrects a Lab color by subtracting the stored deltas of the nearest calibration points, where
 * distance is CIEDE2000.
 */
@Deprecated
class NearestNeighborCorrection implements ColorCorrector {

  private final List<CalibrationPoint> measurements;

  public NearestNeighborCorrection(List<CalibrationPoint> measurements) {
    this.measurements = measurements;
  }

  @Deprecated
  public static class CalibrationPoint {

    public CalibrationPoint() {
    }

    public CalibrationPoint(Float labL, Float labA, Float labB, Float deltaL, Float deltaA,
        Float deltaB) {
      this.labL = labL;
      this.labA = labA;
      this.labB = labB;
      this.deltaL = deltaL;
      this.deltaA = deltaA;
      this.deltaB = deltaB;
    }

    /**
     * The JSON keys "a", "b" and "c" hold L, a and b respectively.
     */
    @Expose
    @SerializedName("a")
    private Float labL;

    @Expose
    @SerializedName("b")
    private Float labA;

    @Expose
    @SerializedName("c")
    private Float labB;

    @Expose
    @SerializedName("dL")
    private Float deltaL;

    @Expose
    @SerializedName("da")
    private Float deltaA;

    @Expose
    @SerializedName("db")
    private Float deltaB;

  }

  /**
   * Keeps nsdArray sorted ascending, with nsianArray holding the matching measurement indices. A
   * closer distance shifts larger ones down and drops the fifth. A tie goes after the existing
   * entry. For example, inserting 3 into [1,2,5,100,100] gives [1,2,3,5,100].
   */
  private static void insertNearest(double[] nsdArray, int[] nsianArray, int measIndex, double dist) {
    if (dist < nsdArray[0]) {
      nsdArray[4] = nsdArray[3];
      nsdArray[3] = nsdArray[2];
      nsdArray[2] = nsdArray[1];
      nsdArray[1] = nsdArray[0];
      nsdArray[0] = dist;

      nsianArray[4] = nsianArray[3];
      nsianArray[3] = nsianArray[2];
      nsianArray[2] = nsianArray[1];
      nsianArray[1] = nsianArray[0];
      nsianArray[0] = measIndex;
    } else if (dist < nsdArray[1]) {
      nsdArray[4] = nsdArray[3];
      nsdArray[3] = nsdArray[2];
      nsdArray[2] = nsdArray[1];
      nsdArray[1] = dist;

      nsianArray[4] = nsianArray[3];
      nsianArray[3] = nsianArray[2];
      nsianArray[2] = nsianArray[1];
      nsianArray[1] = measIndex;
    } else if (dist < nsdArray[2]) {
      nsdArray[4] = nsdArray[3];
      nsdArray[3] = nsdArray[2];
      nsdArray[2] = dist;

      nsianArray[4] = nsianArray[3];
      nsianArray[3] = nsianArray[2];
      nsianArray[2] = measIndex;
    } else if (dist < nsdArray[3]) {
      nsdArray[4] = nsdArray[3];
      nsdArray[3] = dist;

      nsianArray[4] = nsianArray[3];
      nsianArray[3] = measIndex;
    } else if (dist < nsdArray[4]) {
      nsdArray[4] = dist;
      nsianArray[4] = measIndex;
    }
  }

  private static void findNearestFive(
      double[] labArray, double[] nsdArray, int[] nsianArray,
      List<CalibrationPoint> meas) {
    // 100 is the starting bound, so only points closer than 100 enter. Unfilled slots keep
    // distance 100 and index 0. With an empty list the input falls through unchanged below.
    nsdArray[0] = 100;
    nsdArray[1] = 100;
    nsdArray[2] = 100;
    nsdArray[3] = 100;
    nsdArray[4] = 100;

    int measIndex = 0;
    for (CalibrationPoint cp : meas) {
      insertNearest(
          nsdArray,
          nsianArray,
          measIndex,
          ColorDelta.delta2000(
              labArray[0],
              labArray[1],
              labArray[2],
              cp.labL,
              cp.labA, cp.labB
          )
      );
      measIndex++;
    }
  }

  private double[] computeCorrection(double[] labArray) {
    double newL, newA, newB;

    double[] nsdArray = new double[5];
    int[] nsianArray = new int[5];

    findNearestFive(labArray, nsdArray, nsianArray, measurements);

    // Under 0.5, only the nearest point's delta is used. Over 10, the color is returned unchanged.
    // In between, the five deltas are averaged by inverse distance.
    if (nsdArray[0] < 0.5) {
      CalibrationPoint cp = measurements.get(nsianArray[0]);
      newL = labArray[0] - cp.deltaL;
      newA = labArray[1] - cp.deltaA;
      newB = labArray[2] - cp.deltaB;
    } else if (nsdArray[0] > 10) {
      newL = labArray[0];
      newA = labArray[1];
      newB = labArray[2];
    } else {
      CalibrationPoint first = measurements.get(nsianArray[0]);
      CalibrationPoint second = measurements.get(nsianArray[1]);
      CalibrationPoint third = measurements.get(nsianArray[2]);
      CalibrationPoint fourth = measurements.get(nsianArray[3]);
      CalibrationPoint fifth = measurements.get(nsianArray[4]);

      // For example, distances 1, 2, 4, 5 and 10 give weights 1, 0.5, 0.25, 0.2 and 0.1 (sum
      // 2.05), so the nearest point supplies about 49% of the correction.
      double w1 = 1 / nsdArray[0];
      double w2 = 1 / nsdArray[1];
      double w3 = 1 / nsdArray[2];
      double w4 = 1 / nsdArray[3];
      double w5 = 1 / nsdArray[4];

      newL = labArray[0] -
          (
              w1 * first.deltaL +
                  w2 * second.deltaL +
                  w3 * third.deltaL +
                  w4 * fourth.deltaL +
                  w5 * fifth.deltaL) /
              (w1 + w2 + w3 + w4 + w5);
      newA = labArray[1] -
          (
              w1 * first.deltaA +
                  w2 * second.deltaA +
                  w3 * third.deltaA +
                  w4 * fourth.deltaA +
                  w5 * fifth.deltaA) /
              (w1 + w2 + w3 + w4 + w5);
      newB = labArray[2] -
          (
              w1 * first.deltaB +
                  w2 * second.deltaB +
                  w3 * third.deltaB +
                  w4 * fourth.deltaB +
                  w5 * fifth.deltaB) /
              (w1 + w2 + w3 + w4 + w5);
    }

    return new double[]{newL, newA, newB};
  }

  /**
   * The illuminant is taken from the input, and the observer from the argument.
   */
  @Override public Lab correctLab(Lab uncorrected, Observer observer) {
    double[] newLabArray = computeCorrection(uncorrected.toArray());

    return new Lab(newLabArray, uncorrected.getIlluminant(), observer);
  }

  @Override public double[] forwardRaw(double[] labArray) {
    throw new RuntimeException(
        "Method not implemented for Nearest Neighbor. Dev Error???");
  }

}
