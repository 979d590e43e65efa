/*
 * Replaces a chosen view inside a login screen with a generated "register" text link. Tapping the
 * link opens the WeChat register guide screen, passing along a logo resource. attach must run
 * first. It finds the target view, swaps a new TextView into the same slot of its parent, and
 * keeps the extra click listener that onClick calls after starting the screen.
 */
package com.dortefen.loginsdk.login;

import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;

import com.dortefen.loginsdk.R;
import com.dortefen.loginsdk.abroad.WeiXinRegisterGuideActivity;

public class RegisterGuideEntry implements View.OnClickListener {

    /**
     * Passed to the guide screen as an intent extra. It stays -1 only if the constructor is given
     * -1.
     */
    private int logoRes = -1;
    private View.OnClickListener clickListener;

    public RegisterGuideEntry(int logoRes) {
        this.logoRes = logoRes;
    }

    /**
     * Returns without any change if the root is not a ViewGroup or the id is not found. The new
     * view takes the removed view's index, so its position among the siblings is kept.
     */
    public void attach(View rootView, @IdRes int registerTvId, View.OnClickListener clickListener) {
        if (rootView == null || !(rootView instanceof ViewGroup)) {
            return;
        }
        View authTypeSwitcherView = rootView.findViewById(registerTvId);
        if (authTypeSwitcherView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) authTypeSwitcherView.getParent();
        int index = parent.indexOfChild(authTypeSwitcherView);
        parent.removeView(authTypeSwitcherView);
        TextView switcher = addRegisterView(parent, index);
        switcher.setOnClickListener(this);
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        // The view is disabled while the screen is started and the extra listener runs, then
        // enabled again at the end of the same call.
        v.setEnabled(false);

        Intent intent = new Intent(v.getContext(), WeiXinRegisterGuideActivity.class);
        intent.putExtra("com.dortefen:loginsdk:logo_res", logoRes);
        v.getContext().startActivity(intent);
        if (clickListener != null) {
            clickListener.onClick(v);
        }

        v.setEnabled(true);
    }

    /**
     * Only a LinearLayout parent is accepted; any other parent throws. The margins are converted
     * from dp and truncated: at density 2.0, 23 dp gives 46 px and 37 dp gives 74 px.
     */
    private TextView addRegisterView(ViewGroup parent, int index) {
        TextView tv = new TextView(parent.getContext());
        if (parent instanceof LinearLayout) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.gravity = Gravity.RIGHT;
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, parent.getResources().getDisplayMetrics());
            params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 37, parent.getResources().getDisplayMetrics());
            tv.setText(R.string.loginsdk_abroad_register);
            tv.setTextColor(0xff333333);
            tv.setTextSize(14);
            parent.addView(tv, index, params);
            return tv;
        } else {
            throw new IllegalStateException("Only support LinearLayout");
        }
    }
}
