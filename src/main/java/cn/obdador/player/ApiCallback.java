package cn.obdador.player;

import org.json.JSONObject;

/**
 * JSON API 异步回调接口。
 */
public interface ApiCallback {
    /**
     * @param json      响应 JSON
     * @param error     错误提示；成功为空
     * @param errorCode HTTP 状态码
     */
    void onResponse(JSONObject json, String error, int errorCode);
}
