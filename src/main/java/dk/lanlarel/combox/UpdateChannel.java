/*
 * Fetches and validates a JSON update manifest over HTTPS. check downloads at most 8 KiB with
 * redirects and caching turned off. The constructor then rejects any manifest whose package,
 * channel, version or file fields are not in the expected form, and it keeps only code, name and
 * file.
 */
package dk.lanlarel.combox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class UpdateChannel {
    // The system property "lanlarel.channel" points the check at another test channel.
    static final String BASE = System.getProperty("lanlarel.channel", "https://updates.example/test/");

    final int code;
    final String name;
    final String file;

    UpdateChannel(String source) throws Exception {
        JSONObject object = new JSONObject(source);
        if (!"dk.lanlarel.combox".equals(object.getString("package"))
                || !"test".equals(object.getString("channel"))) {
            throw new IOException("Forkert kanal.");
        }
        code = object.getInt("versionCode");
        name = object.getString("versionName");
        file = object.getString("apk");
        if (code < 1 || !name.matches("[0-9]+(\\.[0-9]+){1,3}")
                || !file.equals("LanlaRel-" + code + ".apk")
                || !object.getString("sha256").matches("[0-9a-f]{64}")) {
            throw new IOException("Ugyldige versionsoplysninger.");
        }
    }

    static UpdateChannel check() throws Exception {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(BASE + "manifest.json").openConnection();
        // With redirects off, a 3xx reply hits the non-200 error below instead of being followed.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        try {
            int response = connection.getResponseCode();
            if (response != 200) {
                throw new IOException("Serveren svarede HTTP " + response + ".");
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The size is checked before writing, so a body of exactly 8192 bytes passes
                    // and one more byte fails.
                    if (output.size() + read > 8 * 1024) {
                        throw new IOException("For stort svar.");
                    }
                    output.write(buffer, 0, read);
                }
                return new UpdateChannel(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }
}
