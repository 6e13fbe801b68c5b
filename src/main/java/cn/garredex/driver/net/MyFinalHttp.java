/*
 * Factory for a UTF-8 FinalHttp client that returns null instead of a client when
 * NetWorkUtils.hasNetConnection is false.
 */
package cn.garredex.driver.net;

import android.content.Context;

import cn.garredex.driver.utils.NetWorkUtils;

import net.tsz.afinal.FinalHttp;

public class MyFinalHttp extends FinalHttp {

    public static MyFinalHttp newInstance(Context context) {
        MyFinalHttp fh = null;
        if (NetWorkUtils.hasNetConnection(context)) {
            fh = new MyFinalHttp();
            fh.configCharset("utf-8");
        }
        return fh;
    }
}
