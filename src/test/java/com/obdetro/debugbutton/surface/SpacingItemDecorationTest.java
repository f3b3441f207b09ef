/*
 * Lays out a vertical list of two rows, each 20 pixels high, in a 100 by 100 area with a red
 * divider. It draws only the decoration onto a bitmap and samples one pixel inside the gap below
 * each row. Robolectric supplies the activity whose context the views and the decoration use.
 */
package com.obdetro.debugbutton.surface;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpacingItemDecorationTest {

    @Test
    public void aVerticalListsDividerFillsTheGapBelowEachItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The arguments are the vertical orientation, a size of 4 and the divider color; the
        // 20..24 gap checked below shows the size is taken in pixels here.
        SpacingItemDecoration divider = new SpacingItemDecoration(activity, LinearLayoutManager.VERTICAL, 4, Color.RED);
        list.addItemDecoration(divider);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = new View(parent.getContext());
                // Each row has a fixed height of 20, which fixes the row positions that the pixel
                // checks depend on.
                item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));
                return new RecyclerView.ViewHolder(item) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        // Measuring and laying out with exact sizes places both children, and onDraw works from
        // those laid-out children.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 100);

        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        divider.onDraw(new Canvas(drawn), list, new RecyclerView.State());
        // the first item is 0..20, the gap 20..24, the second item from 24
        assertEquals(Color.RED, drawn.getPixel(50, 22));
        // The second row spans 24..44, so the gap below it is 44..48, and y 46 falls inside it.
        assertEquals(Color.RED, drawn.getPixel(50, 46));
    }
}
