/*
 * Static helpers for dense linear algebra on double[] vectors and double[][] matrices stored as
 * arrays of rows. Most methods that take a matrix read its column count from row 0, so they expect
 * rectangular input with at least one row. Results are new arrays or scalars; only invertInPlace
 * overwrites its argument, using Gauss-Jordan elimination with full pivoting.
 */
package com.welnemex.util;

public class MatrixUtil {

    /**
     * divide element-wise elements of {@code a} by elements of {@code b}
     * @param a the array which to divide
     * @param b the array by which to divide
     * @throws RuntimeException if {@code a.length != b.length}
     * @return new array
     */
    public static double[] divideElementwise(double[] a, double[] b) {
        if (a.length != b.length) {
            throw new RuntimeException("vector mismatched");
        }
        double[] ret = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            // A zero in b yields Infinity or NaN under IEEE floating-point division rather than an
            // exception.
            ret[i] = a[i] / b[i];
        }
        return ret;
    }

    /**
     * Float counterpart of multiplyElementwise; products are computed in float precision.
     */
    public static float[] multiplyElementwiseFloat(float[] a, float[] b){
        if(a.length != b.length){
            throw new IllegalArgumentException("a.length must equal to b.length");
        }

        float[] returnValue = new float[a.length];
        for(int idx = 0; idx < a.length; idx++){
            returnValue[idx] = a[idx] * b[idx];
        }
        return returnValue;
    }

    /**
     * New Java arrays are zero-filled, so only the diagonal needs setting; size 0 gives an empty
     * matrix.
     */
    public static double[][] identity(int size){
        double[][] matrix = new double[size][size];

        for(int row = 0; row < size; row++){
            matrix[row][row] = 1;
        }
        return matrix;
    }

    /**
     * Each entry is an independent Math.random() value in [0, 1).
     */
    public static double[][] randomMatrix(int rows, int cols){
        double[][] matrix = new double[rows][cols];
        for(int row_idx = 0; row_idx < rows; row_idx++){
            for(int col_idx = 0; col_idx < cols; col_idx++){
                matrix[row_idx][col_idx] = Math.random();
            }
        }
        return matrix;
    }

    /**
     * Deep copy that sizes each row from its own source row, so jagged arrays keep their shape;
     * every row must be non-null.
     */
    public static double[][] copy(double[][] arr){
        double[][] ret = new double[arr.length][];
        for(int row_idx = 0; row_idx < arr.length; row_idx++){
            ret[row_idx] = new double[arr[row_idx].length];
            for(int col_idx = 0; col_idx < arr[row_idx].length; col_idx++){
                ret[row_idx][col_idx] = arr[row_idx][col_idx];
            }
        }
        return ret;
    }

    /**
     * The column loop bound comes from row 0 while each result row is sized from its own source
     * row, so every row must have at least m[0].length entries; += onto a fresh zeroed row acts as
     * plain assignment.
     */
    public static double[][] scale(double[][] m, double scalar){
        int rows = m.length;
        int cols = m[0].length;
        double[][] ret = new double[rows][];
        for(int rowIdx = 0; rowIdx < rows; rowIdx++){
            ret[rowIdx] = new double[m[rowIdx].length];
            for(int colIdx = 0; colIdx < cols; colIdx++){
                ret[rowIdx][colIdx] += m[rowIdx][colIdx] * scalar;
            }
        }
        return ret;
    }

    /**
     * Returns the upper-left block: a 3×4 input with rows 2 and columns 3 gives its first two rows
     * cut to their first three columns. Throws only when rows exceeds a.length or columns exceeds
     * a[0].length, so equal sizes are allowed.
     */
    public static double[][] submatrix(double[][] a, int rows, int columns){
        if(a.length < rows) {
            throw new IllegalArgumentException("rows must be greater than A.length");
        }
        if(a[0].length < columns){
            throw new IllegalArgumentException("columns must be greater than matrix A's column length");
        }

        double[][] ret = new double[rows][columns];
        for(int i = 0; i < rows ; i++){
            System.arraycopy(a[i], 0, ret[i], 0, columns);
        }
        return ret;
    }

    /**
     * Size is taken from a; b must be at least as large, and any extra rows or columns of b are
     * ignored.
     */
    public static double[][] add(double[][] a, double[][] b){
        int rows = a.length;
        int cols = a[0].length;
        double[][] ret = new double[rows][cols];

        for(int r = 0; r < rows; r++){
            for(int c = 0; c < cols; c++){
                ret[r][c] = a[r][c] + b[r][c];
            }
        }
        return ret;
    }

    /**
     * Starts from a[0], so an empty array throws ArrayIndexOutOfBoundsException.
     */
    public static double max(double[] a){
        double max = a[0];
        for (double value : a) {
            if (max < value) {
                max = value;
            }
        }
        return max;
    }

    /**
     * Empty vectors give 0.
     */
    public static double dot(double[] a, double[] b){
        if(a.length != b.length){
            throw new RuntimeException("Illegal vector dimensions.");
        }

        double ret = 0;
        for(int i = 0; i < a.length; i++){
            ret += a[i] * b[i];
        }
        return ret;
    }
    
    /**
     * invert {@code A} in place, O(n^3)
     * @param A Matrix to invert
     */
    public static void invertInPlace(double[][] A) {
        int[] row, col;
        int k, i, j;
        double[] temp;
        double t;
        // rEdge is the matrix order n; A must be n×n.
        int rEdge = A.length;

        row = new int[rEdge];
        col = new int[rEdge];
        temp = new double[rEdge];

        // A non-square matrix is only reported on standard output; the method still proceeds.
        if (A[0].length != rEdge) {
            System.out.println("Error in Matrix.invert, inconsistent array sizes.");
        }

        // row and col map logical pivot order to physical indices; pivoting swaps entries of these
        // arrays instead of moving matrix data.
        for (k = 0; k < rEdge; k++) {
            row[k] = k;
            col[k] = k;
        }

        // For step k the whole not-yet-pivoted block is searched for the entry of largest
        // magnitude (full pivoting), which keeps the division by t well conditioned.
        for (k = 0; k < rEdge; k++) {
            t = A[row[k]][col[k]];
            int ki = k, kj = k;
            for (i = k; i < rEdge; i++) {
                for (j = k; j < rEdge; j++) {
                    if (Math.abs(A[row[i]][col[j]]) > Math.abs(t)) {
                        t = A[row[i]][col[j]];
                        ki = i;
                        kj = j;
                    }
                }
            }

            // Below 1e-10 the matrix is treated as singular; A is left partly transformed when
            // this throws.
            if (Math.abs(t) < 0.0000000001) {
                throw new IllegalArgumentException("Matrix is singular !");
            }
            // Swaps the chosen pivot's row and column into logical position k.
            i = row[k];
            row[k] = row[ki];
            row[ki] = i;

            j = col[k];
            col[k] = col[kj];
            col[kj] = j;

            // Gauss-Jordan step done in place: the pivot becomes 1/t, the pivot row is scaled by
            // it, other entries subtract their pivot-column entry times the scaled row, and the
            // pivot column becomes -a[i][k]/t.
            A[row[k]][col[k]] = 1 / t;
            for (j = 0; j < rEdge; j++) {
                if (j != k) {
                    A[row[k]][col[j]] = A[row[k]][col[j]] * A[row[k]][col[k]];
                }
            }
            for (i = 0; i < rEdge; i++) {
                if (k != i) {
                    for (j = 0; j < rEdge; j++) {
                        if (k != j) {
                            A[row[i]][col[j]] = A[row[i]][col[j]]
                                    - A[row[i]][col[k]] * A[row[k]][col[j]];
                        }
                    }
                    A[row[i]][col[k]] = -A[row[i]][col[k]] * A[row[k]][col[k]];
                }
            }
        }
        // Undoes the pivot permutations in two passes, first by row through col, then by column
        // through row. Example: for diag(1, 4) the first pivot is the 4, so row and col both
        // become [1, 0], and the result comes out as diag(1, 0.25).
        for (j = 0; j < rEdge; j++) {

            for (i = 0; i < rEdge; i++) {
                temp[col[i]] = A[row[i]][j];
            }

            for (i = 0; i < rEdge; i++) {
                A[i][j] = temp[i];
            }
        }
        for (i = 0; i < rEdge; i++) {
            for (j = 0; j < rEdge; j++) {
                temp[row[j]] = A[i][col[j]];
            }
            // temp holds one permuted row at a time before it is copied back, since writing into
            // A[i] directly would overwrite entries still to be read.
            System.arraycopy(temp, 0, A[i], 0, rEdge);
        }
    }
    
    /**
     * concatenate {@code B}'s columns onto {@code A}'s columns
     * @param A left hand matrix
     * @param B right hand matrix
     * @return new Matrix containing A, then B
     */
    public static double[][] concatColumns(double[][] A, double[][] B){
        // Widths come from row 0 of each matrix: a 2×1 matrix joined with a 2×2 matrix gives 2×3,
        // with A's columns first.
        if(A.length != B.length){ throw new IllegalArgumentException("A rows must equal B rows");}
        double[][] C = new double[A.length][A[0].length + B[0].length];

        for(int row = 0; row < A.length; row++){
            int column = 0;
            for(int a_col = 0; a_col < A[0].length; a_col++, column++){
                C[row][column] = A[row][a_col];
            }
            for(int b_col = 0; b_col < B[0].length; b_col++, column++){
                C[row][column] = B[row][b_col];
            }
        }

        return C;
    }
    
    /**
     * Empty input gives 0.
     */
    public static double sum(double[] A){
        double sum = 0;
        for(double value : A){
            sum += value;
        }
        return sum;
    }

    /**
     * Returns a new array of pairwise products; the inputs are unchanged.
     */
    public static double[] multiplyElementwise(double[] a, double[] b){
        if(a.length != b.length){
            throw new IllegalArgumentException("a.length must equal to b.length");
        }
        double[] returnValue = new double[a.length];

        for(int idx = 0; idx < a.length; idx++){
            returnValue[idx] = a[idx] * b[idx];
        }
        return returnValue;
    }
    
    /**
     * An x×y input becomes y×x, with entry (i, j) moved to (j, i).
     */
    public static double[][] transpose(double[][] mat){
        int x = mat.length;
        int y = mat[0].length;
        double[][] ret = new double[y][x];

        for(int i = 0; i < x; i++){
            for(int j = 0; j < y; j++){
                ret[j][i] = mat[i][j];
            }
        }
        return ret;
    }

    /**
     * Only the inner dimensions are checked: a 2×3 times a 3×4 gives a 2×4 result, each entry a
     * three-term dot product accumulated onto zero.
     */
    public static double[][] multiply(double[][] a, double[][] b){
        int ax = a.length;
        int ay = a[0].length;
        int bx = b.length;
        int by = b[0].length;

        if(bx != ay){
            throw new RuntimeException("Illegal matrix dimensions.");
        }

        double[][] c = new double[ax][by];
        for(int row = 0; row < ax; row++){
            for(int col = 0; col < by; col++){
                for(int col2 = 0; col2 < ay; col2++){
                    c[row][col] += a[row][col2] * b[col2][col];
                }
            }
        }
        return c;
    }

    /**
     * Wraps an n-vector as an n×1 matrix so it can be passed to multiply.
     */
    public static double[][] toColumnMatrix(double[] in){
        double[][] ret = new double[in.length][1];
        for(int idx = 0; idx < in.length; idx++){
            ret[idx][0] = in[idx];
        }
        return ret;
    }

    /**
     * Computes A·v: the vector length must equal the column count, and the result has one entry
     * per row.
     */
    public static double[] multiplyMatrixVector(double[][] matrix, double[] vector){
        int aX = matrix.length;
        int aY = matrix[0].length;

        if(vector.length != aY ){throw new RuntimeException("Illegal matrix dimensions.");}

        double[] returnValue = new double[aX];
        for(int rowIndex = 0; rowIndex < aX; rowIndex++){
            for(int colIdx = 0; colIdx < aY; colIdx++){
                returnValue[rowIndex] += matrix[rowIndex][colIdx] * vector[colIdx];
            }
        }
        return returnValue;
    }


    /**
     * Computes vᵀ·A: a length-2 vector times a 2×3 matrix gives a length-3 result, one entry per
     * column.
     */
    public static double[] multiplyRowVector(double[]vector, double[][] matrix){
        int aX = matrix.length;
        int aY = matrix[0].length;
        if(vector.length != aX){ throw new RuntimeException("Illegal matrix dimensions.");}

        double[] ret = new double[aY];

        for(int colIdx = 0; colIdx < aY; colIdx++){
            for(int rowIdx = 0; rowIdx < aX; rowIdx++){
                ret[colIdx] += matrix[rowIdx][colIdx] * vector[rowIdx];
            }
        }

        return ret;
    }

    /**
     * Size is taken from a; b must be at least as large.
     */
    public static double[][] subtract(double[][] a, double[][] b){
        int rows = a.length;
        int cols = a[0].length;
        double[][] ret = new double[rows][cols];

        for(int r = 0; r < rows; r++){
            for(int c = 0; c < cols; c++){
                ret[r][c] = a[r][c] - b[r][c];
            }
        }

        return ret;
    }

    /**
     * Wraps an n-vector as a 1×n matrix.
     */
    public static double[][] toRowMatrix(double[] in){
        double[][] ret = new double[1][in.length];
        for(int idx = 0; idx < in.length; idx++){
            ret[0][idx] = in[idx];
        }
        return ret;
    }

    public static float[] toFloatArray(double[] arr) {
        float[] floatArr = new float[arr.length];
        for (int i = 0; i < arr.length; i++) {
            // Narrowing rounds to the nearest float; magnitudes beyond float range become
            // infinity.
            floatArr[i] = (float) arr[i];
        }
        return floatArr;
    }
}
