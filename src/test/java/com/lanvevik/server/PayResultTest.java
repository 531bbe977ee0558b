/*
 * Checks the parser on an empty result and on one whose content holds semicolons and braces, which
 * survive because the cut ends at the last closing brace.
 */
package com.lanvevik.server;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PayResultTest {

    @Test
    public void givesTheResultPartOfAlipaysResultString() {
        assertEquals("", new PayResult("resultStatus={6001};memo={用户中途取消};result={}").getResult());
        assertEquals("{\"alipay_trade_app_pay_response\":{\"code\":\"10000\"},\"sign\":\"a;b={c}\"}",
                new PayResult("resultStatus={9000};memo={};result={{\"alipay_trade_app_pay_response\":{\"code\":\"10000\"},\"sign\":\"a;b={c}\"}}").getResult());
    }
}
