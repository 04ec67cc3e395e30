/*
 * Builds the query string for a server call from module, action and service, an optional JSON
 * payload that can be encrypted with PayloadCipher, and a version digest. The result is kept in
 * cachedQuery, so fields changed after the first toString call have no effect.
 */
package app.download;

import app2.AppHost;
import app.audio.ByteBuffer;
import app.audio.DigestUtil;
import app.audio.MString;
import app.config.AppConfig;
import app.crypto.PayloadCipher;
import json.JsonObject;

public final class RequestSigner extends AppHost {
    public String module;
    public String action;
    public JsonObject baseUrl;
    public String service;
    public boolean encrypt;
    public String version;
    public String cachedQuery;

    // builds the query string once and caches it
    @Override
    public final String toString() {
        if (cachedQuery == null) {
            // v is the MD5 hex of module, action, service and the build id joined together.
            version = DigestUtil.md5Hex(module + action + service + AppConfig.getBuildId());
            MString encBody = new MString(baseUrl != null ? baseUrl.toString() : "");
            String plainParam = "p=" + encBody.value;
            if (encrypt) {
                encBody = PayloadCipher.encrypt(new ByteBuffer(MString.toUtf8Bytes(encBody.value)));
            }
            cachedQuery = "m=" + module + "&a=" + action + "&s=" + service
                    + (baseUrl != null ? "&p=" + encBody.value : "")
                    + "&v=" + version;
            // Every action except login and register also carries the channel as the auth
            // parameter.
            if (!action.equals("login") && !action.equals("register")) {
                cachedQuery = cachedQuery + "&auth=" + AppConfig.channel;
            }
        }
        return cachedQuery;
    }
}
