/*
 * Multiplies runs of points stored flat in lists by a homogeneous matrix kept in row-major order.
 * Each point of cols - 1 coordinates is read through HelmertTransform.get and extended with a 1.
 * It is then multiplied by every row, and each result is divided by the last row's product before
 * being written back through HelmertTransform.put.
 */
package geo.srs;

import java.util.ArrayList;

/**
 * Affine transform of geocentric points held as a homogeneous matrix (4x4 for 3-D points), given
 * row by row. Offsets are list indexes.
 */
public class Matrix2 {
	private final int rows;
	private final int cols;
	private final double[] values;

	public Matrix2(int rows, int cols, double[] rowMajor) {
		this.rows = rows;
		this.cols = cols;
		// Cloned so later writes to the caller's array leave this matrix unchanged.
		this.values = rowMajor.clone();
	}

	/**
	 * dst = M * (p, 1) for each point p of cols - 1 values, giving rows - 1 values per point.
	 */
	public void transform(ArrayList src, int srcOff, ArrayList dst, int dstOff, int numPts) {
		int srcDim = cols - 1;
		int dstDim = rows - 1;
		double[] p = new double[cols];
		for (int i = 0; i < numPts; i++) {
			for (int c = 0; c < srcDim; c++)
				p[c] = HelmertTransform.get(src, srcOff + i * srcDim + c);
			// The trailing 1 makes the last column add the translation to every point.
			p[srcDim] = 1.0;
			double w = 0.0;
			for (int c = 0; c < cols; c++)
				w += values[dstDim * cols + c] * p[c];
			for (int r = 0; r < dstDim; r++) {
				double sum = 0.0;
				for (int c = 0; c < cols; c++)
					sum += values[r * cols + c] * p[c];
				HelmertTransform.put(dst, dstOff + i * dstDim + r, sum / w);
			}
		}
	}
}
