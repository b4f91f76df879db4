/*
 * Holds only setters because callers fill the fields and then only Gson reads them, by reflection,
 * using the field names as JSON keys. Fields left unset stay null, and Gson's default settings
 * omit them from the JSON.
 */
package me.sui.arizona.model.bean.request;

/**
 * 注册请求(1002)的请求体，由GsonUtils.bean2Json转为json
 */
public class RequestRegistBean {
    private String cellphone;
    private String nickName;
    /** MD5后的密码 */
    private String password;
    private String source;
    private String verificationCode;

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }
}
