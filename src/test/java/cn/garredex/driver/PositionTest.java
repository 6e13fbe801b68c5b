/*
 * Checks that the position screen shows a marker for each nearby driver who is on work, once a GPS
 * fix arrives. The map's marker list and each marker's position are private, so the test reads
 * them by reflection, waits for two markers and compares their sorted coordinates.
 */
package cn.garredex.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import cn.garredex.driver.activities.PositionActivity;

public class PositionTest extends AppTestSupport {

	/**
	 * Reads a field declared on the object's own class by name. Inherited fields are not found and
	 * raise NoSuchFieldException.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void markersForTheDriversOnWorkNearby() throws Exception {
		signInApproved();
		PositionActivity screen = launch(PositionActivity.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.2741);
		fix.setLongitude(120.1551);
		// The simulated fix is what leads the screen to ask for drivers near this point.
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The list is read once and then polled, so the test relies on markers being added to this
		// same list object.
		List<?> markers = (List<?>) field(((MapView) screen.findViewById(R.id.mMapView)).getMap(), "overlays");
		waitFor(() -> markers.size() == 2);
		// A TreeSet sorts the "lat,lng" strings, so the assertion does not depend on the order in
		// which markers were added.
		Set<String> at = new TreeSet<>();
		for (Object marker : markers) {
			LatLng p = (LatLng) field(field(marker, "options"), "position");
			at.add(p.latitude + "," + p.longitude);
		}
		assertEquals("[30.265,120.145, 30.28,120.16]", at.toString());
	}
}
