package com.renvovel.knarfytrebil.player.jpush;

import cn.jpush.android.service.JCommonService;

/**
 * 为了普通服务增加Jpush新特性的配置Service
 */
public class PushService extends JCommonService{
}
