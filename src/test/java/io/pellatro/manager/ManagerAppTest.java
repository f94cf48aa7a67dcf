/*
 * Tests the manager app through its real application class and activities on Robolectric, with the
 * test base's server answering requests. It also provides the package-visible screen helpers that
 * ManagerAppRun reuses. signIn, next and rows form the usual chain: sign in, take the intent the
 * sign-in screen started, build the venue list and read its rows. floors and field look into the
 * map screen. The Login singleton holds the connection state for the whole process, so signIn
 * resets it before each attempt.
 */
package io.pellatro.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import io.pellatro.manager.Activities.LoginActivity;
import io.pellatro.manager.Activities.Structure.QrCode;
import io.pellatro.manager.Activities.VenueActivity;
import io.pellatro.manager.Activities.VenueDetailsActivity;
import io.pellatro.manager.Activities.VenueRV.ManagerApplication;
import io.pellatro.manager.Settings.Login;
import io.pellatro.mapwizeformapbox.AccountManager;
import io.pellatro.mapwizeformapbox.PellatroPlugin;
import io.pellatro.mapwizeformapbox.ui.FloorControllerView;
import io.pellatro.testing.AppTestCase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The manager app as the user runs it: the real application and screens on the replacement server. */
public class ManagerAppTest extends AppTestCase {

    // Screens and what they show (shared with ManagerAppRun)

    /** Types the credentials on a new sign-in screen and taps the button. */
    static LoginActivity signIn(String email, String password) {
        // The state is process-wide: start from "not yet" so the test sees this sign-in's result.
        Login.getInstance().setConnectionState(Login.eConnectionState.NOT_CONNECTED_YET);
        // Each call builds a fresh sign-in screen, so typed text from an earlier test never
        // carries over.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // Returns without waiting: callers wait either for the next activity (success) or for the
        // password error (failure).
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    /** A finger down and up at once at the point (view coordinates). */
    static void tap(View view, float x, float y) {
        // Both events share one down time, and the up event is stamped 50 ms later, which is short
        // enough to count as a tap rather than a long press.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the callbacks the touch posted, so the tap's effect, such as a started activity,
        // can be seen as soon as tap returns.
        ShadowLooper.idleMainLooper();
    }

    /** The controller of the activity the given one started (waiting for it), with its intent. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws Exception {
        // Peeks first so the wait does not consume the intent; getNextStartedActivity then takes
        // it, and a later call sees the next one instead.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if the screen started a different activity than the caller expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Returns a controller that has not been built yet, so each caller chooses how far to take
        // the lifecycle: setup for all steps, or create only.
        return Robolectric.buildActivity(type, intent);
    }

    /** The texts of the rows the venue list shows, after a layout pass. */
    static List<String> rows(Activity venues) {
        // Idling the main looper for a second lets posted loads and the RecyclerView layout pass
        // run, so the children read below match the adapter's current data.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView list = venues.findViewById(R.id.list_venue_view);
        List<String> names = new ArrayList<>();
        // Only attached children are read, so rows that are not laid out are not listed; each row
        // must itself be a TextView or the cast fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    /** The overlay or the spinner is up. */
    static boolean progressShown(Activity activity) {
        // Either of the two progress views being visible counts as progress shown.
        return activity.findViewById(R.id.login_progress).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.login_progress_spin).getVisibility() == View.VISIBLE;
    }

    /** The labels of the floor buttons on the map, or an empty list. */
    static List<String> floors(View view) {
        List<String> labels = new ArrayList<>();
        if (view instanceof FloorControllerView) {
            // A FloorControllerView keeps one TextView per floor inside its first child.
            ViewGroup buttons = (ViewGroup) ((ViewGroup) view).getChildAt(0);
            for (int i = 0; i < buttons.getChildCount(); i++) {
                labels.add(((TextView) buttons.getChildAt(i)).getText().toString());
            }
        }
        // Also recurses into every child, so floor controllers anywhere below the given view are
        // collected. The loop condition stops the recursion at views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            labels.addAll(floors(((ViewGroup) view).getChildAt(i)));
        }
        return labels;
    }

    /** A private field of the screen, where nothing public shows it. */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses; a name it
        // does not declare throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Signs in and builds the venue list screen, created but not yet started. */
    private static ActivityController<VenueActivity> signedInVenues() throws Exception {
        // Stops after create, so a test can look at the screen before start and resume run.
        return next(signIn("manager@example.com", "pellatro"), VenueActivity.class).create();
    }

    // Start and sign-in

    @Test
    public void startShowsSignInWithAccountFromResources() {
        // Checks that the app started with ManagerApplication and that AccountManager holds the
        // API key and the local http server address and path that the tests rely on.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ManagerApplication);
        AccountManager account = AccountManager.getInstance();
        assertEquals(Arrays.asList(RuntimeEnvironment.getApplication(), "pellatro-manager-key", "http", "localhost", "v1/"),
                Arrays.asList(account.getApplication(), account.getApiKey(), account.getServerScheme(), account.getServerHost(), account.getServerApiPath()));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Sign in", ((TextView) login.findViewById(R.id.sign_in_button)).getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.email).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.password).getVisibility());
        // The progress overlay stays hidden until a sign-in begins.
        assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
    }

    @Test
    public void signInOpensVenueList() throws Exception {
        LoginActivity login = signIn("manager@example.com", "pellatro");
        // The successful sign-in leaves CONNECTED in the shared Login state, and the sign-in
        // screen finishes itself once it has opened the list.
        next(login, VenueActivity.class).setup();
        assertEquals(Login.eConnectionState.CONNECTED, Login.getInstance().getConnectionState());
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordStaysWithError() throws Exception {
        LoginActivity login = signIn("manager@example.com", "wrong");
        EditText password = login.findViewById(R.id.password);
        // The error is set after the server's answer, so the test waits for it rather than reading
        // it right after the click.
        waitFor(() -> password.getError() != null);
        assertEquals(login.getString(R.string.error_sign_in_failed), password.getError().toString());
        assertEquals(Login.eConnectionState.CONNECTION_FAILED, Login.getInstance().getConnectionState());
        // A failed sign-in starts no activity and hides the progress overlay again.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
    }

    // Venue list

    @Test
    public void venueListLoadsAndFilters() throws Exception {
        ActivityController<VenueActivity> controller = signedInVenues();
        // Right after create the progress view is up, before any venue rows exist.
        assertTrue(progressShown(controller.get()));
        // Runs the remaining lifecycle steps; postCreate(null) passes no saved state.
        VenueActivity venues = controller.start().postCreate(null).resume().visible().get();
        waitFor(() -> !rows(venues).isEmpty());
        assertFalse(progressShown(venues));
        // Both venues are listed in the server's order, the public one and the organization's
        // private one.
        assertEquals(Arrays.asList("Central Mall", "Research Lab"), rows(venues));
        EditText search = venues.findViewById(R.id.search_box);
        // The filter ignores case: "mALL" keeps only "Central Mall".
        search.setText("mALL");
        assertEquals(Arrays.asList("Central Mall"), rows(venues));
        // An empty filter restores the full list in its original order.
        search.setText("");
        assertEquals(Arrays.asList("Central Mall", "Research Lab"), rows(venues));
    }

    @Test
    public void failedListShowsItsRow() throws Exception {
        // Not signed in: the test base ends the server's sessions after each test.
        VenueActivity venues = Robolectric.buildActivity(VenueActivity.class).setup().get();
        // A load failure shows as a single text row in the same list, and the progress view is
        // hidden as it would be after a success.
        waitFor(() -> !rows(venues).isEmpty());
        assertEquals(Arrays.asList("Manager is not able to load your venues"), rows(venues));
        assertFalse(progressShown(venues));
    }

    // Venue on the map

    /** The private venue of the manager's organization opens too (the session sees it). */
    @Test
    public void tappedVenueOpensOnMapWithQrCodes() throws Exception {
        // The lifecycle is taken step by step after create, in the same order as setup.
        VenueActivity venues = signedInVenues().start().postCreate(null).resume().visible().get();
        waitFor(() -> !rows(venues).isEmpty());
        RecyclerView list = venues.findViewById(R.id.list_venue_view);
        // The second row is the organization's private venue.
        View row = list.getChildAt(1);
        tap(list, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
        VenueDetailsActivity details = next(venues, VenueDetailsActivity.class).setup().get();
        // The intent carries the tapped row's venue, venue-2, as JSON.
        assertEquals("venue-2", new JSONObject(details.getIntent().getStringExtra("venueData")).getString("_id"));
        MapView mapView = details.findViewById(R.id.map_view);
        // Floor buttons appear only once the map has entered the venue; this venue has a single
        // floor, labelled 0.
        waitFor(() -> !floors(mapView).isEmpty());
        assertEquals(Arrays.asList("0"), floors(mapView));
        PellatroPlugin plugin = (PellatroPlugin) field(details, "pellatroPlugin");
        // The plugin entered the same venue that the intent named.
        assertEquals("venue-2", plugin.getVenue().getId());

        // A long press adds a QR-code marker, a tap on it removes it
        final MapboxMap[] map = new MapboxMap[1];
        // The one-element array lets the lambda store the map. map[0] is read below without any
        // wait, so the callback must already have run by then.
        mapView.getMapAsync(m -> map[0] = m);
        long down = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Holding the finger down while the looper idles for a second lets the long-press timeout
        // fire before the up event.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
        // qrCodes is a private list inside the private qrCodeContainer; the same list object is
        // checked again after the removal.
        List<?> codes = (List<?>) field(field(details, "qrCodeContainer"), "qrCodes");
        assertEquals(1, codes.size());
        assertEquals(1, map[0].getMarkers().size());
        // Projects the new code's position back to the screen; it lands on the pressed point (100,
        // 100) within half a pixel.
        PointF at = map[0].getProjection().toScreenLocation(((QrCode) codes.get(0)).getLatLngFloor());
        assertEquals(100, at.x, 0.5);
        assertEquals(100, at.y, 0.5);
        // The tap is 5 px above the point, where the marker icon stands over its anchor.
        tap(mapView, at.x, at.y - 5);
        // The tap removed both the stored QR code and its map marker.
        assertTrue(codes.isEmpty());
        assertTrue(map[0].getMarkers().isEmpty());
    }
}
