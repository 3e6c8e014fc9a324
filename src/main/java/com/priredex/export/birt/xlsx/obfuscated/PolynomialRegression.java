/*
 * Computes least-squares fits, correlation coefficients and dense matrix operations on plain
 * double arrays, returning results either as doubles or as Object grids that may hold CellValue
 * markers. fitPolynomial is the main path: it solves centred normal equations with
 * solveLinearSystem, then builds a design matrix with a leading column of ones and passes it
 * through transposeMatrix, multiplyMatrices and invertMatrix to get coefficient standard errors.
 * solveLinearSystem and determinant overwrite their array argument, so callers that still need the
 * input must pass a copy. Every method is static and the class keeps no fields.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;

class PolynomialRegression
{
  /**
   * Fits y against the d columns of an n-by-d xMatrix and returns a 5-by-(d+1) grid. Row 0 holds
   * the slopes in reverse column order, then the intercept. Row 1 holds the matching standard
   * errors. Rows 2 to 4 fill only columns 0 and 1: r² and the standard error of y; F and the
   * residual degrees of freedom; the regression and residual sums of squares. Their other cells
   * stay null.
   */
  static Object[][] fitPolynomial(double[] yVector, double[][] xMatrix)
  {
    Object[][] array = new Object[5][];
    int n = yVector.length;
    int d = xMatrix[0].length;

    // Despite its name, R2 accumulates the regression sum of squares; r² itself is derived from it
    // at the end.
    double R2 = 0.0D;
    double RSS = 0.0D;
    double Ybar = 0.0D;

    for (int i = 0; i < 5; i++) {
      array[i] = new Object[d + 1];
    }

    double[] xMeans = new double[d];
    for (int j = 0; j < d; j++) {
      double tmp = 0.0D;
      for (int i = 0; i < n; i++) {
        tmp += xMatrix[i][j];
      }
      xMeans[j] = (tmp / n);
    }

    for (int i = 0; i < n; i++) {
      Ybar += yVector[i];
    }

    Ybar /= n;

    // Sxx is the centred cross-product matrix of the predictors and Sxy their centred products
    // with y. Solving Sxx·a = Sxy gives the slopes without an intercept column, because centring
    // removes it.
    double[][] Sxx = new double[d][];
    for (int j = 0; j < d; j++) {
      Sxx[j] = new double[d];

      for (int jj = 0; jj < d; jj++) {
        double tmp = 0.0D;
        for (int i = 0; i < n; i++) {
          tmp += (xMatrix[i][j] - xMeans[j]) * (xMatrix[i][jj] - xMeans[jj]);
        }
        Sxx[j][jj] = tmp;
      }
    }

    double[] Sxy = new double[d];
    for (int j = 0; j < d; j++) {
      Sxy[j] = 0.0D;
      for (int i = 0; i < n; i++) {
        Sxy[j] += (xMatrix[i][j] - xMeans[j]) * (yVector[i] - Ybar);
      }
    }

    // A is the augmented matrix [Sxx | Sxy]. It is fresh, so solveLinearSystem may overwrite it.
    double[][] A = new double[d][];
    for (int j = 0; j < d; j++) {
      A[j] = new double[d + 1];

      for (int jj = 0; jj < d; jj++) {
        A[j][jj] = Sxx[j][jj];
      }

      A[j][d] = Sxy[j];
    }

    double[] aVector = solveLinearSystem(A);

    // t counts slopes that are exactly zero, scanning back from the last one. solveLinearSystem
    // sets a slope to zero when its pivot is negligible, so t is the number of trailing dependent
    // predictors dropped from the degrees of freedom.
    int t = 0;
    for (int i = aVector.length - 1; (i >= 0) && 
      (aVector[i] == 0.0D); i--)
    {
      t++;
    }

    // Example with x=[1,2,3] and y=[1,3,2]: the means are 2 and 2, Sxx=2 and Sxy=1, so the slope
    // is 0.5 and the intercept is 2-0.5·2=1.
    double intercept = Ybar;
    for (int i = 0; i < xMeans.length; i++) {
      intercept -= aVector[i] * xMeans[i];
    }

    for (int i = 0; i < d; i++) {
      array[0][i] = aVector[(d - i - 1)];
    }

    array[0][d] = intercept;

    // If every slope is zero, for instance when each predictor column is constant, a fixed result
    // is returned. The remaining cells, including the intercept's standard error, are left null.
    if (t == aVector.length)
    {
      for (int i = 0; i < d; i++)
        array[1][i] = 0.0D;
      array[2][0] = Double.valueOf(1.0D);
      array[2][1] = Double.valueOf(0.0D);
      array[3][0] = CellValue.Number;
      array[3][1] = Double.valueOf(n - d);
      array[4][0] = Double.valueOf(0.0D);
      array[4][1] = Double.valueOf(0.0D);
      return array;
    }

    double[] phatVector = new double[n];
    for (int i = 0; i < n; i++) {
      phatVector[i] = 0.0D;
      for (int j = 0; j < d; j++) {
        // array[0][d-j-1] holds aVector[j], so this reads the slope for column j back in input
        // order.
        double c = ((Double)array[0][(d - j - 1)]).doubleValue();
        phatVector[i] += c * xMatrix[i][j];
      }
      phatVector[i] += ((Double)array[0][d]).doubleValue();
    }

    for (int i = 0; i < n; i++) {
      RSS += (yVector[i] - phatVector[i]) * (yVector[i] - phatVector[i]);
      R2 += (Ybar - phatVector[i]) * (Ybar - phatVector[i]);
    }

    // For the example above, the fitted values are 1.5, 2 and 2.5, so RSS=1.5 and the regression
    // SS=0.5. That gives dfTotal=3-1-1+0=1, MSE=1.5, F=0.5/1/1.5≈0.333 and r²=0.5/2=0.25.
    int dfTotal = n - d - 1 + t;
    double MSE = RSS / dfTotal;
    double RMSE = Math.sqrt(MSE);
    array[2][1] = Double.valueOf(RMSE);

    // V is the design matrix with a column of ones first. The diagonal of (VᵀV)⁻¹ times MSE gives
    // each coefficient's variance.
    double[][] V = new double[xMatrix.length][];
    for (int i = 0; i < xMatrix.length; i++) {
      V[i] = new double[xMatrix[i].length + 1];
      for (int j = 0; j < xMatrix[i].length + 1; j++) {
        if (j == 0)
          V[i][j] = 1.0D;
        else {
          V[i][j] = xMatrix[i][(j - 1)];
        }
      }
    }
    double[][] tV = transposeMatrix(V);

    double[][] tVV = multiplyMatrices(tV, V);

    double[][] tVVInv = invertMatrix(tVV);
    // If the inverse is null (an exactly zero pivot), row 1 keeps null entries.
    if (tVVInv != null) {
      for (int i = 0; i < tVVInv.length; i++) {
        for (int j = 0; j < tVVInv[i].length; j++) {
          if (i == j) {
            double standardError = Math.sqrt(tVVInv[i][j] * MSE);
            // Index 0 of the inverse is the intercept and belongs in the last column. Index i is
            // predictor i-1, which goes to column d-i, matching the reversed order of row 0.
            array[1][(tVVInv.length - i - 1)] = Double.valueOf(standardError);
          }
        }
      }
    }

    double F = R2 / (d - t) / MSE;

    array[3][0] = Double.valueOf(F);
    array[3][1] = Double.valueOf(dfTotal);
    array[4][0] = Double.valueOf(R2);
    array[4][1] = Double.valueOf(RSS);
    array[2][0] = Double.valueOf(R2 / (R2 + RSS));

    return array;
  }

  /**
   * Returns {slope, intercept}. Without an intercept, the line goes through the origin with slope
   * Σxy/Σx². For (1,2),(2,4),(3,6): Σxy=28 and Σx²=14, so the slope is 2. With an intercept:
   * (28-3·2·4)/(14-3·2·2)=4/2=2, and the intercept is 4-2·2=0. The arrays must have equal length.
   */
  public static double[] fitLine(double[] yVector, double[] xVector, boolean hasIntercept)
  {
    double[] beta = new double[2];

    if (!hasIntercept) {
      double nr = 0.0D; double dr = 0.0D;
      for (int i = 0; i < yVector.length; i++) {
        nr += yVector[i] * xVector[i];
        dr += xVector[i] * xVector[i];
      }

      beta[0] = (nr / dr);
      beta[1] = 0.0D;
      return beta;
    }

    double Sxx = 0.0D;
    double Sxy = 0.0D;
    double Ybar = 0.0D;
    double Xbar = 0.0D;
    for (int i = 0; i < xVector.length; i++) {
      Sxx += xVector[i] * xVector[i];
      Sxy += xVector[i] * yVector[i];
      Ybar += yVector[i];
      Xbar += xVector[i];
    }

    Ybar /= yVector.length;
    Xbar /= xVector.length;

    beta[0] = ((Sxy - xVector.length * Xbar * Ybar) / (Sxx - xVector.length * Xbar * Xbar));
    beta[1] = (Ybar - beta[0] * Xbar);

    return beta;
  }

  /**
   * Solves an n-by-(n+1) augmented system by Gaussian elimination with partial pivoting,
   * overwriting the argument. Entries below 5e-14 are treated as zero. An unknown whose pivot is
   * negligible is set to 0 instead of causing a division by zero.
   */
  private static double[] solveLinearSystem(double[][] coefficients)
  {
    if (coefficients == null) {
      return null;
    }
    int n = coefficients.length;
    int m = coefficients[0].length;
    double pivot = 0.0D;

    double[] results = new double[n];

    for (int i = 0; i < n; i++) {
      int maxIndex = i;

      // pivot ends up as the largest-magnitude entry in column i at or below row i. After the swap
      // it sits in row i, so it equals coefficients[i][i].
      pivot = coefficients[i][i];
      for (int j = i + 1; j < n; j++) {
        if (Math.abs(pivot) < Math.abs(coefficients[j][i])) {
          pivot = coefficients[j][i];
          maxIndex = j;
        }
      }
      if (i != maxIndex)
      {
        for (int j = 0; j < m; j++) {
          double tmp = coefficients[i][j];
          coefficients[i][j] = coefficients[maxIndex][j];
          coefficients[maxIndex][j] = tmp;
        }

      }

      for (int r = i + 1; r < n; r++) {
        if (coefficients[r][i] != 0.0D) {
          double gamma = -coefficients[r][i] / pivot;

          for (int j = i; j < m; j++) {
            coefficients[r][j] += gamma * coefficients[i][j];

            if (Math.abs(coefficients[r][j]) < 5.0E-14D) {
              coefficients[r][j] = 0.0D;
            }
          }
        }
      }
    }

    for (int k = n - 1; k >= 0; k--)
    {
      if (k == n - 1) {
        if (Math.abs(coefficients[k][k]) < 5.0E-14D) {
          results[k] = 0.0D;
        }
        else {
          results[k] = (coefficients[k][(m - 1)] / coefficients[k][k]);
        }
      }
      else if (Math.abs(coefficients[k][k]) < 5.0E-14D) {
        results[k] = 0.0D;
      } else {
        double tmp = 0.0D;
        // Stops before m-1 because the last column is the right-hand side.
        for (int j = k + 1; j < m - 1; j++) {
          tmp += coefficients[k][j] * results[j];
        }
        results[k] = (coefficients[k][(m - 1)] - tmp) / coefficients[k][k];
      }
    }

    return results;
  }

  /**
   * Inverts a square matrix by Gauss–Jordan elimination on [M | I], leaving M itself untouched. It
   * returns null if a pivot is exactly zero. A row whose diagonal is below 5e-14 is zeroed, not
   * divided. Example: diag(2,4) yields diag(0.5,0.25).
   */
  static double[][] invertMatrix(double[][] M)
  {
    double[][] AI = new double[M.length][];

    for (int i = 0; i < AI.length; i++) {
      AI[i] = new double[M[0].length + M[0].length];
      for (int j = 0; j < AI[i].length; j++) {
        if (j < M[0].length) {
          AI[i][j] = M[i][j];
        }
        else if (j == i + M[0].length) {
          AI[i][j] = 1.0D;
        }
      }
    }
    int n = AI.length;
    int m = AI[0].length;

    int k = 1;
    // Forward pass: for each column k-1, swap in the largest-magnitude row, then clear every entry
    // below the diagonal.
    do
    {
      double maxVal = Math.abs(AI[(k - 1)][(k - 1)]);
      int index = k - 1;
      for (int i = k - 1; i < n; i++) {
        if (Math.abs(AI[i][(k - 1)]) > maxVal) {
          maxVal = Math.abs(AI[i][(k - 1)]);
          index = i;
        }
      }
      if (index != k - 1)
      {
        for (int j = 0; j < m; j++) {
          double tmp = AI[(k - 1)][j];
          AI[(k - 1)][j] = AI[index][j];
          AI[index][j] = tmp;
        }
      }
      for (int i = k; i < n; i++) {
        if (AI[(k - 1)][(k - 1)] == 0.0D) return (double[][])null;
        double q = AI[i][(k - 1)] / AI[(k - 1)][(k - 1)];
        for (int j = 0; j < m; j++) {
          AI[i][j] -= q * AI[(k - 1)][j];
        }
      }

      k++;
    }while (k <= AI.length);
    // Backward pass: uses each lower diagonal entry to clear the entries above it in that column,
    // working from the last column up.
    for (int i = AI.length - 2; i >= 0; i--) {
      for (int j = i; j >= 0; j--) {
        if (AI[(i + 1)][(i + 1)] == 0.0D) return (double[][])null;
        double z = AI[j][(i + 1)] / AI[(i + 1)][(i + 1)];
        if (Math.abs(AI[(i + 1)][(i + 1)]) < 5.0E-14D) {
          z = 0.0D;
        }
        for (k = 0; k < m; k++) {
          AI[j][k] -= z * AI[(i + 1)][k];
        }
      }
    }

    // Scaling each row by its diagonal turns the left half into the identity, so the right half
    // holds the inverse.
    for (int i = 0; i < n; i++) {
      double z = AI[i][i];
      if (Math.abs(z) < 5.0E-14D) {
        for (int j = 0; j < m; j++) {
          AI[i][j] = 0.0D;
        }
      }
      else {
        for (int j = 0; j < m; j++) {
          AI[i][j] /= z;
        }
      }
    }

    double[][] inverse = new double[M.length][];
    for (int i = 0; i < n; i++) {
      inverse[i] = new double[n];
      for (int j = 0; j < n; j++) {
        inverse[i][j] = AI[i][(j + n)];
      }

    }

    return inverse;
  }

  /**
   * Returns the transposed copy. It needs at least one row, since the column count is read from
   * row 0.
   */
  static double[][] transposeMatrix(double[][] matrix)
  {
    if (matrix == null) return (double[][])null;
    int n = matrix.length;
    int m = matrix[0].length;

    double[][] transposedMatrix = new double[m][];
    for (int i = 0; i < m; i++) {
      transposedMatrix[i] = new double[n];
    }

    for (int x = 0; x < m; x++) {
      for (int y = 0; y < n; y++) {
        transposedMatrix[x][y] = matrix[y][x];
      }

    }

    return transposedMatrix;
  }

  static Object[][] transposeObjectMatrix(Object[][] matrix)
  {
    if (matrix == null) return (Object[][])null;
    int n = matrix.length;
    int m = matrix[0].length;

    Object[][] transposedMatrix = new Object[m][];
    for (int i = 0; i < m; i++) {
      transposedMatrix[i] = new Object[n];
    }

    for (int x = 0; x < m; x++) {
      for (int y = 0; y < n; y++) {
        transposedMatrix[x][y] = matrix[y][x];
      }

    }

    return transposedMatrix;
  }

  /**
   * Standard product of an n-by-m and an m-by-p matrix. The shared inner size is taken from the
   * first matrix's row length.
   */
  static double[][] multiplyMatrices(double[][] firstMatrix, double[][] secondMatrix)
  {
    if ((firstMatrix == null) || (secondMatrix == null))
      return (double[][])null;
    int n = firstMatrix.length;
    int m = firstMatrix[0].length;
    int p = secondMatrix[0].length;

    double[][] product = new double[n][];
    for (int i = 0; i < n; i++) {
      product[i] = new double[p];
    }
    for (int y = 0; y < n; y++) {
      for (int x = 0; x < p; x++) {
        product[y][x] = 0.0D;
        for (int i = 0; i < m; i++) {
          product[y][x] += firstMatrix[y][i] * secondMatrix[i][x];
        }
      }
    }

    return product;
  }

  /**
   * Sums the cell-by-cell products of all given grids, using the first grid's shape for every
   * grid. Example: [[1,2]] and [[3,4]] give 1·3+2·4=11.
   */
  static double sumOfProducts(double[][]... multivector)
  {
    double total = 0.0D;
    int nArrays = multivector.length;
    int n = multivector[0].length;
    int m = multivector[0][0].length;
    for (int row = 0; row < n; row++) {
      for (int column = 0; column < m; column++) {
        double product = 1.0D;
        for (int i = 0; i < multivector.length; i++) {
          product *= multivector[i][row][column];
        }
        total += product;
      }
    }
    return total;
  }

  /**
   * Treats each column as a variable and returns the m-by-m matrix of pairwise Pearson
   * coefficients with ones on the diagonal. Each off-diagonal pair is computed from both sides.
   */
  static double[][] correlationMatrix(double[][] matrix)
  {
    int m = matrix[0].length;
    int n = matrix.length;

    double[][] correlationMatrix = new double[m][];
    double[][] transposedMatrix = transposeMatrix(matrix);
    for (int i = 0; i < m; i++) {
      correlationMatrix[i] = new double[m];
      correlationMatrix[i][i] = 1.0D;
      for (int j = 0; j < m; j++) {
        if (j != i)
        {
          correlationMatrix[i][j] = pearsonCorrelation(transposedMatrix[i], transposedMatrix[j]);
        }
      }
    }
    return correlationMatrix;
  }

  /**
   * The elements must be Double, or the casts fail. It returns CellValue.Div when either list has
   * zero spread; otherwise it returns the boxed coefficient. The divisions by size cancel in the
   * final ratio.
   */
  static Object pearsonCorrelationList(ArrayList aVector, ArrayList bVector)
  {
    double Sxx = 0.0D;
    double Xbar = 0.0D;
    double Ybar = 0.0D;

    for (int i = 0; i < aVector.size(); i++) {
      Xbar += ((Double)aVector.get(i)).doubleValue();
    }
    Xbar /= aVector.size();

    for (int i = 0; i < bVector.size(); i++) {
      Ybar += ((Double)bVector.get(i)).doubleValue();
    }
    Ybar /= bVector.size();

    double Sxy = 0.0D;
    double Sx = 0.0D;
    double Sy = 0.0D;
    for (int i = 0; i < aVector.size(); i++) {
      Sxy += (((Double)aVector.get(i)).doubleValue() - Xbar) * (((Double)bVector.get(i)).doubleValue() - Ybar);
      Sx += (((Double)aVector.get(i)).doubleValue() - Xbar) * (((Double)aVector.get(i)).doubleValue() - Xbar);
      Sy += (((Double)bVector.get(i)).doubleValue() - Ybar) * (((Double)bVector.get(i)).doubleValue() - Ybar);
    }

    if ((Sx == 0.0D) || (Sy == 0.0D)) {
      return CellValue.Div;
    }

    Sxy /= aVector.size();
    Sx /= aVector.size();
    Sy /= aVector.size();

    double Pxy = Sxy / Math.sqrt(Sx) / Math.sqrt(Sy);

    return Pxy;
  }

  /**
   * Two-pass Pearson coefficient. A constant vector makes both Sxy and the square root zero, so
   * the result is NaN.
   */
  static double pearsonCorrelation(double[] avector, double[] bvector)
  {
    double Sxx = 0.0D;
    double Xbar = 0.0D;
    double Ybar = 0.0D;
    for (int i = 0; i < avector.length; i++) {
      Xbar += avector[i];
    }
    Xbar /= avector.length;
    for (int i = 0; i < bvector.length; i++) {
      Ybar += bvector[i];
    }
    Ybar /= bvector.length;

    double Sxy = 0.0D;
    double Sx = 0.0D;
    double Sy = 0.0D;
    for (int i = 0; i < avector.length; i++) {
      Sxy += (avector[i] - Xbar) * (bvector[i] - Ybar);
      Sx += (avector[i] - Xbar) * (avector[i] - Xbar);
      Sy += (bvector[i] - Ybar) * (bvector[i] - Ybar);
    }

    Sxy /= avector.length;
    Sx /= avector.length;
    Sy /= avector.length;

    double Pxy = Sxy / Math.sqrt(Sx) / Math.sqrt(Sy);

    return Pxy;
  }

  /**
   * Single-pass Pearson formula. Example: x=[1,2,3] and y=[2,4,6] give a divisor of √(6·24)=12 and
   * a numerator of 84-72=12, so the result is 1. A zero divisor yields CellValue.Div.
   */
  static Object computeCorrelation(double[] x, double[] y)
  {
    int n = x.length;

    double sumX = 0.0D;
    double sumY = 0.0D;
    double sumXY = 0.0D;
    double sumXX = 0.0D;
    double sumYY = 0.0D;

    for (int i = 0; i < n; i++) {
      sumX += x[i];
      sumY += y[i];
      sumXY += x[i] * y[i];
      sumXX += x[i] * x[i];
      sumYY += y[i] * y[i];
    }

    double div = Math.sqrt((n * sumXX - sumX * sumX) * (n * sumYY - sumY * sumY));

    if (div == 0.0D) return CellValue.Div;
    return (n * sumXY - sumX * sumY) / div;
  }

  /**
   * Computes the determinant by elimination without row swaps, overwriting m, and multiplies the
   * resulting diagonal.
   */
  static double determinant(double[][] m)
  {
    double det = 1.0D;
    double z = 0.0D;
    int n = m[0].length;

    for (int i = 0; i < m[0].length - 1; i++)
    {
      // A zero pivot is repaired by subtracting a later row with a non-zero entry in that column,
      // which leaves the determinant unchanged. If no such row exists, the determinant is 0.
      // Example: [[0,1],[1,0]] becomes [[-1,1],[0,1]], giving -1.
      if (m[i][i] == 0.0D) {
        int v = -1;
        for (int q = i + 1; q < n; q++) {
          if (m[q][i] != 0.0D) {
            v = q;
            break;
          }
        }

        if (v == -1) {
          return 0.0D;
        }

        for (int j = i; j < m[0].length; j++) {
          m[i][j] -= m[v][j];
        }

      }

      for (int l = i + 1; l < m.length; l++) {
        double a = m[l][i] / m[i][i];
        m[l][i] = 0.0D;

        for (int j = i + 1; j < m[0].length; j++) {
          m[l][j] -= a * m[i][j];
        }
      }
    }

    for (int i = 0; i < m.length; i++) {
      det *= m[i][i];
    }

    return det;
  }
}
