/*
 * Displays today's step count with an arc showing progress toward the step goal, the coin total, a
 * pie chart of where today's steps came from, and buttons to help, settings and rewards. The
 * fragment registers itself as the fitness manager's step callback in onCreate and onResume and
 * clears that in onDestroy; the manager then calls onStepsReported, which redraws the chart and
 * animates the arc. Coin updates arrive as a local broadcast, registered in onViewCreated and
 * unregistered in onDestroyView. A step refresh runs when the view is created and on each
 * swipe-to-refresh.
 */
package com.priteren.google.ffwallet;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.priteren.google.ffwallet.ui.ArcProgress;
import com.priteren.google.ffwallet.ui.SnackbarHelper;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.outblaze.google.stargirlrun.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A view displays your earned coins, recent step record and motivational fortune wheel.
 */
public class StepsFragment extends Fragment implements GoogleFitManager.StepReportCallback {
    private ArcProgress arcProgress;
    private TextView todayStepsView;
    private TextView totalCoinsView;
    private SwipeRefreshLayout refreshLayout;
    private PieChart pieChart;
    /**
     * Six shades for the pie slices; the chart library cycles through them, so a seventh source
     * reuses the first colour.
     */
    private static final int[] chartColors = {
            // dark
            Color.parseColor("#154360"),
            Color.parseColor("#1a5276"),
            Color.parseColor("#1f618d"),
            Color.parseColor("#2471a3"),
            Color.parseColor("#2980b9"),
            Color.parseColor("#5499c7")
    };

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rereads the total from CoinBalanceStore rather than taking it from the intent, and
            // posts the text update to the main looper.
            if (intent.getAction().equals("com.priteren.google.ffwallet.TC_UPDATED")) {
                final double coins = CoinBalanceStore.getInstance(getContext()).getTotalCoins();
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        totalCoinsView.setText(Utils.formatCoins(coins, 1));
                    }
                });
            }
        }
    };

    /**
     * Takes one of three paths: sync when permissions are granted, connect when the user opted in
     * but has no permissions yet, otherwise show a snackbar and stop the spinner at once; the
     * first two leave the spinner to the 10 second timeout set in onRefresh.
     */
    private void refreshSteps() {
        final GoogleFitManager fitManager = GoogleFitManager.getInstance(getContext());
        fitManager.signInCancelled = false;
        if (fitManager.hasFitPermissions(getContext())) {
            fitManager.syncSteps(getContext(), getActivity());
        } else {
            if (fitManager.isFitOptedIn(getContext())) {
                fitManager.connectFit(getContext(), getActivity());
            } else {
                SnackbarHelper.showSnackbarResId(getActivity().findViewById(android.R.id.content), R.string.enable_google_fit_msg);
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Called by the fitness manager with today's total and a map from source name to steps; each
     * map entry becomes one slice labelled with its key.
     */
    @Override
    public void onStepsReported(long todaySteps, Map<String, Long> contributedSteps) {
        PieDataSet dataSet;
        // With zero steps, the chart gets one placeholder entry of value 0 plus centre text
        // instead of per-source slices; steps clear that text.
        if (todaySteps > 0) {
            pieChart.setCenterText("");
            List<PieEntry> entries = new ArrayList<>();
            for (Map.Entry<String, Long> entry : contributedSteps.entrySet()) {
                entries.add(new PieEntry(entry.getValue(), entry.getKey()));
            }
            dataSet = new PieDataSet(entries, "Steps Source");
        } else {
            List<PieEntry> entries = Arrays.asList(new PieEntry(0.0f, "No data available."));
            dataSet = new PieDataSet(entries, "Steps Source");
            pieChart.setCenterText("NO DATA AVAILABLE");
        }
        // Zero decimal places, so a slice worth 1234 steps shows as 1234.
        dataSet.setValueFormatter(new DefaultValueFormatter(0));
        dataSet.setColors(chartColors);
        dataSet.setValueTextSize(12.0f);

        PieData data = new PieData(dataSet);
        data.setValueTextColor(Color.WHITE);
        pieChart.setData(data);
        pieChart.invalidate();

        // Steps animation
        int lastStepCount = arcProgress.getProgress();
        if (lastStepCount != todaySteps) {
            ObjectAnimator animation = ObjectAnimator.ofInt(arcProgress,
                    "progress", lastStepCount, (int) todaySteps);
            animation.setDuration(2000);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
        }
        // Copied into a final local so the posted runnable can read it.
        final long steps = todaySteps;
        // Update the text in steps too
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                todayStepsView.setText(String.valueOf(steps));
            }
        });
    }

    static StepsFragment newInstance() {
        return new StepsFragment();
    }

    public StepsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here and again in onResume so that this fragment, not an older instance, receives
        // step reports.
        GoogleFitManager.getInstance(getContext()).stepCallback = this;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        View view = inflater.inflate(R.layout.fragment_steps, container, false);
        final GoogleFitManager fitManager = GoogleFitManager.getInstance(getContext());

        ImageView helpBtn = view.findViewById(R.id.help_btn);
        helpBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new HelpFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });

        ImageView settingsBtn = view.findViewById(R.id.setting_btn);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new SettingsFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });

        // The views start from the manager's last known count and the stored coin total, and the
        // arc's maximum is the stored step goal, so the screen shows values before the first
        // report.
        todayStepsView = view.findViewById(R.id.today_steps_number);
        todayStepsView.setText(String.valueOf(fitManager.stepCount));
        totalCoinsView = view.findViewById(R.id.total_coins_number);
        totalCoinsView.setText(Utils.formatCoins(
                CoinBalanceStore.getInstance(getContext()).getTotalCoins(), 1));

        arcProgress = view.findViewById(R.id.arc_progress);
        arcProgress.setProgress((int) fitManager.stepCount);
        arcProgress.setMax(
                CoinBalanceStore.getInstance(getContext()).getStepGoal());

        pieChart = view.findViewById(R.id.pie_chart);
        pieChart.setEntryLabelTextSize(13f);
        // The chart is display-only: no hole, description, legend or touch, with 10 units of extra
        // space above and below.
        pieChart.setDrawHoleEnabled(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.getLegend().setEnabled(false);
        pieChart.setTouchEnabled(false);
        pieChart.setExtraOffsets(0.0f, 10.0f, 0.0f, 10.0f);

        refreshLayout = view.findViewById(R.id.swipe_refresh_layout_step);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshSteps();
                // The spinner is switched off after 10 seconds whether or not the refresh has
                // finished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Don't stay too long
                        refreshLayout.setRefreshing(false);
                    }
                }, 10000);
            }
        });

        ImageView machine = view.findViewById(R.id.machine);
        final AnimationDrawable machineAnimation = (AnimationDrawable) machine.getBackground();
        machineAnimation.start();

        View rewardsBtn = view.findViewById(R.id.reward_btn);
        rewardsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike help and settings, which replace the whole content area, rewards replace
                // only fragment_container and slide in from the right, with the same pair of
                // animations used on pop.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, android.R.anim.slide_out_right,
                                R.anim.slide_in_right, android.R.anim.slide_out_right)
                        .replace(R.id.fragment_container, RewardsFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared on destroy so the manager no longer calls into a destroyed fragment, unless a
        // newer fragment (a recreated activity's) has taken its place.
        GoogleFitManager fitManager = GoogleFitManager.getInstance(getContext());
        if (fitManager.stepCallback == this) {
            fitManager.stepCallback = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removed here because it is registered in onViewCreated, which ties the pair to the
        // view's lifetime rather than the fragment's.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        GoogleFitManager.getInstance(getContext()).stepCallback = this;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                updateReceiver,
                new IntentFilter("com.priteren.google.ffwallet.TC_UPDATED")
        );
        // Starts a step fetch as soon as the view exists; the result then arrives through
        // onStepsReported.
        refreshSteps();
    }
}
