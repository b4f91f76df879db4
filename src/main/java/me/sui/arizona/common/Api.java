/*
 * Holds the integer action codes that name each server request. UrlUtils.getUrlByAction switches
 * on these codes to pick an endpoint, and App passes GET_SCHOOL and GET_MAJOR to NetUtils.get. The
 * 1000s cover account, order, cart, mark and comment requests, and the 2000s cover library,
 * print-order and discount requests. Each code must stay unique, because duplicate case labels in
 * that switch will not compile.
 */
package me.sui.arizona.common;

public class Api {
    /**
     * ACTION 定义
     */
    public interface ACTION{
        //user

        final int GET_CODE = 1001;
        final int REGIST = 1002; // 注册
        final int LOGIN = 1003;  // 登录
        final int CHECK_REGISTER = 1004; //检查是否已经注册
        final int UPDATE = 1005;
        final int RESETPASSWORD = 1006;
        /**
         * Interface fields are implicitly public static final constants, which lets them serve as
         * case labels.
         */
        final int GET_MAJOR=1007;
        final int GET_SCHOOL = 1008; //搜索学校
        final int GET_UPLOAD_URL=1010;//上传凭证
        final int GET_VISIT_URL=1009;//访问凭证
        final int UPLOAD_USERINFO = 1011;
        final int USER_ALL_ORDER=1012;
        final int USER_UNPAID_ORDER=1013;
        final int USER_PAID_ORDER=1014;
        final int USER_CANCLEORDER= 1015;
        final int USER_REFUND = 1016;
        final int GETCHARGE = 1017;
        final int USER_PRINT_LIST = 1018;
        final int User_CHOOSEBUILD = 1019;
        final int Add_TO_CART = 1021;
        final int UPDATE_CART = 1022;
        final int DELETE_FROM_CSRT = 1023;
        final int LOGIN_OUT=1024;

        //mark & st_doc
        final int ADD_MARK=1026;
        final int DELETE_MARK = 1025;
        final int STDOC_ADD = 1027;
        final int DOC_MY_SORT = 1053;

        //comment
        final int COMMENT_LIST = 1028;
        final int COMMENT_ADD = 1029;

        //lib
        final int BANNER=2002;
        final int HOT=2003;
        final int MENU_LIST=2004;
        final int INDEX_DOCS=2005;
        final int DOC_LIST=2006;
        final int BEGIN_CREATE = 2007;
        final int END_CREATE = 2008;

        final int GET_PREVIEW_URL = 2009;
        final int DELETE_DOC = 2010;

        final int CREATE_PRINT_ORDER = 2011;

        //promotion
        final int GET_DISCOUNT = 2012;

    }
}
