/*
 * Checks app and device traffic after Harness logs both in. It covers the app's buddy queries and
 * cache, setting requests that reach the device with from and to filled in, record list and delete
 * requests as the server receives them, and raw device messages arriving at the app listener
 * unchanged. Server requests are read with h.received and listener messages with next(method), so
 * each test waits for its messages in the order they arrive.
 */
package com.brivaro.icvss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.brivaro.icvss.core.module.user.Buddy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Devices, settings, alarm records and lock messages through the server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private Harness h;
    private String deviceUid;
    private String appUid;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
        h.loginBoth();
        deviceUid = h.device.getLocalUid();
        appUid = h.appUid();
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    /** What the device sends to the app: raw JSON through sendMessage. */
    private void deviceSends(String json) throws Exception {
        // The JSON is parsed and written out again so that from and to can be set; any from or to
        // already in json is replaced.
        JSONObject msg = new JSONObject(json);
        msg.put("from", deviceUid);
        msg.put("to", appUid);
        h.device.sendMessage(msg.toString());
    }

    @Test
    public void deviceListLookupsAndRequests() throws Exception {
        h.app.brivaroGetDeviceList();
        JSONObject list = h.appListener.next("bdylist");
        JSONArray onlines = list.getJSONArray("onlines");
        // Only the device that Harness logged in is online, with status 1.
        assertEquals(1, onlines.length());
        assertEquals(deviceUid, onlines.getJSONObject(0).getString("uid"));
        assertEquals(1, onlines.getJSONObject(0).getInt("status"));
        // bid is what the nick and delete requests take, while lookups by uid or nid go through
        // the app's buddy cache.
        String bid = list.getJSONArray("bdylist").getJSONObject(0).getString("bid");

        Buddy buddy = h.app.getBuddyByUid(deviceUid);
        assertNotNull(buddy);
        assertEquals(bid, buddy.getBid());
        // The device logged in as "Door01", yet its nid in the cache is "door01".
        assertEquals("door01", h.app.getBuddyNidByUid(deviceUid));
        assertEquals(deviceUid, h.app.getBuddyUidByNid("door01"));

        h.app.brivaroSetDeviceNick(bid, "Front door");
        JSONObject nick = h.received("setnick");
        assertEquals(bid, nick.getString("bid"));
        assertEquals("Front door", nick.getString("nick"));
        // The listener gets code 4000 for a request that succeeded.
        assertEquals(4000, h.appListener.next("setnick").getInt("code"));

        h.app.brivaroDelDevice(bid);
        assertEquals(bid, h.received("rmbdy_req").getString("bid"));
        // For rmbdy_req the listener gets the bid back instead of a code.
        assertEquals(bid, h.appListener.next("rmbdy_req").getString("bid"));

        h.app.brivaroAckAddResponse("req7", 1);
        JSONObject ack = h.received("on_addbdy_resp");
        assertEquals("req7", ack.getString("reqid"));
        assertEquals(1, ack.getInt("allow"));
        assertEquals(4000, h.appListener.next("on_addbdy_resp").getInt("code"));

        // Logging the device out makes the server send devst with status 0 to the app; the cache
        // drops the device only shortly afterwards, so the test polls instead of asserting at
        // once.
        h.device.brivaroUserLogOut();
        JSONObject devst = h.appListener.next("devst");
        assertEquals(deviceUid, devst.getString("uid"));
        assertEquals(0, devst.getInt("status"));
        Harness.waitFor(() -> h.app.getBuddyByUid(deviceUid) == null);
        assertNull(h.app.getBuddyUidByNid("door01"));
    }

    /**
     * Takes the next device message with this method and checks that the SDK addressed it from the
     * app to the device.
     */
    private JSONObject atDevice(String method) throws Exception {
        JSONObject msg = h.deviceListener.next(method);
        assertEquals(deviceUid, msg.getString("to"));
        assertEquals(appUid, msg.getString("from"));
        return msg;
    }

    @Test
    public void settingsReachTheDeviceAndItsAnswersReachTheApp() throws Exception {
        // Each setting call is addressed by nid and reaches the device as its own method, with the
        // arguments as named fields.
        h.app.brivaroGetDeviceInfo("door01");
        atDevice("deviceinfo");
        h.app.brivaroSetPirEnable("door01", 1);
        assertEquals(1, atDevice("alarm_enable").getInt("enable"));
        h.app.brivaroSetDoorbellLight("door01", 2);
        assertEquals(2, atDevice("db_light_enable").getInt("db_light_enable"));
        h.app.brivaroSetDoorbellRingtone("door01", 4);
        assertEquals(4, atDevice("set_doorbell_ring").getInt("ringtone"));
        h.app.brivaroGetDevicePirInfo("door01");
        atDevice("alarm_get");
        // The six ints go out in order as sense_time, sense_sensitivity, ringtone, volume,
        // capture_num and format; distinct values pin that order.
        h.app.brivaroSetDevicePirInfo("door01", 11, 12, 13, 14, 15, 16);
        JSONObject pir = atDevice("alarm_set");
        assertEquals(11, pir.getInt("sense_time"));
        assertEquals(12, pir.getInt("sense_sensitivity"));
        assertEquals(13, pir.getInt("ringtone"));
        assertEquals(14, pir.getInt("volume"));
        assertEquals(15, pir.getInt("capture_num"));
        assertEquals(16, pir.getInt("format"));
        h.app.brivaroRestartDevice("door01");
        atDevice("restart_device");
        h.app.brivaroDeviceLogUpload("door01");
        // brivaroDeviceLogUpload takes no count, yet the message carries count 5.
        assertEquals(5, atDevice("upload_log").getInt("count"));
        h.app.brivaroUpgradeDevice("door01");
        atDevice("devupg");
        h.app.brivaroChangeWifi("door01", "home", "pw1");
        JSONObject wifi = atDevice("change_wifi");
        assertEquals("home", wifi.getString("ssid"));
        assertEquals("pw1", wifi.getString("pwd"));

        // Answers from the device reach the app with their fields intact.
        deviceSends("{\"method\":\"alarm_get_result\",\"result\":0,\"sense_time\":11}");
        assertEquals(11, h.appListener.next("alarm_get_result").getInt("sense_time"));
        deviceSends("{\"method\":\"battery_low\",\"level\":9}");
        assertEquals(9, h.appListener.next("battery_low").getInt("level"));
    }

    @Test
    public void alarmRecordsAndUrls() throws Exception {
        // "B9" goes out as devid, with start, end and limit unchanged.
        h.app.brivaroGetAlarmMessageList("B9", 100L, 200L, 20);
        JSONObject alm = h.received("almlist");
        assertEquals(100L, alm.getLong("start"));
        assertEquals(200L, alm.getLong("end"));
        assertEquals(20, alm.getInt("limit"));
        assertEquals("B9", alm.getString("devid"));
        assertEquals(4000, h.appListener.next("almlist").getInt("code"));

        h.app.brivaroGetRingRecordList("B9", 300L, 400L, 5);
        JSONObject ring = h.received("ringlist");
        assertEquals(300L, ring.getLong("start"));
        assertEquals(5, ring.getInt("limit"));
        assertEquals(4000, h.appListener.next("ringlist").getInt("code"));

        // The aid array keeps the given order, and delall 0 goes out with it.
        h.app.brivaroDelAlarmMessage("B9", new String[] {"a1", "a2"}, 0);
        JSONObject delalm = h.received("delalm");
        assertEquals("B9", delalm.getString("bid"));
        assertEquals("a2", delalm.getJSONArray("aid").getString(1));
        assertEquals(0, delalm.getInt("delall"));
        h.appListener.next("delalm");

        // A null list with delall 1 sends no fid field at all.
        h.app.brivaroDelRingRecord("B9", null, 1);
        JSONObject delring = h.received("delring");
        assertEquals(1, delring.getInt("delall"));
        assertEquals(false, delring.has("fid"));
        h.appListener.next("delring");

        deviceSends("{\"method\":\"newalm\",\"aid\":\"a3\"}");
        assertEquals("a3", h.appListener.next("newalm").getString("aid"));

        // The token that login stored in the brivaro_prefs shared preferences is put into the file
        // URLs.
        String token = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("brivaro_prefs", 0).getString("token", null);
        assertNotNull(token);
        // The URLs use the WSS port, not the HTTPS port the app logged in with.
        String host = "https://127.0.0.1:" + h.server.wssPort() + "/brivaro/icvss/";
        // File and thumb URLs use file-down with role 4, and ring pictures use alarm-pic-down with
        // no role; in each, the first argument becomes fid and the second becomes devid.
        assertEquals(host + "file-down?role=4&uid=" + appUid + "&token=" + token + "&fid=bk&devid=f1",
                h.app.brivaroGetAlarmfileUrl("bk", "f1").toString());
        assertEquals(host + "file-down?role=4&uid=" + appUid + "&token=" + token + "&fid=bk&devid=t1",
                h.app.brivaroGetThumbUrl("bk", "t1").toString());
        assertEquals(host + "alarm-pic-down?uid=" + appUid + "&token=" + token + "&fid=bk&devid=p1",
                h.app.brivaroGetRingPicture("bk", "p1").toString());
    }

    @Test
    public void lockMessagesReachTheApp() throws Exception {
        // Lock and zigbee messages from the device reach the app as raw JSON, empty arrays
        // included.
        deviceSends("{\"method\":\"lockmsg\",\"lid\":\"L1\"}");
        assertEquals("L1", h.appListener.next("lockmsg").getString("lid"));
        deviceSends("{\"method\":\"zigbee_devlist_result\",\"devlist\":[]}");
        assertEquals(0, h.appListener.next("zigbee_devlist_result").getJSONArray("devlist").length());
    }
}
