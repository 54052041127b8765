/*
 * Retrofit interface whose methods return RxJava Observables of BaseCallModel, so a request runs
 * only when subscribed and yields the server envelope; the two GET calls take no parameters, while
 * the course list is a form-encoded POST.
 */
package com.renvovel.knarfytrebil.player.http;

import com.renvovel.knarfytrebil.player.module.BindedAccountInfo;
import com.renvovel.knarfytrebil.player.module.classlive.ClassLiveListModule;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface ApiService {

    @GET("client/v3/user/accout-relation-get")//已绑定账户
    Observable<BaseCallModel<List<BindedAccountInfo>>> getAccoutRelation();

    @GET("client/v3/user/recommend-relation-get")//推荐绑定账户
    Observable<BaseCallModel<List<BindedAccountInfo>>> getRecommendRelation();

    @FormUrlEncoded
    @POST("/misc/course/user/list")//当天直播课表的api
    Observable<BaseCallModel<ClassLiveListModule>> getCourseList(@FieldMap Map<String, String> params);
}
