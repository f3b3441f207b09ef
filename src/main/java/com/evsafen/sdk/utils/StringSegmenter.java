/*
 * Splits a string into consecutive segments tagged TYPE_NON_DIGIT or TYPE_DIGIT, where every digit
 * segment has an even length and an odd leftover digit moves into the following non-digit segment.
 * For example, "ab1234c5" yields (0,"ab"), (1,"1234"), (0,"c5"), and "x123y" yields (0,"x"),
 * (1,"12"), (0,"3y").
 */
package com.evsafen.sdk.utils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class StringSegmenter {
  public static final int TYPE_NON_DIGIT = 0;
  public static final int TYPE_DIGIT = 1;

  /**
   * A digit run is recognised only at its second consecutive digit, so a lone digit never forms
   * one, and because ch starts as a space, index 0 cannot start one either. The final pair is
   * always added, so an empty input returns a single (0,"") and the list is never empty.
   */
  public static List<Pair<Integer, String>> splitDigitSegments(String strOrig) {
    List<Pair<Integer, String>> ret = new ArrayList<>();
    char ch = ' ';
    int start = 0;
    int type = TYPE_NON_DIGIT;
    for (int i = 0; i < strOrig.length(); ++i) {
      char newCh = strOrig.charAt(i);
      if (type == TYPE_NON_DIGIT && Character.isDigit(newCh) && Character.isDigit(ch)) { //开始部分数字
        if ((i-1) > 0) {
          ret.add(new Pair<>(type, strOrig.substring(start, i-1)));
        }
        start = i-1;
        type = TYPE_DIGIT;
      } else if (type == TYPE_DIGIT && !Character.isDigit(newCh)) { //结束部分数字
        // A run of even length is kept whole. For an odd length, the last digit becomes the first
        // character of the next non-digit segment.
        if (((i - start) % 2) == 0) { //偶数
          ret.add(new Pair<>(type, strOrig.substring(start, i)));
          start = i;
        } else {
          ret.add(new Pair<>(type, strOrig.substring(start, i-1)));
          start = i - 1;
        }
        type = TYPE_NON_DIGIT;
      }
      ch = newCh;
    }
    // When an odd run reaches the end of the input, its last digit becomes a one-character
    // non-digit segment: "a123" ends with (1,"12") and then (0,"3").
    if (type == TYPE_DIGIT && ((strOrig.length() - start) % 2) != 0) {
      ret.add(new Pair<>(type, strOrig.substring(start, strOrig.length() - 1)));
      start = strOrig.length() - 1;
      type = TYPE_NON_DIGIT;
    }
    ret.add(new Pair<>(type, strOrig.substring(start)));
    return ret;
  }

}
