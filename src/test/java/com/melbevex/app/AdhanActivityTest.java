/*
 * Robolectric tests of the adhan screen. open builds AdhanActivity with a prayer-name extra, and
 * textViews and texts walk the view tree, so the checks can look for strings without depending on
 * the layout. Animation frames are paused, so the photo fades move only when AdhanTest.passSeconds
 * advances the main looper.
 */
package com.melbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/** The adhan screen's photo, Arabic clock and texts. */
@RunWith(RobolectricTestRunner.class)
public class AdhanActivityTest {
  @Before
  public void setUp() {
    // Frames do not move the clock by themselves; the test moves it.
    ShadowChoreographer.setPaused(true);
  }

  private static AdhanActivity open(String name) {
    Intent i = new Intent(RuntimeEnvironment.getApplication(), AdhanActivity.class).putExtra("name", name);
    // setup() takes the activity through create, start and resume, so its views exist before they
    // are queried.
    return Robolectric.buildActivity(AdhanActivity.class, i).setup().get();
  }

  /**
   * Walks depth-first, adding the parent before its children; any TextView subclass, a Button for
   * example, is collected too.
   */
  static List<TextView> textViews(View v) {
    List<TextView> out = new ArrayList<>();
    if (v instanceof TextView) out.add((TextView) v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(textViews(((ViewGroup) v).getChildAt(i)));
    }
    return out;
  }

  static List<String> texts(View v) {
    List<String> out = new ArrayList<>();
    for (TextView t : textViews(v)) out.add(t.getText().toString());
    return out;
  }

  @Test
  public void showsThePrayersPhotoTheArabicClockAndTextsThenRotatesThePhoto() {
    AdhanActivity a = open("الظهر");
    // The root FrameLayout is the first child of the content view; its children 0 and 1 are the
    // two stacked photos, with the top one fully opaque at first.
    FrameLayout root = (FrameLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    ImageView top = (ImageView) root.getChildAt(0), under = (ImageView) root.getChildAt(1);
    assertTrue(top.getDrawable() instanceof BitmapDrawable);
    assertTrue(under.getDrawable() instanceof BitmapDrawable);
    assertEquals(1f, top.getAlpha(), 0f);
    assertEquals(0f, under.getAlpha(), 0f);
    List<String> t = texts(root);
    assertTrue(t.contains("المؤذن"));
    assertTrue(t.contains("حان الآن أذان الظهر"));
    assertTrue(t.contains("إيقاف الأذان"));
    // The clock line must use Arabic-Indic digits and end in ص or م, for example "الساعة الآن ٤:٢٧
    // م".
    assertTrue(t.stream().anyMatch(s -> s.matches("الساعة الآن [٠-٩]+:[٠-٩]{2} [صم]")));

    // The first photo stays 9 s, then fades for 2.6 s under the next one.
    AdhanTest.passSeconds(12);
    // Twelve seconds is more than 9 + 2.6 = 11.6 s, so the crossfade has finished and the two
    // alphas have swapped.
    assertEquals(0f, top.getAlpha(), 0f);
    assertEquals(1f, under.getAlpha(), 0f);
  }

  @Test
  public void onlyAnUnknownPrayerAdvancesTheStoredPhotoRotation() {
    android.content.SharedPreferences sp =
        RuntimeEnvironment.getApplication().getSharedPreferences("adhan_screen", Context.MODE_PRIVATE);
    // A known prayer name leaves bg_idx at 0; the empty name and an unlisted name each advance it,
    // 0 → 1 → 2.
    open("الفجر");
    assertEquals(0, sp.getInt("bg_idx", 0));
    open("");
    open("صلاة الجمعة");
    assertEquals(2, sp.getInt("bg_idx", 0));
  }
}
