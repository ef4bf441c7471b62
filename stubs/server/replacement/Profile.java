/*
 * The driver's profile pages, in the replacement server (stubs/server, not the real service):
 * get_confidential_page, the tenant's privacy policy that ConfidentialPageActivity shows.
 */
package replacement;

import org.json.JSONObject;

final class Profile {

    private Profile() {
    }

    static void install(Replacement server) {
        server.api("get_confidential_page", Profile::confidentialPage);
    }

    static JSONObject confidentialPage(Replacement.Call call) throws Exception {
        JSONObject tenant = call.tenant();
        if (call.driver() == null) return Replacement.answer("WORKER_NOT_EXIST");
        return Replacement.ok(new JSONObject().put("result", tenant.getString("privacy_page")));
    }
}
