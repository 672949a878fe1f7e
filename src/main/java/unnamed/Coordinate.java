package unnamed;

/**
 * A position in degrees x1000000.
 */
public final class Coordinate {
	public int longitude;

	public int latitude;

	public Coordinate(int longitude, int latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}
}
