/*
 * Provides a React Native text input that regroups digits as the user types, so that [3,3,5] turns
 * 1234567890 into 123 456 7890. Props reach FormatEditText through the setters below.
 * getReactTextInputTextWatcher creates the view's watcher and stores it on the view, and
 * onAfterUpdateTransaction then copies the separator, group sizes and max length from the view
 * into that watcher. FormatTextWatcher records where each edit starts in beforeTextChanged. In
 * afterTextChanged it rebuilds the text from its digits, writes it back if it changed, and moves
 * the cursor past the same number of digits.
 */
package com.evsafen.sdk.view.formattext;

import android.text.Editable;
import android.text.TextWatcher;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.modules.core.JavascriptException;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.textinput.ReactEditText;
import com.facebook.react.views.textinput.ReactTextInputManager;
import com.evsafen.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * @Description:格式化输入框，输入扫描的时候可以间隔空格，输入局限于1234数字
 * @Usable:：例如：setFormatNumber = [3,3,5]就是前三位用空格隔开，接着三位用空格隔开，最后五位
 * 例如输入1234567890格式化为 123 456 7890
 *
 * <ai_open>
 * <component name="TextInputFormat">
 * <props>
 * <prop name="formatNumber">格式整形数组，比如[3,3,5] </prop>
 * <prop name="separator">分隔符,默认空格 </prop>
 * </props>
 *
 */
public class TextInputFormatManager extends ReactTextInputManager {
    private String TAG = "TextInputFormatManager";

    @Override
    public String getName() {
        return "TextInputFormat";
    }

    @ReactProp(name = "separator")
    public void setSeparator(ReactEditText reactEditText, String separator) {
        FormatEditText formatEditText = (FormatEditText) reactEditText;
        if (null != separator && separator.length() > 0) {
            Logger.d(TAG, "setSeparator = " + separator);
            formatEditText.setSeparator(separator);
        }
    }

    @ReactProp(name = "formatNumber")
    public void setFormatNumber(ReactEditText reactEditText, ReadableArray formatNumber) {
        FormatEditText formatEditText = (FormatEditText) reactEditText;
        if (null != formatNumber && formatNumber.size() > 0) {
            Logger.d(TAG, "ReadableArray -----------------> " + formatNumber.toString());
            List<Integer> list = getList(formatNumber);
            formatEditText.setFormatNumberList(list);
            Logger.d(TAG, "setFormatNumberList = " + list.toString());
        }
    }

    @Override
    public void setMaxLength(ReactEditText view, @Nullable Integer maxLength) {
        super.setMaxLength(view, maxLength);
        FormatEditText formatEditText = (FormatEditText) view;
        if (maxLength == null) {
            formatEditText.setMaxLength(-1);
        } else {
            formatEditText.setMaxLength(maxLength);
        }
    }

    @Override
    protected void onAfterUpdateTransaction(ReactEditText reactEditText) {
        super.onAfterUpdateTransaction(reactEditText);
        FormatEditText formatEditText = (FormatEditText) reactEditText;
        Logger.d(TAG, "onAfterUpdateTransaction = ");
        if (formatEditText.getFormatNumberList() == null) {
            throw new JavascriptException("请配置formatNumber属性");
        }
        if (formatEditText.getTextWatcher() != null) {
            FormatTextWatcher textWatcher = (FormatTextWatcher) formatEditText.getTextWatcher();
            textWatcher.setSeparator2(formatEditText.getSeparator());
            textWatcher.setFormatNumberList(formatEditText.getFormatNumberList());
            textWatcher.setMaxLength2(formatEditText.getMaxLength());
        }
    }

    /**
     * Copies the React array into a Java list in order; a null or empty array gives an empty list.
     */
    private List<Integer> getList(ReadableArray intList) {
        List<Integer> list = new ArrayList<>();
        if (null != intList && intList.size() > 0) {
            for (int i = 0; i < intList.size(); i++) {
                list.add(intList.getInt(i));
            }
        }
        return list;
    }

    @Override
    protected ReactEditText getReactEditText(ThemedReactContext reactContext) {
        return new FormatEditText(reactContext);
    }

    @Override
    protected TextWatcher getReactTextInputTextWatcher(ReactContext reactContext, ReactEditText editText) {
        TextWatcher mTextWatcher = new FormatTextWatcher(reactContext, editText);
        FormatEditText formatEditText = (FormatEditText) editText;
        formatEditText.setTextWatcher(mTextWatcher);
        return mTextWatcher;
    }

    private class FormatTextWatcher extends ReactTextInputTextWatcher {
        /**
         * Edit position and inserted length from the latest beforeTextChanged, read by
         * afterTextChanged.
         */
        private int start = 0, count = 0;
        private String separator = " ";
        private int maxLength = -1;

        private ReactEditText editText;
        private List<Integer> formatNumberList;

        public FormatTextWatcher(ReactContext reactContext, ReactEditText editText) {
            super(reactContext, editText);
            this.editText = editText;
            FormatEditText formatEditText = (FormatEditText) editText;
        }

        public void setMaxLength2(int maxLength) {
            this.maxLength = maxLength;
        }

        public void setFormatNumberList(List<Integer> list) {
            formatNumberList = list;
        }

        public void setSeparator2(String separator) {
            this.separator = separator;
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            super.beforeTextChanged(s, start, count, after);
            this.start = start;
            this.count = after;
            //记录下start和增量
        }

        /**
         * Counts the digits before the edit (start2) and inside the inserted text (count2),
         * reformats, then walks the formatted text until start2 + count2 digits have passed.
         * Example: typing 7 at the end of "123 456" gives "123 4567" with start 7 and count 1, so
         * 6 + 1 = 7 digits. In "123 456 7" the seventh digit ends at index 9, and the cursor goes
         * there. When maxLength is set, the cursor is capped at it.
         */
        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            Logger.d(TAG, "afterTextChanged = ");
            String origin = s.toString();
            StringBuilder sb = new StringBuilder(origin);
            String sub1 = sb.substring(0, start);
            String sub2 = sb.substring(start, start + count);
            int start2  = countDigital(sub1);
            int count2 = countDigital(sub2);

            origin = sb.toString();

            sb = formatText(origin);
            String newStr = sb.toString();

            // 格式化后的文本与原文本不同时回写到输入框
            if (!origin.equals(newStr)) {
                // setText fires this watcher again. That second pass sees text that is already
                // formatted, finds no difference and does not write again.
                this.editText.setText(newStr);
            }

            // 光标放到已输入数字之后的位置
            start2 += count2;
            int currentStart = 0;
            int curActionCount = 0;
            for (int i = 0; i < sb.length() && curActionCount < start2; i++) {
                if (sb.charAt(i) >= '0' && sb.charAt(i) <= '9') {
                    ++curActionCount;
                }
                ++currentStart;
            }
            if (maxLength < 0) {
                this.editText.setSelection(currentStart);
            } else {
                this.editText.setSelection(currentStart > maxLength ? maxLength : currentStart);
            }
        }

        //格式化
        private StringBuilder formatText(String origin) {
            // Keeps only digits and inserts the separator before a digit whenever the current
            // group is full. i counts the digits in the current group and restarts at 1 after a
            // separator. indexNumber stops at the last group size, so extra digits repeat that
            // size: [3,3,5] with 14 digits gives groups of 3, 3 and 5, then another separator and
            // 3 more.
            StringBuilder sb = new StringBuilder("");
            int indexNumber = 0;
            int i = 0;
            for (int index = 0; index < origin.length(); index++) {
                if (origin.charAt(index) >= '0' && origin.charAt(index) <= '9') {//0-9，不能是负数
                    if (i == (int) formatNumberList.get(indexNumber)) {
                        sb.append(separator);
                        sb.append(origin.charAt(index));
                        i = 0;
                        if (indexNumber < formatNumberList.size() - 1) {
                            indexNumber++;
                        }
                    } else {
                        sb.append(origin.charAt(index));
                    }
                    //继续添加数字
                    i++;
                }
            }
            return sb;
        }

        /**
         * Counts ASCII digits 0 to 9 and skips separators and other characters, which lets cursor
         * positions survive regrouping.
         */
        private int countDigital(String str) {
            int count = 0;
            for (int i = 0; i < str.length(); i++) {
                if (str.charAt(i) >= '0' && str.charAt(i) <= '9') {
                    count++;
                }
            }
            return count;
        }

    }


}
