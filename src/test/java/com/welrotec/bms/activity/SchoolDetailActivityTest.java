/*
 * Drives the map to a school's detail screen and checks its header and site list against the
 * backend rule's data. It then checks that tapping a site closes the detail screen and brings the
 * rider back to the map, centred on that site. Screens are opened through MapViewActivityTest's
 * helpers, and the teardown closes them through that class.
 */
package com.welrotec.bms.activity;

import static com.welrotec.bms.activity.MapViewActivityTest.JINJI_COLLEGE;
import static com.welrotec.bms.activity.MapViewActivityTest.MAIN_GATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.baidu.mapapi.map.MapProbe;
import com.baidu.mapapi.map.MapView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrotec.bms.R;
import com.welrotec.bms.testing.BackendRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A school's detail lists its bike sites; a site takes the map there. */
@RunWith(RobolectricTestRunner.class)
public class SchoolDetailActivityTest {
    @Rule
    public final BackendRule backend = new BackendRule();

    @After
    public void closeScreens() {
        // Runs after each test so that screens opened through the shared helpers do not carry over
        // into the next test.
        MapViewActivityTest.closeAll();
    }

    @Test
    public void schoolDetailListsItsSitesAndOneIsShownOnTheMap() {
        MapViewActivityTest.storeRider(backend);
        MapViewActivity map = MapViewActivityTest.openMap();
        MapView view = MapViewActivityTest.mapOf(map);
        // Waits until all eight markers are drawn, because the tap on the college's position only
        // finds a marker that is already there.
        BackendRule.await(() -> MapProbe.markers(view).size() == 8);
        map.findViewById(R.id.btn_zoom_out).performClick();
        MapProbe.tap(view, JINJI_COLLEGE);
        view.findViewById(R.id.to_school_detail_view).performClick();
        // Builds the detail screen from the intent the map started, so it receives exactly the
        // extras the map put in.
        SchoolDetailActivity detail = MapViewActivityTest.open(SchoolDetailActivity.class,
                shadowOf(map).getNextStartedActivity());

        View header = detail.findViewById(R.id.detail_header_part);
        assertEquals("Jinji Lake College", MapViewActivityTest.text(header, R.id.school_detail_campus_name));
        assertEquals("2", MapViewActivityTest.text(header, R.id.school_detail_bike_count));
        ListView list = ((PullToRefreshListView) detail.findViewById(R.id.bike_site_list_view)).getRefreshableView();
        // Four adapter entries carry only two site rows; the pull-to-refresh list adds its own
        // header and footer entries around the data.
        BackendRule.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList("Main Gate", "Sports Hall"),
                MapViewActivityTest.rows(list, R.id.listview_item_bike_site_name_tv));
        // The first site's count field stays empty and the second shows the rent-bay type text, so
        // the two rows render differently by site type.
        assertEquals(Arrays.asList("", detail.getString(R.string.str_bite_site_type_rent_bay)),
                MapViewActivityTest.rows(list, R.id.listview_item_bike_site_rent_count));
        assertEquals("2", MapViewActivityTest.text(header, R.id.school_detail_bike_site_count));

        // Child 0 is the list header, so child 1 is the first site, Main Gate.
        list.getChildAt(1).performClick();
        Intent back = shadowOf(detail).getNextStartedActivity();
        assertTrue(detail.isFinishing());
        // The site's position travels as "longitude,latitude" in one string extra.
        assertEquals("120.7418,31.276", back.getStringExtra("gps_bikesite"));
        // CLEAR_TOP makes the map already on the stack receive the intent instead of a second map
        // being opened.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MapViewActivityTest.deliver(back);
        BackendRule.await(() -> view.findViewById(R.id.bike_site_name) != null);
        assertEquals("Main Gate", MapViewActivityTest.text(view, R.id.bike_site_name));
        // Centring on Main Gate at zoom 17 shows that the map acted on the delivered position.
        assertEquals(MAIN_GATE, view.getMap().getMapStatus().target);
        assertEquals(17f, view.getMap().getMapStatus().zoom, 0f);
    }
}
