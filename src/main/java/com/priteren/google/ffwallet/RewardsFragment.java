/*
 * Lists fortune wheels fetched from a remote manifest, with featured wheels in a paged carousel
 * and all wheels in a filterable vertical list. onCreateView builds the three adapters over this
 * fragment's own lists and then starts loadWheels. The response is parsed into wheel infos by
 * parseWheels and handed to showWheels, which refills those same lists on the main thread. Typing
 * in the filter box filters the full list. While the box has focus the carousel and its tab dots
 * are hidden; they come back on losing focus or on pause if any wheel is featured.
 */
package com.priteren.google.ffwallet;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.priteren.google.ffwallet.adapter.FortuneWheelAdapter;
import com.priteren.google.ffwallet.adapter.FortuneWheelPagerAdapter;
import com.priteren.google.ffwallet.fortunewheel.FortuneWheelService;
import com.priteren.google.ffwallet.fortunewheel.model.FortuneWheelInfo;
import com.outblaze.google.stargirlrun.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Manage the rewards page.
 */
public class RewardsFragment extends Fragment {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private AutoCompleteTextView filterBox;
    private List<FortuneWheelInfo> featuredInfos = new ArrayList<>();
    private List<FortuneWheelInfo> allInfos = new ArrayList<>();
    private List<String> wheelNames = new ArrayList<>();
    private FortuneWheelPagerAdapter featuredAdapter;
    private FortuneWheelAdapter wheelAdapter;
    private ArrayAdapter filterAdapter;

    static RewardsFragment newInstance() {
        return new RewardsFragment();
    }

    public RewardsFragment() {
        // Required empty public constructor
    }

    /**
     * Posts to the main looper so the adapters are touched on the UI thread whatever thread calls
     * this; the adapters are notified once after clearing and again after refilling.
     */
    private void showWheels(final List<FortuneWheelInfo> wheels) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                // The lists are cleared in place rather than replaced because the three adapters
                // hold these same list instances. A new list would not reach them. The names go
                // through their adapter, which keeps its own copy once it has filtered.
                filterAdapter.clear();
                featuredInfos.clear();
                allInfos.clear();
                filterAdapter.notifyDataSetChanged();
                featuredAdapter.notifyDataSetChanged();
                wheelAdapter.notifyDataSetChanged();

                for (FortuneWheelInfo info : wheels) {
                    filterAdapter.add(info.title);
                    if (info.featured) {
                        featuredInfos.add(info);
                    }
                }
                allInfos.addAll(wheels);
                filterAdapter.notifyDataSetChanged();
                featuredAdapter.notifyDataSetChanged();
                wheelAdapter.notifyDataSetChanged();
                // With no featured wheel the carousel and tabs are hidden; the focus listener and
                // onPause show them again only when featuredInfos has entries.
                if (featuredInfos.size() == 0) {
                    viewPager.setVisibility(View.GONE);
                    tabLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Each element is converted on its own, so a malformed entry is logged and skipped while the
     * rest still show: an array of three objects with a bad second one yields two wheels.
     */
    private void parseWheels(JSONArray infos) {
        List<FortuneWheelInfo> wheels = new ArrayList<>();
        for (int i = 0; i < infos.length(); i++) {
            try {
                wheels.add(FortuneWheelInfo.fromJson(infos.getJSONObject(i)));
            } catch (JSONException t) {
                Log.w("FFWallet", "Failed to parse a fortune wheel info json", t);
            }
        }
        showWheels(wheels);
    }

    private void loadWheels() {
        // The base URL and the manifest name both come from WheelConfigPrefs; no converter factory
        // is added, so the body comes back raw and is parsed by hand below.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(WheelConfigPrefs.getInstance(getContext()).getConfigsBaseUrl())
                .build();

        FortuneWheelService service = retrofit.create(FortuneWheelService.class);
        Call<ResponseBody> call = service.fetchManifest(
                WheelConfigPrefs.getInstance(getContext()).getManifestName());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only a successful response with a body is parsed; a parse, read or null error is
                // logged and the lists keep their previous contents, which are empty on a first
                // load.
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        JSONArray results = new JSONArray(response.body().string());
                        parseWheels(results);
                    } catch (JSONException | IOException | NullPointerException ex) {
                        Log.w("FFWallet", "Failed to parse fortune wheel infos json array", ex);
                    }
                }
            }

            // A network failure leaves the page as it was.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rewards, container, false);

        View backBtn = view.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pop this fragment
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        viewPager = view.findViewById(R.id.view_pager_featured_wheel);
        // Converts 16 dp to pixels for the gap between carousel pages.
        viewPager.setPageMargin((int) Utils.dpToPx(getResources(), 16.0F));
        featuredAdapter = new FortuneWheelPagerAdapter(getActivity(), getContext(), featuredInfos);
        viewPager.setAdapter(featuredAdapter);

        tabLayout = view.findViewById(R.id.view_pager_featured_wheel_tab);
        // Passing true makes the tab dots follow later changes to the pager adapter, such as the
        // refill in showWheels.
        tabLayout.setupWithViewPager(viewPager, true);

        RecyclerView recyclerView = view.findViewById(R.id.wheel_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        wheelAdapter = new FortuneWheelAdapter(getActivity(), allInfos);
        recyclerView.setAdapter(wheelAdapter);

        filterBox = view.findViewById(R.id.filter_box);
        filterAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, wheelNames);
        filterBox.setAdapter(filterAdapter);
        filterBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke refilters the full list through the wheel adapter's own filter;
                // the featured carousel is not filtered.
                wheelAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        filterBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the box has focus the carousel and tabs are gone; on losing focus they
                // return only if featuredInfos has entries, the same rule showWheels uses.
                if (hasFocus) {
                    viewPager.setVisibility(View.GONE);
                    tabLayout.setVisibility(View.GONE);
                } else {
                    if (featuredInfos.size() > 0) {
                        viewPager.setVisibility(View.VISIBLE);
                        tabLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        loadWheels();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Focus is cleared and the carousel restored, so the page comes back with it showing
        // whenever featured wheels exist.
        filterBox.clearFocus();
        if (featuredInfos.size() > 0) {
            viewPager.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
        }
    }
}
