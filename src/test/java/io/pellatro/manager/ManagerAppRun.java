/*
 * Drives the manager app through Robolectric the way a user would, printing what each screen shows
 * to standard output and saving a PNG of it. run builds the sign-in screen and, when an email
 * property is given, signs in and waits for either a password error or a started activity. It then
 * builds the venue list from that intent, optionally filters it with the search property, taps the
 * first row shown and opens the venue details map. Each later screen is built from the intent its
 * predecessor started, using the helpers shared from ManagerAppTest, so the steps only work in
 * this order. print and save are the only outputs.
 */
package io.pellatro.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.pellatro.manager.Activities.LoginActivity;
import io.pellatro.manager.Activities.VenueActivity;
import io.pellatro.manager.Activities.VenueDetailsActivity;
import io.pellatro.mapwizeformapbox.PellatroPlugin;
import io.pellatro.mapwizeformapbox.model.Venue;
import io.pellatro.testing.AppTestCase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import static io.pellatro.manager.ManagerAppTest.field;
import static io.pellatro.manager.ManagerAppTest.floors;
import static io.pellatro.manager.ManagerAppTest.next;
import static io.pellatro.manager.ManagerAppTest.rows;
import static io.pellatro.manager.ManagerAppTest.tap;
import static org.robolectric.Shadows.shadowOf;

/**
 * The manager app's run (not a test: the name keeps it out of the normal test run):
 *   mvn -q test -Dtest=ManagerAppRun [-Demail=manager@example.com -Dpassword=pellatro [-Dsearch=mall]]
 * Starts the replacement server and the real application, drives the screens as a user would and
 * prints what each shows; saves a PNG of each screen under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManagerAppRun extends AppTestCase {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out and measured before save draws them.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);
        print("sign-in", "fields: " + email.getHint() + ", " + password.getHint() + "; button: "
                + ((TextView) login.findViewById(R.id.sign_in_button)).getText());
        save(login, "1-sign-in");
        // Only the email property decides whether sign-in is tried; a missing password becomes an
        // empty string below.
        if (System.getProperty("email") == null) {
            print("sign-in", "no -Demail and -Dpassword given: stopping here");
            return;
        }
        email.setText(System.getProperty("email"));
        password.setText(System.getProperty("password", ""));
        login.findViewById(R.id.sign_in_button).performClick();
        // Either outcome ends the wait. A failed sign-in puts an error on the password field, and
        // a successful one starts the next activity. peekNextStartedActivity looks at that
        // activity without consuming it, so next can still take it.
        waitFor(() -> password.getError() != null || shadowOf(login).peekNextStartedActivity() != null);
        if (password.getError() != null) {
            print("sign-in", "failed: " + password.getError());
            save(login, "2-sign-in-failed");
            return;
        }
        // next consumes the started intent, checks that it targets VenueActivity and builds the
        // screen from it.
        VenueActivity venues = next(login, VenueActivity.class).setup().get();
        // The list is read once it has any row, whether the rows are loaded venues or an error
        // row.
        waitFor(() -> !rows(venues).isEmpty());
        print("venues", String.join(", ", rows(venues)));
        save(venues, "2-venues");
        String search = System.getProperty("search");
        if (search != null) {
            ((EditText) venues.findViewById(R.id.search_box)).setText(search);
            print("search", "\"" + search + "\": " + String.join(", ", rows(venues)));
            save(venues, "3-search");
        }
        // Read after the optional search, so the tap picks the first row of the filtered list; an
        // empty result ends the run without opening a venue.
        List<String> shown = rows(venues);
        if (shown.isEmpty()) {
            return;
        }
        RecyclerView list = venues.findViewById(R.id.list_venue_view);
        View row = list.getChildAt(0);
        // Taps the middle of the first attached row in the list's own coordinates; for example, a
        // row with top 0 and height 48 is tapped at y 24.
        tap(list, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
        print("venues", "tapped: " + shown.get(0));
        VenueDetailsActivity details = next(venues, VenueDetailsActivity.class).setup().get();
        // The details screen receives the tapped venue as a JSON string extra; only its _id is
        // printed.
        print("venue", "opened: " + new JSONObject(details.getIntent().getStringExtra("venueData")).getString("_id"));
        View map = details.findViewById(R.id.map_view);
        try {
            // If floor buttons never appear, waitFor ends with an AssertionError. It is reported
            // here instead of ending the run, so the screenshot below is still taken.
            waitFor(() -> !floors(map).isEmpty());
        } catch (AssertionError e) {
            print("venue", "the map entered no venue within 10 s");
        }
        // Reads the plugin from a private field through reflection; getVenue returns null when the
        // map entered no venue, and the print is then skipped.
        Venue entered = ((PellatroPlugin) field(details, "pellatroPlugin")).getVenue();
        if (entered != null) {
            print("venue", "map shows: " + entered.getName() + "; floor buttons (top first): " + String.join(", ", floors(map)));
        }
        save(details, "4-venue");
    }

    private static void print(String screen, String line) {
        System.out.println("[" + screen + "] " + line);
    }

    /** Draws the screen into a PNG under target/screens/. */
    private static void save(Activity activity, String name) throws Exception {
        // The decor view covers the whole window, so the image shows the full screen at its
        // laid-out size.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        // Creates target/screens on first use; a later run with the same name overwrites the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("screen", "saved " + file.getPath());
    }
}
