/*
 * Stores the reader's orientation choice in a private preference file and turns a choice into a
 * concrete orientation and an Android activity orientation. resolve turns AUTO into LANDSCAPE or
 * PORTRAIT from the screen size, and toActivityOrientation maps the result for the activity.
 */
package com.evvorix.reader;

import android.content.Context;
import android.content.pm.ActivityInfo;

/**
 * 阅读器显示方向偏好。
 *
 * <p>{@link #AUTO} 按屏幕宽高自动选择方向，为默认值；
 * {@link #PORTRAIT}/{@link #LANDSCAPE} 为手动选择。
 */
final class ViewPref {
  private static final String FILE = "view";
  private static final String KEY_ORIENTATION = "orientation";
  private static final String KEY_ORIENTATION_SET = "orientation_set";

  static final int AUTO = 0;
  static final int LANDSCAPE = 1;
  static final int PORTRAIT = 2;

  private ViewPref() {}

  static int load(Context c) {
    int o = c.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(KEY_ORIENTATION, AUTO);
    // A stored value outside the three constants loads as AUTO.
    return valid(o) ? o : AUTO;
  }

  static boolean hasUserChoice(Context c) {
    return c.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_ORIENTATION_SET, false);
  }

  static void save(Context c, int o) {
    c.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
        .putInt(KEY_ORIENTATION, valid(o) ? o : AUTO).putBoolean(KEY_ORIENTATION_SET, true).apply();
  }

  static String label(int o) {
    switch (o) {
      case PORTRAIT: return "纵向";
      case LANDSCAPE: return "横向";
      default: return "自动";
    }
  }

  static String describe(int o) {
    switch (o) {
      case PORTRAIT: return "纵向";
      case LANDSCAPE: return "横向";
      default: return "自动";
    }
  }

  /** 宽大于高(且均为正)时取横向，否则纵向。 */
  static int autoFor(int deviceWidth, int deviceHeight) {
    // Example: 1920×1080 gives LANDSCAPE, while 1080×1080 or a zero size gives PORTRAIT.
    return deviceWidth > 0 && deviceHeight > 0 && deviceWidth > deviceHeight ? LANDSCAPE : PORTRAIT;
  }

  /** AUTO 时按屏幕宽高解析，否则返回偏好本身。 */
  static int resolve(int preference, int deviceWidth, int deviceHeight) {
    return preference == AUTO ? autoFor(deviceWidth, deviceHeight) : preference;
  }

  static int toActivityOrientation(int o) {
    switch (o) {
      // The sensor variants let the device turn either way within the chosen orientation.
      case PORTRAIT: return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
      case LANDSCAPE: return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
      default: return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }
  }

  private static boolean valid(int o) {
    return o == AUTO || o == LANDSCAPE || o == PORTRAIT;
  }
}
