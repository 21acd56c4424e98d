/*
 * Shows a splash screen with the Chinese or the English logo block, chosen by the device language,
 * and sizes that block as a share of the usable screen height. It sets the next activity and
 * version label fields before calling the base onCreate, then starts MainService half a second
 * later.
 */
package com.velsadex.klik8;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.velsadex.klik8.main.MainActivity;
import com.velsadex.klik8.service.MainService;
import com.velsadex.slib.activity.SStartupActivityBase;

import java.util.Locale;

public class StartupActivity extends SStartupActivityBase {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    nextActivityClass = MainActivity.class;
    versionTextViewId = R.id.tv_ver;

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_startup);

    Point ss = new Point();
    getWindowManager().getDefaultDisplay().getSize(ss);
    // Usable height is the display height minus the status bar dimension; every margin and height
    // below is a fraction of it.
    float screen_h = ss.y - getResources().getDimension(R.dimen.status_bar_height);
    RelativeLayout layout;
    RelativeLayout.LayoutParams lp;
    boolean isChinese = Locale.getDefault().getLanguage().equals("zh");
    // For a usable height of 1000 px, the Chinese block gets a 120 px top margin and 660 px
    // height, and the English block gets 210 px and 360 px.
    if (isChinese) {
      layout = findViewById(R.id.lay_startup_zh);
      layout.setVisibility(View.VISIBLE);
      lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
      lp.setMargins(0, (int) (screen_h * 0.12), 0, 0);
      lp.height = (int) (screen_h * 0.66);
    } else {
      layout = findViewById(R.id.lay_startup_en);
      layout.setVisibility(View.VISIBLE);
      lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
      lp.setMargins(0, (int) (screen_h * 0.21), 0, 0);
      lp.height = (int) (screen_h * 0.36);
    }
    // The modified params are set back on the view so the new margin and height take effect.
    layout.setLayoutParams(lp);

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        Intent intent = new Intent(StartupActivity.this, MainService.class);
        startService(intent);
      }
    }, 500);
  }
}
