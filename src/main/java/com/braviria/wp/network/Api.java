/*
 * Declares the Retrofit endpoints of the backend, each returning an Observable of an untyped map
 * that ConsumerNext reads by its "code" and "msg" keys. Most calls are POSTs that put their
 * arguments in the URL query string. Only the methods marked FormUrlEncoded send their Field
 * values as a form body, and upload sends a raw RequestBody. Every path starts with "/", so
 * Retrofit resolves it from the host root of BASE_URL and drops any path segment the base URL
 * might carry.
 */
package com.braviria.wp.network;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit turns each method into a request; Query arguments are appended in parameter order, and
 * a null String or Integer argument is left out of the URL.
 */
public interface Api {
    /**
     * Interface fields are static and final, so both values are read once when the interface is
     * first used; the system property has to be set before then.
     */
    interface ServersUrl {
        /**
         * Upload requests use the same host as regular requests; the system property
         * "wp.base.url" replaces that host for both.
         */
        String BASE_URL = System.getProperty("wp.base.url", "https://app.backend.example");
        /**
         * Holds the same value as BASE_URL for the whole process, since both come from one
         * property read.
         */
        String UPLOAD_URL = System.getProperty("wp.base.url", "https://app.backend.example");
    }

    /**
     * 校验token
     */
    @POST("/user/checkToken")
    Observable<Map<String, Object>> checkToken(@Query("token") String token);

    /**
     * 账号密码登录
     */
    @FormUrlEncoded
    @POST("/user/doLogin")
    Observable<Map<String, Object>> doLogin(@Field("mobile") String mobile, @Field("password") String password);

    /**
     * Login by mobile number and SMS code, with the code sent as a form field in the body.
     */
    @FormUrlEncoded
    @POST("/user/doLoginByMsg")
    Observable<Map<String, Object>> doLoginByMsg(@Field("mobile") String mobile, @Field("code") String code);

    //修改头像
    @POST("/user/changeHeadImg")
    Observable<Map<String, Object>> changeHeadImg(@Query("url") String url);

    /**
     * 上传图片
     *
     * @param body 图片的file
     * @return 返回图片的网络路径
     */
    @POST("/upload/img")
    Observable<Map<String, Object>> upload(@Body RequestBody body);
    /**
     * 检查版本更新
     *
     * @param versionNo 版本号
     * @param from      来源
     */
    @POST("/user/checkUpdate")
    Observable<Map<String, Object>> checkUpdate(@Query("versionNo") String versionNo, @Query("from") int from);

    /**
     * 忘记密码-> 输入账号手机号（新密码明文，验证码）
     */
    @FormUrlEncoded
    @POST("/user/fogPwd")
    Observable<Map<String, Object>> fogPwd(@Field("mobile") String mobile, @Field("code") String code, @Field("newPwd") String newPwd);

    /**
     * 设置-> 输入旧密码和新密码
     */
    @FormUrlEncoded
    @POST("/user/fogPwdByOld")
    Observable<Map<String, Object>> fogPwdByOld(@Field("oldPwd") String oldPwd, @Field("newPwd") String newPwd);

    /**
     * Takes no arguments, so the request has neither query string nor body.
     */
    @POST("/user/getUserInfo")
    Observable<Map<String, Object>> getUserInfo();

    /**
     * 注册获取验证码
     *
     * @param mobile    手机号
     */
    @POST("/user/sendMsg")
    Observable<Map<String, Object>> sendMsg(@Query("mobile") String mobile);

    /**
     * Registration in a park with mobile, name, password and SMS code, all sent as form fields
     * in the body.
     */
    @FormUrlEncoded
    @POST("/user/registy")
    Observable<Map<String, Object>> registy(@Field("parkUuid") String parkUuid, @Field("mobile") String mobile, @Field("name") String name, @Field("pwd") String pwd, @Field("code") String code);

    /**
     * Uses the same park identifier that registy sends as a form field, but here it travels in the
     * query string.
     */
    @POST("/noauth/companyList")
    Observable<Map<String, Object>> companyList(@Query("parkUuid") String parkUuid);

    /**
     * The article uuid goes in the query string, for example /article/getone?uuid=… .
     */
    @POST("/article/getone")
    Observable<Map<String, Object>> articleGetone(@Query("uuid") String uuid);

    /**
     * The int arguments are always sent and only name can be dropped: name null, positionId 2,
     * pageNum 1, pageSize 10 gives /article/query?positionId=2&pageNum=1&pageSize=10.
     */
    @POST("/article/query")
    Observable<Map<String, Object>> articleQuery(@Query("name") String name, @Query("positionId") int positionId, @Query("pageNum") int pageNum, @Query("pageSize") int pageSize);

    /**
     * Looks up one advertisement by uuid in the query string, mirroring articleGetone.
     */
    @POST("/advertisement/getone")
    Observable<Map<String, Object>> advertisementGetone(@Query("uuid") String uuid);

    /**
     * Takes no filter or paging arguments, so the request has neither query string nor body.
     */
    @POST("/advertisement/query")
    Observable<Map<String, Object>> advertisementQuery();

    /**
     * Sends nothing from the caller; clearing the stored token is left to the caller.
     */
    @POST("/user/logOut")
    Observable<Map<String, Object>> logOut();


    //停车记录查询
    @POST("/incout/query")
    Observable<Map<String, Object>> incoutQuery(@Query("carCode") String carCode, @Query("pageNum") int pageNum, @Query("pageSize") int pageSize);

    /**
     * Takes no arguments, so the request has neither query string nor body.
     */
    @POST("/user/getparks")
    Observable<Map<String, Object>> getparks();

    /**
     * The car code is passed as given; Retrofit URL-encodes it in the query string.
     */
    @POST("/carmanage/getchargeinfo")
    Observable<Map<String, Object>> getchargeinfo(@Query("carCode") String carCode);

    /**
     * Takes no arguments, so the request has neither query string nor body.
     */
    @POST("/carmanage/getparkcar")
    Observable<Map<String, Object>> getparkcar();

    /**
     * Takes no arguments, so the request has neither query string nor body.
     */
    @POST("/spacestatus/getstatus")
    Observable<Map<String, Object>> getstatus();

    //车位状态页面接口Top数据展示
    @POST("/carmanage/getparkName")
    Observable<Map<String, Object>> getparkName();

    //车位状态页面接口Top数据展示
    @POST("/carmanage/getspacesnum")
    Observable<Map<String, Object>> getspacesnum();

    //车辆列表
    @POST("/carmanage/query")
    Observable<Map<String, Object>> carmanageQuery();

    //车位查找
    @POST("/carcdsprlt/query")
    Observable<Map<String, Object>> carcdsprltQuery(@Query("carCode") String carCode);

    //添加车辆
    @POST("/carmanage/create")
    Observable<Map<String, Object>> carmanageCreate(@Query("carCode") String carCode);

    //车位查找保存
    @POST("/carcdsprlt/create")
    Observable<Map<String, Object>> carcdsprltCreate(@Query("spaceId") String spaceId,@Query("carCode") String carCode);

    //车辆删除
    @POST("/carmanage/remove")
    Observable<Map<String, Object>> carmanageRemove(@Query("uuid") String uuid);

    //点赞

    @POST("/articlerecord/addrecord")
    Observable<Map<String, Object>> articlerecordAddrecord(@Query("articleUuid") String articleUuid);

    //根据文章获取文章点赞统计

    @POST("/articlerecord/count")
    Observable<Map<String, Object>> articlerecordCount(@Query("articleUuid") String articleUuid);

    //设置点赞状态
    @POST("/articlerecord/setpraise")
    Observable<Map<String, Object>> articlerecordSetpraise(@Query("articleUuid") String articleUuid, @Query("status") String status);

    //充值
    @POST("/chargeorder/create")
    Observable<Map<String, Object>> chargeorderCreate(@Query("carCode") String carCode, @Query("chargeMoney") int chargeMoney);

    //创建订单
    @POST("/storder/create")
    Observable<Map<String, Object>> createStorder(@Query("stationUuid") String stationUuid,
                                                  @Query("stationName") String stationName,
                                                  @Query("stationPrice") float stationPrice,
                                                  @Query("stationCount") int stationCount,
                                                  @Query("totalPrice") float totalPrice,
                                                  @Query("realPrice") float realPrice,
                                                  @Query("discountPrice") float discountPrice,
                                                  @Query("useDate") String useDate);

    //支付宝校验
    @POST("/storder/queryalipayorder")
    Observable<Map<String, Object>> queryalipayorder(@Query("number") String number);

    //取消订单
    @POST("/storder/cancel")
    Observable<Map<String, Object>> cancelStorder(@Query("uuid") String uuid);

    //未支付
    @POST("/storder/topay")
    Observable<Map<String, Object>> topayStorder(@Query("pageNum") int pageNum, @Query("pageSize") int pageSize);

    //继续支付
    @POST("/storder/paycontinue")
    Observable<Map<String, Object>> paycontinueStorder(@Query("uuid") String uuid);

    /**
     * Takes no order identifier, unlike the other storder calls.
     */
    @POST("/storder/notify")
    Observable<Map<String, Object>> notifyStorder();

    //已支付
    @POST("/storder/comp")
    Observable<Map<String, Object>> compStorder(@Query("pageNum") int pageNum, @Query("pageSize") int pageSize);

    /**
     * Paged like compStorder, topayStorder and refundsStorder, with the same pageNum and pageSize
     * query pair.
     */
    @POST("/storder/all")
    Observable<Map<String, Object>> allStorder(@Query("pageNum") int pageNum, @Query("pageSize") int pageSize);

    /**
     * One of the two GET endpoints; the access token travels in the URL query string, not in a
     * body or header.
     */
    @GET("/storder/eat")
    Observable<Map<String, Object>> eatStorder(@Query("accessToken") String accessToken);

    //已退款
    @POST("/storder/refunds")
    Observable<Map<String, Object>> refundsStorder(@Query("pageNum") int pageNum, @Query("pageSize") int pageSize);

    //申请退款
    @POST("/storder/refund")
    Observable<Map<String, Object>> refundStorder(@Query("uuid") String uuid);

    //二维码get
    @GET("/storder/ORcode")
    Observable<Map<String, Object>> ORcodeStorder(@Query("uuid") String uuid);

    //二维码string
    @POST("/storder/ORCodeStr")
    Observable<Map<String, Object>> ORCodeStrStorder(@Query("uuid") String uuid);

    /**
     * The date string is sent exactly as given, since Retrofit does no date formatting; pageNum
     * and pageSize page the list.
     */
    @POST("/station/list")
    Observable<Map<String, Object>> listStation(@Query("pageNum") int pageNum, @Query("pageSize") int pageSize, @Query("date") String date);

    /**
     * Takes the same date string as listStation, so the caller formats both the same way.
     */
    @POST("/station/one")
    Observable<Map<String, Object>> oneStation(@Query("date") String date, @Query("uuid") String uuid);

    /**
     * Takes no arguments, so the request has neither query string nor body.
     */
    @POST("/station/coupon")
    Observable<Map<String, Object>> couponStation();

    /**
     * Paged with pageNum and pageSize in the query string, like the order lists.
     */
    @POST("/chargeorder/query")
    Observable<Map<String, Object>> chargeorderQuery(@Query("pageNum") int pageNum, @Query("pageSize") int pageSize);

    //充值订单校验
    @POST("/chargeorder/check")
    Observable<Map<String, Object>> chargeorderCheck(@Query("orderNo") String orderNo);

    //会议室列表
    @POST("/pro/boardroomList")
    Observable<Map<String, Object>> boardroomList();

    //会议室-日程表
    @POST("/pro/hlist")
    Observable<Map<String, Object>> hlistPro(@Query("boardroomUuid") String boardroomUuid, @Query("date") String date);

    //会议室-预定
    @POST("/pro/addBoardroomOrder")
    Observable<Map<String, Object>> addBoardroomOrder(@Query("typeid") int typeid, @Query("boardroomUuid") String boardroomUuid, @Query("comment") String comment, @Query("applicantName") String applicantName, @Query("applicantMobile") String applicantMobile, @Query("oDate") String oDate, @Query("oTime") String oTime);

    //会议室-我的预定
    @POST("/pro/boardroomOrderList")
    Observable<Map<String, Object>> boardroomOrderList(@Query("pageNum") int pageNum, @Query("pageSize") int pageSize, @Query("status") Integer status);

    //会议室-预定撤销
    @POST("/pro/cancelBoardroomOrder")
    Observable<Map<String, Object>> cancelBoardroomOrder(@Query("uuid") String uuid);

    //会议室-预定详情
    @POST("/pro/queryBoardroomOrder")
    Observable<Map<String, Object>> queryBoardroomOrder(@Query("uuid") String uuid);

    //会议室-预定删除
    @POST("/pro/delBoardroomOrder")
    Observable<Map<String, Object>> delBoardroomOrder(@Query("uuid") String uuid);

    //提交投诉反馈
    @POST("/pro/addFeedback")
    Observable<Map<String, Object>> addFeedback(@Query("typeId") int typeId, @Query("comment") String comment,
                                                @Query("userName") String userName, @Query("userMobile") String userMobile, @Query("imgUrl") String imgUrl);

    //提交故障报修
    @POST("/pro/addFault")
    Observable<Map<String, Object>> addFault(@Query("typeid") int typeid, @Query("title") String title,
                                             @Query("comment") String comment, @Query("creatorName") String creatorName, @Query("creatorMobile") String creatorMobile,
                                             @Query("file1") String file1,
                                             @Query("file2") String file2,
                                             @Query("file3") String file3);

    //故障报修列表
    @POST("/pro/faultList")
    Observable<Map<String, Object>> faultList(@Query("pageNum") int pageNum, @Query("pageSize") int pageSize);

    //故障撤销
    @POST("/pro/cancelFault")
    Observable<Map<String, Object>> cancelFault(@Query("uuid") String uuid);
}
