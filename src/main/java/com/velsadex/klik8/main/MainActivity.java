/*
 * Runs the main screen, where tapping the rain view starts a rain animation that grows the vine
 * and counts toward a daily quota of time slots held in Configs. A three-value state field gates
 * input: it stays INIT until the vine reports ready, becomes RAINING during a rain, and returns to
 * IDLE when the rain ends. Every button handler does nothing unless the state is IDLE. The today
 * counter is redrawn on create, on resume, after each rain and when an update broadcast arrives.
 * The broadcast receiver is registered only while the activity is resumed.
 */
package com.velsadex.klik8.main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velsadex.klik8.Configs;
import com.velsadex.klik8.R;
import com.velsadex.klik8.service.MainService;
import com.velsadex.klik8.settings.SettingsActivity;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.account.SAccountActivity;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.SBonusView;
import com.velsadex.slib.widget.SImageButton;
import com.velsadex.slib.widget.STotalScoreView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MainActivity extends SActivityBase {
  private enum STATE {
    INIT, IDLE, RAINING
  }

  private SpeechBubble speechBubble;
  private SImageButton shareButton, settingsButton, accountButton;
  private SShare shareHelper;
  private RainView rainView;
  private VineView vineView;
  private UpdateReceiver updateReceiver;

  private STATE state = STATE.INIT;

  /**
   * Builds the day key that updateTodayCount compares with Configs.getCurrentDay to detect a new
   * day. The key is formatted with Locale.US so its digits do not depend on the device locale.
   */
  public static String getTodayString() {
    Calendar now = Calendar.getInstance();
    int year = now.get(Calendar.YEAR);
    int month = now.get(Calendar.MONTH);
    int day_of_month = now.get(Calendar.DATE);
    return String.format(Locale.US, "%02d-%02d-%02d", year, month, day_of_month);
  }

  /**
   * Helpers are sized from the display width and the height below the status bar, matching the
   * splash screen's measurement.
   */
  private void initHelpers() {
    Point ss = new Point();
    getWindowManager().getDefaultDisplay().getSize(ss);
    float screen_w = ss.x;
    float screen_h = ss.y - getResources().getDimension(R.dimen.status_bar_height);
    speechBubble = new SpeechBubble(this, screen_w);
    rainView = new RainView(this, screen_w, screen_h);
    vineView = new VineView(this, screen_w, screen_h);
  }

  private void initListeners() {
    rainView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A rain already running, or a vine that has not finished loading, ignores the tap.
        if (state != STATE.IDLE) return;

        boolean is_too_much = false;
        int now_clock = SDateTime.getClock(SDateTime.getEpochTime());
        List<Integer> day_slots = Configs.getDayStartClocks();
        List<Integer> completed = Configs.getCompletedSlots(now_clock);
        // Configs.isNight gives the first guess. The loop below cancels it as soon as any day slot
        // start clock is at or before now.
        boolean is_night = Configs.isNight(now_clock);

        for (Integer slot : day_slots) {
          if (slot <= now_clock) {
            is_night = false;
            break;
          }
        }

        // A rain is refused at night, or when today's count is above the number of slots still
        // open. For example, with 4 slots today, 1 completed and a count of 4, only 3 are open, so
        // 4 > 3 refuses the rain.
        if (is_night || Configs.getTodayCount() > Configs.getTodaySlots().size() - completed.size()) {
          is_too_much = true;
        }

        if (is_too_much) {
          rainView.stop();
          speechBubble.show(getResources().getString(R.string.say_too_much));
        } else {
          // The vine is prepared and the state set to RAINING before the 2500 rain starts, so the
          // other buttons are hidden and locked for the whole animation.
          vineView.prepare();
          clearSpeech();
          state = STATE.RAINING;
          startRaining();
          rainView.start(2500);
        }
      }
    });
    rainView.setRainEndListener(new RainView.RainEndListener() {
      @Override
      public void onRainEnd() {
        // The count is incremented before updateTodayCount so the label already shows this rain.
        // The state is set back to IDLE before onRainEnded restores the buttons.
        vineView.grow();
        Configs.setTodayCount(Configs.getTodayCount() + 1);
        Configs.setLastRainClock(SDateTime.getClock(SDateTime.getEpochTime()));
        updateTodayCount();
        Configs.setLastRainDay(getTodayString());
        state = STATE.IDLE;
        onRainEnded();
      }
    });

    shareButton = findViewById(R.id.sib_share);
    shareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (state != STATE.IDLE) return;

        clearSpeech();
        shareHelper.share(getResources().getString(R.string.share_title),
                getResources().getString(R.string.share_content));
      }
    });

    settingsButton = findViewById(R.id.sib_switch);
    settingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (state != STATE.IDLE) return;

        clearSpeech();
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_settings_fade_in, R.anim.anim_main_fade_out);
      }
    });

    accountButton = findViewById(R.id.sib_account);
    accountButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (state != STATE.IDLE) return;

        clearSpeech();
        SAccountActivity.startActivity(MainActivity.this,
            R.drawable.img_acc_logo, R.string.app_slogan);
      }
    });

    findViewById(R.id.sib_lighting).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (state != STATE.IDLE) return;

        // With lighting enabled, each tap increments the stored lighting count, shows it and grows
        // the vine once. Without lighting, the tap only clears the speech bubble.
        if (Configs.isLightingEnabled()) {
          TextView tvCount = findViewById(R.id.tv_lighting_count);
          int count = Configs.getLightingCount();
          Configs.setLightingCount(++count);
          tvCount.setText(String.valueOf(count));
          vineView.grow();
        }
        clearSpeech();
      }
    });
  }

  private void registerUpdateReceiver() {
    // The receiver object is created lazily and dropped again on unregister, so each resume gets a
    // fresh instance.
    if (updateReceiver == null) {
      updateReceiver = new UpdateReceiver();
    }
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("klik8.action.UPDATE_UI_NOTIFICATION");
    registerReceiver(updateReceiver, intentFilter);
  }

  private void unregisterUpdateReceiver() {
    // The null check keeps a second unregister from reaching unregisterReceiver with a receiver
    // that is no longer registered.
    if (updateReceiver != null) {
      unregisterReceiver(updateReceiver);
      updateReceiver = null;
    }
  }

  /**
   * Hides all four buttons and disables the vine for the duration of a rain. onRainEnded undoes
   * this.
   */
  private void startRaining() {
    shareButton.setVisibility(View.INVISIBLE);
    settingsButton.setVisibility(View.INVISIBLE);
    accountButton.setVisibility(View.INVISIBLE);
    findViewById(R.id.sib_lighting).setVisibility(View.INVISIBLE);
    clearSpeech();
    vineView.setVineEnabled(false);
  }

  private void onRainEnded() {
    shareButton.setVisibility(View.VISIBLE);
    settingsButton.setVisibility(View.VISIBLE);
    // The lighting button and the account button share a spot: only one of them is shown again,
    // depending on the lighting setting.
    if (Configs.isLightingEnabled()) {
      findViewById(R.id.sib_lighting).setVisibility(View.VISIBLE);
    } else {
      accountButton.setVisibility(View.VISIBLE);
    }
    vineView.setVineEnabled(true);
  }

  void updateScore() {
    STotalScoreView scoreTV = findViewById(R.id.tv_score);
    scoreTV.setText(String.valueOf(Configs.getScore()));
  }

  /**
   * Places the bonus label at the given coordinates and labels it with a plus sign, so a bonus of
   * 3 reads "+3". The pitch is half the vine bar height.
   */
  void showBonus(int bonus, float x, float y) {
    SBonusView bonusView = findViewById(R.id.sbv_bonus);
    bonusView.setX(x);
    bonusView.setY(y);
    bonusView.setPitch(getResources().getDimension(R.dimen.item_vine_bar_height) / 2.0f);
    String text = "+" + String.valueOf(bonus);
    bonusView.setText(text);
  }

  void clearSpeech() {
    speechBubble.hide();
  }

  void updateTodayCount() {
    String day = Configs.getCurrentDay();
    String today = getTodayString();
    // On the first call of a new day, the stored day and today's slot list are replaced and the
    // vine is redrawn before the counter is read.
    if (!day.contentEquals(today)) {
      Configs.setCurrentDay(today);
      List<Integer> today_slots = Configs.createSlotsForDay(today);
      Configs.setTodaySlots(today_slots);
      vineView.refresh();
    }
    int grown = Configs.getTodayCount();
    int max = Configs.getTodaySlots().size();
    // The label never shows more grown than slots. A count of 5 with 4 slots displays "4/4", while
    // the stored count stays 5.
    if (grown > max)
      grown = max;
    TextView tvCount = findViewById(R.id.tv_today);
    String s = grown + "/" + max;
    tvCount.setText(s);
  }

  /**
   * Keeps the lighting button and its count label in step with the setting, and shows the account
   * button in their place when lighting is off.
   */
  public void updateLightingButton() {
    TextView tvCount = findViewById(R.id.tv_lighting_count);
    if (Configs.isLightingEnabled()) {
      int count = Configs.getLightingCount();
      findViewById(R.id.sib_lighting).setVisibility(View.VISIBLE);
      tvCount.setText(String.valueOf(count));
      tvCount.setVisibility(View.VISIBLE);
      accountButton.setVisibility(View.INVISIBLE);
    } else {
      accountButton.setVisibility(View.VISIBLE);
      findViewById(R.id.sib_lighting).setVisibility(View.INVISIBLE);
      tvCount.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    allowLaunchAdActivity = false;
    allowAskAccSecurity = true;
    allowAskScoring = true;

    super.onCreate(savedInstanceState);

    permissionList.add(Manifest.permission.INTERNET);
    permissionList.add(Manifest.permission.ACCESS_NETWORK_STATE);

    adLogoResId = R.drawable.img_logo;
    adTextLogoResId = Locale.getDefault().getLanguage().equals("zh") ?
        R.drawable.img_ch_klik8 : R.drawable.img_en_klik8;
    adSloganResId = R.string.app_slogan;
    Configs.setAdLogoResId(adLogoResId);
    Configs.setAdTextLogoResId(adTextLogoResId);
    Configs.setAdSloganResId(adSloganResId);

    setContentView(R.layout.activity_main);

    // Configs is initialised before the helpers are built and before updateScore and
    // updateTodayCount, which read it.
    Configs.init(this);

    shareHelper = new SShare(this);
    initHelpers();
    initListeners();
    updateScore();
    updateTodayCount();

    // The vine ready listener is attached only after 1.5 s. Until it fires, the state stays INIT
    // and every tap is ignored. Once it fires, the listener moves to IDLE, shows the buttons and
    // greets the user.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        vineView.setVineReadyListener(new VineView.VineReadyListener() {
          @Override
          public void onVineReady() {
            state = STATE.IDLE;
            onRainEnded();
            speechBubble.show(getResources().getString(R.string.say_hello));
          }
        });
      }
    }, 1500);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Leaving with Back clears the service's notification. The key event is still passed on, so
      // Back keeps its normal behaviour.
      MainService.clearNotification(this);
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onPause() {
    super.onPause();

    Log.i("MainActivity", "onPause.");
    // The receiver only lives between onResume and onPause, so broadcasts sent while the screen is
    // hidden do not update it. onResume refreshes the counter directly instead.
    unregisterUpdateReceiver();
  }

  @Override
  protected void onResume() {
    super.onResume();

    Log.i("MainActivity", "onResume.");
    registerUpdateReceiver();
    updateTodayCount();
    updateLightingButton();
  }

  private class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The same action string is used in the filter, so this check matches every broadcast the
      // filter lets through.
      if (action.equals("klik8.action.UPDATE_UI_NOTIFICATION")) {
        updateTodayCount();
      }
    }
  }
}
