package gr.gartevio.minibot.preview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsOnHome() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = (WebView) ((FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    assertEquals("https://mbot.example/bot/", shadowOf(web).getLastLoadedUrl());
    assertEquals(R.style.Theme_MiniBot, (int) ReflectionHelpers.callInstanceMethod(activity, "getThemeResId"));
    assertEquals("MiniBot", activity.getString(R.string.app_name));
    assertEquals(0xFF009688, activity.getColor(R.color.teal));
  }
}
