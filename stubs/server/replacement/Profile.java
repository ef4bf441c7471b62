/*
 * The driver's profile pages, in the replacement server (stubs/server, not the real service):
 * get_confidential_page, the tenant's privacy policy that ConfidentialPageActivity shows; and the
 * pictures that the state names, the tenant's logo (/logo.png) and the drivers' photos
 * (/photo/<login>.png), each a plain placeholder (stubs/server/logo.png, photo.png).
 */
package replacement;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

final class Profile {

    private Profile() {
    }

    static void install(Replacement server) {
        server.api("get_confidential_page", Profile::confidentialPage);
        server.path("/logo.png", call -> picture("logo.png"));
        server.path("/photo/", call -> picture("photo.png"));
    }

    static byte[] picture(String name) throws Exception {
        return Files.readAllBytes(new File(Replacement.DIR.getParentFile(), name).toPath());
    }

    static JSONObject confidentialPage(Replacement.Call call) throws Exception {
        JSONObject tenant = call.tenant();
        if (call.driver() == null) return Replacement.answer("WORKER_NOT_EXIST");
        return Replacement.ok(new JSONObject().put("result", tenant.getString("privacy_page")));
    }
}
