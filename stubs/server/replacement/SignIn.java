/*
 * Signing in, in the replacement server (stubs/server, not the real service): auth_worker, which
 * RegistrationOtherActivity and RegistrationActivity send through AuthWorkerRequest (GET, no
 * headers). A known driver with the right password gets a new secret key, and the device token
 * sent is kept as the driver's. clear_information_after_worker_delete, which EntranceActivity sends
 * when the driver removes the account from the phone, forgets that phone's token.
 */
package replacement;

import org.json.JSONObject;

import java.util.UUID;

final class SignIn {

    private SignIn() {
    }

    static void install(Replacement server) {
        server.api("auth_worker", SignIn::authWorker);
        server.api("clear_information_after_worker_delete", SignIn::clearWorkerInfo);
    }

    static JSONObject authWorker(Replacement.Call call) throws Exception {
        JSONObject tenant = call.tenant();
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        String token = call.param("device_token");
        if (!driver.getString("worker_password").equals(call.param("worker_password"))
                || driver.optBoolean("blocked") || token == null || token.isEmpty()) {
            return Replacement.answer("ACCESS_DENIED");
        }
        driver.put("worker_secret_key", UUID.randomUUID().toString().replace("-", ""));
        driver.put("device_token", token);
        return Replacement.ok(new JSONObject()
                .put("company_name", tenant.getString("company_name"))
                .put("company_logo", tenant.getString("company_logo"))
                .put("worker_secret_key", driver.getString("worker_secret_key")));
    }

    static JSONObject clearWorkerInfo(Replacement.Call call) throws Exception {
        JSONObject driver = call.driver();
        if (driver == null) return Replacement.answer("WORKER_NOT_EXIST");
        driver.remove("device_token");
        return Replacement.ok(null);
    }
}
