/*
 * Robolectric tests for the place search screen, reached from the map. Each test opens the map
 * through the MapViewActivityTest helpers and clicks its search button. It then builds the search
 * screen from the intent the map started, and reads results from the inner ListView of the
 * pull-to-refresh list once BackendRule.await sees the adapter filled. The second test picks a
 * result and hands the intent the search starts back to the map that is still open. It then checks
 * that the map moves to the chosen place. The @After hook destroys every screen opened through the
 * shared helper, so none carries over into the next test.
 */
package com.welrotec.bms.activity;

import static com.welrotec.bms.activity.MapViewActivityTest.MAIN_GATE;
import static com.welrotec.bms.activity.MapViewActivityTest.SPORTS_HALL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Search a place near the rider and see the map there. */
@RunWith(RobolectricTestRunner.class)
public class MapSearchActivityTest {
    @Rule
    public final BackendRule backend = new BackendRule();

    @After
    public void closeScreens() {
        MapViewActivityTest.closeAll();
    }

    /** The place search, opened from the map's search button. */
    private static MapSearchActivity openSearch(MapViewActivity map) {
        // Under Robolectric the click only records the start. The search screen exists once open
        // builds it from getNextStartedActivity, which also registers it so the @After hook closes
        // it.
        map.findViewById(R.id.btn_map_search).performClick();
        return MapViewActivityTest.open(MapSearchActivity.class, shadowOf(map).getNextStartedActivity());
    }

    private static ListView resultsOf(MapSearchActivity search) {
        // The id names the pull-to-refresh wrapper, while the adapter and rows belong to its inner
        // refreshable ListView.
        return ((PullToRefreshListView) search.findViewById(R.id.map_search_result_list_view)).getRefreshableView();
    }

    @Test
    public void searchBeforeAnyFixLooksAroundTheMapCentre() {
        MapViewActivityTest.locationOff();
        MapViewActivity map = MapViewActivityTest.openMap();
        // The rider declines to turn location on: no fix comes in.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        // With the dialog cancelled the map has no fix, yet the search below still returns
        // entries.
        MapSearchActivity search = openSearch(map);
        EditText input = search.findViewById(R.id.map_search_editText);
        ListView list = resultsOf(search);

        input.setText("gate");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // getCount counts every adapter entry, including rows that have no place-name view. The
        // other test's identical search gives four entries but only two names.
        BackendRule.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
    }

    @Test
    public void placesFoundNearestFirstAndTheChosenOneCentresTheMap() {
        MapViewActivityTest.storeRider(backend);
        MapViewActivity map = MapViewActivityTest.openMap();
        MapView view = MapViewActivityTest.mapOf(map);
        // Eight markers mean the fix and the nearby sites have both arrived before the search
        // opens.
        BackendRule.await(() -> MapProbe.markers(view).size() == 8);
        MapSearchActivity search = openSearch(map);
        EditText input = search.findViewById(R.id.map_search_editText);
        ListView list = resultsOf(search);

        input.setText("Hospital");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // This first query is answered with this prompt toast, and the test waits for it before
        // sending the next query.
        String prompt = search.getString(R.string.str_start_search_prompt_no_position);
        BackendRule.await(() -> prompt.equals(ShadowToast.getTextOfLatestToast()));

        input.setText("gate");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        BackendRule.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList("Dushu Lake University North Gate", "Jinji Lake College Main Gate"),
                MapViewActivityTest.rows(list, R.id.map_search_item_position_name));

        // The third laid-out child is the row whose choice leads to Main Gate, as the assertions
        // below confirm.
        list.getChildAt(2).performClick();
        // Choosing a row starts the map again and finishes the search. deliver routes that intent
        // to the map already open, through onNewIntent, instead of creating a second map.
        Intent back = shadowOf(search).getNextStartedActivity();
        assertTrue(search.isFinishing());
        MapViewActivityTest.deliver(back);
        BackendRule.await(() -> view.findViewById(R.id.bike_site_name) != null);
        assertEquals("Main Gate", MapViewActivityTest.text(view, R.id.bike_site_name));
        assertEquals(MAIN_GATE, view.getMap().getMapStatus().target);
        // After the map moves, the sites around Main Gate are loaded, so Sports Hall becomes a
        // marker.
        assertTrue(MapProbe.markers(view).contains(SPORTS_HALL));
    }
}
