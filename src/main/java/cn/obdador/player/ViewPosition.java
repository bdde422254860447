/*
 * Holds a top and left pair of ints, set directly or from a RecyclerView item, and getFlags reads
 * left as a code. Two static helpers turn an HTTP status into an error category and a category
 * into a user-facing message.
 */
package cn.obdador.player;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ViewPosition {
    public int top;
    public int left;

    public ViewPosition(int top, int left) {
        this.top = top;
        this.left = left;
    }

    public ViewPosition() {}

    public void captureOffset(RecyclerView.ViewHolder itemHolder) {
        View itemView = itemHolder.itemView;
        // Both values are relative to the item view's parent.
        top = itemView.getTop();
        left = itemView.getLeft();
        itemView.getRight();
        itemView.getBottom();
    }

    public int getFlags() {
        int action = left;
        // Only six left values give a non-zero result; for example, left 2 returns 10, left 22
        // returns 1073741824, and any other value returns 0.
        if (action == 2 || action == 5 || action == 29 || action == 42) {
            return action == 2 ? 10 : action == 5 ? 11 : action == 29 ? 12 : 16;
        }
        if (action == 22 || action == 23) {
            return action == 22 ? 1073741824 : 15;
        }
        return 0;
    }

    public static int toErrorCategory(int statusCode, boolean loggedIn) {
        // Auth failures split on login state: 2 when logged in, 3 otherwise. Status 0, 408, 429
        // and any 5xx map to 1, and unlisted codes such as 400 map to 9.
        if (statusCode == 401 || statusCode == 403) {
            return loggedIn ? 2 : 3;
        }
        if (statusCode == 404 || statusCode == 410) return 4;
        if (statusCode == 0 || statusCode == 408 || statusCode == 429
                || statusCode >= 500 && statusCode <= 599) return 1;
        return 9;
    }

    public static String describeError(int category) {
        // The switch is on category minus one, so category 1 picks case 0. Category 9 matches no
        // case and gets the default message, as does any value outside 1 to 10.
        switch (category - 1) {
            case 0: return "网络连接中断，可重试或切换播放线路";
            case 1: return "播放地址已过期，请重试获取新地址";
            case 2: return "登录状态或访问权限已失效，请返回登录";
            case 3: return "视频文件已不存在，请选择其他剧集或来源";
            case 4: return "设备解码或音频输出出现问题，可重试或尝试其他画质";
            case 5: return "视频格式无法读取，请选择其他来源";
            case 6: return "此视频需要受保护内容授权，暂不能播放";
            case 7: return "本机视频缺失或无法读取，请重新下载";
            case 9: return "暂时无法读取本机下载，请重试";
            default: return "播放未能继续，请重试或查看播放诊断";
        }
    }
}
