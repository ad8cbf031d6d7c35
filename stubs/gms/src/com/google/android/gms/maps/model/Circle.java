/*
 * Stand-in for Play Services' Circle: a circle that the map keeps.
 */
package com.google.android.gms.maps.model;

public class Circle {

	private final CircleOptions options;

	public Circle(CircleOptions options) {
		this.options = options;
	}

	public LatLng getCenter() {
		return options.center;
	}

	public double getRadius() {
		return options.radius;
	}

	public void setCenter(LatLng center) {
		options.center = center;
	}
}
