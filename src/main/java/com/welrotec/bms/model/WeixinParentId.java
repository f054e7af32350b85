package com.welrotec.bms.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * The WeChat prepay order the server returns for a deposit, recharge or trip payment, under the
 * reply's lowercase keys; its fields fill a PayReq.
 */
public class WeixinParentId implements Serializable {
    public String appid = "";
    public String partnerid = "";
    public String prepayid = "";
    @JSONField(name = "package")
    public String packageValue = "";
    public String noncestr = "";
    public String timestamp = "";
    public String sign = "";
}
