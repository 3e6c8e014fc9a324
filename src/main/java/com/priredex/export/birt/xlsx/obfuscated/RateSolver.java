/*
 * Finds the periodic rate r at which pv·(1+r)^nper + pmt·(1+r·type)·((1+r)^nper−1)/r + fv is zero,
 * using the inherited Newton root finder; solveRate stores the terms in fields that futureValue
 * and its derivative read.
 */
package com.priredex.export.birt.xlsx.obfuscated;

class RateSolver extends NewtonSolver {
  private double nper;
  private double pv;
  private double pmt;
  private double fv;
  private double type;

  public RateSolver() {
  }

  // Derivative of futureValue with respect to the rate.
  @Override
  public double futureValueDerivative(double r) {
    double v = Math.pow(1.0D + r, this.nper - 1.0D);
    double t = this.pmt / (r * r);
    return (this.nper * this.pv + this.nper * this.pmt * (this.type + 1.0D / r) - this.pmt / r - t) * v + t;
  }

  @Override
  public double futureValue(double r) {
    double v = Math.pow(1.0D + r, this.nper);
    // Example: nper=1, pv=-100, pmt=0, fv=110 gives -100(1+r)+110, which is zero at r=0.1.
    return this.pv * v + this.pmt * (1.0D + r * this.type) * (v - 1.0D) / r + this.fv;
  }

  Object solveRate(double nper, double pmt, double pv, double fv, double type, double guess) {
    this.nper = nper;
    this.pmt = pmt;
    this.pv = pv;
    this.fv = fv;
    this.type = type;
    // A one-element array lets findRoot hand back a status flag alongside its numeric result.
    boolean[] exitStatus = new boolean[]{false};
    Double result = this.findRoot(guess, 1.0E-7D, 20, exitStatus);
    // Returns a Double when the flag is set, otherwise the spreadsheet error text, hence the
    // Object return type.
    return exitStatus[0] ? result : "#NUM!";
  }
}
