/*
 * Holds the server endpoints, plus a helper that turns a parameter map into a query URL. Every
 * endpoint constant is the base url joined with one path, so all of them move together when the
 * base changes. Because those constants are static final compile-time strings, Java inlines them
 * into the classes that read them, and those classes must be recompiled after an edit here.
 * getParams gets the query text from urlEncode and puts the given base, the action and a question
 * mark in front of it.
 */
package cn.garredex.driver.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class ServerConnection {

    /**
     * Base of every endpoint below; it has no trailing slash, so each path appended to it starts
     * with one.
     */
    public static final String url = "http://203.0.113.10:8080/call-car-core-interface";
    /**
     * Not final, so unlike the other addresses it is no compile-time constant: it is computed at
     * class load and can be reassigned at runtime; its /../ segment steps out of the interface
     * root when the path is normalized.
     */
    public static String apkDownUri = url + "/../apk/yimin_driver_update.html";

    //版本检查更新地址
    public static final String checkUpdateUrl = url + "/appVersionInfo/checkUpdate.json";
    //接口地址
    public static final String registerToServer = url + "/driver/d_register.json";                              //注册到服务器账户
    public static final String getRegisterCode = url + "/driver/d_getSmsValidateCode.json";                     //获取注册短信验证码
    public static final String resetPasswordToServer = url + "/driver/d_resetPassword.json";                    //重置密码
    public static final String resetPasswordGetCode = url + "/driver/d_getResetPasswordSmsCode.json";           //获取重置密码短信验证码
    public static final String saveDriverRegisterMessageToserver = url + "/driver/d_updateDriverInfo.json";     //保存司机注册信息
    public static final String approveCarMessaga = url + "/car/c_binding.json";                                 //认证车辆

    public static final String employeeLoginAction = url + "/driver/d_driverLogin.json";                        //员工登录
    public static final String employeeStartWorkAction = url + "/driver/d_driverStartWork.json";                 //员工开始上岗操作
    public static final String employeeStopWorkAction = url + "/driver/d_driverEndWork.json";                    //员工下岗操作
    public static final String toRestAction = url + "/driver/d_driverStartRest.json";                            //员工开始休息操作
    public static final String stopRestAction = url + "/driver/d_driverEndRest.json";                            //员工停止休息操作
    public static final String serviceOrderDetailAction = url + "/orderService/d_serviceOrder.json";             //服务中订单详情
    public static final String employeeGrabOrderAction = url + "/orderService/d_grabOrder.json";                 //抢单
    public static final String employeeConfirmAboardAction = url + "/orderService/d_startService.json";          //员工确认客户已上车操作
    public static final String employeeConfirmArriveAction = url + "/orderService/d_endService.json";            //员工确认客户已到达目的地
    public static final String updateDriverPositionAction = url + "/redisDriverPosition/d_uploadDriverPosition.json";  //更新司机地理位置信息
    public static final String arriveTarget_url = url + "/orderService/d_arriveBeginAddress.json";                        //司机到达预定地址
    public static final String employeePushCharge = url + "/orderService/d_updateRealCost.json";                          //司机更新实际消费
    public static final String stopCharging = url + "/orderService/d_stopCharging.json";                                  //停止计费
    public static final String getDriverInfoAction = url + "/driver/d_getDriverInfo.json";                                //司机信息
    public static final String getDriverStateAction = url + "/driver/d_getDriverState.json";                                //司机状态
    public static final String getRealTotalCost = url + "/orderService/d_getRealTotalCost.json";                            //订单获取实时消费信息
    public static final String getOrderNoFinishOrder = url + "/orderService/d_getOrderNoFinish.json";                      //获取当前未完成订单信息
    public static final String passengering_url = url + "/orderService/d_pickCustomer.json";                              //上一位乘客已开始服务开始接下一位乘客

    //订单部分
    public static final String appointmentWaitPayOrderList = url + "/waitPayOrder/d_reserveWaitPayOrderList.json";    //预约待支付服务列表
    public static final String appointmentFinishedOrderList = url + "/finishOrder/d_reserveFinishOrderList.json";     //完成的预约服务列表
    public static final String appointmentRunningOrderList = url + "/orderService/d_reserveServiceOrderList.json";    //正在进行的预约服务列表
    public static final String immediatelyWaitPayOrderList = url + "/waitPayOrder/d_immediateWaitPayOrderList.json";  //即时待支付服务列表
    public static final String immediatelyFinishedOrderList = url + "/finishOrder/d_immediateFinishOrderList.json";   //完成的即时服务列表
    public static final String immediatelyRunningOrderList = url + "/orderService/d_immediateServiceOrderList.json";  //正在进行的即时服务列表
    public static final String runningOrderDetail = url + "/orderService/d_serviceOrderDetail.json";                  //服务中订单详情
    public static final String finishedOrderDetail = url + "/finishOrder/d_finishOrderDetail.json";                   //已完成订单详情
    public static final String waitPayOrderDetail = url + "/waitPayOrder/d_waitPayOrderDetail.json";                  //待支付订单详情
    public static final String findDriversCompared = url + "/redisDriverPosition/c_getNearDriverPositionList.json";   //查找附近的司机
    public static final String walletRechargeDiscountRate = url + "/operationMiscellaneous/getWalletRechargeDiscountRate.json";    //获取钱包充值优惠比例
    public static final String prePayWeChat = url + "/pay/d_wechatPay.json";                                   //服务费微信预支付
    public static final String preInsteadPayWallet  = url + "/pay/d_aliPay.json";                                   //服务费钱包预支付
    public static final String OrderStatistics = url + "/finishOrder/d_finishOrderStatistics.json";             //订单统计
    public static final String SubmitKiloAction = url + "/driver/d_updateDriverCarCurrentKm.json";              //提交车辆当前公里数
    public static final String updatePhoneNumber = url + "/driver/d_updatePhone.json";                          //更换手机号
    public static final String resetPassword = url + "/driver/d_updatePassword.json";                            //修改密码
    public static final String CalcellationAccount = url + "/driver/d_driverLoginOut.json";                     //注销账号
    public static final String findByCustomerPhone = url + "/customer/d_customerDetail.json";                     //根据客户电话查找客户详情


    public static final String APK_DOWNLOAD_NAME = "car_driver";

    /**
     * The private constructor blocks instantiation; every member here is static.
     */
    private ServerConnection() {
    }

    /**
     * Builds key=value pairs in the map's iteration order, URL-encoding only the values as UTF-8
     * and ending every pair with an ampersand, so the result keeps a trailing one; an empty map
     * yields an empty string. Example: a map iterating as {id=5, name=a b} gives id=5&name=a+b&.
     */
    private static String urlEncode(Map<String, ?> data) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> en : data.entrySet()) {
            try {
                // Concatenating with an empty string turns any value into text, so a null value is
                // sent as the word null and a number as its decimal form.
                sb.append(en.getKey()).append("=")
                        .append(URLEncoder.encode("" + en.getValue(), "UTF-8"))
                        .append("&");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this catch does not fire
                // in practice.
                e.printStackTrace();
            }
        }
        return sb.toString();

    }

    /**
     * The url parameter shadows the static base, so the caller picks the prefix; nothing is
     * inserted between url and Action, so Action must carry its own leading slash. Example: base
     * B, action /x.json and {id=5} give B/x.json?id=5&.
     */
    public static String getParams(String url, String Action, Map<String, String> params) {
        String s = urlEncode(params);
        return url + Action + "?" + s;
    }

}
