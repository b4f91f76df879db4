/*
 * Has getters and no setters, so only Gson parsing fills the order id and the two price strings.
 */
package me.sui.arizona.model.bean.result;

/**
 * 创建订单(2011)回复的body。价格以分为单位，用字符串传给ModeOfPayActivity。
 */
public class CreatePrintOrderResult {
    private String id;
    private String price;
    private String actualPrice;

    public String getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    public String getActualPrice() {
        return actualPrice;
    }
}
