/*
 * Corrects a Lab color using stored calibration points, each a Lab position with an L, a and b
 * offset. The five points nearest the input, by ColorDelta.delta2000, are kept in sorted arrays. A
 * point closer than 0.5 supplies its offset alone, and a nearest distance above 10 leaves the
 * color unchanged. Any distance in between subtracts an inverse-distance weighted mean of the five
 * offsets. Only the Lab-to-Lab direction is provided, and forwardRaw throws.
 */
package com.welnemex.bluetooth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;

import java.util.List;

@Deprecated
class NearestNeighborCorrection implements ColorCorrector {

  /**
   * Calibration points, in the list order that nearestIndices refers to.
   */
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
     * Gson maps each of these fields from the JSON key given in its SerializedName.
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
   * Keeps nearestDistances sorted ascending, with nearestIndices holding the matching measurement
   * indices. A closer distance shifts larger ones down and drops the fifth. A tie goes after the
   * existing entry. For example, inserting 3 into [1,2,5,100,100] gives [1,2,3,5,100].
   */
  private static void insertNearest(double[] nearestDistances, int[] nearestIndices, int measIndex, double dist) {
    if (dist < nearestDistances[0]) {
      nearestDistances[4] = nearestDistances[3];
      nearestDistances[3] = nearestDistances[2];
      nearestDistances[2] = nearestDistances[1];
      nearestDistances[1] = nearestDistances[0];
      nearestDistances[0] = dist;

      nearestIndices[4] = nearestIndices[3];
      nearestIndices[3] = nearestIndices[2];
      nearestIndices[2] = nearestIndices[1];
      nearestIndices[1] = nearestIndices[0];
      nearestIndices[0] = measIndex;
    } else if (dist < nearestDistances[1]) {
      nearestDistances[4] = nearestDistances[3];
      nearestDistances[3] = nearestDistances[2];
      nearestDistances[2] = nearestDistances[1];
      nearestDistances[1] = dist;

      nearestIndices[4] = nearestIndices[3];
      nearestIndices[3] = nearestIndices[2];
      nearestIndices[2] = nearestIndices[1];
      nearestIndices[1] = measIndex;
    } else if (dist < nearestDistances[2]) {
      nearestDistances[4] = nearestDistances[3];
      nearestDistances[3] = nearestDistances[2];
      nearestDistances[2] = dist;

      nearestIndices[4] = nearestIndices[3];
      nearestIndices[3] = nearestIndices[2];
      nearestIndices[2] = measIndex;
    } else if (dist < nearestDistances[3]) {
      nearestDistances[4] = nearestDistances[3];
      nearestDistances[3] = dist;

      nearestIndices[4] = nearestIndices[3];
      nearestIndices[3] = measIndex;
    } else if (dist < nearestDistances[4]) {
      nearestDistances[4] = dist;
      nearestIndices[4] = measIndex;
    }
  }

  /**
   * Fills the two arrays in place, so each needs at least five slots.
   */
  private static void findNearestFive(
      double[] labArray, double[] nearestDistances, int[] nearestIndices,
      List<CalibrationPoint> meas) {
    // Seeding with 100 means a point enters a slot only when it is strictly closer than 100. An
    // empty list leaves all five at 100, which computeCorrection treats as out of range, so it
    // returns the input unchanged.
    nearestDistances[0] = 100;
    nearestDistances[1] = 100;
    nearestDistances[2] = 100;
    nearestDistances[3] = 100;
    nearestDistances[4] = 100;

    int measIndex = 0;
    // Each point's list index is recorded so its offsets can be looked up later.
    for (CalibrationPoint cp : meas) {
      insertNearest(
          nearestDistances,
          nearestIndices,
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

    double[] nearestDistances = new double[5];
    int[] nearestIndices = new int[5];

    findNearestFive(labArray, nearestDistances, nearestIndices, measurements);

    // A distance of zero falls here, so the weighted branch never divides by zero: all of its
    // distances are at least 0.5.
    if (nearestDistances[0] < 0.5) {
      CalibrationPoint cp = measurements.get(nearestIndices[0]);
      newL = labArray[0] - cp.deltaL;
      newA = labArray[1] - cp.deltaA;
      newB = labArray[2] - cp.deltaB;
    } else if (nearestDistances[0] > 10) {
      newL = labArray[0];
      newA = labArray[1];
      newB = labArray[2];
    } else {
      // With fewer than five points closer than 100, the unfilled slots keep distance 100 and
      // index 0, which adds the first point again with weight 0.01.
      CalibrationPoint first = measurements.get(nearestIndices[0]);
      CalibrationPoint second = measurements.get(nearestIndices[1]);
      CalibrationPoint third = measurements.get(nearestIndices[2]);
      CalibrationPoint fourth = measurements.get(nearestIndices[3]);
      CalibrationPoint fifth = measurements.get(nearestIndices[4]);

      // Weights fall off as 1/distance. Distances 1, 2, 4, 5 and 10 give weights 1, 0.5, 0.25, 0.2
      // and 0.1, summing to 2.05. If only the first point has deltaL 2 and the rest have 0, L is
      // lowered by 2/2.05, about 0.98.
      double w1 = 1 / nearestDistances[0];
      double w2 = 1 / nearestDistances[1];
      double w3 = 1 / nearestDistances[2];
      double w4 = 1 / nearestDistances[3];
      double w5 = 1 / nearestDistances[4];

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

  @Override public Lab correctLab(Lab uncorrected, Observer observer) {
    double[] newLabArray = computeCorrection(uncorrected.toArray());

    // The result keeps the input's illuminant but takes the observer passed in.
    return new Lab(newLabArray, uncorrected.getIlluminant(), observer);
  }

  @Override public double[] forwardRaw(double[] labArray) {
    throw new RuntimeException(
        "Method not implemented for Nearest Neighbor. Dev Error???");
  }

}
