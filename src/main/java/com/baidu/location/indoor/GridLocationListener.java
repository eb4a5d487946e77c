/*
 * Turns each sensor callback (an orientation plus a value it treats as the heading) into a new
 * position, stored in the owner's shared lat/lng fields and, in indoor mode, reported as a
 * BDLocation. Each call marks the owner as locating. It tries the map-matching path when that is
 * enabled and loaded, and falls back to owner.locate otherwise. A point is accepted only if it
 * passes a coordinate check and a jump check. The method is synchronized on this listener while it
 * reads and updates the owner's position, trail, counters and callback.
 */
package com.baidu.location.indoor;

import com.baidu.location.BDLocation;

import java.util.Date;

class GridLocationListener implements o.a {
	final g owner;

	GridLocationListener(g indoor) {
		owner = indoor;
	}

	@Override
	public synchronized void a(double ori, double linearAcc) {
		owner.locating = true;
		owner.hasResult = true;
			owner.weight = 0.4;
			// A previous position is required: with lat and lng both at or below 0.1, only the
			// flags and weight above are set.
			if (owner.lng > 0.1 || owner.lat > 0.1) {
				boolean matched = false;
				double[] latLng = null;
				// matched is true only when the map-matching call returns a non-null pair.
				if (owner.mapVersionEnabled && owner.mapVersionLoaded) {
					latLng = com.baidu.location.indoor.mapversion.a.a.a(owner.floor, ori, linearAcc);
					matched = latLng != null;
				}

				// Falls back to owner.locate when map matching is disabled, not loaded, or
				// returned null.
				if (!owner.mapVersionEnabled || !owner.mapVersionLoaded || !matched) {
					latLng = owner.locate(owner.lat, owner.lng, ori, linearAcc);
				}

				// linearAcc is recorded as the heading here and is also used below as the
				// BDLocation direction.
				owner.headings.add((float) linearAcc);
				owner.lastDirection = linearAcc;

				try {
					// The jump check compares against lastLocation when it is set, and otherwise
					// against the owner's current lat/lng.
					double preLat = owner.lat, preLng = owner.lng;
					if(owner.lastLocation != null){
						preLat = owner.lastLocation.getLatitude();
						preLng = owner.lastLocation.getLongitude();
					}
					// Both coordinates must be at least 1.0. A result such as (0.5, 116.3) is
					// dropped without touching any owner state.
					if (!(latLng[0] < 1.0D) && !(latLng[1] < 1.0D)) {
						// drop positions that jump too far from the previous one
						if (!(n.a(latLng[0], latLng[1], preLat, preLng) > 10000)) {
							BDLocation location = new BDLocation();
							location.setLocType(161);
							location.setLatitude(latLng[0]);
							location.setLongitude(latLng[1]);
							// The radius is 15, tightened to 8 in ble mode.
							location.setRadius(15.0F);
							if (owner.bleMode) {
								location.setRadius(8.0F);
							}

							location.setDirection((float) linearAcc);
							Date date = new Date();
							location.setTime(owner.dateFormat.format(date));
							// The owner's position advances only after both checks pass, so after
							// a rejected point the next call starts from the old position.
							owner.lat = latLng[0];
							owner.lng = latLng[1];
							if (owner.floor != null) {
								location.setFloor(owner.floor);
							}

							if (owner.buildingId != null) {
								location.setBuildingID(owner.buildingId);
							}

							if (owner.buildingName != null) {
								location.setBuildingName(owner.buildingName);
							}

							location.setParkAvailable(owner.parkAvailable);
							// Type precedence: the owner's explicit value, then "ble" in ble mode,
							// then "wf".
							if (owner.networkLocationType != null) {
								location.setNetworkLocationType(owner.networkLocationType);
							} else if (owner.bleMode) {
								location.setNetworkLocationType("ble");
							} else {
								location.setNetworkLocationType("wf");
							}

							if (owner.indoorMode) {
								location.setIndoorLocMode(true);
								++owner.drCount;
								// The trail is cleared once it holds more than 50 entries, so it
								// peaks at 51. At size 51 it is cleared and then refilled to 1.
								if (owner.trail.size() > 50) {
									owner.trail.clear();
								}

								owner.trail.add(owner.new g_2(owner.timer.getTick(), ori, linearAcc));
								// drCount is incremented before this test, so only steps 1 to 59
								// can dispatch, and only on ticks divisible by 3: tick 9 sends,
								// tick 10 does not. The base location is relabelled "dr" and the
								// copy that is sent is labelled "dr2".
								if (owner.drCount < 60) {
									if (owner.timer.getTick() % 3 == 0) {
										++owner.drCountTotal;
										location.setNetworkLocationType("dr");
										BDLocation drLocation = new BDLocation(location);
										boolean indoorLocation = false;
										if (indoorLocation) {
											drLocation.setNetworkLocationType(null);
										} else {
											drLocation.setNetworkLocationType("dr2");
										}

										// With a callback whose c() is true, the copy goes to the
										// callback once fixCount exceeds 2 and to owner.a with 29
										// before that. Without such a callback it goes to owner.a
										// with 21.
										if (owner.callback != null && owner.callback.c()) {
											if (owner.fixCount > 2L) {
												owner.callback.a(drLocation);
											} else {
												owner.a(drLocation, 29);
											}
										} else {
											owner.a(drLocation, 21);
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}

	}
}
