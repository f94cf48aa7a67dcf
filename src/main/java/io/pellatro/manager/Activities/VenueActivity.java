/*
 * Lists the venues returned by VenueRequest, lets the user filter them by name, and opens
 * VenueDetailsActivity for a tapped row. onCreate starts the request behind a progress indicator,
 * then wires up the list, the adapter and the search box. onSuccess or onFailure fills venueList
 * and refreshes the adapter on the UI thread. Taps are resolved against filteredList, which the
 * search box rebuilds. The matching raw JSON entry is then looked up in the static
 * VenueRequest.venueData and passed on as the "venueData" extra.
 */
package io.pellatro.manager.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import io.pellatro.manager.Activities.VenueRV.RecyclerItemClickListener;
import io.pellatro.manager.Activities.VenueRV.VenueAdapter;
import io.pellatro.manager.Activities.VenueRV.VenueRowModel;
import io.pellatro.manager.R;
import io.pellatro.manager.Requests.RequestCallback;
import io.pellatro.manager.Requests.VenueRequest;
import io.pellatro.manager.Settings.Loading;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueActivity extends AppCompatActivity implements RequestCallback< JSONArray > {

    // Network
    private VenueRequest venueRequest;

    // RecyclerView
    private DividerItemDecoration mDividerItemDecoration;
    private RecyclerView mVenueRecyclerView;
    private VenueAdapter venueAdapter;

    // Data
    ArrayList<VenueRowModel> venueList = new ArrayList<>();
    /**
     * Holds the rows currently shown, and tap positions index into it. It starts with the same
     * rows as venueList until the first search.
     */
    ArrayList<VenueRowModel> filteredList = new ArrayList<>();

    // Settings
    private Loading loading;

    /**
     * Scratch holder for the row just built in onSuccess or onFailure.
     */
    VenueRowModel venueRowModel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venue);

        // Created after setContentView because Loading finds its progress views in the activity's
        // window.
        loading = new Loading(this);
        loading.showProgress(true);
        venueRequest = new VenueRequest(this);
        venueRequest.send(this);


        mVenueRecyclerView = findViewById(R.id.list_venue_view);
        mVenueRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, mVenueRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                Intent intent = new Intent(VenueActivity.this, VenueDetailsActivity.class);
                try {
                    for (int i = 0; i < VenueRequest.venueData.length(); i++) {
                        // Every venueData entry is scanned, so if several share the tapped name,
                        // the last one's JSON is sent. With no match, the details screen starts
                        // with no extra.
                        if (VenueRequest.venueData.getJSONObject(i).getString("name").equals(filteredList.get(position).getName())) {
                            intent.putExtra("venueData", VenueRequest.venueData.getString(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
            }
            @Override public void onLongItemClick(View view, int position) {
            }
        }));
        mVenueRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mDividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        mVenueRecyclerView.addItemDecoration(mDividerItemDecoration);

        venueAdapter = new VenueAdapter(venueList);
        mVenueRecyclerView.setAdapter(venueAdapter);

        EditText searchbox = findViewById(R.id.search_box);

        searchbox.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs after each edit and covers the whole venue list, not just the
                // previous results.
                filter(s.toString());
            }
        });
    }

    @Override
    public void onSuccess(JSONArray venues) {
        try {
            for (int i = 0; i < venues.length(); i++) {
                JSONObject venue = venues.getJSONObject(i);
                // A JSONException stops the loop at the first bad entry. Rows added before it
                // stay, and the spinner is still hidden below.
                venueRowModel = new VenueRowModel(venue.getString("name"));
                venueList.add(venueRowModel);
                filteredList.add(venueRowModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The lists are filled on the calling thread. The adapter refresh and the spinner hiding
        // are then posted to the UI thread, since views must be touched there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                venueAdapter.notifyDataSetChanged();
                loading.showProgress(false);
            }
        });
    }

    @Override
    public void onFailure(Throwable throwable) {
        // On failure, a single row carrying the error message is shown in place of the venues.
        venueRowModel = new VenueRowModel("Manager is not able to load your venues");
        venueList.add(venueRowModel);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                venueAdapter.notifyDataSetChanged();
                loading.showProgress(false);
            }
        });
    }

    private void filter(String text) {
        //new array list that will hold the filtered data
        filteredList = new ArrayList<>();


        //looping through existing elements and adding the element to filtered list
        for (VenueRowModel row : venueList) {

            // Case-insensitive substring match: typing "ca" keeps "Cafe" and "Arcade", and an
            // empty box keeps every row.
            if (row.getName().toLowerCase().contains(text.toLowerCase())) {
                filteredList.add(row);
            }
        }
        //calling a method of the adapter class and passing the filtered list
        venueAdapter.updateList(filteredList);
    }
}
