package by.evmetia.tsd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import by.evmetia.tsd.data.database.DB;
import by.evmetia.tsd.data.database.dao.VopDao;
import by.evmetia.tsd.data.database.entity.VopEntity;
import by.evmetia.tsd.ui.vop.VopActivity;
import by.evmetia.tsd.ui.vop.VopListActivity;
import by.evmetia.tsd.global.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void vop() {
        DB db = DB.getInstance(App.instance);
        db.open("tsd");
        db.createDatabase();
        VopListActivity list = Robolectric.buildActivity(VopListActivity.class).setup().get();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        Intent i = shadowOf(list).getNextStartedActivity();
        VopActivity vop = Robolectric.buildActivity(VopActivity.class, i).setup().visible().get();
        ((android.widget.EditText) vop.findViewById(R.id.editVop)).setText("01");
        ((android.widget.EditText) vop.findViewById(R.id.editName)).setText("Приход");
        ((com.google.android.material.tabs.TabLayout) vop.findViewById(R.id.tabLayout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = vop.findViewById(R.id.lvFlags);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        System.out.println("children " + rv.getChildCount());
        ((SwitchCompat) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.on)).performClick();
        ((SwitchCompat) rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.on)).performClick();
        vop.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        assertTrue(vop.isFinishing());
        VopEntity e = new VopDao().getEntityByVop("01");
        System.out.println("flags " + e.flags + " json " + e.preferencesJSON);
        assertTrue(e.preferences.groupItems);
        assertTrue(e.preferences.onlineGoodsRequest);
    }
}
