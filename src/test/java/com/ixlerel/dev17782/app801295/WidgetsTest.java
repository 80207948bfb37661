/*
 * Exercises the app's custom widgets under Robolectric. It checks SelectiveDividerItemDecoration
 * on the real radio list and on a horizontal DetachingRecyclerView, SlidingPanel hiding at the end
 * of its animation and keeping that through saved state, and Glide finding GlideConfiguration
 * through the manifest. The divider tests swap the decoration's drawable, by reflection, for
 * Divider, a 5 x 3 drawable that records its bounds. That lets the expected rectangles and offsets
 * be computed from row positions and the material_padding dimension.
 */
package com.ixlerel.dev17782.app801295;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /** A 5 x 3 divider that records its bounds. */
    static class Divider extends ColorDrawable {
        /**
         * getBounds returns the drawable's own Rect, which later setBounds calls change, so each
         * draw stores a copy.
         */
        final List<Rect> drawn = new ArrayList<>();
        @Override public int getIntrinsicWidth() { return 5; }
        @Override public int getIntrinsicHeight() { return 3; }
        @Override public void draw(Canvas canvas) { drawn.add(new Rect(getBounds())); }
    }

    static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Dividable {
        Row(View view) { super(view); }
        /**
         * Every row asks for a divider, so each gap between rows must get one.
         */
        @Override public boolean isDividerEnabled() { return true; }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The padding, in pixels, that the decoration adds around each divider; expected offsets are
     * written in terms of it.
     */
    private final int pad = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);

    /** Lays the list out with a recording divider and draws its dividers. */
    private static Divider draw(RecyclerView list, SelectiveDividerItemDecoration decoration) {
        Divider divider = new Divider();
        // Sets the private divider field before the idle, so the layout pass uses the 5 x 3 size;
        // the clear keeps only bounds drawn by the onDraw call below.
        ReflectionHelpers.setField(decoration, "divider", divider);
        shadowOf(Looper.getMainLooper()).idle();
        divider.drawn.clear();
        decoration.onDraw(new Canvas(), list, null);
        return divider;
    }

    @Test
    public void radioListDrawsDividersBetweenDividedRows() {
        ServiceHost host = new ServiceHost();
        Activity screen = Robolectric.buildActivity(Shoutcastradio_1593001084_5cebccdeef.class).setup().get();
        host.settle();
        RecyclerView list = screen.findViewById(R.id.recycler);
        SelectiveDividerItemDecoration decoration = (SelectiveDividerItemDecoration) list.getItemDecorationAt(0);
        Divider divider = draw(list, decoration);
        List<Rect> expected = new ArrayList<>();
        Rect offsets = new Rect();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            decoration.getItemOffsets(offsets, row, list, null);
            // The first row never gets a top offset.
            if (i == 0) {
                assertEquals(0, offsets.top);
            } else if (((SelectiveDividerItemDecoration.Dividable) list.getChildViewHolder(row)).isDividerEnabled()) {
                // A divided row expects a 3 px strip ending at its top and spanning the list's
                // width. Its top offset is 3 + pad, plus another pad for the second child, so a
                // pad of p gives 3 + 2p for that row and 3 + p after it.
                expected.add(new Rect(0, row.getTop() - 3, list.getWidth(), row.getTop()));
                assertEquals(3 + pad + (i == 1 ? pad : 0), offsets.top);
            }
        }
        // Guards against the loop passing with no divided row at all.
        assertFalse(expected.isEmpty());
        assertEquals(expected, divider.drawn);
    }

    @Test
    public void horizontalDividersAreAsWideAsTheDrawableAndADetachedListDropsItsAdapter() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // Three 50 x 50 rows laid out horizontally, with one shared Row type that always enables
        // dividers.
        list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(new RecyclerView.Adapter<Row>() {
            @Override public int getItemCount() { return 3; }
            @Override public void onBindViewHolder(Row holder, int position) { }
            @Override public Row onCreateViewHolder(ViewGroup parent, int type) {
                View view = new View(activity);
                view.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
                return new Row(view);
            }
        });
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, 0);
        list.addItemDecoration(decoration);
        activity.setContentView(list);
        Divider divider = draw(list, decoration);
        // Three rows give two gaps, and in a horizontal list each divider takes the drawable's
        // intrinsic width of 5.
        assertEquals(2, divider.drawn.size());
        for (Rect bounds : divider.drawn) {
            assertEquals(5, bounds.width());
        }
        Rect offsets = new Rect();
        decoration.getItemOffsets(offsets, list.getChildAt(2), list, null);
        // For the third child the divider width and a pad go on the left, a pad on the right, and
        // nothing above or below.
        assertEquals(new Rect(5 + pad, 0, pad, 0), offsets);

        // Replacing the content view detaches the list, and detaching must clear its adapter.
        activity.setContentView(new View(activity));
        assertNull(list.getAdapter());
    }

    @Test
    public void slidingPanelHidesWhenItsAnimationEndsAndKeepsItsVisibility() {
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "120").build());
        // Called by reflection because the panel is built in code, not inflated; this is where the
        // 120 ms slide is set up.
        ReflectionHelpers.callInstanceMethod(panel, "onFinishInflate");
        Animation slide = panel.getAnimation();
        slide.setStartTime(0);
        // Sampling at 121 ms is past the 120 ms end, so the animation finishes and the panel must
        // be GONE.
        slide.getTransformation(121, new Transformation());
        assertEquals(View.GONE, panel.getVisibility());

        SparseArray<Parcelable> saved = new SparseArray<>();
        // Hierarchy state is keyed by view id, so both panels use id 7.
        panel.setId(7);
        panel.saveHierarchyState(saved);
        Parcel parcel = Parcel.obtain();
        // Writing the state to a Parcel and reading it back through CREATOR checks that visibility
        // survives the parcel form, not just the in-memory object.
        saved.get(7).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        saved.put(7, SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));
        SlidingPanel restored = new SlidingPanel(activity, null);
        restored.setId(7);
        restored.restoreHierarchyState(saved);
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void glideFindsTheConfigurationThroughTheManifest() {
        // ManifestParser builds the modules declared in the manifest's meta-data; exactly one must
        // be found, and applying its options must set the ARGB_8888 decode format.
        List<GlideModule> modules = new ManifestParser(activity).parse();
        GlideBuilder builder = new GlideBuilder(activity);
        ((GlideConfiguration) modules.get(0)).applyOptions(activity, builder);
        assertEquals(1, modules.size());
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(builder, "decodeFormat"));
    }
}
