/*
 * Renders a tip message as a single TextView whose text can carry coloured, bold and tappable
 * parts. On the first bind, the message text becomes a SpannableStringBuilder that is cached on
 * the message, and later binds reuse it. Format spans already in the text become a colour span, an
 * optional bold span and a click span. Tapping a click span opens the browser activity with that
 * span's URL.
 */
package com.android.gmacs.chat.view.card;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.utils.GmacsUiUtil;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMTipMsg;
import com.common.gmacs.msg.format.Format;

public class IMTipMsgView extends IMMessageView {

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parent, int viewType) {
        view = inflater.inflate(R.layout.gmacs_adapter_msg_content_tip, parent, false);
        ((TextView)view).setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    @Override
    public void setDataForView(IMMessage msg) {
        super.setDataForView(msg);
        IMTipMsg tipMsg = (IMTipMsg)imMessage;
        // The built text is cached on the message itself. A recycled view showing the same message
        // skips conversion, so spans are not stacked again on each bind.
        if(tipMsg.spannableString == null){
            if(tipMsg.mText instanceof SpannableStringBuilder){
                // The message's own builder is reused, and the spans are added to it in place
                // rather than to a copy.
                tipMsg.spannableString = (SpannableStringBuilder)tipMsg.mText;
                applyFormatSpans(tipMsg.spannableString);
            }else{
                // Plain text is wrapped as is, with no Format conversion.
                tipMsg.spannableString = new SpannableStringBuilder(tipMsg.mText);
            }
        }
        ((TextView)view).setText(tipMsg.spannableString);
    }

    private void applyFormatSpans(Spannable text){
        int textLen = text.length();
        Format[] formats = text.getSpans(0, textLen, Format.class);
        if(formats!=null){
            for(Format format : formats){
                int start = text.getSpanStart(format);
                int end = text.getSpanEnd(format);
                // format.color is expected without the leading hash; for example, "FF8800" becomes
                // "#FF8800". Color.parseColor throws IllegalArgumentException on text it cannot
                // parse.
                text.setSpan(new ForegroundColorSpan(Color.parseColor("#" + format.color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (format.isBold){
                    text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                text.setSpan(new RichFormatClickSpan(format.url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static class RichFormatClickSpan extends ClickableSpan {
        String url;

        RichFormatClickSpan(String url){
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            Bundle bundle = new Bundle();
            bundle.putString("extra_url",url);
            bundle.putString("extra_title", widget.getResources().getString(R.string.webview_title));
            GmacsUiUtil.startBrowserActivity(widget.getContext(),bundle);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }
}
