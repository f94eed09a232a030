/*
 * A java.awt.Point tagged with a visual word number, convertible to and from the string tokens
 * "surf<vw>" and "surfPOSx<x>y<y>".
 */
package de.dfki.inquisitor.images;

import java.awt.Point;

/**
 * This class represents a visual word point.
 */

public class VisualWordPoint extends Point {

	private static final long serialVersionUID = -7628514832480457435L;

	private int vw;

	public VisualWordPoint(int vw, int x, int y) {
		super(x, y);
		this.vw = vw;
	}

	public VisualWordPoint(String vwStr, String xyStr) {
		vw = Integer.parseInt(vwStr.substring("surf".length()));
		// Drops the fixed prefix and splits on "y", so "surfPOSx3y7" gives 3 and 7; getXYString
		// writes the same form back.
		String xy[] = xyStr.substring("surfPOSx".length()).split("y");
		setLocation(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
	}

	public String getVwStr() {
		return "surf" + vw;
	}

	public int getVw() {
		return vw;
	}

	public void setVw(int vw) {
		this.vw = vw;
	}

	public String getXYString() {
		return "surfPOSx" + (int) getX() + "y" + (int) getY();
	}

	@Override
	public String toString() {
		return getVwStr() + " " + getXYString();
	}

}
