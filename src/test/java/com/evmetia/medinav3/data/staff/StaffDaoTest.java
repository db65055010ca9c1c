/*
 * Checks the staff data layer against the sample staff database, with the SDK started and the test
 * map selected in setUp. One test runs the directory's staff query into StaffPlace results, then
 * reloads one staff row through StaffDao and parses its config JSON to resolve its locations.
 * Another sends a Staff through Java serialization and its Config through a Parcel. The last reads
 * the nested inner config out of a raw JSON string.
 */
package com.evmetia.medinav3.data.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.data.DbQuery;
import com.evmetia.medinav3.data.staff.dao.StaffDao;
import com.evmetia.medinav3.data.staff.model.Staff;
import com.evmetia.medinav3.data.staff.model.StaffPlace;
import com.evmetia.medinav3.data.staff.model.config.Config;
import com.evmetia.medinav3.data.staff.model.config.InnerConfig;
import com.evmetia.medinav3.utils.JsonUtils;
import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.model.Place;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Staff from the sample staff database (Ana Lopez, prime office P-CLIN-1; Ben Okafor, no office).
 * Starts behind the licence with TestSdk.
 */
@RunWith(RobolectricTestRunner.class)
public class StaffDaoTest {

    @Before
    public void setUp() throws Exception {
        // The SDK has to be started first, because App.helper() on the next line and every
        // StaffDao call in the tests read the data it opens.
        TestSdk.start(RuntimeEnvironment.getApplication());
        // The query results below are read with this map selected.
        App.helper().setSelectedMapId(TestSdk.MAP_ID);
    }

    @Test
    public void staffQueryGivesStaffPlacesWithTheirPrimeOffice() {
        // The directory's staff query, as BaseAppHelper runs it through StaffDao.query.
        DbQuery query = App.helper().getQueryFromKey("select_all_doctors");
        List<Place> places = App.helper().getPlacesFromQuery(query);
        // The sample gives two rows, and the first one has a prime office; the cast on the next
        // line throws ClassCastException if the query returns another Place type.
        assertEquals(2, places.size());
        StaffPlace ana = (StaffPlace) places.get(0);
        assertEquals("Lopez, Ana", ana.getName());
        // isInside is true for this row, which is the one with a prime office.
        assertTrue(ana.isInside());

        // getStaffByVenueAndId does not fill locations here. The config JSON is parsed into a
        // Config, resolved through getStaffLocations and set on the staff, so getPrimaryLocation
        // has the resolved locations to pick from.
        Staff loaded = new StaffDao().getStaffByVenueAndId(TestSdk.VENUE_ID, ana.getStaff().getId());
        Config config = JsonUtils.jsonToObject(new TypeToken<Config>() {}, loaded.getConfig());
        loaded.setLocations(new StaffDao().getStaffLocations(config));
        assertEquals("P-CLIN-1", loaded.getPrimaryLocation().getPlace().getMapID());
        assertEquals("Ana Lopez, Cardiology", loaded.getConcatenatedProfileName());
        assertTrue(loaded.getNonPrimeLocations().isEmpty());
        // An id with no row, 99 here, gives null rather than an exception.
        assertNull(new StaffDao().getStaffByVenueAndId(TestSdk.VENUE_ID, 99));
    }

    @Test
    public void staffAndConfigSurviveTheTripAsExtras() throws Exception {
        // The first staff of the venue is used, and index 0 is checked after the copy.
        Staff staff = new StaffDao().getStaffInVenue(TestSdk.VENUE_ID).get(0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The staff goes through a write to bytes and a read back. Staff and everything it holds
        // must be Serializable, or writeObject throws NotSerializableException.
        new ObjectOutputStream(bytes).writeObject(staff);
        Staff copy = (Staff) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        StaffPlace place = new StaffPlace();
        // The StaffPlace holds only the deserialized copy, so isInside must work from what
        // survived the trip.
        place.setStaff(copy);
        // The prime link is read again from the config after the trip.
        assertTrue(place.isInside());
        assertEquals(0, copy.getIndex());

        // The Config is parsed from the original staff's JSON, not from the copy.
        Config config = JsonUtils.jsonToObject(new TypeToken<Config>() {}, staff.getConfig());
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start; left at the end, it would
        // read past the written data.
        parcel.setDataPosition(0);
        Config read = Config.CREATOR.createFromParcel(parcel);
        // The nested place details id and the address phone both come back from the parcel
        // unchanged.
        assertEquals(7, read.getPlaces().get(0).getDetails().getId());
        assertEquals("5550100", read.getPlaces().get(0).getAddress().getPhone());
    }

    @Test
    public void innerConfigGivesThePreferredParking() {
        InnerConfig inner = JsonUtils.jsonToObject(new TypeToken<InnerConfig>() {},
                StaffDao.getInnerConfig("{\"config\": {\"preferred_parking\": \"P-PARK-1\"}}"));
        assertEquals("P-PARK-1", inner.getPreferredParking());
        // A null input gives null rather than throwing.
        assertNull(StaffDao.getInnerConfig(null));
    }
}
