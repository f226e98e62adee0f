/*
 * Small helpers for phone number strings and edit fields: keeping only digits, taking the last
 * eight digits, and reversing them.
 */
package com.lanlera.callblocker;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.widget.EditText;

public class PhoneNumbers {

  public static String normalizeDigits(String input) {
    // Null or empty input is returned unchanged. Any other input keeps only the characters
    // Character.isDigit accepts, so "(012) 345-67" gives "01234567".
    if (TextUtils.isEmpty(input)) return input;
    String number = "";
    for (int i = 0; i < input.length(); i++) {
      char c = input.charAt(i);
      if (Character.isDigit(c)) {
        number += c;
      }
    }
    return number;
  }

  public static void moveCursorToEnd(EditText edit) {
    if (edit == null) return;
    Editable etext = edit.getText();
    if (TextUtils.isEmpty(etext)) return;
    if (etext instanceof Spannable) {
      Selection.setSelection(etext, etext.length());
    }
  }

  public static String last8Digits(String number) {
    String rawNumber = normalizeDigits(number);
    // For example, "+1 555 123 4567" gives the digits 15551234567, and the last eight of those are
    // 51234567.
    if (rawNumber != null && rawNumber.length() > 8) {
      int len = rawNumber.length();
      return rawNumber.substring(len - 8, len);
    }
    return rawNumber;
  }

  public static String last8DigitsReversed(String number) {
    // For example, 12345678 comes back as 87654321.
    if (TextUtils.isEmpty(number)) return "";
    StringBuffer buffer = new StringBuffer(last8Digits(number));
    return buffer.reverse().toString();
  }
}
