/*
 * The geo services, in the replacement server (stubs/server, not the real services): address
 * search (geo.taxi-platform.example /v1/autocomplete, for AddressAutoCompleteAdapter), reverse
 * geocoding in the three forms that helper/AddressGeocoder reads (Yandex /1.x/, Nominatim /search,
 * Google /maps/api/geocode/json) and driving directions (Google /maps/api/directions/xml, for
 * util/DirectionsClient). All are answered from places.json: its places are the addresses, and
 * its "roads" (pairs of place ids, driven both ways) are the road network. A route snaps each end
 * to the nearest place and follows the shortest chain of roads between them; its length is the
 * sum of its straight pieces, and its time that length at "speed_kmh". The route and pricing code
 * of the trip and street orders uses the same routes.
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Geo {

    /** How far from a position a place may lie to be its address, in km. */
    static final double NEAR_KM = 0.5;

    private Geo() {
    }

    static void install(Replacement server) {
        server.path("/v1/autocomplete", Geo::autocomplete);
        server.path("/1.x/", call -> {
            JSONObject place = near(call.state, call.param("geocode"), true);
            JSONArray found = new JSONArray();
            if (place != null) {
                JSONObject locality = new JSONObject().put("LocalityName", place.getString("city"));
                JSONObject details = new JSONObject().put("Country", new JSONObject().put("AdministrativeArea",
                        new JSONObject().put("SubAdministrativeArea", new JSONObject().put("Locality", locality))));
                found.put(new JSONObject().put("GeoObject", new JSONObject().put("name", label(place))
                        .put("metaDataProperty", new JSONObject().put("GeocoderMetaData", new JSONObject().put("AddressDetails", details)))));
            }
            return new JSONObject().put("response", new JSONObject().put("GeoObjectCollection", new JSONObject().put("featureMember", found)));
        });
        server.path("/search", call -> {
            JSONObject place = near(call.state, call.param("q"), false);
            JSONArray found = new JSONArray();
            if (place != null) {
                found.put(new JSONObject().put("address", new JSONObject().put("city", place.getString("city"))
                        .put("road", place.getString("street")).put("house_number", place.getString("house"))));
            }
            return found;
        });
        server.path("/maps/api/geocode/json", call -> {
            JSONObject place = near(call.state, call.param("address"), false);
            JSONArray results = new JSONArray();
            if (place != null) {
                results.put(new JSONObject().put("address_components", new JSONArray()
                        .put(component(place.getString("house"), "street_number"))
                        .put(component(place.getString("street"), "route"))
                        .put(component(place.getString("city"), "locality"))));
            }
            return new JSONObject().put("status", place == null ? "ZERO_RESULTS" : "OK").put("results", results);
        });
        server.path("/maps/api/directions/xml", Geo::directions);
    }

    /** The places of the tenant's city whose "street, house" holds every word of text, nearest first. */
    static JSONObject autocomplete(Replacement.Call call) throws Exception {
        JSONArray results = new JSONArray();
        String text = call.param("text") == null ? "" : URLDecoder.decode(call.param("text"), StandardCharsets.UTF_8);
        String[] words = text.toLowerCase(Locale.ROOT).trim().split("\\s+");
        if (call.state.tenant(call.param("tenant_domain")) == null || text.trim().isEmpty()) {
            return new JSONObject().put("results", results);
        }
        double[] focus = point(call.param("focus.point.lat") + "," + call.param("focus.point.lon"), false);
        List<JSONObject> found = new ArrayList<>();
        JSONArray places = call.state.places.getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            String city = call.param("city_id");
            if (city != null && !city.isEmpty() && !city.equals(place.get("city_id").toString())) continue;
            boolean all = true;
            for (String word : words) all &= label(place).toLowerCase(Locale.ROOT).contains(word);
            if (all) found.add(place);
        }
        if (focus != null) found.sort((a, b) -> Double.compare(km(focus, at(a)), km(focus, at(b))));
        for (JSONObject place : found) {
            results.put(new JSONObject().put("address", new JSONObject().put("city", place.getString("city"))
                    .put("label", label(place)).put("lat", place.getDouble("lat")).put("lon", place.getDouble("lon"))));
        }
        return new JSONObject().put("results", results);
    }

    /** A route as Google's XML directions give it: one step per road driven. */
    static String directions(Replacement.Call call) throws Exception {
        double[] from = point(call.param("origin"), false);
        double[] to = point(call.param("destination"), false);
        if (from == null || to == null) return "<DirectionsResponse><status>INVALID_REQUEST</status></DirectionsResponse>";
        List<double[]> route = route(call.state, from, to);
        StringBuilder xml = new StringBuilder("<DirectionsResponse><status>OK</status><route><leg>");
        for (int i = 1; i < route.size(); i++) {
            double[] a = route.get(i - 1);
            double[] b = route.get(i);
            xml.append("<step><start_location>").append(location(a)).append("</start_location>")
                    .append("<polyline><points>").append(encode(a, b)).append("</points></polyline>")
                    .append("<end_location>").append(location(b)).append("</end_location>")
                    .append("<distance><value>").append(Math.round(km(a, b) * 1000)).append("</value></distance></step>");
        }
        return xml.append("</leg></route></DirectionsResponse>").toString();
    }

    /**
     * The route through the points in their order: each leg goes from its start to the nearest
     * place, along the roads to the place nearest its end, and on to the end.
     */
    static List<double[]> route(State state, double[]... points) throws Exception {
        List<double[]> route = new ArrayList<>();
        route.add(points[0]);
        for (int i = 1; i < points.length; i++) {
            for (JSONObject place : path(state, nearest(state, points[i - 1]), nearest(state, points[i]))) route.add(at(place));
            route.add(points[i]);
        }
        return route;
    }

    /** The length of a route in km. */
    static double length(List<double[]> route) {
        double km = 0;
        for (int i = 1; i < route.size(); i++) km += km(route.get(i - 1), route.get(i));
        return km;
    }

    /** The minutes a route of that length takes at the places' speed. */
    static double minutes(State state, double km) throws Exception {
        return km / state.places.getDouble("speed_kmh") * 60;
    }

    /** The shortest chain of places from one to the other along the roads (Dijkstra). */
    private static List<JSONObject> path(State state, JSONObject from, JSONObject to) throws Exception {
        JSONArray roads = state.places.getJSONArray("roads");
        Map<String, Double> best = new HashMap<>();
        Map<String, String> previous = new HashMap<>();
        List<String> open = new ArrayList<>();
        best.put(from.getString("place_id"), 0.0);
        open.add(from.getString("place_id"));
        while (!open.isEmpty()) {
            open.sort((a, b) -> Double.compare(best.get(a), best.get(b)));
            String here = open.remove(0);
            for (int i = 0; i < roads.length(); i++) {
                JSONArray road = roads.getJSONArray(i);
                int side = road.getString(0).equals(here) ? 1 : road.getString(1).equals(here) ? 0 : -1;
                if (side < 0) continue;
                String next = road.getString(side);
                double length = best.get(here) + km(at(state.place(here)), at(state.place(next)));
                if (!best.containsKey(next) || length < best.get(next)) {
                    best.put(next, length);
                    previous.put(next, here);
                    if (!open.contains(next)) open.add(next);
                }
            }
        }
        List<JSONObject> path = new ArrayList<>();
        for (String id = to.getString("place_id"); id != null; id = previous.get(id)) path.add(0, state.place(id));
        if (!path.get(0).getString("place_id").equals(from.getString("place_id"))) {
            throw new IllegalStateException("no road joins " + from.getString("place_id") + " and " + to.getString("place_id"));
        }
        return path;
    }

    static JSONObject nearest(State state, double[] point) throws Exception {
        JSONArray places = state.places.getJSONArray("places");
        JSONObject nearest = null;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            if (nearest == null || km(point, at(place)) < km(point, at(nearest))) nearest = place;
        }
        return nearest;
    }

    /** The place at the position written "lat,lon" (or "lon,lat"), or null when none is near. */
    private static JSONObject near(State state, String text, boolean lonFirst) throws Exception {
        double[] point = point(text, lonFirst);
        JSONObject place = point == null ? null : nearest(state, point);
        return place != null && km(point, at(place)) <= NEAR_KM ? place : null;
    }

    /** "lat,lon" (or "lon,lat") as {lat, lon}, or null when it is not two numbers. */
    static double[] point(String text, boolean lonFirst) {
        try {
            String[] parts = text.split(",");
            double a = Double.parseDouble(parts[0].trim());
            double b = Double.parseDouble(parts[1].trim());
            return lonFirst ? new double[]{b, a} : new double[]{a, b};
        } catch (RuntimeException e) {
            return null;
        }
    }

    static double[] at(JSONObject place) {
        return new double[]{place.optDouble("lat"), place.optDouble("lon")};
    }

    /** How a place reads as an address: "Central Street, 1". */
    static String label(JSONObject place) throws Exception {
        return place.getString("street") + ", " + place.getString("house");
    }

    /** Great-circle distance in km (haversine, mean Earth radius). */
    static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static JSONObject component(String name, String type) throws Exception {
        return new JSONObject().put("short_name", name).put("types", new JSONArray().put(type));
    }

    private static String location(double[] point) {
        return "<lat>" + point[0] + "</lat><lng>" + point[1] + "</lng>";
    }

    /** The two points in Google's encoded polyline form (1e-5 degrees, deltas, 5-bit groups). */
    static String encode(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLon = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lon = Math.round(point[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lon - lastLon}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLon = lon;
        }
        return out.toString();
    }
}
