/*
 * Attaches a TextWatcher to an EditText that rewrites the text as it is typed. It cuts input to
 * two decimals, replaces amounts above maxMoney with maxMoney, prefixes a lone "." with "0", and
 * keeps only the "0" when a leading zero is followed by anything but a point. Each correction
 * calls setText, which fires onTextChanged again on the new text, and moves the cursor to the end.
 */
package com.dorvodex.group.model;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 限制金额输入：最多两位小数，且不超过上限
 */

public class MoneyTextLimiter {

    public static void addMoneyLimit(final EditText editText, float maxMoney) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains(".")) {
                    // This counts the digits after the point: "12.345" has its point at index 2,
                    // and 6 - 1 - 2 = 3 > 2, so it is cut to "12.34".
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
                        editText.setText(s);
                        editText.setSelection(s.length());
                    }
                    // The cap is only checked once at least two digits precede the point, and both
                    // sides are scaled by 100 before comparing.
                    if (s.toString().indexOf(".") > 1) {
                        float cash = Float.valueOf(s.toString().trim());
                        if (cash*100 > maxMoney*100 && s.length() > 2) {
                            editText.setText(maxMoney + "");
                            editText.setSelection(String.valueOf(maxMoney).length());
                        }
                    }
                } else {
                    // 不存在小数点时，根据字符串长度判断是否需要限制输入
                    if (s.length() == 2) {
                        // A two-digit whole number is compared as an integer. With maxMoney 50,
                        // typing "60" resets the text to "50.0", because concatenating a float
                        // produces that form.
                        if (Integer.valueOf(s.toString().trim().substring(0, 2)) > maxMoney) {
                            //将输入字符串判断，是否大于我们的最高限额。

                            editText.setText(maxMoney + "");
                            editText.setSelection(String.valueOf(maxMoney).length());
                        }
                    } else if (s.length() > 2 && Float.valueOf(s.toString().trim()) > maxMoney) {
                        // Longer whole numbers are parsed as a float and compared against the cap
                        // directly.
                        editText.setText(maxMoney + "");
                        editText.setSelection(String.valueOf(maxMoney).length());
                    }
                }
                if (s.toString().trim().equals(".")) {
                    //以小数点开头时前面补0
                    s = "0" + s;
                    editText.setText(s);
                    // The cursor is placed after "0.", at position 2, so the user can type the
                    // fractional digits next.
                    editText.setSelection(2);
                }

                // "05" is cut back to "0", while "0.5" passes because its second character is the
                // point.
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        editText.setText(s.subSequence(0, 1));
                        editText.setSelection(1);

                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
