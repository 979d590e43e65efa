/*
 * Fills a TextView with the agreement line: a lead sentence followed by clickable agreement names
 * joined by "&". parseCompact uses the tip type to pick the agreement list from LoginSetting and
 * the lead text from StringResolver. For gateway tips it also adds the carrier's agreement, chosen
 * by the carrier type in the Bundle. It drops null entries and hands the result to initProtocols,
 * which builds the spanned text and enables taps. Errors in the carrier lookup and in text
 * building are logged rather than thrown.
 */
package com.dortefen.loginsdk.utils;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.dortefen.loginsdk.R;
import com.dortefen.loginsdk.config.StringResolver;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.model.ProtocolBean;
import com.dortefen.loginsdk.views.ProtocolSpan;

import java.util.ArrayList;

@Keep
public class LoginProtocolController {

    private static final String TAG = LoginProtocolController.class.getName();

    /**
     * Agreement list categories, turned into strings to serve as keys for
     * LoginSetting.getProtocols. Bind tips use BIND_PROTOCOL; every other tip uses
     * DEFAULT_PROTOCOL.
     */
    public static int DIALOG_PROTOCOL = 1;
    public static int DEFAULT_PROTOCOL = 2;
    public static int BIND_PROTOCOL = 3;
    /**
     * Tip kinds passed to parseCompact. They choose the lead text and whether a carrier agreement
     * is added. They form a separate set from the category ids above, even where the values
     * coincide.
     */
    public static int LOGIN_TIPS = 1;
    public static int REGISTER_TIPS = 2;
    public static int GATEWAY_TIPS = 3;
    public static int PHONE_BIND_TIPS = 4;
    public static int GATEWAY_BIND_TIPS = 5;


    public void parseCompact(Bundle args, TextView protocolView, int tip) {
        if (args == null || protocolView == null) {
            LOGGER.d(TAG, "params == null || protocolView == null");
            return;
        }
        String tipsText = null;
        String gatewayTip = null;

        // getInt returns 0 when the key is absent, which matches no carrier, so only the log line
        // runs and no carrier agreement is added.
        int gatewayType = args.getInt("com.dortefen:loginsdk:gateway_type");
        ArrayList<ProtocolBean> protocols = new ArrayList<>();
        // Phone-bind and gateway-bind tips read the bind list; all other tips, including unknown
        // ones, read the default list.
        if (PHONE_BIND_TIPS == tip || GATEWAY_BIND_TIPS == tip){
            protocols.addAll(LoginSetting.getProtocols(String.valueOf(BIND_PROTOCOL)));
        }else {
            protocols.addAll(LoginSetting.getProtocols(String.valueOf(DEFAULT_PROTOCOL)));
        }

        // A tip outside the five known values leaves tipsText null, so initProtocols only logs and
        // the view is left untouched.
        if (tip == PHONE_BIND_TIPS) {
            tipsText = StringResolver.getString("thirdBindProtocol");
        } else if (tip == REGISTER_TIPS) {
            tipsText = StringResolver.getString("regProtocol");
        } else if (tip == LOGIN_TIPS) {
            tipsText = StringResolver.getString("loginProtocol");
        } else if (tip == GATEWAY_TIPS || tip == GATEWAY_BIND_TIPS) {
            try {
                ArrayList<String> protocolNames = new ArrayList<>();
                ArrayList<String> protocolLinks = new ArrayList<>();

                // gateway type: 2 mobile, 3 unicom, 1 telecom
                if (gatewayType == 2) {
                    protocolNames.add(StringResolver.getString("mobileProtocol"));
                    protocolLinks.add(StringResolver.getString("mobileUrl"));

                } else if (gatewayType == 3) {
                    protocolNames.add(StringResolver.getString("unicomProtocol"));
                    protocolLinks.add(StringResolver.getString("unicomUrl"));

                } else if (gatewayType == 1) {
                    protocolNames.add(StringResolver.getString("telecomProtocol"));
                    protocolLinks.add(StringResolver.getString("teleconUrl"));

                } else {
                    LOGGER.d(TAG,"parseCompact:gatewayType : " + gatewayType);
                }

                // Names and links are added in step, so index i of each array belongs to the same
                // agreement; at most one carrier entry is added.
                String[] protoNames = protocolNames.toArray(new String[0]);
                String[] protoLinks = protocolLinks.toArray(new String[0]);
                for (int index = 0; index < protoNames.length; index++) {
                    ProtocolBean gatewayProtocolBean = new ProtocolBean();
                    gatewayProtocolBean.protocolName = protoNames[index];
                    gatewayProtocolBean.protocolLink = protoLinks[index];
                    protocols.add(gatewayProtocolBean);
                }
                // Gateway bind appends a gateway sentence after the names, while a plain gateway
                // tip reuses the login lead text.
                if (tip == GATEWAY_BIND_TIPS) {
                    tipsText = StringResolver.getString("thirdBindProtocol");
                    gatewayTip = StringResolver.getString("gatewayProtocol");
                } else {
                    tipsText = StringResolver.getString("loginProtocol");
                }

            } catch (Exception e) {
                // The lead text is set last in the try block, so an exception before that point
                // leaves it null, and initProtocols then shows nothing.
                LOGGER.d(TAG,"parseCompact:",e);
            }

        }

        // Null entries from LoginSetting are dropped before the text is built.
        ArrayList<ProtocolBean> tempProtocols = new ArrayList<>();
        for (ProtocolBean protocol :protocols) {
            if (protocol != null){
                tempProtocols.add(protocol);
            }
        }
        try {
            initProtocols(protocolView, tipsText, gatewayTip, tempProtocols);
        } catch (Exception e) {
            LOGGER.d(TAG,"parseCompact",e);
        }
    }

    private void initProtocols(TextView protocolView, String text, String gateway, ArrayList<ProtocolBean> protocols) {
        // Does nothing but log unless there is lead text and at least one agreement; in that case
        // the view keeps its previous visibility and text.
        if (protocolView != null && !TextUtils.isEmpty(text) && protocols != null && protocols.size() > 0) {
            protocolView.setVisibility(View.VISIBLE);

            // A transparent highlight stops the TextView from painting a colored box over a span
            // while it is pressed.
            protocolView.setHighlightColor(protocolView.getResources().getColor(android.R.color.transparent));
            final SpannableStringBuilder builder = new SpannableStringBuilder(text);
            int start;
            int num = protocols.size();
            for (int index = 0; index < num; index++) {
                // The "&" separator depends only on position, so it is added even before an entry
                // that is skipped for an empty name.
                if (index != 0){
                    builder.append("&");
                }
                ProtocolBean protocolBean = protocols.get(index);
                if (protocolBean != null && !TextUtils.isEmpty(protocolBean.protocolName)) {
                    start = builder.length();
                    builder.append(protocolBean.protocolName);
                    ProtocolSpan protocolSpan = new ProtocolSpan(protocolBean,"#333333",true);
                    // The span covers exactly the name just appended, from its start offset to
                    // start plus its length. SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from
                    // spreading onto text appended later.
                    builder.setSpan(protocolSpan, start, start + protocolBean.protocolName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            if (!TextUtils.isEmpty(gateway)){
                // The gateway sentence is appended after all names, with no separator.
                builder.append(gateway);
            }
            builder.append(" ");

            protocolView.setText(builder);
            protocolView.setTextSize(11);
            protocolView.setLinkTextColor(protocolView.getContext().getResources().getColor(R.color.loginsdk_protocol_content_color));
            // LinkMovementMethod routes taps on the text to clickable spans within it.
            protocolView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            LOGGER.d(TAG,"initProtocols:Parmas is null");
        }
    }
}
