/*
 * Builds one text field and a confirm button in a vertical layout, all in code.
 */
package com.valmevio.collegernimpl.kit.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Started for a result by ResultManager.getResult: the text entered goes back as the "result"
 * extra with RESULT_OK.
 */
public class ResultActivity extends Activity {

    public static final String EXTRA_RESULT = "result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(this);
        input.setHint("结果");
        root.addView(input);
        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The text is read when the button is tapped, so an empty field returns an empty
                // string, not null. Leaving with the back key skips setResult, and the caller then
                // gets RESULT_CANCELED with no data.
                data.putExtra(EXTRA_RESULT, input.getText().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        root.addView(ok);
        setContentView(root);
    }
}
