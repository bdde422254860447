package cn.obdador.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import org.json.JSONObject;
import org.junit.Test;

/** The update manifest's checks (UpdateInfo); android-all's org.json runs on the plain JVM. */
public class UpdateInfoTest {
    private static JSONObject manifest() throws Exception {
        return new JSONObject()
                .put("schema", 1).put("packageName", "cn.obdador.player")
                .put("versionName", "1.2.0").put("versionCode", 12).put("sizeBytes", 1024)
                .put("minSdk", 24)
                .put("apkUrl", "https://media-service.example/apps/obdador/ObdaDor-1.2.0.apk")
                .put("sha256", "ab".repeat(32))
                .put("notes", new org.json.JSONArray().put("  修复播放问题 ").put(" ").put("x".repeat(600)));
    }

    @Test
    public void acceptsAValidManifestAndTrimsNotes() throws Exception {
        UpdateInfo info = UpdateInfo.parse(manifest().toString());
        assertEquals(12, info.versionCode);
        assertEquals(2, info.notes.size());
        assertEquals("修复播放问题", info.notes.get(0));
        assertEquals(500, ((String) info.notes.get(1)).length());
    }

    @Test
    public void refusesWrongFieldsHostsAndBrokenJson() throws Exception {
        assertEquals("更新信息版本暂不支持",
                assertThrows(IOException.class, () -> UpdateInfo.parse(manifest().put("schema", 2).toString())).getMessage());
        assertEquals("更新信息校验失败",
                assertThrows(IOException.class, () -> UpdateInfo.parse(manifest().put("sizeBytes", 300L << 20).toString())).getMessage());
        assertEquals("更新信息校验失败", assertThrows(IOException.class, () -> UpdateInfo.parse(manifest()
                .put("apkUrl", "https://other.example/apps/obdador/ObdaDor-1.2.0.apk").toString())).getMessage());
        assertEquals("更新信息校验失败", assertThrows(IOException.class, () -> UpdateInfo.parse(manifest()
                .put("apkUrl", "https://media-service.example/apps/obdador/ObdaDor-1.1.0.apk").toString())).getMessage());
        assertEquals("更新信息无法读取，请稍后重试",
                assertThrows(IOException.class, () -> UpdateInfo.parse("{")).getMessage());
    }
}
