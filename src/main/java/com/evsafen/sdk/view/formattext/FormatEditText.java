/*
 * React Native text input view that stores the settings for a grouped-digit field: the separator,
 * the group sizes, the length limit and the watcher that reformats the text.
 * TextInputFormatManager writes these values as props arrive. At the end of each update it copies
 * them into the watcher, so the view only stores them and applies nothing itself.
 */
package com.evsafen.sdk.view.formattext;

import android.content.Context;
import android.text.TextWatcher;

import com.facebook.react.views.textinput.ReactEditText;

import java.util.List;

public class FormatEditText extends ReactEditText {
    private String mSeparator = " ";
    /**
     * -1 means no limit, and the watcher then never clamps the cursor.
     */
    private int mMaxLength = -1;
    private List<Integer> mFormatNumberList;
    private TextWatcher mTextWatcher;


    public FormatEditText(Context context) {
        super(context);
    }

    @Override
    public String toString() {
        return "ReactEditTextFormat{" +
                "mSeparator='" + mSeparator + '\'' +
                ", mFormatNumberList=" + mFormatNumberList +
                '}';
    }

    public int getMaxLength() {
        return mMaxLength;
    }

    public void setMaxLength(int maxLength) {
        this.mMaxLength = maxLength;
    }

    public TextWatcher getTextWatcher() {
        return mTextWatcher;
    }

    public void setTextWatcher(TextWatcher textWatcher) {
        this.mTextWatcher = textWatcher;
    }

    public String getSeparator() {
        return mSeparator;
    }

    public void setSeparator(String separator) {
        this.mSeparator = separator;
    }

    public List<Integer> getFormatNumberList() {
        return mFormatNumberList;
    }

    public void setFormatNumberList(List<Integer> formatNumberList) {
        this.mFormatNumberList = formatNumberList;
    }

}
