/*
 * Maps each Api.ACTION code to the full endpoint address for that request. It does this by joining
 * one of four service roots, for the user, print, library and payment services, with a fixed path.
 * A code that has no case leaves url null, and the caller receives null. The class also holds
 * fixed page addresses for feedback, help, notices, privacy and note registration, plus a base
 * address for shared document previews.
 */
package me.sui.arizona.common;

public class UrlUtils {

    /**
     * Service roots, each with its own port. Every case below picks one of them, so moving a
     * service means editing a single constant.
     */
    private static final String BASE_URL_USER ="http://api.web.campusprint.example:6129";
    private static final String BASE_URL_PRINT="http://api.web.campusprint.example:7080";
    private static final String BASE_URL_LIB="http://api.wenku.campusprint.example:6123";
    private static final String BASE_URL_PAY = "http://pay.campusprint.example:8080";
    
    /**
     * Unlike the other addresses, this feedback page is on an outside form service and uses https.
     */
    public static final String URL_SUGGEST = "https://jinshuju.net/f/PuOWVQ";//问题反馈
	public static final String URL_HELP = "http://campusprint.example/help";//帮助中心
	public static final String URL_NOTICE = "http://campusprint.example/notification";
	public static final String URL_PRIVACY = "http://campusprint.example/privacy";
	public static final String URL_SUIBENZ="http://m.notes.campusprint.example/register/?source=ANDROID";

    /**
     * Base address for shared document previews.
     */
    public static final String BASE_URL_share="http://m.campusprint.example/document/preview/wk/";


    /**
     * Example: App asks for GET_SCHOOL, value 1008, which matches its case and returns the print
     * root followed by the school search path. GET_MAJOR, value 1007, returns the major list path
     * on the same print root. Every case sets url and then breaks, so exactly one path is chosen.
     */
    public static String getUrlByAction(int action){
        // Stays null when no case matches, which covers every code that has no case in this
        // switch.
        String url=null;
        switch (action){
            case Api.ACTION.GET_CODE:
                url=BASE_URL_USER+"/m2/verification/send";
                break;
            case Api.ACTION.REGIST:
                url=BASE_URL_USER+"/m2/student/register";
                break;
            // LOGIN is the only user-root path without the m2 segment.
            case Api.ACTION.LOGIN:
                url=BASE_URL_USER+"/student/login";
                break;
            case Api.ACTION.CHECK_REGISTER:
                url=BASE_URL_USER+"/m2/student/checkRegister";
                break;
            case Api.ACTION.RESETPASSWORD:
                url=BASE_URL_USER+"/m2/student/resetPassword";
                break;
            case Api.ACTION.GET_MAJOR:
                url=BASE_URL_PRINT+"/m2/student/listMajor";
                break;
            case Api.ACTION.GET_SCHOOL:
                url=BASE_URL_PRINT+"/m2/school/searchAll";
                break;
            case Api.ACTION.GET_VISIT_URL:
                url=BASE_URL_LIB+"/m2/img/getVisitUrl";
                break;
            case Api.ACTION.GET_UPLOAD_URL:
                url=BASE_URL_LIB+"/m2/img/uploadKey";
                break;
            // UPLOAD_USERINFO and UPDATE resolve to the same update path.
            case Api.ACTION.UPLOAD_USERINFO:
                url=BASE_URL_USER+"/m2/student/update";
                break;
            case Api.ACTION.LOGIN_OUT:
                url=BASE_URL_USER+"/m2/student/logout";
                break;
            case Api.ACTION.USER_ALL_ORDER:
                url=BASE_URL_PRINT+"/m2/printOrder/list";
                break;
            case Api.ACTION.USER_UNPAID_ORDER:
                url=BASE_URL_PRINT+"/m2/printOrder/listUnpaid";
                break;
            case Api.ACTION.USER_PAID_ORDER:
                url=BASE_URL_PRINT+"/m2/printOrder/listPaid";
                break;
            case Api.ACTION.USER_CANCLEORDER:
                url=BASE_URL_PRINT+"/m2/printOrder/cancel";
                break;
            case Api.ACTION.USER_REFUND:
                url=BASE_URL_PRINT+"/m2/printOrder/refund";
                break;
            // The charge request is the only one sent to the payment root, and its path sits under
            // mobile rather than m2.
            case Api.ACTION.GETCHARGE:
                url=BASE_URL_PAY+"/mobile/pingpp/createCharge";
                break;
            case Api.ACTION.User_CHOOSEBUILD:
                url=BASE_URL_PRINT+"/m2/building/buildings";
                break;
            case Api.ACTION.UPDATE:
                url=BASE_URL_USER+"/m2/student/update";
                break;

            case Api.ACTION.USER_PRINT_LIST:
                url=BASE_URL_PRINT+"/m2/student/printTask/listInCart";
                break;
            // Adding to the cart goes to the library root, while listing, updating and removing
            // cart tasks go to the print root.
            case Api.ACTION.Add_TO_CART:
                url=BASE_URL_LIB+"/m2/cart/add";
				break;
			case Api.ACTION.UPDATE_CART:
                url=BASE_URL_PRINT+"/m2/printTask/update";
				break;
			case Api.ACTION.DELETE_FROM_CSRT:
                url=BASE_URL_PRINT+"/m2/printTask/remove";
                break;
            case Api.ACTION.DELETE_MARK:
                url=BASE_URL_LIB+"/m2/mark/remove";
                break;
            case Api.ACTION.DOC_MY_SORT:
                url=BASE_URL_LIB+"/m2/stdoc/myAll";
                break;
            case Api.ACTION.ADD_MARK:
                url=BASE_URL_LIB+"/m2/mark/add";
                break;
            case Api.ACTION.COMMENT_LIST:
                url=BASE_URL_LIB+"/m2/comment/list";
                break;
            case Api.ACTION.COMMENT_ADD:
                url=BASE_URL_LIB+"/m2/comment/add";
                break;
            case Api.ACTION.STDOC_ADD:
                url=BASE_URL_LIB+"/m2/stdoc/add";
                break;
            case Api.ACTION.BANNER:
                url=BASE_URL_LIB+"/m2/index/banner";
                break;
            case Api.ACTION.HOT:
                url=BASE_URL_LIB+"/m2/tags/listIndex";
                break;
            case Api.ACTION.MENU_LIST:
                url=BASE_URL_LIB+"/m2/stdoc/menu";
                break;
            case Api.ACTION.INDEX_DOCS:
                url=BASE_URL_LIB+"/m2/stdoc/index";
                break;
            case Api.ACTION.DOC_LIST:
                url=BASE_URL_LIB+"/m2/stdoc/list";
                break;
            case Api.ACTION.BEGIN_CREATE:
                url=BASE_URL_LIB+"/m2/document/beginCreate";
                break;
            case Api.ACTION.END_CREATE:
                url=BASE_URL_LIB+"/m2/document/endCreate";
                break;

            case Api.ACTION.GET_PREVIEW_URL:
                url=BASE_URL_LIB+"/m2/stdoc/getM2LoadUrl";
                break;
            case Api.ACTION.DELETE_DOC:
                url=BASE_URL_LIB+"/m2/stdoc/remove";
                break;

            case Api.ACTION.CREATE_PRINT_ORDER:
                url=BASE_URL_PRINT+"/m2/printOrder/create";
                break;
            // Discounts are listed from the print root, although their code sits in the promotion
            // group of Api.
            case Api.ACTION.GET_DISCOUNT:
                url=BASE_URL_PRINT+"/m2/discount/list";
                break;

        }
        return  url;
    }
}
