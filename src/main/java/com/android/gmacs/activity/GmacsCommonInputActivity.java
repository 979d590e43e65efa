/*
 * Text entry screen that limits its text to maxCount characters and returns the text to the
 * caller. Intent extras give maxCount (default 100), isCanEdit (default false) and the text to
 * prefill; a counter shows length over maxCount. onTextChanged cuts any overflow and keeps the
 * cursor in range, and the right title button hides the keyboard and returns the text under
 * inputTextKey with RESULT_OK.
 */
package com.android.gmacs.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.gmacs.R;

public class GmacsCommonInputActivity extends BaseActivity implements TextWatcher {
    private EditText editText;
    private TextView countView;
    private String text;
    private boolean canEdit;
    private int maxCount = 100;
    /**
     * Extra key under which the finished text is put in the result intent.
     */
    public static String inputTextKey = "inputText";

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        titleBar.titleText.setText("补充评价");
        editText = (EditText) findViewById(R.id.editText);
        countView = (TextView) findViewById(R.id.textCount);

        // Added before the prefill below, so a prefilled text longer than maxCount also passes
        // through onTextChanged; with maxCount 100 a 120-character text is cut to 100.
        editText.addTextChangedListener(this);
        Intent intent = getIntent();
        if (intent != null) {
            maxCount = intent.getIntExtra("maxCount", 100);
            canEdit = intent.getBooleanExtra("isCanEdit", false);
            CharSequence textExtra = intent.getCharSequenceExtra("text");
            text = textExtra == null ? null : textExtra.toString();
            if (!TextUtils.isEmpty(text)) {
                editText.setText(text);
                editText.setSelection(text.length());
            }
        }


        // Set once here because the prefill happened before this line could show its length.
        countView.setText(String.format("%d/%d", editText.getText().length(), maxCount));

        // When editing is off the field only displays text, but the finish button still returns
        // it.
        editText.setFocusable(canEdit);
        titleBar.setRightText("完成");
        titleBar.setRightTextListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // Hides the keyboard before finishing so it does not stay over the calling
                    // screen.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                Intent intent = new Intent();
                intent.putExtra(inputTextKey, editText.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gmacs_common_input);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Editable editable = editText.getText();
        int len = editable.length();

        // Example: with maxCount 100, a paste that makes 105 characters with the cursor at 105
        // cuts the text to its first 100 and moves the cursor to 100.
        if (len > maxCount) {
            int selEndIndex = Selection.getSelectionEnd(editable);
            String str = editable.toString();
            //截取新字符串
            String newStr = str.substring(0, maxCount);
            // setText triggers this method again with length maxCount, which skips the cut and
            // only updates the counter, so there is no loop.
            editText.setText(newStr);
            editable = editText.getText();

            //新字符串的长度
            int newLen = editable.length();
            //旧光标位置超过字符串长度
            if (selEndIndex > newLen) {
                selEndIndex = editable.length();
            }
            //设置新光标所在的位置
            Selection.setSelection(editable, selEndIndex);
        }

        // Reads editable again after any cut so the counter shows the final length.
        countView.setText(String.format("%d/%d", editable.length(), maxCount));
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
