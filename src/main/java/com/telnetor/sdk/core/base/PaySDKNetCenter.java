/*
 * Entry point for all pay-service calls: each method wraps one request type in a MyRequestRunnable
 * and hands it to the inherited execute under the caller's tag. The request object is created and
 * executed only when that runnable's run is invoked. Inside run, a fresh request object is built
 * with the caller's callback and executed with the request id, the tag, the runnable's urlParams
 * and the body params, so no request object is reused between calls. Every method passes null as
 * the url params. The class is a lazily created singleton shared by all callers.
 */
package com.telnetor.sdk.core.base;

import com.telnetor.sdk.core.in.IPaySDKRequest;
import com.telnetor.sdk.core.request.ContractOrder;
import com.telnetor.sdk.core.request.ContractRecharge;
import com.telnetor.sdk.core.request.GetChannelInfo;
import com.telnetor.sdk.core.request.GetEntrustInfo;
import com.telnetor.sdk.core.request.GetGiftInfo;
import com.telnetor.sdk.core.request.GetInfo;
import com.telnetor.sdk.core.request.GetOrder;
import com.telnetor.sdk.core.request.GetRechargeInfo;
import com.telnetor.sdk.core.request.GetTransferAccount;
import com.telnetor.sdk.core.request.Pay;
import com.telnetor.sdk.core.request.QueryEntrust;
import com.telnetor.sdk.core.request.Recharge;
import com.telnetor.sdk.core.request.SendStatisData;
import com.telnetor.sdk.net.MyRequestRunnable;
import com.telnetor.sdk.net.ParamsArrayList;
import com.telnetor.sdk.net.callback.IRequestUICallBack;
import com.telnetor.sdk.net.request.BaseRequestCenter;

public class PaySDKNetCenter extends BaseRequestCenter implements IPaySDKRequest {

    /**
     * Set only by getInstance; the private constructor keeps other code from creating further
     * instances.
     */
    private static PaySDKNetCenter mInstance;

    private PaySDKNetCenter() {
    }

    public static PaySDKNetCenter getInstance() {
        // Double-checked locking: the unsynchronized check skips the lock once the instance
        // exists. The second check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (mInstance == null) {
            synchronized (PaySDKNetCenter.class) {
                if (mInstance == null) {
                    mInstance = new PaySDKNetCenter();
                }
            }
        }
        return mInstance;
    }

    @Override
    public void getInfo(final String requestID, final String tag,
            final ParamsArrayList bodyParams,
            final IRequestUICallBack callback) {
        // The parameters are declared final because the anonymous runnable captures them for use
        // in run.
        execute(tag, new MyRequestRunnable(requestID, tag, null, bodyParams, callback) {
            @Override
            public void run() {
                GetInfo getInfo = new GetInfo(callback);
                // urlParams resolves to the MyRequestRunnable member, since this method declares
                // no local or parameter of that name.
                getInfo.execute(requestID, tag, urlParams, bodyParams);
            }
        });
    }

    @Override
    public void getOrder(final String requestID, final String tag,
            final ParamsArrayList bodyParams,
            final IRequestUICallBack callback) {
        execute(tag, new MyRequestRunnable(requestID, tag, null, bodyParams, callback) {

            @Override
            public void run() {
                // Same pattern as getInfo, here with the GetOrder request; the callback goes both
                // to the runnable and to the request it builds.
                GetOrder getOrder = new GetOrder(callback);
                getOrder.execute(requestID, tag, urlParams, bodyParams);
            }
        });
    }

    @Override
    public void createPay(final String requestID, final String tag,
                          final ParamsArrayList bodyParams,
                          final IRequestUICallBack callback) {
        execute(tag, new MyRequestRunnable(requestID, tag, null, bodyParams, callback) {

            @Override
            public void run() {
                // createPay builds a Pay request, so the method name and the request class differ;
                // search by class when tracing this call.
                Pay pay = new Pay(callback);
                pay.execute(requestID, tag, urlParams, bodyParams);
            }
        });
    }

    @Override
    public void getTransferAccount(final String requestID, final String tag,
                          final ParamsArrayList bodyParams,
                          final IRequestUICallBack callback) {
        execute(tag, new MyRequestRunnable(requestID, tag, null, bodyParams, callback) {

            @Override
            public void run() {
                // Transfer-account lookups follow the same wrap-and-build pattern with
                // GetTransferAccount.
                GetTransferAccount getTransferAccount = new GetTransferAccount(callback);
                getTransferAccount.execute(requestID, tag, urlParams, bodyParams);
            }
        });
    }

    @Override
    public void sendStatusData(final String requestID, final String tag,
            final ParamsArrayList bodyParams, final IRequestUICallBack callback) {
        execute(tag, new MyRequestRunnable(requestID, tag, null, bodyParams, callback) {

            @Override
            public void run() {
                // Tracking data goes through the same execute path as pay calls, under whatever
                // tag the caller supplies, using the SendStatisData request.
                SendStatisData sendStatisData = new SendStatisData(callback);
                sendStatisData.execute(requestID, tag, urlParams, bodyParams);
            }
        });
    }

    @Override
    public void getRechargeInfo(final String requestID, final String tag, final ParamsArrayList bodyParams, final IRequestUICallBack callback) {
        execute(tag, new MyRequestRunnable(requestID, tag, null, bodyParams, callback) {
            @Override
            public void run() {
                // Recharge info uses GetRechargeInfo; each run makes its own instance, so two
                // calls never share one request object.
                GetRechargeInfo getRechargeInfo = new GetRechargeInfo(callback);
                getRechargeInfo.execute(requestID, tag, urlParams, bodyParams);
            }
        });
    }

    @Override
    public void getGiftInfo(final String requestID, final String tag, final ParamsArrayList bodyParams, final IRequestUICallBack callback) {
        execute(tag, new MyRequestRunnable(requestID, tag, null, bodyParams, callback) {
            @Override
            public void run() {
                // Gift info is fetched through GetGiftInfo in the same way.
                GetGiftInfo getGiftInfo = new GetGiftInfo(callback);
                getGiftInfo.execute(requestID, tag, urlParams, bodyParams);
            }
        });
    }

    @Override
    public void createRecharge(final String requestID, final String tag, final ParamsArrayList bodyParams, final IRequestUICallBack callback) {
        execute(tag, new MyRequestRunnable(requestID, tag, null, bodyParams, callback) {
            @Override
            public void run() {
                // createRecharge builds a Recharge request, again with a method name that differs
                // from its class.
                Recharge recharge = new Recharge(callback);
                recharge.execute(requestID, tag, urlParams, bodyParams);
            }
        });
    }

    @Override
    public void getChannelInfo(final String requestID, final String tag, final ParamsArrayList bodyParams, final IRequestUICallBack callback) {
        execute(tag, new MyRequestRunnable(requestID, tag, null, bodyParams, callback) {
            @Override
            public void run() {
                // Channel info is fetched through GetChannelInfo, built anew on each run.
                GetChannelInfo getChannelInfo = new GetChannelInfo(callback);
                getChannelInfo.execute(requestID, tag, urlParams, bodyParams);
            }
        });
    }

    @Override
    public void contractOrder(final String requestID, final String tag, final ParamsArrayList bodyParams, final IRequestUICallBack callback) {
        execute(tag, new MyRequestRunnable(requestID, tag, null, bodyParams, callback) {
            @Override
            public void run() {
                // Contract orders go through ContractOrder, with the same null url params as every
                // other method here.
                ContractOrder contractOrder = new ContractOrder(callback);
                contractOrder.execute(requestID, tag, urlParams, bodyParams);
            }
        });
    }

    @Override
    public void getEntrustInfo(final String requestID, final String tag, final ParamsArrayList bodyParams, final IRequestUICallBack callback) {
        execute(tag, new MyRequestRunnable(requestID, tag, null, bodyParams, callback) {
            @Override
            public void run() {
                // getEntrustInfo builds GetEntrustInfo, while queryEntrust below uses the separate
                // QueryEntrust class.
                GetEntrustInfo getEntrustInfo = new GetEntrustInfo(callback);
                getEntrustInfo.execute(requestID, tag, urlParams, bodyParams);
            }
        });
    }

    @Override
    public void queryEntrust(final String requestID, final String tag, final ParamsArrayList bodyParams, final IRequestUICallBack callback) {
        execute(tag, new MyRequestRunnable(requestID, tag, null, bodyParams, callback) {
            @Override
            public void run() {
                // The QueryEntrust request is built per run and given this call's callback.
                QueryEntrust queryEntrust = new QueryEntrust(callback);
                queryEntrust.execute(requestID, tag, urlParams, bodyParams);
            }
        });
    }

    @Override
    public void contractRecharge(final String requestID, final String tag, final ParamsArrayList bodyParams, final IRequestUICallBack callback) {
        execute(tag, new MyRequestRunnable(requestID, tag, null, bodyParams, callback) {
            @Override
            public void run() {
                // Contract recharge goes through ContractRecharge, the last of the wrapped request
                // types.
                ContractRecharge contractRecharge = new ContractRecharge(callback);
                contractRecharge.execute(requestID, tag, urlParams, bodyParams);
            }
        });
    }

}
