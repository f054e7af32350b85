package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Map routes of the backend stand-in: schools, bike sites near a point or of a school, BLE bikes. */
final class MapApi {

    static void register(Backend backend) {
        State s = backend.state;
        backend.on("map/schools", r -> {
            JSONArray list = new JSONArray();
            for (Object o : s.schools) {
                JSONObject school = (JSONObject) o;
                int siteCount = 0;
                int bikeCount = 0;
                for (Object site : s.sites) {
                    if (((JSONObject) site).getIntValue("school_id") == school.getIntValue("id")) {
                        siteCount++;
                        bikeCount += s.siteDto((JSONObject) site, null).getIntValue("bike_count");
                    }
                }
                JSONObject dto = (JSONObject) school.clone();
                dto.put("site_count", siteCount);
                dto.put("bike_count", bikeCount);
                list.add(dto);
            }
            return list;
        });
        backend.on("map/sites", r -> s.sitesNear(new double[] {r.amount("lat"), r.amount("lon")}));
        backend.on("map/school_sites", r -> {
            JSONObject school = State.byId(s.schools, r.number("school_id", 0));
            double[] centre = State.point(school.getString("gps_point"));
            JSONArray list = new JSONArray();
            for (Object o : s.sites) {
                if (((JSONObject) o).getIntValue("school_id") == school.getIntValue("id")) {
                    list.add(s.siteDto((JSONObject) o, centre));
                }
            }
            return list;
        });
        // Free Bluetooth bikes within the map radius, nearest first (BleBike: ble_name, gps, distance).
        backend.on("map/ble_bikes", r -> {
            double[] at = {r.amount("lat"), r.amount("lon")};
            JSONArray list = new JSONArray();
            for (Object o : s.bikes) {
                JSONObject bike = (JSONObject) o;
                double metres = State.metres(at, bike.getString("gps_point"));
                if (bike.getIntValue("type") == 3 && bike.getString("status").equals("free")
                        && metres <= s.seed.getDoubleValue("near_m")) {
                    list.add(Backend.obj("ble_name", bike.getString("ble_name"), "gps", bike.getString("gps_point"),
                            "distance", Math.round(metres)));
                }
            }
            list.sort((a, b) -> Long.compare(((JSONObject) a).getLongValue("distance"),
                    ((JSONObject) b).getLongValue("distance")));
            return list;
        });
    }
}
