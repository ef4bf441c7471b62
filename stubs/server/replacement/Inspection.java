/*
 * The car inspection by photos, in the replacement server (stubs/server, not the real service).
 * The dispatcher's side is require(): the driver's "required_inspection" becomes true, so that
 * set_worker_position (Shift) answers REQUIRED_INSPECTION_CAR, and his app, when connected to the
 * socket, gets photo_control_event, which it acknowledges under the event's uuid. CameraActivity
 * then sends each photo by send_photos_to_review (a multipart form: photos[0] the file, type_ids[0]
 * its type) and finishes with complete_upload_photo_report. The photos are kept on the driver's
 * "inspection" ({type_ids asked for, photos [{type_id, file_name, size, data (base64)}],
 * acknowledged, sent}); once each type asked for has its photo, the report completes: the
 * inspection is marked sent and the driver's status returns to FREE.
 */
package replacement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;
import java.util.UUID;

public final class Inspection {

    private Inspection() {
    }

    static void install(Replacement server) {
        server.api("send_photos_to_review", Inspection::receive);
        server.api("complete_upload_photo_report", Inspection::complete);
    }

    /** The dispatcher asks this driver for an inspection with the tenant's photo types. */
    public static void require(Replacement server, String tenant, String callsign) throws Exception {
        synchronized (server) {
            JSONObject driver = server.state.driver(tenant, callsign);
            JSONObject inspection = new JSONObject()
                    .put("type_ids", server.state.tenant(tenant).getJSONArray("inspection_photo_types"))
                    .put("photos", new JSONArray()).put("acknowledged", false).put("sent", false);
            driver.put("required_inspection", true).put("inspection", inspection);
            Dispatch.Client client = server.dispatch.client(tenant, callsign);
            if (client != null) {
                String uuid = UUID.randomUUID().toString();
                server.dispatch.expectAck(uuid, () -> put(inspection, "acknowledged", true));
                client.emit("photo_control_event", new JSONObject().put("uuid", uuid));
            }
        }
    }

    static JSONObject receive(Replacement.Call call) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        JSONObject inspection = driver.optJSONObject("inspection");
        byte[] photo = call.files.get("photos[0]");
        String type = call.param("type_ids[0]");
        if (inspection == null || inspection.getBoolean("sent") || photo == null || photo.length == 0
                || !contains(inspection.getJSONArray("type_ids"), type)) {
            return Replacement.answer("EMPTY_DATA_IN_DATABASE");
        }
        JSONArray photos = inspection.getJSONArray("photos");
        for (int i = photos.length() - 1; i >= 0; i--) {
            if (type.equals(photos.getJSONObject(i).getString("type_id"))) photos.remove(i);
        }
        photos.put(new JSONObject().put("type_id", type).put("file_name", call.fileNames.get("photos[0]"))
                .put("size", photo.length).put("data", Base64.getEncoder().encodeToString(photo)));
        return Replacement.ok(new JSONObject().put("type_id", type));
    }

    static JSONObject complete(Replacement.Call call) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        JSONObject inspection = driver.optJSONObject("inspection");
        if (inspection == null) return Replacement.answer("EMPTY_DATA_IN_DATABASE");
        JSONArray types = inspection.getJSONArray("type_ids");
        for (int i = 0; i < types.length(); i++) {
            if (State.find(inspection.getJSONArray("photos"), "type_id", types.get(i)) == null) {
                return Replacement.answer("EMPTY_DATA_IN_DATABASE");
            }
        }
        inspection.put("sent", true);
        driver.put("required_inspection", false).put("status", "FREE").put("status_since", System.currentTimeMillis());
        return Replacement.ok(new JSONObject().put("sent", true));
    }

    private static boolean contains(JSONArray list, String value) {
        for (int i = 0; i < list.length(); i++) {
            if (list.opt(i).toString().equals(value)) return true;
        }
        return false;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
