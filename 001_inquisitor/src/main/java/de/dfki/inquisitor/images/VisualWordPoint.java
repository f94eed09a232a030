package de.dfki.inquisitor.images;

import java.awt.Point;

public class VisualWordPoint extends Point {
	private static final long serialVersionUID = -7628514832480457435L;
	private int vw;

	/**
	 * Constructor from visual word and point string
	 * @param vwStr
	 * @param xyStr
	 */
	public VisualWordPoint(String vwStr, String xyStr) {
		// Expects the form built by getVwStr, "surf" then the number.
		vw = Integer.parseInt(vwStr.substring("surf".length()));
		// Expects the form built by getXYString, e.g. "surfPOSx12y34" gives x 12 and y 34.
		String[] xy = xyStr.substring("surfPOSx".length()).split("y");
		setLocation(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
	}
	
	/**
	 * Base constructor
	 * @param vw: Visual word id
	 * @param x
	 * @param y
	 */
	public VisualWordPoint(int vw, int x, int y) {
		super(x, y);
		this.vw = vw;
	}

	public int getVw() {
		return vw;
	}
	
	public String getVwStr() {
		return "surf" + vw;
	}

	public String getXYString() {
		return "surfPOSx" + (int) getX() + "y" + (int) getY();
	}

	public void setVw(int vw) {
		this.vw = vw;
	}
	
	@Override
	public String toString() {
		return getVwStr() + " " + getXYString();
	}
}
