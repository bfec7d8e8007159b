/*
 * Feeds hand-built update answers to PullUpdateService.parse and checks the UpdateElement it
 * returns. A nonzero "ret" means no update is needed and newest version 0. With ret 0, the "c" tag
 * picks slot 0 (lib) or slot 1 (res) for the highest listed version and for "vid" as the client
 * version. Every listed file gets that kind's type.
 */
package proj.json;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the update answer that the check states rest on. A missing key (a parse failure,
 * dialog 33) is followed through the APK check in CheckApkVersionTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PullUpdateServiceTest {
    private static UpdateElement parse(String json) throws Exception {
        return PullUpdateService.parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * For example, answer(0, "lib", "5,7,6") builds
     * {"ret":0,"data":{"c":"lib","vid":3,"v":[{"v":5,"c":"u5"},{"v":7,"c":"u7"},{"v":6,"c":"u6"}]}}.
     */
    private static String answer(int ret, String tag, String versions) {
        StringBuilder v = new StringBuilder();
        for (String n : versions.split(",")) {
            v.append(v.length() > 0 ? "," : "").append("{\"v\":").append(n).append(",\"c\":\"u").append(n).append("\"}");
        }
        return "{\"ret\":" + ret + ",\"data\":{\"c\":\"" + tag + "\",\"vid\":3,\"v\":[" + v + "]}}";
    }

    @Test
    public void anAnswerWhoseRetIsNotZeroAsksForNoUpdate() throws Exception {
        UpdateElement ue = parse(answer(1, "lib", "5"));
        assertFalse(ue.isNeedUpdate());
        assertEquals(0, ue.getNewestVersion(0));
    }

    @Test
    public void keepsTheHighestLibAndResVersionsAndTagsEveryEntry() throws Exception {
        UpdateElement lib = parse(answer(0, "lib", "5,7,6"));
        // 7 is kept as the maximum even though it is listed in the middle, and the res slot stays
        // 0.
        assertEquals(7, lib.getNewestVersion(0));
        assertEquals(0, lib.getNewestVersion(1));
        UpdateElement res = parse(answer(0, "res", "4,2"));
        assertEquals(0, res.getNewestVersion(0));
        assertEquals(4, res.getNewestVersion(1));
        // The fixed "vid" of 3 lands in the res slot for a res answer.
        assertEquals(3, res.getClientVersion(1));
        for (FileElement f : lib.getFiles()) assertEquals(FileElement.TYPE_LIB, f.getType());
        for (FileElement f : res.getFiles()) assertEquals(FileElement.TYPE_RES, f.getType());
        // Index 1 is the second entry listed, 7, so files keep answer order rather than being
        // sorted by version.
        assertEquals("u7", lib.getFile(1).getUrl());
    }
}
