/*
 * Declares business requests outside messaging: captcha, file checks, order grabbing and
 * evaluation cards. Results come back through ClientManager.CallBack, or through dedicated
 * BusinessManager callbacks for the captcha fetch and order grabbing.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.evaluation.EvaluationCard1Result;
import com.common.gmacs.parse.evaluation.EvaluationCard2Result;
import com.common.gmacs.parse.message.Message;

/**
 * 业务接口：验证码、文件可用性、抢单与评价卡片提交。
 */
public interface IBusinessManager {

    void getCaptcha2(BusinessManager.GetCaptcha2Cb callback);

    void validateCaptcha2(int level, String sessionId, String value, ClientManager.CallBack callBack);

    /**
     * 下载前向服务端确认文件仍可用（未过期）。
     */
    void checkFile(String fileName, String fromTag, String url, ClientManager.CallBack callBack);

    void grabIMOrder(String orderId, BusinessManager.GrabIMOrderCb callback);

    /**
     * The two commit methods take the same arguments and differ only in the result type they
     * submit, EvaluationCard1Result or EvaluationCard2Result.
     */
    void commitEvaluationCard1Result(long msgId, Message.MessageUserInfo sender, Message.MessageUserInfo receiver, String showType,
                                     String busScene, EvaluationCard1Result result, ClientManager.CallBack callBack);

    void commitEvaluationCard2Result(long msgId, Message.MessageUserInfo sender, Message.MessageUserInfo receiver, String showType,
                                     String busScene, EvaluationCard2Result result, ClientManager.CallBack callBack);
}
