/*
 * Stores one SURF interest point: its position, scale, sign of Laplacian and a descriptor vector
 * whose length is fixed by its Type. Type ties each variant to a vector length, an upright flag
 * and a descriptor class. descriptor() builds a fresh descriptor that is already bound to that
 * type. The constructor allocates a zero vector of the type's length, and setData keeps that
 * length.
 */
package de.dfki.inquisitor.images.surf;

import de.dfki.inquisitor.images.surf.descriptor.AbstractDescriptor;
import de.dfki.inquisitor.images.surf.descriptor.SURF128Descriptor;
import de.dfki.inquisitor.images.surf.descriptor.SURF64Descriptor;

import java.io.Serializable;

/**
 * Class to store a surf feature (interest point) and its descriptor.
 * 
 */
public class Feature implements Serializable {

	private static final long serialVersionUID = 4779354272226550942L;

	public enum Type {
		SURF64(64, false, SURF64Descriptor.class), SURF128(128, false,
				SURF128Descriptor.class), U_SURF64(64, true,
				SURF64Descriptor.class), U_SURF128(128, true,
				SURF128Descriptor.class);

		private int size;

		private boolean upright;

		private Class descriptor;

		Type(int size, boolean upright, Class descriptor) {
			this.size = size;
			this.upright = upright;
			this.descriptor = descriptor;
		}

		public int size() {
			return size;
		}

		public boolean upright() {
			return upright;
		}

		/**
		 * Creates a new instance by reflection on each call, which needs an accessible no-argument
		 * constructor; if that fails, the stack trace is printed and null is returned.
		 */
		public AbstractDescriptor descriptor() {
			AbstractDescriptor instance = null;
			try {
				instance = (AbstractDescriptor) descriptor.newInstance();
				instance.setType(this);

			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			return instance;
		}
	}

	// feature data
	private double[] data;

	// feature info
	private Type type;

	private double x;
	private double y;
	private double scale;

	private int signOfLaplacian;

	public Feature(Type type, double x, double y) {
		this.type = type;
		this.x = x;
		this.y = y;
		data = new double[type.size()];
	}

	/**
	 * Returns the internal array, so writes to it change this feature; set and get index it
	 * directly, with no check beyond the array bounds.
	 */
	public double[] getData() {
		return data;
	}

	public void setData(double[] data) {
		if (data.length != type.size()) {
			throw new IllegalArgumentException(
					"The describing vector has the wrong size for that feature type!");
		}
		this.data = data;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public int getSignOfLaplacian() {
		return signOfLaplacian;
	}

	public void setSignOfLaplacian(int signOfLaplacian) {
		this.signOfLaplacian = signOfLaplacian;
	}

	public Type getType() {
		return type;
	}

	public double get(int index) {
		return data[index];
	}

	public void set(int index, double value) {
		data[index] = value;
	}

	public int size() {
		return type.size();
	}

	public boolean upright() {
		return type.upright();
	}

	@Override
	public String toString() {
		// Produces a bracketed form such as (FEATURE (TYPE SURF64) (POINT 1.0 2.0) (SCALE 0.0)
		// (SOL 0) (DESCRIPTOR 0.0 ...)), with one value per vector element.
		String result = "(FEATURE (TYPE " + type + ") (POINT " + x + " " + y
				+ ") (SCALE " + scale + ") (SOL " + signOfLaplacian
				+ ") (DESCRIPTOR";
		for (int i = 0; i < data.length; i++) {
			result = result + " " + data[i];
		}
		result = result + "))";
		return result;
	}
}
