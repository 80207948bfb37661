package com.ixlerel.dev17782.app801295;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoScratch {
    @Test
    public void explore() throws Exception {
        ServiceHost host = new ServiceHost();
        Shoutcastradio_1593001084_5cebccdeef screen = Robolectric.buildActivity(Shoutcastradio_1593001084_5cebccdeef.class).setup().get();
        host.settle();
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recycler);
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        System.out.println("longclick " + row.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("dialog " + d + " " + (d == null ? "" : d.getClass()));
        if (d instanceof android.app.AlertDialog) {
            android.widget.ListView lv = ((android.app.AlertDialog) d).getListView();
            System.out.println("items " + lv.getCount() + " " + lv.getAdapter().getItem(0));
            shadowOf(lv).performItemClick(0);
            shadowOf(Looper.getMainLooper()).idle();
            host.settle();
            Dialog d2 = ShadowDialog.getLatestDialog();
            System.out.println("dialog2 " + d2 + " showing " + d2.isShowing());
            TextViewDump.dump(d2.getWindow().getDecorView());
        }
    }
}

class TextViewDump {
    static void dump(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof android.widget.TextView) System.out.println("TEXT: " + ((android.widget.TextView) v).getText());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i));
    }
}
